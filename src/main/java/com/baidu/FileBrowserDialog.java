/*
 * Lets the user walk the external storage tree in an alert dialog, pick a file, and then import or
 * convert it according to the type given at construction. showDirectory rebuilds the dialog for
 * each folder. onItemClick either descends into a folder or records the chosen path and posts this
 * object to the handler. run is a small state machine: state 23 starts the work for the chosen
 * file, and state 22, set by onProgressEvent, reports the outcome. Every state then goes on to the
 * base class run.
 */
package com.baidu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.input.pub.AppState;
import com.baidu.input_baidutv.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileBrowserDialog extends InstallDialogBase implements DialogInterface.OnDismissListener, AdapterView.OnItemClickListener {
    /**
     * Import type chosen by the caller. run branches on it: 1 converts, 5 imports phrases on the
     * calling thread, and other types use a background import.
     */
    private byte fileType;
    /**
     * Extension index that listed files must match; 0 turns filtering off, so every non-hidden
     * entry is listed.
     */
    private byte filterType;
    private int resultCode;
    private int dialogMode;
    private boolean filterEnabled;
    private File currentDir;
    private String rootPath;
    /**
     * Names shown in the list, in the same order as the list rows. At any folder below the root,
     * the first entry is the '..' link.
     */
    private List fileList;
    private String selectedPath;
    
    public FileBrowserDialog(Context context, byte type, String name) {
        super(context);
        fileType = type;
        pendingName = name;
        // Maps the import type to an extension filter: type 1 keeps index 6, type 7 keeps index 7,
        // type 4 shows all files, and any other type keeps index 3.
        switch (fileType) {
        case 1:
            filterType = 6;
            break;
        case 7:
            filterType = 7;
            break;
        case 4:
            filterType = 0;
            break;
        default:
            filterType = 3;
        }
        filterEnabled = filterType > 0;
        // Browsing starts at external storage. Its path also becomes the root, where no '..' entry
        // is offered.
        currentDir = Environment.getExternalStorageDirectory();
        if (null != currentDir) {
            rootPath = currentDir.getPath();
        }
        showDirectory(currentDir);
    }
    
    /**
     * Replaces any open dialog with one listing dir. If dir is null or cannot be listed, an error
     * dialog with a single confirm button is shown instead.
     */
    private final void showDirectory(File dir) {
        dismissDialog();
        dismissProgress(false);
        File[] files = null;
        if (null != dir) {
            // At the root, '..' is left out, so the user cannot climb above external storage.
            boolean isRoot = dir.getPath().equals(rootPath);
            fileList = new ArrayList();
            if (false == isRoot) {
                fileList.add("..");
            }
            files = dir.listFiles();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (null == files) {
            builder.setTitle(pendingName);
            builder.setMessage(strings[45]);
            builder.setNeutralButton(R.string.bt_confirm, this);
            alertDialog = builder.create();
            alertDialog.setCancelable(false);
        } else {
            for (File file : files) {
                String name = file.getName();
                // Names starting with a dot are skipped in every mode, filtered or not.
                if (name.startsWith(".")) {
                    continue;
                }
                // Folders always stay in the list so the user can keep navigating; only plain
                // files are checked against the extension filter.
                if (filterEnabled) {
                    if (file.isDirectory()) {
                        fileList.add(file.getName());
                    } else if (com.baidu.input.pub.ResourceCache.findExtIndex(file.getPath()) == filterType) {
                        fileList.add(file.getName());
                    }
                } else {
                    fileList.add(file.getName());
                }
            }
            ArrayAdapter arrayAdapter = new ArrayAdapter(context, android.R.layout.select_dialog_item, fileList);
            builder.setTitle(strings[35]);
            alertDialog = builder.create();
            LayoutInflater inflater = LayoutInflater.from(context);
            View layout = inflater.inflate(R.layout.filelist, null);
            TextView textView = (TextView)layout.findViewById(R.id.currentpath);
            textView.setText(dir.getAbsolutePath());
            ListView listView = (ListView)layout.findViewById(R.id.filllist);
            if (AppState.sdkVersion <= 10) {
                listView.setBackgroundColor(Color.WHITE);
            }
            listView.setAdapter(arrayAdapter);
            listView.setOnItemClickListener(this);
            alertDialog.setView(layout);
        }
        // The dialog closes only through its buttons or list. When it closes, this object is
        // notified as its OnDismissListener.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setOnDismissListener(this);
        alertDialog.show();
    }
    
    /**
     * Stores the outcome of a finished import or conversion and moves to state 22, so the next run
     * reports it.
     */
    @Override
    protected void onProgressEvent(int event, int result) {
        state = 22;
        dialogMode = event;
        resultCode = result;
    }
    
    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        File file = null;
        dismissDialog();
        dismissProgress(false);
        // Below the root, row 0 is '..' and climbs to the parent; at the root, row 0 is a real
        // entry. Rows beyond fileList also fall back to the parent.
        if (position == 0) {
            if (currentDir.getPath().equals(rootPath)) {
                if (position < fileList.size()) {
                    file = new File(currentDir, (String)fileList.get(position));
                } else {
                    file = currentDir.getParentFile();
                }
            } else {
                file = currentDir.getParentFile();
            }
        } else if (position < fileList.size()) {
            file = new File(currentDir, (String)fileList.get(position));
        } else {
            file = currentDir.getParentFile();
        }
        // showDirectory works only from its argument, so currentDir can safely be updated after it
        // returns.
        if (file.isDirectory()) {
            showDirectory(file);
            currentDir = file;
        } else {
            selectedPath = file.getPath();
            // A non-empty path moves to state 23, which starts the import on the next run;
            // otherwise state 1 is set.
            if (null != selectedPath && false == selectedPath.equals("")) {
                state = 23;
            } else {
                state = 1;
            }
            // Posting defers the work to the handler's thread instead of running it inside the
            // click callback.
            if (null != handler) {
                handler.post(this);
            }
        }
    }
    
    @Override
    public void run() {
        if (running) {
            String msg;
            switch (state) {
            case 22:
                // Mode 0 reports a count. A positive result is merged into strings[42], so a
                // result of 12 shows replaceHash(strings[42], 12). A result of -2 picks
                // strings[59], and anything else strings[43].
                if (0 == dialogMode) {
                    if (resultCode > 0) {
                        msg = com.baidu.input.pub.ResourceCache.replaceHash(strings[42], resultCode);
                    } else if (-2 == resultCode) {
                        msg = strings[59];
                    } else {
                        msg = strings[43];
                    }
                    showDialog(strings[23], msg, null, 0, 0, R.string.bt_confirm);
                } else if (1 == dialogMode) {
                    // Mode 1 appends strings[44] to the chosen path when the result is 1, and
                    // strings[37] otherwise.
                    msg = selectedPath;
                    if (resultCode == 1) {
                        msg += strings[44];
                    } else {
                        msg += strings[37];
                    }
                    showDialog(pendingName, msg, null, 0, 0, R.string.bt_confirm);
                } else {
                    // Any other mode is not reported; state 1 is set and run is posted again.
                    state = 1;
                    if (null != handler) {
                        handler.post(this);
                    }
                    break;
                }
                break;
            case 23:
                // Type 1 is converted by a FileConvertTask behind a progress dialog with no cancel
                // button.
                if (1 == fileType) {
                    showCancel = false;
                    buildProgress((byte)23, strings[36]);
                    new FileConvertTask(this, (byte)0, selectedPath, false).start();
                } else if (5 == fileType) {
                    int resCode = 0;
                    // Type 5 imports phrases synchronously while holding the engine's lock, so
                    // other users of the engine wait. A positive count goes into strings[39];
                    // otherwise the path plus strings[37] is shown.
                    synchronized (AppState.imeEngine) {
                        resCode = AppState.imeEngine.PlPhraseImport(selectedPath);
                    }
                    msg = resCode > 0 ? com.baidu.input.pub.ResourceCache.replaceHash(strings[39], resCode) : (selectedPath + strings[37]);
                    showDialog(strings[38], msg, null, 0, 0, R.string.bt_confirm);
                } else if (BackgroundTask.isIdle()) {
                    showCancel = false;
                    buildProgress((byte)40, strings[41]);
                    new FileImportTask(this, 1, fileType, selectedPath, context).start();
                } else {
                    state = 1;
                    if (null != handler) {
                        handler.post(this);
                    }
                    break;
                }
                break;
            }
            // Runs after every branch, so the base class also sees the state set above, such as 1
            // after a re-post.
            super.run();
        }
    }
}
