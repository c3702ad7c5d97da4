/*
 * A list preference that lists the key-map files found in one folder and installs the chosen one
 * after checking it. onClick fills two parallel arrays, both led by the default label: entries
 * holds display names with the prefix and extension removed, and fileNames holds the real names.
 * After OK, CustListPref calls doSelf, which either resets to defaults or shows a progress dialog
 * and posts run 511 ms later. run maps the chosen value back to its file, loads it as a
 * KeyMapTable and, if valid, copies it into the data path. It then closes the progress dialog and
 * reports an invalid file.
 */
package com.baidu.input.pref;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

import com.baidu.KeyMapTable;
import com.baidu.ThemeRenderer;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.AssetFiles;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input_baidutv.R;

import java.io.File;
import java.util.ArrayList;

/**
 * List type resources configs.
 * </BR>
 * Entries: Names of resources configuration
 * </BR>
 * EntrieValues: File paths of resources configuration
 * </BR></BR>
 * Note:</BR>
 * 1. The filename in English and the label text in local language should always together.</BR>
 * 2. The corresponding file type must be validated and verified.
 * 
 */
final public class FileListPref extends CustListPref implements Runnable {
  /**
   * Last character of the key read as a digit; 0 when the preference has no key.
   */
  private byte fileType;
  /**
   * Index into ResourceCache.exts used as a file filter; 0 turns filtering off, and only 3 is
   * assigned here.
   */
  private byte filterType;
  /**
   * Leading part of each file name that is removed, together with one more character, from the
   * display name.
   */
  private String filePrefix;
  private String folderName;
  private String folderPath;
  /**
   * Display names, also used as entry values, so getValue returns a display name that run maps
   * back through fileNames.
   */
  private CharSequence entries[];
  private CharSequence fileNames[];
  /**
   * Shown while run is pending; set to null once run has dismissed it.
   */
  private ProgressDialog progressDialog;

  public FileListPref(Context context, AttributeSet attributeset) {
    super(context, attributeset);
    filterType = 0;
    filePrefix = null;
    defaultValue = getContext().getString(R.string.label_def);
    // Without a ready SD card the preference stays disabled and no list is built.
    if (!AppState.sdcardReady) {
      setEnabled(false);
    }
    // Makes CustListPref call doSelf after OK.
    selfActionEnabled = true;
  }

  // Applies the config of current selected item.
  protected final void doSelf() {
    // The default entry resets two directories, releases theme renderers and sets bit 2 of
    // reloadFlags; no file is read.
    if (getContext().getString(R.string.label_def).equals(getEntry())) {
      AssetFiles.resetDirectory(false, ResourceCache.dirs[9]);
      AssetFiles.resetDirectory(false, ResourceCache.dirs[10]);
      ThemeRenderer.releaseAll();
      AppState.reloadFlags |= 2;
    } else {
      
			// Message text is info 17 for type 4, otherwise info 49.
			String text = ResourceCache.getInfoText(fileType == 4 ? (byte)17 : (byte)49);

      progressDialog = new ProgressDialog(getContext());
      progressDialog.setTitle(ResourceCache.infos[42]);
      progressDialog.setMessage(text);
      // The dialog cannot be cancelled, so it stays until run dismisses it.
      progressDialog.setCancelable(false);
      AppState.alertDialog = progressDialog; 
      // run is posted 511 ms later on a Handler for this thread, so the load starts after the
      // dialog is shown.
      progressDialog.show();
      (new Handler()).postDelayed(this, 511);
    }
  }

