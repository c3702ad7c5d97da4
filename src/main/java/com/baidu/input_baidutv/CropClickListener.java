/*
 * Click handler that asks the crop activity to save its current crop through saveCrop.
 */
package com.baidu.input_baidutv;

import android.view.View;

class CropClickListener implements View.OnClickListener {
    final ImeCropImageActivity activity;

    CropClickListener(ImeCropImageActivity activity) {
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        this.activity.saveCrop();
    }
}
