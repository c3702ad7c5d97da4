/*
 * A dialog button listener that first dismisses the dialog, then calls the owner's setToolState
 * with both flags true.
 */
package com.baidu.input.multimedia.graffiti;

import android.content.DialogInterface;

class DismissApplyListener
        implements DialogInterface.OnClickListener {
    final GraffitiBase owner;

    DismissApplyListener(GraffitiBase graffiti) {
        owner = graffiti;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        owner.setToolState(true, true);
    }
}
