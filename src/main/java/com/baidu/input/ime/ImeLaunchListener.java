/*
 * Mode listener holding an Intent. When a mode is chosen, it records the field id, commits one
 * ideographic space (U+3000), hides the keyboard, starts the Intent and calls registerMmRec;
 * cancelling does nothing.
 */
package com.baidu.input.ime;

import android.content.Intent;

import com.baidu.input.pub.AppState;
import com.baidu.input_baidutv.ModeListener;

class ImeLaunchListener implements ModeListener {
    final ImeInputSession outer;
    final Intent intent;

    ImeLaunchListener(ImeInputSession session, Intent intent) {
        this.outer = session;
        this.intent = intent;
    }

    @Override
    public void onModeSelected(byte mode) {
        AppState.mmFieldId = outer.imeService.fieldId;
        outer.imeService.imeController.commitText(String.valueOf((char) 12288));
        outer.imeService.hideSoft();
        outer.imeService.startActivity(intent);
        outer.imeService.registerMmRec();
    }

    @Override
    public void onModeCanceled(byte mode) {
    }
}
