/*
 * Fetches a caller-given URL and hands the whole reply, decoded as UTF-8, to the callback as a
 * one-element array under the task's type code; nothing is parsed or checked.
 */
package com.baidu;

import java.io.UnsupportedEncodingException;

public final class TextResponseTask extends NetworkTask {

    public TextResponseTask(TaskHost2 cb, byte taskType, String url) {
        super(cb);
        this.taskType = taskType;
        this.url = url;
        delayFirst = false;
    }

    @Override
    protected final void onResponse(byte[] data) throws UnsupportedEncodingException {
        String result = new String(data, "UTF-8");
        if (callback != null) {
            callback.toUI(taskType, new String[]{result});
        }
    }
}
