/*
 * Callback for completing media: confirming sets flag 1802, sets pendingAction to 1, shows the
 * progress dialog unless mediaType is 4, and calls mediaView.onCompelet with bt_complete and
 * finishType. Canceling re-enables clicks.
 */
package com.baidu.input_baidutv;

import com.baidu.input.pub.AppState;

class MediaCompleteCallback implements ActionCallback {
    final ImeMultiMediaActivity activity;

    MediaCompleteCallback(ImeMultiMediaActivity activity) {
        this.activity = activity;
    }

    @Override // com.baidu.input_baidutv.ActionCallback
    public void onConfirm() {
        AppState.settings.setFlag(1802, true);
        this.activity.pendingAction = 1;
        if (this.activity.mediaType != 4) {
            this.activity.showDialog(ImeMultiMediaActivity.DLG_PROGRESS);
        }
        this.activity.mediaView.onCompelet(R.id.bt_complete, this.activity.finishType, false);
    }

    @Override // com.baidu.input_baidutv.ActionCallback
    public void onCancel() {
        this.activity.clickEnabled = true;
    }
}
