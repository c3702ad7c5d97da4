/*
 * Periodic collection loop. While the engine is neither released nor suspended, it copies the
 * current mode, cell, WiFi and GPS values into their "last" fields. When something changed, it
 * passes the network result to each listener, then schedules itself again.
 */
package com.baidu.location;

class LocationCollectTask implements Runnable {
	final LocationEngine manager;
	LocationCollectTask(LocationEngine locationManager) {
		manager = locationManager;
	}
	@Override
	public void run() {
		if (!manager.released && !manager.suspended) {
			if (manager.isCollectReady()) {
				manager.lastModeCode = manager.modeCode;
				manager.lastCellInfo = manager.cellInfo;
				manager.lastWifiInfo = manager.wifiInfo;
				manager.lastGpsLocation = manager.lastLocation;
				if (manager.hasChanges() && manager.listeners != null) {
					for (int i = 0; i < manager.listeners.size(); i++) {
						((StringCallback) manager.listeners.get(i)).onResult(manager.networkResult);
					}
					// Recorded only after the listeners have been told, and only when there were
					// changes and listeners.
					manager.lastNetworkResult = manager.networkResult;
				}
			}
			// The task is rescheduled even when collection is not ready, so the loop stops only on
			// release or suspension.
			manager.handler.postDelayed(manager.collectTask,
					manager.collectIntervalMs);
		}
	}
}
