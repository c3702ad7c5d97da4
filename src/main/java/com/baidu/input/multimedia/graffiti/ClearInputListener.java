/*
 * The negative-button listener of the watcher's overflow confirm dialog. A click calls
 * deleteInput, which undoes the edit that opened it.
 */
package com.baidu.input.multimedia.graffiti;

import android.content.DialogInterface;

class ClearInputListener implements DialogInterface.OnClickListener {
    final EmoticonTextWatcher controller;

    ClearInputListener(EmoticonTextWatcher emoticontextwatcher) {
        controller = emoticontextwatcher;
    }

    @Override
    public void onClick(DialogInterface idialoginterface, int i) {
        controller.deleteInput();
    }
}
