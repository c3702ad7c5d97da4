/*
 * Broadcast receiver that passes the WiFi manager's latest scan results to the engine. It does
 * nothing when it has no engine or the engine has no WiFi manager.
 */
package com.baidu.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WifiScanReceiver extends BroadcastReceiver {
	LocationEngine manager = null;
	public WifiScanReceiver(LocationEngine locationManager) {
		manager = locationManager;
	}

	@Override
	public void onReceive(Context context, Intent intent) {	
		if (manager != null && manager.wifiManager != null) {
			manager.handleScanResults(manager.wifiManager.getScanResults());
		}
	}
}
