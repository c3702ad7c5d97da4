/*
 * Runs a cloud sync dialog: with no network it only shows an alert, otherwise it reads the
 * engine's cell versions, shows progress and sends an update request. onResult only records the
 * next state or a message. run then acts on that state, dismissing the progress and showing the
 * success or failure alert, and passes every other state to the base class.
 */
package com.baidu;

import android.content.Context;

import com.baidu.input.noti.NotiManager;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.SystemInfo;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input_baidutv.R;

public class CloudSyncDialog extends InstallDialogBase {
    private int sysVersion = 0;

    private int cellVersion = 0;

    /**
     * A networkType of 0 or less shows the no-network alert in state 1 instead of starting the
     * request.
     */
    public CloudSyncDialog(Context context) {
        super(context);
        SystemInfo.updateNetworkProxy(context);
        if (AppState.networkType > 0)
            startSync();
        else {
            state = 1;
            buildAlert((byte) 51, strings[57], 0, 0, R.string.bt_confirm);
        }
    }

    /**
     * The versions are kept in fields because the follow-up SkinUploadTask built in onResult needs
     * the same pair.
     */
    private void startSync() {
        cellVersion = AppState.imeEngine.PlCellGetVer(1);
        sysVersion = AppState.imeEngine.PlCellGetSysVER();
        state = 41;
        buildProgress((byte) 51, ResourceCache.getInfoText((byte) 21));
        downloadTask = new UpdateRequest(this, (byte) 31, cellVersion, sysVersion);
        downloadTask.connect();
    }

    @Override
    protected final void onResult(int type, String[] result) {
        // A type 31 reply whose first element is "T" chains the upload; any other value counts as
        // failure, with result[1] as the message. Type 32 marks success, and other types are
        // ignored.
        switch (type) {
            case 31:
                if (result[0].equals("T")) {
                    downloadTask = new SkinUploadTask(this, cellVersion, sysVersion);
                    downloadTask.connect();
                } else {
                    state = 29;
                    message = result[1];
                }
                break;
            case 32:
                state = 28;
                break;
        }
    }

    @Override
    public void run() {
        if (running) {
            switch (state) {
                case 28:
                    dismissProgress(true);
                    state = 1;
                    buildAlert((byte) 51, context.getString(R.string.cloud_sync_success), 0, 0, R.string.bt_confirm);
                    // The notification manager is created and its records loaded on demand, so
                    // removeMatching works on loaded records even when none existed before.
                    if (AppState.notiManager == null) {
                        AppState.notiManager = new NotiManager(context.getApplicationContext());
                        AppState.notiManager.loadRecords();
                    }
                    AppState.notiManager.removeMatching(12, 0, null);
                    break;
                case 29:
                    dismissProgress(true);
                    state = 1;
                    buildAlert((byte) 51, message, 0, 0, R.string.bt_confirm);
                    break;
                default:
                    super.run();
                    break;
            }
        }
    }
}
