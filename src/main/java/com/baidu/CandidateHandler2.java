/*
 * Drives a chained dictionary update under notification slot 68. First an update request asks
 * whether a newer grammar version exists. If the answer is "T", a file download follows, then an
 * import of the saved file. When a task ends, the notification framework calls canHandle, which
 * swaps currentTask from request to download and then starts the import. AppState.dictUpdating
 * stays set while this runs and is cleared by resetState, which every ending path calls. The user
 * can cancel through a confirm dialog, which cancels whichever task is current.
 */
package com.baidu;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.baidu.input.noti.NotiManager;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ImeLauncher;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input.pub.SystemInfo;
import com.baidu.input_baidutv.ImeUpdateActivity;
import com.baidu.input_baidutv.R;

import java.io.File;

public class CandidateHandler2 extends InstallDialogBase implements DialogInterface.OnClickListener, ActionHandler, TaskHost {
    private NotificationTask currentTask;
    private int mode;
    private String title;
    private String savePath;

    public CandidateHandler2(Context context, int mode) {
        super(context);
        SystemInfo.updateNetworkProxy(context);
        this.mode = mode;
        // Nothing starts when slot 68 or 51 already has a running task, so currentTask stays null
        // and no duplicate chain is launched.
        if (!NotificationTask.isRunning(68) && !NotificationTask.isRunning(51)) {
            this.title = context.getString(R.string.ciku_biword);
            this.savePath = AppState.cacheDir + ResourceCache.iptFiles[13];
            AppState.dictUpdating = true;
            int gramVer;
            // The grammar version is read under the engine's lock, as the other engine calls in
            // this class are.
            synchronized (AppState.imeEngine) {
                gramVer = AppState.imeEngine.PlGetGramVersion();
            }
            this.currentTask = new DownloadTaskImpl(context, this);
            // The request is attached to slot 68 with no notification yet; the download stage
            // later takes over this task's notification.
            this.currentTask.attach(68, null);
            ((DownloadTaskImpl) this.currentTask).init(new UpdateRequest(this.currentTask, (byte) 67, gramVer, mode), this.title);
            NotificationTask.register(68, this.currentTask);
        }
        // When opened from the update activity, the handler finishes at once and the registered
        // tasks carry on through their notifications.
        if (context instanceof ImeUpdateActivity) {
            finish();
        }
    }

    public void resetState() {
        NotificationTask.unregister(68);
        AppState.dictUpdating = false;
    }

    @Override
    public void handleResult(NotificationTask task, ConfirmDialog2 dialog) {
        if (task == this.currentTask) {
            dialog.showConfirm(this.context.getString(R.string.ciku_biword_tell) + "\n" + this.context.getString(R.string.installer_cancel_downloading), this);
        }
    }

    @Override
    public boolean canHandle(NotificationTask task, int which) {
        boolean doCancel = true;
        // Only which == 3 is acted on; every other value returns true without touching state.
        if (which != 3) {
            return true;
        }
        // A task flagged by isCancelled continues the chain; an unflagged one ends it through
        // resetState.
        if (task.isCancelled()) {
            if (task instanceof DownloadTaskImpl) {
                String[] result = ((DownloadTaskImpl) task).getResult();
                // Result layout is [0] "T" or anything else, [1] version, [2] download url, [3]
                // type as a decimal string; Integer.valueOf throws if [3] is not numeric.
                if (result[0].equals("T")) {
                    FileInfo info = new FileInfo();
                    info.version = result[1];
                    info.url = result[2];
                    info.type = Integer.valueOf(result[3]);
                    info.path = this.savePath;
                    this.currentTask = new SkinDownloadTask(this.context, this);
                    ((SkinDownloadTask) this.currentTask).setTask(info, this.title);
                    // The download reuses the finished request's notification, so one entry tracks
                    // both stages.
                    this.currentTask.attach(68, task.getNotification());
                    NotificationTask.register(68, this.currentTask);
                } else {
                    int gramVer = 0;
                    synchronized (AppState.imeEngine) {
                        gramVer = AppState.imeEngine.PlGetGramVersion();
                    }
                    // A positive grammar version means a dictionary is already installed, which
                    // selects a different message from the no-version case.
                    if (gramVer > 0) {
                        this.currentTask.setMessage(this.context.getString(R.string.ciku_biword_exist));
                    } else {
                        this.currentTask.setMessage(this.context.getString(R.string.ciku_biword_noupdate));
                    }
                    resetState();
                }
            }
            if (task instanceof SkinDownloadTask) {
                // Returning false keeps the chain open; toUI later posts the final notification,
                // deletes the file and resets state.
                new FileImportTask(this, 2, 8, this.savePath, this.context).start();
                doCancel = false;
            }
        } else {
            resetState();
        }
        return doCancel;
    }

    @Override
    public Intent createIntent(NotificationTask task, int which) {
        // An update intent is built only for an event-3 task that is not flagged, that is, one
        // that ended the chain.
        if (which == 3 && !task.isCancelled()) {
            return ImeLauncher.createUpdateIntent(this.context, this.mode, -1, true);
        }
        return null;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button cancels; any other button leaves the current task running.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            this.currentTask.cancel();
            resetState();
        }
    }

    @Override
    public void toUI(int action, int code) {
        // Action 2 is the import's report, and code 1 marks success. Either way, the final
        // notification is posted, the downloaded file is removed and state is reset.
        if (action == 2) {
            if (code == 1) {
                // notiManager is created lazily and its records are loaded before any removal, so
                // kind-11 entries can be matched.
                if (AppState.notiManager == null) {
                    AppState.notiManager = new NotiManager(this.context.getApplicationContext());
                    AppState.notiManager.loadRecords();
                }
                AppState.notiManager.removeMatching(11, 0, null);
                this.currentTask.setCancelled(true);
                this.currentTask.setMessage(this.context.getString(R.string.ciku_biword_success));
            } else {
                this.currentTask.setCancelled(false);
            }
            this.currentTask.postNotification(3);
            File file = new File(this.savePath);
            if (file.exists()) {
                file.delete();
            }
            resetState();
        }
    }
}
