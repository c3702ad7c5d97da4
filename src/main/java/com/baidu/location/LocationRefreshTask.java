/*
 * Asks the engine to refresh its location, unless the engine is released or suspended. The task
 * does not reschedule itself.
 */
package com.baidu.location;

class LocationRefreshTask implements Runnable {
	final LocationEngine manager;
	LocationRefreshTask(LocationEngine locationManager) {
		manager = locationManager;
	}
	@Override
	public void run() {
		if (!manager.released && !manager.suspended) {
			manager.refreshLocation();
		}
	}
	
	
}
