/*
 * Imports the phone's contacts into the dictionary. The constructor opens a progress window and
 * starts DictSyncTask at once, the task's event 1 stores the imported count, and the next run
 * swaps the progress window for the result.
 */
package com.baidu;

import android.content.Context;

import com.baidu.input_baidutv.R;

/**
 * Puts the phone's contacts into the dictionary (settings key impt_contact, ImeLauncher key 15):
 * a progress window while DictSyncTask runs, then the number of contacts taken in.
 */
public class BackupListDialog extends InstallDialogBase {
    private int count;

    public BackupListDialog(Context context) {
        super(context);
        pendingName = context.getString(R.string.contact);
        buildProgress(pendingName, context.getString(R.string.importing_contacts));
        timerTask = new DictSyncTask(this, (byte) 1, context);
        timerTask.start();
    }

    @Override
    protected void onProgressEvent(int cmd, int result) {
        if (cmd == 1) {
            state = 22;
            count = result;
        }
    }

    @Override
    public void run() {
        if (!running) {
            return;
        }
        // state 22 is set only by event 1, so count is already stored when the result is shown.
        if (state == 22) {
            dismissProgress(true);
            showDialog(pendingName, context.getString(R.string.contacts_imported, count), null, 0,
                    0, R.string.bt_confirm);
        } else {
            super.run();
        }
    }
}
