/*
 * Holds one notification record and converts it to and from a single JSON line whose key names
 * come from an asset table loaded by initKeys. Until that table is loaded, fromJson returns false
 * and toJson returns null. The owner injects the three handlers, and dismiss delegates to the
 * cancel handler.
 */
package com.baidu.input.noti;

import android.content.Context;

import com.baidu.input.pub.AssetFiles;

import org.json.JSONObject;

public final class NotiItem {
	/**
	 * Indices 0 to 16 name the serialized fields; NotiManager also reads higher indices for
	 * payload lookups.
	 */
	public static String keys[] = null;
	public boolean dismissed = false;
	public int key = 0;
	public int type = 0;
	public int version = 0;
	public int priority = 0;
	public int level = 0;
	public int maxCount = 0;
	public long timestamp = 0;
	public long expireTime = 0;
	public String name = null;
	public String group = null;
	public String text = null;
	public String title = null;
	public String url = null;
	public String extra = null;
	public String filePath = null;
	/**
	 * Neither written by toJson nor read by fromJson; NotiManager writes it to a file and then
	 * clears it.
	 */
	public String htmlContent = null; 
	public String jsonPayload = null; 
	private NotiHandler cancelHandler = null;
	private NotiHandler pendingHandler = null;
	private NotiHandler downloadHandler = null;

	public static void initKeys(Context context) {
		keys = AssetFiles.readAssetTable(context, "notirecord");
	}

	public boolean fromJson(String json) {
		if (keys == null) {
			return false;
		}
		JSONObject obj = null;
		try {
			obj = new JSONObject(json);
		} catch (Exception e) {
			return false;
		}
		// Missing keys take JSON defaults (false, 0, or null for strings), so a partial line still
		// loads.
		dismissed = obj.optBoolean(keys[16]);
		key = obj.optInt(keys[0]);
		type = obj.optInt(keys[1]);
		priority = obj.optInt(keys[2]);
		version = obj.optInt(keys[3]);
		level = obj.optInt(keys[4]);
		maxCount = obj.optInt(keys[5]);
		timestamp = obj.optLong(keys[6]);
		expireTime = obj.optLong(keys[7]);
		name = obj.optString(keys[8], null);
		group = obj.optString(keys[9], null);
		text = obj.optString(keys[10], null);
		title = obj.optString(keys[11], null);
		filePath = obj.optString(keys[12], null);
		url = obj.optString(keys[13], null);
		extra = obj.optString(keys[14], null);
		jsonPayload = obj.optString(keys[15], null);
		return true;
	}

	public void setCancelHandler(NotiHandler handler) {
		cancelHandler = handler;
	}

	public void setDownloadHandler(NotiHandler handler) {
		downloadHandler = handler;
	}

	public void setPendingHandler(NotiHandler handler) {
		pendingHandler = handler;
	}

	public String toJson() {
		if (keys == null)
			return null;
		JSONObject obj = new JSONObject();
		try {
			obj.put(keys[0], key);
			obj.put(keys[1], type);
			obj.put(keys[2], priority);
			obj.put(keys[3], version);
			obj.put(keys[4], level);
			obj.put(keys[5], maxCount);
			obj.put(keys[2], priority);
			obj.put(keys[6], timestamp);
			obj.put(keys[7], expireTime);
			obj.put(keys[8], name);
			obj.put(keys[9], group);
			obj.put(keys[10], text);
			obj.put(keys[11], title);
			obj.put(keys[12], filePath);
			obj.put(keys[13], url);
			obj.put(keys[14], extra);
			obj.put(keys[16], dismissed);
			obj.put(keys[15], jsonPayload);
		} catch (Exception e) {
		}
		return obj.toString();
	}

	public boolean dismiss() {
		// Throws NullPointerException if no cancel handler was set.
		return cancelHandler.handle(this);
	}
}
