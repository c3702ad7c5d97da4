/*
 * Relays any click on its dialog to the owner's startInstall, passing two strings captured at
 * construction.
 */
package com.baidu;

import android.content.DialogInterface;

class ConfirmListener implements DialogInterface.OnClickListener {
    final ConfirmDialogOwner owner;

    final String text;

    final String tag;

    ConfirmListener(ConfirmDialogOwner notify, String message, String type) {
        owner = notify;
        tag = message;
        text = type;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Passes the constructor's message argument first, then its type argument, whichever
        // button was pressed.
        owner.startInstall(tag, text);
    }
}
