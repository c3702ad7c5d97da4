/*
 * The positive-button listener of the watcher's overflow confirm dialog. It keeps the Editable
 * given at creation and, on click, has the watcher trim the text after its cut position.
 */
package com.baidu.input.multimedia.graffiti;

import android.content.DialogInterface;
import android.text.Editable;

class ConfirmListener
        implements DialogInterface.OnClickListener {
    final EmoticonTextWatcher controller;
    final Editable editable;

    ConfirmListener(EmoticonTextWatcher emoticontextwatcher, Editable editable) {
        controller = emoticontextwatcher;
        this.editable = editable;
    }

    @Override
    public void onClick(DialogInterface idialoginterface, int i) {
        controller.trimAfterCursor(editable);
    }
}
