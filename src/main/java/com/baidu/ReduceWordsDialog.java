/*
 * Asks the user to confirm a user-word reduction. Any button posts run. run calls the engine's
 * PlUsWordReduce(10) while holding the engine's lock, then shows a follow-up message chosen by the
 * return code.
 */
package com.baidu;

import android.content.Context;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input_baidutv.R;

public class ReduceWordsDialog extends InstallDialogBase {

    public ReduceWordsDialog(Context context) {
        super(context);
        this.context = context;
        showDialog(ResourceCache.infos[87], ResourceCache.infos[88], null,
                R.string.bt_yes, R.string.bt_no, 0);
    }

    @Override
    public void run() {
        if (running) {
            int msgID = -1;
            int res = -1;
            if(AppState.imeEngine != null) {
                synchronized(AppState.imeEngine) {
                    res = AppState.imeEngine.PlUsWordReduce(10);
                }
            }
            dismissProgress(false);
            // A code of 0 or more shows message 89, and -10201 shows message 90. Any other
            // negative code, including -1 when there is no engine, shows message 93.
            if (res >= 0) {
                msgID = 89;
            } else if (res == -10201) {
                msgID = 90;
            } else {
                msgID = 93;
            }
            showDialog(ResourceCache.infos[87], ResourceCache.infos[msgID], null, 0, 0, R.string.bt_confirm);
        }
    }

    @Override
    protected boolean shouldFinish(int buttonid) {
        handler.post(this);
        // Returning false keeps the dialog open while run does the work.
        return false;
    }
}
