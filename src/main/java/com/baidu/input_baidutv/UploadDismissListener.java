/*
 * Dismiss handler that tells mediaView the upload was canceled whenever the dialog closes, for any
 * reason, as long as mediaView is not null.
 */
package com.baidu.input_baidutv;

import android.content.DialogInterface;

class UploadDismissListener implements DialogInterface.OnDismissListener {
    final ImeMultiMediaActivity activity;

    UploadDismissListener(ImeMultiMediaActivity activity) {
        this.activity = activity;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public void onDismiss(DialogInterface dialog) {
        if (this.activity.mediaView != null) {
            this.activity.mediaView.onCancelUpload();
        }
    }
}
