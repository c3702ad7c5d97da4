/*
 * Asks the server for one content item after a given id and with a given size. It parses the JSON
 * reply and passes the fields to the callback as a six-string array tagged with task type 72.
 */
package com.baidu;

import com.baidu.input.pub.ResourceCache;

import org.json.JSONObject;

public class ContentListRequest extends NetworkTask {

   
    /**
     * The URL is the cached base URI with size, then lastid, appended; size "10" and lastId 5 add
     * "&size=10&lastid=5".
     */
    public ContentListRequest(TaskHost2 taskHost2, int lastId, String size) {
        super(taskHost2);
        taskType = 72;
        url = ResourceCache.uris[33];
        url += "&size=" + size;
        url += "&lastid=" + lastId;
    }

    @Override
    protected void onResponse(byte[] data) {
        String name = null,content = null,pic = null,share_content = null;
        int id = 0;
        boolean ok = false;
        // Replies of six bytes or fewer count as failure without being parsed.
        if (data != null && data.length > 6) {
            try {
                JSONObject jsonObject = new JSONObject(new String(data));
                if (jsonObject.has("id")) {
                    id = jsonObject.getInt("id");
                }
                if (jsonObject.has("name")) {
                    name = jsonObject.getString("name");
                }
                if (jsonObject.has("content")) {
                    content = jsonObject.getString("content");
                }
                if (jsonObject.has("pic")) {
                    pic = jsonObject.getString("pic");
                }
                if (jsonObject.has("share_content")) {
                    share_content = jsonObject.getString("share_content");
                }
                // A missing key leaves its default (null, or 0 for id) and still counts as
                // success; any parse exception leaves ok false.
                ok = true;

            } catch (Exception e) {}
        }
        // On success, slot 0 is "true", slot 1 is the id in decimal, and slots 2 to 5 are name,
        // content, pic and share_content. On failure, only slot 0 is set, to "false".
        String[] values = new String[6];
        if (ok) {
            values[0] = "true";
            values[1] = Integer.valueOf(id).toString();
            values[2] = name;
            values[3] = content;
            values[4] = pic;
            values[5] = share_content;
        } else {
            values[0] = "false";
        }

        if (callback != null)
            callback.toUI(taskType, values);
    }
}
