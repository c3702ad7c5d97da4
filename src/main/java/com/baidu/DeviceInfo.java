/*
 * Builds a device key from the ClientHelper device id, a '|' and the network type string reversed;
 * for example, id "abc" with type "ab12" gives "abc|21ba".
 */
package com.baidu;

import android.content.Context;
import android.text.TextUtils;

//系统信息的初始化与各种获取系统信息的方法提供类
public class DeviceInfo {
	
	private final static String TAG = DeviceInfo.class.getSimpleName();
	/**
	 * 获取当前设备标识
	 * @return 当前设备标识
	 */
	public static String getDeviceKey(Context context) {
		String _deviceId = getDeviceId(context);// 设备号
		String _netType = ClientHelper.getNetworkType(context);
		// TextUtils.isEmpty is true for both null and "", so the reversed part is never empty.
		_netType = TextUtils.isEmpty(_netType) ? "0" : _netType;
		StringBuffer buffer = new StringBuffer(_netType);
		buffer.reverse();
		_netType = buffer.toString();
		//设备号 + "|" + 反转后的字符串
		return _deviceId + "|" + _netType;
	}
	
	/**
	 * 获取设备号
	 * 
	 * @param context
	 *            上下文环境
	 */
	private static String getDeviceId(Context context) {
		return ClientHelper.getDeviceId(context);
	}
}
