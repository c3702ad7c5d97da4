/*
 * Collects the two values the client sends about itself; create computes both once, and they stay
 * fixed afterwards in final fields.
 */
package com.baidu;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.baidu.input.pub.SystemInfo;

/**
 * Identity of this client towards the servers: a device id and the current network type.
 */
public final class ClientHelper {
	public final String deviceId;
	public final String networkType;

	private ClientHelper(String deviceId, String networkType) {
		this.deviceId = deviceId;
		this.networkType = networkType;
	}

	public static ClientHelper create(Context context) {
		return new ClientHelper(getDeviceId(context), getNetworkType(context));
	}

	/**
	 * MD5 (upper-case hex) of the system's Android id; without one, the telephony or generated id
	 * of SystemInfo.
	 */
	public static String getDeviceId(Context context) {
		String androidId = null;
		try {
			androidId = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
		}
		// A failure reading the Android id, or an empty id, falls back to SystemInfo's id without
		// hashing.
		if (androidId == null || androidId.length() == 0) {
			return SystemInfo.getDeviceId(context);
		}
		char[] hex = SystemInfo.md5String(androidId);
		// If md5String yields null, the raw Android id is returned unhashed.
		return hex != null ? new String(hex) : androidId;
	}

	/**
	 * Type name of the active network ("WIFI", "MOBILE", ...), or an empty string without one.
	 */
	public static String getNetworkType(Context context) {
		// A missing connectivity service, no active network, or any exception, such as a missing
		// network-state permission, all give an empty string rather than null.
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
			if (info != null && info.getTypeName() != null) {
				return info.getTypeName();
			}
		} catch (Exception e) {
		}
		return "";
	}
}
