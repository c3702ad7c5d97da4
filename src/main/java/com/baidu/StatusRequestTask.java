/*
 * Fetches one status number from a fixed endpoint and stores it as byte setting 1805. A missing
 * reply stores 0. No callback host is given, so nothing is reported back.
 */
package com.baidu;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceCache;

import org.json.JSONException;
import org.json.JSONObject;

public final class StatusRequestTask extends NetworkTask {
    public StatusRequestTask() {
        super(null);
        this.delayFirst = false;
        this.url = ResourceCache.uris[32];
    }

    @Override
    protected final void onResponse(byte[] data) throws JSONException {
        int status = 0;
        if (data != null && AppState.settings != null) {
            JSONObject json = new JSONObject(new String(data));
            // optInt gives 0 when "status" is missing, so an empty JSON object also stores 0.
            status = json.optInt("status");
        }
        AppState.settings.setByte(1805, status);
    }
}
