/*
 * Runnable that asks InputMethodManager to show the soft keyboard for the search activity's
 * inputView with flags 0, so the request can be posted to run later.
 */
package com.baidu.input_baidutv;

import android.view.inputmethod.InputMethodManager;

class ShowKeyboardTask implements Runnable {
    final ImeSearchActivity activity;

    ShowKeyboardTask(ImeSearchActivity activity) {
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public void run() {
        ((InputMethodManager) this.activity.getSystemService("input_method")).showSoftInput(this.activity.inputView, 0);
    }
}
