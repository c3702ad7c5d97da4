/*
 * Lets the Back key close a TypeView popup: on Back key-down it dismisses the view's PopupWindow.
 * It always returns false, so this listener consumes no key event.
 */
package com.baidu.input.theme;

import android.view.KeyEvent;
import android.view.View;

class TypeViewKeyListener implements View.OnKeyListener {
    final TypeView typeView;

    TypeViewKeyListener(TypeView typeview) {
        typeView = typeview;
    }

    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            typeView.popupWindow.dismiss();
        }

        return false;
    }
}
