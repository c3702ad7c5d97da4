/*
 * Forwards cell-location changes from the telephony service to the engine. Null locations are
 * skipped, and any exception the engine throws is printed rather than passed back to the caller.
 */
package com.baidu.location;

import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;

class CellLocationListener extends PhoneStateListener {
	final LocationEngine manager;
	
	public CellLocationListener(LocationEngine locationManager) {
		manager = locationManager;
	}
	@Override
	public void onCellLocationChanged(CellLocation location) {
		if (location != null) {
			try {
				manager.handleCellLocationChanged(location);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
