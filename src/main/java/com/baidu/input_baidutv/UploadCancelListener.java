/*
 * Dialog button handler that cancels an upload: on the neutral button it tells mediaView the
 * upload was canceled and then cancels the upload task if there is one.
 */
package com.baidu.input_baidutv;

import android.content.DialogInterface;

class UploadCancelListener implements DialogInterface.OnClickListener {
    final ImeMultiMediaActivity activity;

    UploadCancelListener(ImeMultiMediaActivity activity) {
        this.activity = activity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialog, int which) {
        // Other buttons, or a null mediaView, leave both the view and the task untouched.
        if (which == DialogInterface.BUTTON_NEUTRAL && this.activity.mediaView != null) {
            this.activity.mediaView.onCancelUpload();
            if (this.activity.uploadThread != null) {
                this.activity.uploadThread.cancel();
            }
        }
    }
}
