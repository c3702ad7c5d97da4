/*
 * Click handler for the crop activity that sets RESULT_CANCELED and finishes it, so the caller
 * gets no cropped image.
 */
package com.baidu.input_baidutv;

import android.app.Activity;
import android.view.View;

class CancelClickListener implements View.OnClickListener {
    final ImeCropImageActivity activity;

    CancelClickListener(ImeCropImageActivity activity) {
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        this.activity.setResult(Activity.RESULT_CANCELED);
        this.activity.finish();
    }
}
