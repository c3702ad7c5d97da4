/*
 * Sends a caller-supplied request body to one of several account endpoints, chosen by task type,
 * and turns the JSON reply into a string array for the host callback. The constructor fixes the
 * URL from the cached URI table once. buildBody hands back the stored bytes unchanged. onResponse
 * shapes the array using the same type codes. When a reply arrives, the first element is always
 * "true" or "false"; a null reply reaches the callback as a null array.
 */
package com.baidu;

import com.baidu.input.pub.ResourceCache;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccountLoginTask extends NetworkTask {
    private byte[] requestBody;

    public AccountLoginTask(TaskHost2 cb, byte taskType, byte[] body) {
        super(cb);
        this.requestBody = body;
        this.taskType = taskType;
        // Types 43 and 44 map to uris[26] and uris[25], not in ascending order. Any unlisted type
        // falls to uris[5], and onResponse pairs that case with the token-bearing result layout.
        switch (this.taskType) {
            case 41:
                this.url = ResourceCache.uris[23];
                break;
            case 42:
                this.url = ResourceCache.uris[24];
                break;
            case 43:
                this.url = ResourceCache.uris[26];
                break;
            case 44:
                this.url = ResourceCache.uris[25];
                break;
            case 71:
                this.url = ResourceCache.uris[27];
                break;
            default:
                this.url = ResourceCache.uris[5];
                break;
        }
    }

    @Override
    protected final byte[] buildBody() {
        return this.requestBody;
    }

    @Override
    protected void onResponse(byte[] data) throws JSONException {
        String[] result = null;
        if (data != null) {
            JSONObject json = new JSONObject(new String(data));
            // optInt yields 0 when "status" is absent, so a reply without that key counts as
            // success.
            if (json.optInt("status") == 0) {
                switch (this.taskType) {
                    case 41:
                    case 42:
                    case 43:
                    case 44:
                        result = new String[]{"true"};
                        break;
                    case 71:
                        result = new String[]{"true", json.optString("baiduuid"),
                                json.optString("uname"), json.optString("mobile"),
                                json.optString("email")};
                        break;
                    default:
                        // Index 1 is left null so that baiduuid, bduss, ptoken and stoken sit at
                        // indices 2 to 5.
                        result = new String[]{"true", null, json.optString("baiduuid"),
                                json.optString("bduss"), json.optString("ptoken"),
                                json.optString("stoken")};
                        break;
                }
            } else {
                // Failure layout is "false", errcode, msg, vcodestr; optString returns empty
                // strings for missing keys.
                result = new String[]{"false", json.optString("errcode"),
                        json.optString("msg"), json.optString("vcodestr")};
            }
        }
        if (this.callback != null) {
            this.callback.toUI(this.taskType, result);
        }
    }
}
