/*
 * Login confirmation callback: confirming sets flag 1802 and runs the activity's handleLogin, and
 * canceling does nothing.
 */
package com.baidu.input_baidutv;

import com.baidu.input.pub.AppState;

class LoginCallback implements ActionCallback {
    final ImeMultiMediaActivity activity;

    LoginCallback(ImeMultiMediaActivity activity) {
        this.activity = activity;
    }

    @Override // com.baidu.input_baidutv.ActionCallback
    public void onConfirm() {
        AppState.settings.setFlag(1802, true);
        // This is cleared before handleLogin runs, so handleLogin sees no pending login.
        this.activity.loginActionPending = false;
        this.activity.handleLogin();
    }

    @Override // com.baidu.input_baidutv.ActionCallback
    public void onCancel() {
    }
}
