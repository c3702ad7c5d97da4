/*
 * Downloads the verification picture of a failed sign-in, decodes it, and tells the host through
 * toUI with taskType 1 whether that worked. The picture is then available from getBitmap until
 * clear frees it.
 */
package com.baidu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.baidu.input.pub.ResourceCache;

/**
 * Fetches the verification picture named by the vcodestr of a failed sign-in (GET uris[28] plus
 * the string) and reports toUI(1, {"true"}) when a picture was decoded, {"false"} otherwise.
 */
public final class CaptchaTask extends NetworkTask {
    private Bitmap bitmap;

    public CaptchaTask(TaskHost2 cb, String vcodestr) {
        super(cb);
        taskType = 1;
        delayFirst = false;
        appendParams = false;
        // appendParams is off, so the request URL is exactly uris[28] followed by vcodestr.
        url = ResourceCache.uris[28] + vcodestr;
    }

    @Override
    protected void onResponse(byte[] data) throws Exception {
        Bitmap bmp = null;
        // Empty or undecodable data leaves bitmap null and reports "false".
        if (data != null && data.length > 0) {
            bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        bitmap = bmp;
        if (callback != null) {
            callback.toUI(taskType, new String[] {bmp != null ? "true" : "false"});
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void cancel(boolean abort) {
        setAborted(abort);
    }

    /** Frees the picture. */
    public void clear() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
    }
}
