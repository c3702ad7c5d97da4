/*
 * Runs two update steps in sequence behind one progress dialog, then reports both outcomes
 * together. The constructor starts PathTask 1 on one directory. onProgressEvent records each
 * completion and sets state 21. run then either starts PathTask 2 after the first step or builds
 * the summary after the second. For each step, a result above zero selects strings[21] and
 * anything else selects strings[22].
 */
package com.baidu;

import android.content.Context;

import com.baidu.input.pub.ResourceCache;
import com.baidu.input_baidutv.R;

public class DictUpdateProgress extends InstallDialogBase {
    private int firstResult;
    private int downloadStatus;
    private int resultCode;

    public DictUpdateProgress(Context context) {
        super(context);
        this.firstResult = 0;
        this.pendingName = strings[17];
        buildProgress(this.pendingName, strings[18] + strings[19]);
        String tempPath = ResourceCache.dirs[8] + ResourceCache.dirs[5];
        new PathTask(this, (byte)1, tempPath).start();
    }

    @Override
    protected void onProgressEvent(int status, int result) {
        // Events only record their values here; run acts on them. Status 1 or 2 tells which
        // PathTask finished.
        this.state = 21;
        this.downloadStatus = status;
        this.resultCode = result;
    }

    @Override
    public void run() {
        if (running) {
            if (this.state == 21) {
                if (this.downloadStatus == 1) {
                    // The first step's result is saved because resultCode is overwritten by the
                    // second step's event.
                    this.firstResult = this.resultCode;
                    this.pendingName = strings[17];
                    buildProgress(this.pendingName, strings[18] + strings[20]);
                    String tempPath = ResourceCache.dirs[8] + ResourceCache.dirs[6];
                    new PathTask(this, (byte)2, tempPath).start();
                } else if (this.downloadStatus == 2) {
                    int currentResult = this.resultCode;
                    StringBuffer message = new StringBuffer();
                    message.append(strings[19]);
                    if (this.firstResult > 0) {
                        message.append(strings[21]);
                    } else {
                        message.append(strings[22]);
                    }
                    message.append('\n');
                    message.append(strings[20]);
                    if (currentResult > 0) {
                        message.append(strings[21]);
                    } else {
                        message.append(strings[22]);
                    }
                    showDialog(strings[17], message.toString(), null, 0, 0, R.string.bt_confirm);
                }
                // State 21 is handled entirely here, and super.run is not called for it.
                return;
            }
            super.run();
        }
    }
}
