/*
 * Counts the satellites used in the current GPS fix and records the time whenever that count drops
 * below three. It also clears the engine's last location when GPS stops. Nothing happens until the
 * engine has a location manager.
 */
package com.baidu.location;

import android.location.GpsSatellite;
import android.location.GpsStatus;

class GpsStatusListener implements GpsStatus.Listener {
	final LocationEngine manager;
	GpsStatusListener(LocationEngine locationManager) {
		manager = locationManager;
	}
	@Override
	public void onGpsStatusChanged(int event) {
		if (manager.locationManager == null)
			return;
		switch (event) {
			case GpsStatus.GPS_EVENT_FIRST_FIX:
				break;
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				// The first status event allocates a GpsStatus; later events refill that same
				// object.
				if (manager.gpsStatus == null) {
					manager.gpsStatus = manager.locationManager.getGpsStatus(null);		
				} else {
					manager.locationManager.getGpsStatus(manager.gpsStatus);
				}
				
				int count = 0;
				for (GpsSatellite sat : manager.gpsStatus.getSatellites()) {
					if (sat.usedInFix())
						++count;
				}
				
				// The time is recorded only on the falling edge. For example, going from 4 to 2
				// sets lastLowSignalTime, but going from 2 to 1 does not, because the previous
				// count was already below three.
				if (count < 3 && manager.satelliteCount >= 3) {
					manager.lastLowSignalTime = System.currentTimeMillis();
				}
				manager.satelliteCount = count;
				break;
			case GpsStatus.GPS_EVENT_STARTED:
				break;
			case GpsStatus.GPS_EVENT_STOPPED:
				manager.lastLocation = null;
				break;
		}
	}
}
