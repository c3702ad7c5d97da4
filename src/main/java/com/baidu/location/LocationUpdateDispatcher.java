/*
 * Engine callback for background updates. It stores each response in the client's upload cache
 * when caching is enabled, then tells every change listener that the location changed.
 */
package com.baidu.location;

import java.util.ArrayList;

class LocationUpdateDispatcher implements StringCallback {

	final LocationService client;
	
	LocationUpdateDispatcher(LocationService locationClient) {
		client = locationClient;
	}
	
	@Override
	public void onResult(String jsonResponse) {
		if (client.locationEngine.isCacheEnabled()) {
			// The cache holds at most 30 entries; further responses are dropped until
			// requestLocation removes one.
			if (client.cache != null && client.cache.size() < 30) {
				client.cache.add(jsonResponse);
			}
		}
		if (client.scanMode == LocationScanMode.Background && client.changeListeners != null &&
				client.changeListeners.size() > 0) {
			// Iterates over a copy, so a listener can remove the listeners while being notified.
			for (LocationChangeListener listener : new ArrayList<LocationChangeListener>((ArrayList<LocationChangeListener>) client.changeListeners)) {
				listener.onLocationChanged();
			}
		}
	}
}
