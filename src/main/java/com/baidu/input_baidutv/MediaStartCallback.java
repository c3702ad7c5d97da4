/*
 * Callback that starts the share upload: confirming shows the progress dialog unless mediaType is
 * 4, creates a ShareUploadTask if none exists, starts it and sets pendingAction to 2. Canceling
 * only re-enables clicks.
 */
package com.baidu.input_baidutv;

import com.baidu.input.multimedia.ShareUploadTask;

class MediaStartCallback implements ActionCallback {
    final ImeMultiMediaActivity activity;
    /**
     * Passed separately from activity as the first argument of ShareUploadTask.
     */
    final ImeMultiMediaActivity context;

    MediaStartCallback(ImeMultiMediaActivity activity, ImeMultiMediaActivity imeMultiMediaActivity) {
        this.activity = activity;
        this.context = imeMultiMediaActivity;
    }

    @Override // com.baidu.input_baidutv.ActionCallback
    public void onConfirm() {
        if (this.activity.mediaType != 4) {
            this.activity.showDialog(ImeMultiMediaActivity.DLG_PROGRESS);
        }
        // An existing task is reused rather than replaced, and the shown code never resets the
        // field to null.
        if (this.activity.uploadThread == null) {
            this.activity.uploadThread = new ShareUploadTask(this.context, this.activity.mediaView, true, this.activity.mediaType);
        }
        this.activity.uploadThread.start();
        this.activity.pendingAction = 2;
    }

    @Override // com.baidu.input_baidutv.ActionCallback
    public void onCancel() {
        this.activity.clickEnabled = true;
    }
}
