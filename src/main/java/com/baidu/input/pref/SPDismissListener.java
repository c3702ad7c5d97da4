/*
 * Dialog button handler that only closes its dialog, whichever button fires it.
 */
package com.baidu.input.pref;

import android.content.DialogInterface;

class SPDismissListener implements android.content.DialogInterface.OnClickListener {
    final SPPref spPref;

    SPDismissListener(SPPref sppref) {
        super();
        spPref = sppref;
    }

    public void onClick(DialogInterface dialoginterface, int i) {
        dialoginterface.dismiss();
    }
}
