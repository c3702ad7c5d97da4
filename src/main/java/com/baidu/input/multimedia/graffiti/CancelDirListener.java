/*
 * A dialog button listener that calls the view's cancelDir, whatever dialog or button fired it.
 */
package com.baidu.input.multimedia.graffiti;

import android.content.DialogInterface;

class CancelDirListener
        implements DialogInterface.OnClickListener {
    final GrafView view;

    CancelDirListener(GrafView graphicodereaderview) {
        view = graphicodereaderview;
    }

    @Override
    public void onClick(DialogInterface idialoginterface, int i) {
        view.cancelDir();
    }
}
