/*
 * Confirming only calls mediaView.onCompelet with bt_complete and finishType, with no flag,
 * pendingAction or progress dialog; canceling re-enables clicks.
 */
package com.baidu.input_baidutv;

class MediaSimpleCallback implements ActionCallback {
    final ImeMultiMediaActivity activity;

    MediaSimpleCallback(ImeMultiMediaActivity activity) {
        this.activity = activity;
    }

    @Override // com.baidu.input_baidutv.ActionCallback
    public void onConfirm() {
        this.activity.mediaView.onCompelet(R.id.bt_complete, this.activity.finishType, false);
    }

    @Override // com.baidu.input_baidutv.ActionCallback
    public void onCancel() {
        this.activity.clickEnabled = true;
    }
}