  protected final void onClick() {
    String s = getKey();
    if (s == null) {
      fileType = 0;
    } else {
      // The character minus '0', e.g. a key ending in "4" gives 4. Only 4 builds the list below;
      // any other value leaves the dialog unopened.
      fileType = (byte) (s.charAt(s.length() - 1) - 48);
    }

    if (fileType == 4) {
      folderName = ResourceCache.dirs[11];
      filterType = 3;
      filePrefix = ResourceCache.dirs[12];
      folderPath = (new StringBuilder()).append(ResourceCache.dirs[8])
          .append(folderName).toString();
      ArrayList arraylist = new ArrayList();
      ArrayList arraylist1 = new ArrayList();
      arraylist.add(defaultValue);
      arraylist1.add(defaultValue);
      // list() returns null for a missing folder; then super.onClick is skipped and no dialog
      // opens.
      String as[] = (new File(folderPath)).list();
      if (as != null) {
        int i = as.length;
        int j = 0;
        int k = 0;
        if (filterType > 0) {
          k = ResourceCache.exts[filterType].length();
        }
        // Skips the prefix and one separator character.
        if (filePrefix != null) {
          // For example, a prefix of length 2 and an extension of length 4 turn "ab_name.xyz" into
          // "name".
          j = filePrefix.length() + 1;
        }
        for (int l = 0; l < i; l++) {
          // Files whose extension index differs from filterType are skipped.
          if (filterType <= 0
              || ResourceCache.findExtIndex(as[l]) == filterType) {
            String s1 = as[l].substring(j, as[l].length() - k);
            arraylist.add(s1);
            arraylist1.add(as[l]);
          }
        }

        i = arraylist.size();
        entries = new CharSequence[i];
        int i1 = 0;
        while (i1 < i) {
          entries[i1] = (CharSequence) arraylist.get(i1);
          i1++;
        }
        setEntries(entries);
        setEntryValues(entries);
        fileNames = new String[i];
        i1 = 0;
        while (i1 < i) {
          fileNames[i1] = (CharSequence) arraylist1.get(i1);
          i1++;
        }
        // The list dialog opens only after both arrays are filled.
        super.onClick();
      }
    }
  }

  public final void run() {
    String as[] = new String[5];
    String s = null;
    String value= getValue();
    // Starts at 1 to skip the default entry; a match replaces the display name with the real file
    // name.
    for (int i = 1; i < entries.length; i++) {
      s = entries[i].toString();
      if (value.equals(s)) {
        s = fileNames[i].toString();
        break;
      }
    }

    String folderPath = (new StringBuilder()).append(this.folderPath).append(s)
        .toString();
    byte abyte0[] = AssetFiles.readFileBytes(folderPath, false);
    boolean flag = false;
    switch (filterType) {
    case 3: 
      // The context is set before construction; isReady after load decides validity, and clean
      // releases the table whatever the result.
      KeyMapTable.setContext(getContext());
      KeyMapTable keyboard = new KeyMapTable();
      keyboard.load(abyte0, true);	
      // flag marks an invalid table for the alert below; the file is written and bit 1 is set only
      // for a valid table.
      flag = !keyboard.isReady();
      keyboard.clean();
      if (!flag) {
        // A valid table is written to dataPath plus dirs[12], and bit 1 of reloadFlags is set.
        AssetFiles.writeFile((new StringBuilder()).append(AppState.dataPath).append(ResourceCache.dirs[12]).toString(), abyte0);
        AppState.reloadFlags |= 1;
      }
      break;
    }
    if (progressDialog != null) {
      // The dialog is dismissed only while its window is still attached; the reference is dropped
      // either way.
      if (progressDialog.getWindow() != null
          && progressDialog.getWindow().getWindowManager() != null) {
        progressDialog.dismiss();
      }
      progressDialog = null;
    }
    StringBuilder stringbuilder = null;
    boolean flag2 = false;
    // For an invalid table, the alert shows the file path followed by info 50.
    if (flag) {
			stringbuilder = new StringBuilder();
			stringbuilder.append(folderPath).append(ResourceCache.infos[50]);
			flag2 = true;
		} else if (as != null && as[2] != null) {
			stringbuilder = new StringBuilder(as[2]);
			flag2 = true;
		}
    if (flag2) {
      AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
      builder.setTitle(ResourceCache.infos[42]);
      builder.setMessage(stringbuilder.toString());
      builder.setNegativeButton(R.string.bt_confirm, null);
      AppState.alertDialog = builder.create();
      AppState.alertDialog.show();
    }
    // Requests collection after the file bytes and table are released.
    System.gc();
  }
}
