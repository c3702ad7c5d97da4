/*
 * Walks a state machine shared with InstallDialogBase. The constructor starts the version check in
 * state 24. onResult turns the check reply into 25 (offer) or 26 (nothing newer), and the download
 * reply into 27 (verified) or 3. run acts on those states and defers the rest to the base class.
 * shouldFinish starts the download only from state 25, always writing to apkPath, which run later
 * hands to the installer.
 */
package com.baidu;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.AssetFiles;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input.pub.SystemInfo;
import com.baidu.input_baidutv.R;

import java.io.File;

/**
 * Update of the input method itself (settings key IMEUPDATE, the keyboard's update notice and the
 * update notification): asks the server for a newer version (UpdateRequest 5), offers it, downloads
 * the package with progress, checks its MD5 (the reply's token, or the token handed in) and hands
 * it to the package installer. Started by the keyboard or a notification (fromKeyboard, auto) it
 * closes without a word when there is nothing newer or the check fails.
 */
public final class ImeUpgradeDialog extends InstallDialogBase {
    private final boolean silent;
    private final String apkPath;
    /**
     * Starts as the token handed in, and a non-empty reply field 4 replaces it; null means the
     * download is accepted without an MD5 check.
     */
    private String expectedMd5;
    private String downloadUrl;
    private String title;

    public ImeUpgradeDialog(Context context, boolean fromKeyboard, boolean auto, String token) {
        super(context);
        silent = fromKeyboard || auto;
        expectedMd5 = token;
        title = context.getString(R.string.app_name);
        apkPath = ResourceCache.dirs[8] + context.getPackageName() + ".apk";
        // A networkType of 0 or below counts as no network.
        if (AppState.networkType <= 0) {
            if (!silent) {
                Toast.makeText(context, R.string.str_network_unavailable, Toast.LENGTH_SHORT).show();
            }
            finish();
        } else if (!AppState.sdcardReady) {
            if (!silent) {
                Toast.makeText(context, R.string.sdcard_removed, Toast.LENGTH_SHORT).show();
            }
            finish();
        } else {
            state = 24;
            buildProgress(title, context.getString(R.string.upgrade_checking));
            downloadTask = new UpdateRequest(this, (byte) 5, 0, 0);
            downloadTask.connect();
        }
    }

    /**
     * Treats null, "", "0" and "false" in any case as unset; e.g. "1" or "yes" are set, "FALSE" is
     * not.
     */
    private static boolean isSet(String s) {
        return s != null && s.length() > 0 && !s.equals("0") && !s.equalsIgnoreCase("false");
    }

    @Override
    protected void onResult(int what, String[] res) {
        if (what == 5) {
            // The reply needs at least seven fields, a set flag in field 0 and a download link in
            // field 3; fields 2 and 6 fill the offer text.
            if (res.length >= 7 && isSet(res[0]) && res[3] != null && res[3].length() > 0) {
                downloadUrl = res[3];
                if (res[4] != null && res[4].length() > 0) {
                    expectedMd5 = res[4];
                }
                message = context.getString(R.string.upgrade_found, res[2], res[6]);
                state = 25;
            } else {
                state = 26;
            }
        } else if (what == 69) {
            File apk = new File(apkPath);
            // A download counts only when the task reports "true" and the file is on disk; the MD5
            // of the whole file is then compared ignoring case.
            boolean valid = "true".equals(res[0]) && apk.exists();
            if (valid && expectedMd5 != null) {
                char[] md5 = SystemInfo.md5Hex(AssetFiles.readFileBytes(apkPath, false));
                valid = md5 != null && expectedMd5.equalsIgnoreCase(new String(md5));
            }
            if (valid) {
                state = 27;
            } else {
                // A bad or partial package is removed, so it is never handed to the installer.
                apk.delete();
                state = 3;
            }
        }
    }

    @Override
    protected boolean shouldFinish(int btnIndex) {
        if (state != 25) {
            return true;
        }
        // the offered version is wanted: download it
        dismissDialog();
        // Clears any earlier file at apkPath before the new download writes there.
        new File(apkPath).delete();
        state = 28;
        progressBase = 0;
        progressStyleDirty = true;
        buildProgress(title, context.getString(R.string.upgrade_downloading));
        downloadTask = new DownloadTask(this, (byte) 69, downloadUrl, apkPath, false, true);
        downloadTask.setTrackProgress(true);
        downloadTask.connect();
        return false;
    }

    @Override
    public void run() {
        if (!running) {
            return;
        }
        switch (state) {
        case 25:
            dismissProgress(true);
            showDialog(title, message, null, R.string.bt_update, R.string.bt_cancel, 0);
            break;
        case 26:
            dismissProgress(true);
            if (silent) {
                finish();
            } else {
                showDialog(title, context.getString(R.string.upgrade_latest), null, 0, 0,
                        R.string.bt_confirm);
            }
            break;
        case 27:
            dismissProgress(true);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // FLAG_ACTIVITY_NEW_TASK is required when startActivity is called from a context that
            // is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(new File(apkPath)),
                    "application/vnd.android.package-archive");
            context.startActivity(intent);
            finish();
            break;
        case 1:
            // downloadUrl is set only by a successful check, so null here means the failure came
            // from the check; silent runs close quietly, others get the base class handling.
            if (silent && downloadUrl == null) {
                // the check itself failed
                dismissProgress(true);
                finish();
                break;
            }
            super.run();
            break;
        default:
            super.run();
            break;
        }
    }
}
