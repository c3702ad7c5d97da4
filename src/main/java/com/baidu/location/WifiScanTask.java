/*
 * Repeating task that starts a WiFi scan whenever WiFi is enabled and posts itself again every
 * wifiScanIntervalMs, until the engine is released or suspended.
 */
package com.baidu.location;

class WifiScanTask implements Runnable {
	final LocationEngine manager;
	WifiScanTask(LocationEngine locationManager) {
		manager = locationManager;
	}
	@Override
	public void run() {
		if (!manager.released && manager.suspended == false) {
			try {
				if (manager.wifiManager.isWifiEnabled()) {
					boolean res = manager.wifiManager.startScan();
					if (!res) {
					}
				}
				manager.handler.postDelayed(manager.scanTask, 
						manager.wifiScanIntervalMs);
			} catch (Exception e) {
				e.printStackTrace();
				manager.scanTask = null;
			}
		}
	}
}
