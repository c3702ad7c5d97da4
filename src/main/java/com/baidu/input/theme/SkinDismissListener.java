/*
 * Resets the skin view's clicked item id to -1 whenever the dialog is dismissed.
 */
package com.baidu.input.theme;

import android.content.DialogInterface;

class SkinDismissListener implements DialogInterface.OnDismissListener {
    final SelectSkinView skinView;

    SkinDismissListener(SelectSkinView selectSkinView) {
        skinView = selectSkinView;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        skinView.clickedViewId = -1;
    }
}
