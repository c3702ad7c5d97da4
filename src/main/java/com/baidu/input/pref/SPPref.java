/*
 * Turns a preference row into a chooser for special-symbol types. A click opens a list from
 * ARRAY_SPDIY_TYPES: a choice goes to SPChoiceListener and cancel goes to SPDismissListener.
 * copySpdiyFile copies a named asset into an app-private system file. showSpdiyResult shows a
 * message naming the chosen type, and its confirm button goes to SPFileChoiceListener. Both
 * helpers are package-private.
 */
package com.baidu.input.pref;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input_baidutv.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 特殊符号
 */
public class SPPref extends Preference{
    /**
     * Holds the context passed to whichever constructor ran, and onClick builds the dialog with
     * it.
     */
    private Context mContext = null;

    public SPPref(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public SPPref(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SPPref(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
    }

    /**处理点击事件*/
    protected final void onClick() {
        showSpdiyTypeDialog(mContext);
    }

    private void showSpdiyTypeDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.str_sp_spdiy);
        builder.setItems(R.array.ARRAY_SPDIY_TYPES,
                new SPChoiceListener(this, context));

        builder.setNegativeButton(R.string.bt_cancel,new SPDismissListener(this));
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Reads the asset at ResourceCache.dirs[52] plus message and writes it to the private file
     * sysFiles[index]. With MODE_PRIVATE, any earlier contents are replaced rather than appended
     * to. filesize first takes the existing file's length, then the asset's size, and is reset to
     * 0 on null or any exception.
     */
    void copySpdiyFile(Context context, String message, byte index){
        int filesize = 0;
        String spFile = AppState.dataPath + ResourceCache.sysFiles[index];
        File file = new File(spFile);
        if(file.exists()){
            filesize = (int) file.length();
        }
        byte[] buffer = null;
        try {
            String fileName = ResourceCache.dirs[52] + message;
            InputStream in = context.getAssets().open(fileName);
            if(in!=null){
                // available() gives the buffer length, and a single read call is expected to fill
                // it.
                filesize = in.available();
                buffer = new byte[filesize];
                in.read(buffer);
                in.close();
                FileOutputStream fos = context.openFileOutput(
                        ResourceCache.sysFiles[index],
                        Context.MODE_PRIVATE);
                fos.write(buffer);
                fos.close();
            }else {
                filesize = 0;// 操作失败
            }
        } catch (Exception e) {
            filesize = 0;// 操作失败
        }
        // Only index 3 touches app state. For example, a 120-byte asset sets hasCfgAlt true, while
        // a failed open sets it false. spChanged is set either way.
        if(index==3){
            AppState.hasCfgAlt = filesize>0? true:false;
            AppState.spChanged = true;
        }
    }

    //显示特殊符号设置是否成功
    void showSpdiyResult(Context context, int index) {
        AlertDialog.Builder alertdialog = new AlertDialog.Builder(context);
        alertdialog.setTitle(R.string.app_name);
        String[] types = context.getResources().getStringArray(
                R.array.ARRAY_SPDIY_TYPES);
        // The type name comes from ARRAY_SPDIY_TYPES at index, so index must lie within that
        // array.
        String message = String.format(context.getResources().getString(
                R.string.str_sp_spsetsucess), types[index]);

        alertdialog.setMessage(message);
        alertdialog.setPositiveButton(R.string.bt_confirm, new SPFileChoiceListener(this, context, index));

        AlertDialog alert =alertdialog.create();
        alert.show();
    }
}
