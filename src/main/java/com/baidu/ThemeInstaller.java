/*
 * Installs a theme file as a small state machine driven by run. An http URL is downloaded into the
 * theme directory, asking first if the file already exists there; any other URL is treated as a
 * local path. The file is then copied into the theme directory under its skin name (state 40),
 * optionally confirmed (37), and applied by ThemeApplyTask. The task's result (state 38) either
 * opens the theme settings screen or flags a redraw.
 */
package com.baidu;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.baidu.input.noti.NotiManager;
import com.baidu.input.pub.AssetFiles;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input.pub.SystemInfo;
import com.baidu.input.theme.SkinInfo;
import com.baidu.input_baidutv.ImeThemeActivity;
import com.baidu.input_baidutv.R;

import java.io.File;
import java.net.URI;

public class ThemeInstaller extends InstallDialogBase {
    private String url;
    private String name;
    private String localPath;
    private int errorCode;
    private boolean openSettings;
    private boolean needsConfirm;

    public ThemeInstaller(Context context, String url, String name,
            boolean readInfo, boolean needsConfirm) {
        super(context);

        this.url = url;
        this.name = name;
        openSettings = readInfo;
        this.needsConfirm = needsConfirm;
        SystemInfo.initDirectories(context);
        // Without the SD card, a toast is shown and the dialog finishes at once.
        if (AppState.sdcardReady) {
            String scheme = null;
            try {
                scheme = URI.create(url).getScheme();
            } catch (Exception e) {
            }
            // Only the exact scheme "http" downloads; any other scheme, or none, is handled as a
            // local path.
            if (scheme != null && scheme.equals("http")) {
                localPath = ResourceCache.dirs[8] + ResourceCache.dirs[31]
                        + name + ResourceCache.exts[11];
                if (new File(localPath).exists()) {
                    state = 39;
                    buildAlert((byte) 40, context
                            .getString(R.string.noti_already_downloaded),
                            R.string.bt_download, R.string.bt_cancel, 0);
                } else
                    startDownload();
            } else {
                // Everything from the first '/' onward is kept, so "file:/sdcard/t.zip" becomes
                // "/sdcard/t.zip" before decoding.
                localPath = decodeUrl(url.substring(url.indexOf('/')));
                state = 40;
                // Posting run with state 40 moves file processing to excute on the handler.
                handler.post(this);
            }
        } else {
            Toast.makeText(context, R.string.sdcard_removed, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void excute() {
        String skinPath;
        // A description with no '/' becomes the skin name. Otherwise the file name minus its
        // extension is used, so "/x/blue.zip" gives "blue".
        String skinName = localPath
                .substring(localPath.lastIndexOf('/') + 1);
        String desc = SkinInfo.readDescription(localPath, null);
        if (desc != null && desc.indexOf('/') < 0)
            skinName = desc;
        else if (skinName.lastIndexOf('.') >= 0)
            skinName = skinName.substring(0, skinName.lastIndexOf('.'));
        String path = ResourceCache.dirs[8] + ResourceCache.dirs[31];
        skinPath = path + skinName + ResourceCache.exts[11];
        String infoPath = path + skinName + ResourceCache.exts[6];
        // The display name is the name read from the file, else the caller's name, else the skin
        // name.
        String readName = SkinInfo.readName(localPath, infoPath);
        if (readName != null)
            name = readName;
        else if (name == null)
            name = skinName;

        // The file is copied only when it is not already at its target path; localPath then points
        // at the copy.
        if (!skinPath.equals(localPath)) {
            AssetFiles.writeFile(skinPath, AssetFiles
                    .readFileBytes(localPath, localPath.startsWith(path)));
            localPath = skinPath;
        }
        dismissProgress(true);
        // With needsConfirm, state 37 waits for the Apply button; otherwise installation starts at
        // once.
        if (needsConfirm) {
            message = strings[4] + "\n" + strings[49];
            state = 37;
            buildAlert((byte) 51, message, R.string.bt_apply,
                    R.string.bt_cancel, 0);
        } else {
            startInstall();
        }
        if(AppState.notiManager == null) {
            AppState.notiManager = new NotiManager(context.getApplicationContext());
            AppState.notiManager.loadRecords();
        }
        AppState.notiManager.removeMatching(19, 0, desc);
    }

    private void showApplied() {
        // The apply task reports 1 for success and 0 for failure.
        if (errorCode != 1) {
            finish();
            return;
        }

        if (name != null)
            Toast.makeText(context,
                    context.getString(R.string.theme_applied, name), 0).show();

        if (openSettings) {
            Intent intent = new Intent(context, ImeThemeActivity.class);
            intent.putExtra("key", 48424);
            intent.putExtra("index", 2);
            context.startActivity(intent);
        } else {
            // When the settings screen is not opened, reload flag 2 and the redraw flag are set
            // for the running keyboard.
            AppState.reloadFlags |= 2;
            AppState.needsRedraw = true;
        }
        finish();
    }

    @Override
    public void run() {
        if (running) {
            // States 37, 38 and 40 are handled here; every other state goes to the base class.
            if (state == 37) {
                startInstall();
            } else if (state == 38)
                showApplied();
            else if (state == 40)
                excute();
            else
                super.run();
        }
    }

    private void startDownload() {
        progressStyleDirty = true;
        buildProgress((byte) 51, ResourceCache.getInfoText((byte) 21));
        downloadTask = new DownloadTask(this, (byte) 10, url, localPath, false, true);
        downloadTask.setTrackProgress(true);
        downloadTask.connect();
    }

    private void startInstall() {		
		// hide input
		if (AppState.imeService != null)
			AppState.imeService.hideSoft();
        buildProgress((byte) 51, ResourceCache.getInfoText((byte) 21));
        SkinInfo skinInfo = new SkinInfo((byte) 2);
        skinInfo.path = localPath;
        new ThemeApplyTask(this, skinInfo, context).start();
    }

    @Override
    protected void onProgressEvent(int stat, int result) {
        // Any apply-task event stores its result and moves to state 38, so the next run reports
        // the outcome through showApplied.
        errorCode = result;
        state = 38;
    }

    @Override
    protected void onResult(int type, String[] results) {
        // Only download results (type 10) change state: "false" moves to failure state 3, and
        // anything else moves to state 40 to process the downloaded file.
        if (type == 10) {
            if (results[0].equals("false")) {
                state = 3;
            } else {
                state = 40;
            }
        }
    }

    @Override
    protected boolean shouldFinish(int key) {
        // The positive button on state 39 or 37 starts the next step and keeps the dialog open.
        if (key == DialogInterface.BUTTON_POSITIVE) {
            if (state == 39) {
                startDownload();
                return false;
            } else if (state == 37) {
                startInstall();
                return false;
            }
        }
        return true;
    }
}
