/*
 * Builds a single multipart POST to uris[18] from the log that AppState.imeListener returns. A
 * missing or empty log throws inside buildBody, which NetworkTask.run turns into toUI(0x45, null).
 * A successful reply deletes the file at dataPath + dirs[44] before making the same call.
 */
package com.baidu;

import android.content.Context;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.AssetFiles;
import com.baidu.input.pub.ResourceCache;

import java.io.ByteArrayOutputStream;

/**
 * Uploads the input log (InputLogger's file) as one multipart part; the log is removed once the
 * server has taken it. Reports 0x45 when done or failed.
 */
public final class UploadTask extends NetworkTask {

    public UploadTask(Context app, TaskHost2 uiCallback) {
        super(uiCallback);
        // Sets the shared static context only if no task has set one yet.
        if (needsContext()) {
            setContext(app);
        }
        taskType = 0x45;
        multipart = true;
        url = ResourceCache.uris[18];
    }

    @Override
    protected final byte[] buildBody() {
        byte[] log = (AppState.imeListener != null) ? AppState.imeListener.readLog() : null;
        if (log == null || log.length == 0) {
            // nothing to send
            throw new RuntimeException();
        }
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            // The boundary literal is the same as NetworkTask.BOUNDARY, which exchangeHttp puts in
            // the Content-Type because multipart is set; the two must match.
            b.write(("--" + "6261696475696D65" + "\r\n"
                    + "Content-Disposition: form-data;name=\"" + "bn1" + "\";filename=\""
                    + "log" + "\"" + "\r\n"
                    + "Content-Type: application/octet-stream" + "\r\n" + "\r\n").getBytes());
            b.write(log);
            b.write(("\r\n" + "--" + "6261696475696D65" + "--" + "\r\n").getBytes());
            return b.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException();
        }
    }

    @Override
    protected final void onResponse(byte[] response) {
        AssetFiles.deleteFile(AppState.dataPath + ResourceCache.dirs[44]);
        if (callback != null) {
            callback.toUI(0x45, null);
        }
    }
}
