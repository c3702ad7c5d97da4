/*
 * Keeps the engine's lastLocation in step with the GPS provider. Each non-null fix replaces it,
 * and it is cleared when the provider is disabled or reports out of service. Enabling the provider
 * or a temporary outage leaves it untouched.
 */
package com.baidu.location;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;

class GpsLocationListener implements LocationListener {
	final LocationEngine manager;
	
	GpsLocationListener(LocationEngine locationManager) {
		manager = locationManager;
	}
	
	@Override
	public void onLocationChanged(Location location) {
		// A null fix is ignored, so the previous location stays.
		if (location != null) {
			manager.lastLocation = location;
		}
	}
	@Override
	public void onProviderDisabled(String provider) {
		manager.lastLocation = null;
	}
	@Override
	public void onProviderEnabled(String provider) {
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		switch (status) {
		case LocationProvider.OUT_OF_SERVICE:
			manager.lastLocation = null;
			break;
		// A temporary outage keeps the last fix.
		case LocationProvider.TEMPORARILY_UNAVAILABLE:
			break;
		default:
			break;
		}
	}
}
