/*
 * Applies a preset chosen earlier. The position given at construction picks a name from
 * ARRAY_SPDIY_FILENAMES. The file at AppState.dataPath plus ResourceCache.sysFiles[3] is deleted
 * if present. SPPref.copySpdiyFile then copies the named preset with code 3.
 */
package com.baidu.input.pref;

import android.content.Context;
import android.content.DialogInterface;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input_baidutv.R;

import java.io.File;

class SPFileChoiceListener implements android.content.DialogInterface.OnClickListener {
    final SPPref spPref;
    final Context context;
    final int index;

    SPFileChoiceListener(SPPref sppref, Context context1, int i) {
        super();
        spPref = sppref;
        context = context1;
        index = i;
    }

    /**
     * The clicked button's position i is ignored; only the index fixed at construction picks the
     * file.
     */
    public void onClick(DialogInterface dialoginterface, int i) {
        dialoginterface.dismiss();
        String as[] = context.getResources().getStringArray(R.array.ARRAY_SPDIY_FILENAMES);
        if (as == null) {
            return;
        }
        // Any existing file at this path is removed before the copy.
        String s2 = (new StringBuilder()).append(AppState.dataPath).append(ResourceCache.sysFiles[3]).toString();
        File file = new File(s2);
        if (file.exists()) {
            file.delete();
        }
        // Example: a name entry "abc" gives "abc26.ini".
        String s = (new StringBuilder()).append(as[index]).append("26.ini").toString();
        spPref.copySpdiyFile(context, s, (byte) 3);
    }
}
