/*
 * Asks before deleting one kind of user data. The question appears as soon as the dialog is
 * constructed, a button press starts CleanupTask behind a progress window, and the task's first
 * event switches to the done message.
 */
package com.baidu;

import android.content.Context;

import com.baidu.input_baidutv.R;

/**
 * Settings keys reset1-reset4: asks once, then CleanupTask removes that kind of user data (resType
 * 1 all user dictionaries, 2 the slang and double-pinyin files, 3 the symbol files, 4 the file
 * iptFiles[10]) and reloads the engine; the name is the title of the settings entry.
 */
public class ConfirmDialog extends InstallDialogBase {
    private final byte resType;

    public ConfirmDialog(Context context, byte resType, String name) {
        super(context);
        this.resType = resType;
        pendingName = name;
        showDialog(name, context.getString(R.string.reset_confirm, name), null, R.string.bt_yes,
                R.string.bt_no, 0);
    }

    /**
     * btnIndex is not checked, so any button that reaches here starts the cleanup; returning false
     * keeps the dialog alive for the progress window and the result.
     */
    @Override
    protected boolean shouldFinish(int btnIndex) {
        // confirmed: the dialog stays for the progress and the result
        dismissDialog();
        showCancel = false;
        buildProgress(pendingName, context.getString(R.string.waiting));
        timerTask = new CleanupTask(this, context, resType);
        timerTask.start();
        return false;
    }

    @Override
    protected void onProgressEvent(int cmd, int result) {
        // Any event counts as finished, whatever its cmd or result, since the cleanup reports no
        // count.
        state = 22;
    }

    @Override
    public void run() {
        if (!running) {
            return;
        }
        if (state == 22) {
            dismissProgress(true);
            showDialog(pendingName, context.getString(R.string.reset_done, pendingName), null, 0, 0,
                    R.string.bt_confirm);
        } else {
            super.run();
        }
    }
}
