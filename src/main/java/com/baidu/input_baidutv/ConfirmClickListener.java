/*
 * Dialog button handler that calls the activity's loginpar onConfirm, but only for the positive
 * button.
 */
package com.baidu.input_baidutv;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {
    final ImeMultiMediaActivity activity;

    ConfirmClickListener(ImeMultiMediaActivity activity) {
        this.activity = activity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialog, int which) {
        // Negative and neutral clicks do nothing here.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            this.activity.loginpar.onConfirm();
        }
    }
}
