/*
 * Installs a cell file named by a URL. If Uz.bin in the data path is larger than 7237632 bytes,
 * the user is first asked to confirm; otherwise startInstall runs straight away. An http URL is
 * downloaded to a cache path, onResult checks the downloaded file's header and sets state 24, and
 * run then installs the file, enables the cell and clears notifications tied to it. Any other
 * scheme is treated as a local path and installed at once. onBeforeFinish reports to the calling
 * Activity whether run completed an install.
 */
package com.baidu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.baidu.input.noti.NotiManager;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.CellInfo;
import com.baidu.input.pub.AssetFiles;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input_baidutv.R;

import java.io.File;
import java.net.URI;

public class ConfirmDialogOwner extends InstallDialogBase {
    private String displayName;
    private int installed = 0;
    private String tempPath;

    public ConfirmDialogOwner(Context context, String url, String displayName) {
        super(context);
        if (new File(AppState.dataPath + "Uz.bin").length() > 7237632L) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.app_name);
            builder.setMessage(strings[85]);
            builder.setCancelable(false);
            // The positive button goes through ConfirmListener with the same url and name; the
            // negative button goes to this object's own click handling.
            builder.setPositiveButton(R.string.bt_install, new ConfirmListener(this, url, displayName));
            builder.setNegativeButton(R.string.bt_cancel, this);
            alertDialog = builder.create();
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
            return;
        }
        startInstall(url, displayName);
    }

    final void startInstall(String url, String name) {
        String scheme = null;
        try {
            // URI.create throws on malformed input. The exception is swallowed, so a bad URL
            // leaves scheme null and the method returns without showing anything.
            scheme = URI.create(url).getScheme();
        } catch (Exception e) {
        }
        if (scheme == null) {
            return;
        }
        // Only the exact scheme "http" takes the download branch; every other scheme falls through
        // to the local-file branch.
        if (scheme.equals("http")) {
            this.tempPath = AppState.cacheDir + ResourceCache.dirs[20];
            this.displayName = name;
            if (name == null) {
                buildProgress((byte) 27, this.strings[28]);
            } else {
                buildProgress((byte) 27, this.strings[28] + this.strings[29] + name);
            }
            this.downloadTask = new DownloadTask(this, (byte) 9, url, this.tempPath, true, true);
            this.downloadTask.connect();
            return;
        }
        AppState.initEngine(this.context);
        this.tempPath = decodeUrl(url.substring(scheme.length() + 3));
        this.pendingName = this.strings[51];
        buildProgress(this.pendingName, this.strings[13]);
        // installCell returns a negative value on failure. This branch only reports the outcome;
        // it does not enable the cell or clear notifications.
        if (AppState.imeEngine.installCell(this.tempPath) < 0) {
            this.message = this.strings[10];
        } else {
            this.message = this.strings[11];
        }
        dismissProgress(true);
        showDialog(this.pendingName + this.strings[9], this.message, null, 0, 0, R.string.bt_confirm);
    }

    @Override
    protected void onResult(int state, String[] arguments) {
        byte[] data;
        boolean failed = true;
        // Only state 9 is handled here, matching the id given to DownloadTask in startInstall;
        // other states leave this.state untouched.
        if (state == 9) {
            this.message = null;
            if (arguments != null) {
                data = AssetFiles.readFileBytes(this.tempPath, false);
                // A file shorter than 5 bytes, or null arguments, counts as a failed download. The
                // header word is assembled little-endian, with data[0] as its lowest byte.
                if (data != null && data.length >= 5) {
                    int magic = (((data[0] & 255) | ((data[1] & 255) << 8)) | ((data[2] & 255) << 16)) | ((data[3] & 255) << 24);
                    // Anything but a known cell header may carry a text message after '|'
                    if (!(magic == 1953524066 || magic == 2004051042)) {
                        // Scans to the first '|' (byte 124) and decodes everything after it as
                        // UTF-8. For example, "E01|bad name" gives "bad name". With no '|', i ends
                        // past the end, the message stays null and strings[30] is used.
                        int dataLen = data.length;
                        int i = 0;
                        while (i < dataLen && data[i] != (byte) 124) {
                            i++;
                        }
                        i++;
                        if (i < dataLen) {
                            try {
                                this.message = new String(data, i, data.length - i, "UTF-8");
                            } catch (Exception e) {
                            }
                        }
                    } else {
                        failed = false;
                    }
                }
            }
            // State 0 ends with the failure message, while 24 hands the file to run for
            // installation.
            if (failed) {
                this.state = 0;
                if (this.message == null) {
                    this.message = this.strings[30];
                }
            } else {
                this.state = 24;
            }
        }
    }

    @Override
    protected void onBeforeFinish() {
        Intent intent = new Intent();
        // The "result" extra is true only when run reached installed = 1. The context must be an
        // Activity for this cast.
        intent.putExtra("result", 1 == this.installed);
        ((Activity) this.context).setResult(Activity.RESULT_OK, intent);
    }

    @Override
    public void run() {
        if (this.running) {
            if (this.state == 24) {
                if (this.displayName == null) {
                    buildProgress((byte) 31, this.strings[33]);
                } else {
                    buildProgress((byte) 31, this.strings[33] + this.strings[29] + this.displayName);
                }
                // State is moved off 24 immediately, so a later run call does not install the same
                // file again.
                this.state = 1;
                int cellId = AppState.imeEngine.installCell(this.tempPath);
                dismissProgress(true);
                if (cellId < 0) {
                    buildAlert((byte) 31, this.strings[32], 0, 0, R.string.bt_confirm);
                    return;
                }
                this.installed = 1;
                StringBuilder message = new StringBuilder(this.strings[34]);
                if (this.displayName != null) {
                    message.append(this.strings[29]);
                    message.append(this.displayName);
                }
                buildAlert((byte) 31, message.toString(), 0, 0, R.string.bt_confirm);
                // The cell's info is looked up by the id installCell returned. Its server_guid
                // then selects the kind-9 and kind-17 notifications to remove.
                CellInfo ci = new CellInfo();
                AppState.imeEngine.PlCellGetinfoById(ci, cellId);
                synchronized (AppState.imeEngine) {
                    AppState.imeEngine.PlCellEnable(ci.getID(), true);
                }
                if (AppState.notiManager == null) {
                    AppState.notiManager = new NotiManager(this.context.getApplicationContext());
                    AppState.notiManager.loadRecords();
                }
                AppState.notiManager.removeMatching(9, 0, String.valueOf(ci.server_guid));
                AppState.notiManager.removeMatching(17, 0, String.valueOf(ci.server_guid));
                return;
            }
            super.run();
        }
    }
}
