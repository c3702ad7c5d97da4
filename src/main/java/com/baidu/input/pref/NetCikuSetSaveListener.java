/*
 * Saves the radio choice when the dialog button is pressed. It reads the selected index from the
 * owning preference's NetCikuSetAdapter and writes CIKUPCIMPORT to the same preferences file the
 * adapter seeds from.
 */
package com.baidu.input.pref;

import android.content.DialogInterface;
import android.content.SharedPreferences;

class NetCikuSetSaveListener implements android.content.DialogInterface.OnClickListener {
    final NetCikuSetPref netCikuSetPref;

    NetCikuSetSaveListener(NetCikuSetPref netciksetpref) {
        netCikuSetPref = netciksetpref;
    }

    public void onClick(DialogInterface dialoginterface, int i) {
        SharedPreferences sharedpreferences = netCikuSetPref.context.getSharedPreferences((new StringBuilder()).append(netCikuSetPref.context.getPackageName()).append("_preferences").toString(), 0);
        if (sharedpreferences != null) {
            // Example: index 0 stores true; index 1, or -1 if nothing was ever chosen, stores
            // false.
            boolean flag = ((NetCikuSetAdapter) netCikuSetPref.adapter).getSelectedIndex() == 0;
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putBoolean("CIKUPCIMPORT", flag);
            // commit writes synchronously and returns only once the value is stored.
            editor.commit();
        }
    }
}
