/*
 * Wraps the owning ImeService; openActivity uses its field id, text controller and receiver
 * registration in a fixed order around the launch.
 */
package com.baidu;

import android.content.Intent;

import com.baidu.input.pub.AppState;
import com.baidu.input_baidutv.ImeService;

/**
 * The media bar of the candidate view: it opens the multimedia screen from the IME.
 */
public class MediaPanel {
    final ImeService imeService;

    public MediaPanel(ImeService imeService) {
        this.imeService = imeService;
    }

    /**
     * Starts the multimedia activity the way the IME does: the field id is kept so the result
     * returns to this editor, an ideographic space is committed, the keyboard is hidden and the
     * result receiver is registered.
     */
    final void openActivity(Intent intent) {
        // FLAG_ACTIVITY_NEW_TASK, needed to start from a service, and FLAG_ACTIVITY_MULTIPLE_TASK.
        intent.addFlags(268435456);
        intent.addFlags(134217728);
        AppState.mmFieldId = imeService.fieldId;
        imeService.imeController.commitText(String.valueOf('\u3000'));
        imeService.hideSoft();
        imeService.startActivity(intent);
        // The receiver is registered only after startActivity returns, so a start that throws
        // registers nothing.
        imeService.registerMmRec();
    }
}
