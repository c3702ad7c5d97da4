/*
 * A dialog button listener that calls the view's transDir on click, whichever dialog or button
 * fired it.
 */
package com.baidu.input.multimedia.graffiti;

import android.content.DialogInterface;

class TransDirListener
        implements DialogInterface.OnClickListener {
    final GrafView view;

    TransDirListener(GrafView graphicodereaderview) {
        view = graphicodereaderview;
    }

    @Override
    public void onClick(DialogInterface idialoginterface, int i) {
        view.transDir();
    }
}
