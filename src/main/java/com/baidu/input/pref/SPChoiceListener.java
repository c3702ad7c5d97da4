/*
 * Dialog item handler that closes the dialog first and then passes the clicked position, with the
 * stored context, to SPPref.showSpdiyResult.
 */
package com.baidu.input.pref;

import android.content.Context;
import android.content.DialogInterface;

class SPChoiceListener implements android.content.DialogInterface.OnClickListener {
    final SPPref spPref;
    final Context context;

    SPChoiceListener(SPPref sppref, Context context1) {
        super();
        spPref = sppref;
        context = context1;
    }

    public void onClick(DialogInterface dialoginterface, int i) {
        dialoginterface.dismiss();
        spPref.showSpdiyResult(context, i);
    }
}
