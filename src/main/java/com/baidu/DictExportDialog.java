/*
 * Exports one dictionary or user file into ResourceCache.dirs[8] and shows an alert with the
 * outcome. Types 3 and 5 are written by the engine directly; types 2, 4 and 6 are copied from
 * AppState.dataPath. Type 2 also exports type 6, but the alert reflects only the first result.
 */
package com.baidu;

import android.content.Context;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input_baidutv.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

//词库导出
public class DictExportDialog extends InstallDialogBase {
  private int exportType;
  private String filename;
  private String sourcePath;
  private String destPath;
  
  public DictExportDialog(Context context, byte used, String title) {
    super(context);
    boolean succeeded;
    this.exportType = used;
    succeeded = exportFile();
    // The second pass reuses exportFile by switching exportType, since exportFile reads the field.
    if (this.exportType==2) {
      this.exportType = 6;
      exportFile();
    }
    StringBuilder sb = new StringBuilder();
    if (succeeded) {
      sb.append(ResourceCache.infos[52]);
      sb.append('\n');
      sb.append(ResourceCache.dirs[8]);
      sb.append(ResourceCache.infos[51]);
    } else {
      sb.append(ResourceCache.infos[24]);
    }
    showDialog(title, sb.toString(), null, 0, 0, R.string.bt_confirm);
  }

  private final boolean exportFile() {
    boolean exportState = false;
    switch(exportType) {
    case 2:
      filename = ResourceCache.sysFiles[2];
      break;
    case 3:
      filename = ResourceCache.dirs[49];
      break;
    case 4:
      filename = ResourceCache.iptFiles[10];
      break;
    case 5:
      filename = ResourceCache.dirs[19];
      break;
    case 6:
      filename = ResourceCache.sysFiles[3];
      break;
    default:
      return exportState;
    }

    // Engine exports need no source file; a missing source fails the other types.
    if ((exportType != 5)&&(exportType != 3)) {
      sourcePath = AppState.dataPath + filename;
      if (new File(sourcePath).exists()==false)
        return exportState;
    }

    destPath = ResourceCache.dirs[8] + filename;

    File destFile;
    destFile = new File(destPath);
    // An old export is removed first.
    if (destFile.exists())
      destFile.delete();

    // Engine exports report success once the call returns under the engine lock.
    if (exportType == 5) {
      synchronized(AppState.imeEngine) {
        AppState.imeEngine.PlPhraseExport(destPath, 0);
        exportState = true;
      }
      return exportState;
    }

    if (exportType == 3) {
      synchronized(AppState.imeEngine) {
        AppState.imeEngine.PlSymExport(destPath);
        exportState = true;
      }
      return exportState;
    }

    byte[] buffer = new byte[4096];
    FileInputStream in = null;
    FileOutputStream out = null;
    // The loop runs once so that break can skip the copy: available() shifted by 24 is nonzero
    // from 16,777,216 bytes up, and then nothing is written and the result stays false.
    do {
      int read = 0;
      try {
        in = new FileInputStream(sourcePath);
        // 文件过大时不导出
        if ((in.available()>>24)>0)
          break;
        out = new FileOutputStream(destPath);
        while((read = in.read(buffer))!=-1) {
          out.write(buffer, 0, read);
        }
        exportState = true;
      } catch (Exception e) {
      } finally {
        // Both streams are closed whether the copy succeeds or not.
        if (out!=null)
          try{out.close();}catch(Exception e){}
        if (in!=null)
          try{in.close();}catch(Exception e){}
      }
      break;
    } while (true);
    return exportState;
  }

  @Override
  protected boolean shouldFinish(int value) {
    // Clears the paths; always finishes.
    sourcePath = null;
    destPath = null;
    filename = null;
    return true;
  }

}
