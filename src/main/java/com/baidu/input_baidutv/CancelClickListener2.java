/*
 * Dialog button handler that passes any click, whichever button was pressed, to the activity's
 * loginpar onCancel.
 */
package com.baidu.input_baidutv;

import android.content.DialogInterface;

class CancelClickListener2 implements DialogInterface.OnClickListener {
    final ImeMultiMediaActivity activity;

    CancelClickListener2(ImeMultiMediaActivity activity) {
        this.activity = activity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialog, int which) {
        this.activity.loginpar.onCancel();
    }
}
