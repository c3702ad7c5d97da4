/*
 * Builds and posts an upload body from cached crash and log files whose names and tags come in
 * pairs from the "crashlist" asset table. buildBody, gated by two settings flags, appends each
 * file as a record of tag bytes, a four-byte length, then data (logs deflated, the crash log raw),
 * and wraps the whole run in one multipart form-data part. It throws when nothing was collected,
 * and onResponse only reports task type 65 to the callback.
 */
package com.baidu;

import android.content.Context;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.AssetFiles;
import com.baidu.input.pub.ResourceCache;
import com.baidu.util.NetworkUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * A network task whose body is the collected crash and log records and whose only response
 * handling is a UI notification.
 */
public final class CrashLogUploadTask extends NetworkTask {
    /**
     * Needed only to read the asset table; buildBody clears it once the files are read.
     */
    private Context context;

    /**
     * @param app the context
     * @param uiCallback task presenter
     */
    public CrashLogUploadTask(Context app,
                              TaskHost2 uiCallback) {
        super(uiCallback);
        context = app;
        // The same type code 65 is what onResponse reports back to the callback.
        taskType = 65;
        multipart = true;
        url = ResourceCache.uris[19];
    }

    /**
     * Collect data.
     */
    @Override
    protected final byte[] buildBody() {
        int len;

        // pairs of file name and tag
        String[] list = AssetFiles.readAssetTable(context, "crashlist");
        // Entries are name/tag pairs, so a table of 6 strings gives 3 records: index 0 and 1 are
        // the crash log, the rest are logs.
        int count = list.length >> 1;
        // log data
        byte[] bytecode = null;
        // used as return
        ByteArrayOutputStream b =
            new ByteArrayOutputStream();
        // Running byte count of the collected records, used to decide whether anything was written
        // and when to stop adding logs.
        int length = 0;

        // The crash log at list[0] is sent uncompressed when flag 1820 is set.
        if (AppState.settings.isFlagSet(1820)) {
            // check the crash file exists
            File file = new File(AppState.cacheDir + list[0]);
            if (file.exists()) {
                // load crash log
                bytecode = AssetFiles.readFileBytes(
                    AppState.cacheDir + list[0], true);
                // add crash log
                if (bytecode != null) {
                    len = bytecode.length;
                    try {
                        // append crash log
                        b.write(list[1].getBytes());
                        // The counter adds 8 for the tag, then the size follows low byte first,
                        // e.g. a 300-byte log (0x12C) gives bytes 0x2C, 0x01, 0x00, 0x00.
                        length = 8;
                        // record crash log size
                        b.write(len & 0xff);
                        b.write(len >> 8 & 0xff);
                        b.write(len >> 16 & 0xff);
                        b.write(len >> 24 & 0xff);
                        length = 12;
                        // write data
                        b.write(bytecode);
                        length = 12 + len;
                    } catch (Exception e) {
                    }
                }
            }
        }

        // Logs start at index 2, past the crash log pair; i steps by 2 through the name/tag pairs
        // while j counts records.
        if (AppState.settings.isFlagSet(1821)) {
            // skip crash list record
            int i = 2;
            boolean sign;
            for (int j = 1; j < count; j++) {
                // Even-numbered records are sent only when networkType is 2; otherwise their file
                // is deleted and skipped, e.g. with 3 records, record 2 (list[4]) is deleted.
                sign = ((j & 1) == 0);
                if (sign && AppState.networkType != 2) {
                    i += 2;
                    // remove stat file
                    AssetFiles.deleteFile(AppState.cacheDir + list[i - 2]);
                    continue;
                }
                // check the log file exists
                File file = new File(AppState.cacheDir + list[i]);
                if (file.exists()) {
                    // result is not used
                    list[i].equals(ResourceCache.dirs[55]);
                    // load log
                    bytecode = AssetFiles.readFileBytes(
                        AppState.cacheDir + list[i], true);
                    // add log
                    if (bytecode != null && bytecode.length > 0) {
                        try {
                            // compress
                            bytecode = NetworkUtil.deflate(bytecode);
                            // The length written is that of the deflated bytes, not of the file.
                            len = bytecode.length;
                            // append log tag
                            b.write(list[i + 1].getBytes());
                            length += 8;
                            // record log size
                            b.write(len & 0xff);
                            b.write(len >> 8 & 0xff);
                            b.write(len >> 16 & 0xff);
                            b.write(len >> 24 & 0xff);
                            length += 4;
                            // write data
                            b.write(bytecode);
                            length += len;
                        } catch (Exception e) {
                        }
                    }
                    i += 2;
                } else {
                    // i advances even when the file is missing so the next pass still points at a
                    // name, not a tag.
                    i += 2;
                }
                // stop once enough data is collected
                if (sign && length >= 50 * 1024) {
                    // The 50 KB limit is checked only after even-numbered records, so an odd
                    // record can push the total past it.
                    break;
                }
            }
        }
        try {
            if (length > 0) {
                bytecode = b.toByteArray();
            }
            b.close();
        } catch (Exception e) {
        }
        // Clearing the context drops the reference the task held for reading assets.
        context = null;
        // With no records written there is nothing to send, and the task fails with an exception
        // instead of posting an empty part.
        if (length <= 0) {
            throw new RuntimeException();
        }

        // wrap data as a multipart form body
        try {
            b = new ByteArrayOutputStream();
            // One form-data part named "bn3" with filename "log"; the same boundary string opens
            // the part and, followed by "--", closes the body.
            b.write(("--" + "6261696475696D65" + "\r\n" +
                    "Content-Disposition: form-data;" +
                    "name=\"" + "bn3" + "\";filename=\"" +
                    "log" + "\"" + "\r\n" +
                    "Content-Type: " +
                    "application/octet-stream" + "\r\n" +
                    "\r\n").getBytes());
            b.write(bytecode);
            bytecode = ("\r\n" + "--" +
                        "6261696475696D65" + "--" + "\r\n").getBytes();
            b.write(bytecode);
        } catch (Exception e) {
            throw new RuntimeException();
        }
        return b.toByteArray();
    }

    /**
     * Process response.
     */
    @Override
    protected final void onResponse(byte[] response) {
        // The response bytes are ignored; only completion is reported.
        if (callback != null) {
            callback.toUI(65, null);
        }
    }
}
