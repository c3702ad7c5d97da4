/*
 * Runs a dialog state machine that installs a dictionary file at ResourceCache.dirs[8] plus
 * iptFiles[13] or removes it. In AIDL mode it copies the file from the assets of an installed
 * package with the core name prefix and a matching signature. Otherwise it confirms removal when
 * the engine already holds the dictionary, or it queries the server (request 67), downloads with
 * resume (task 68), checks the MD5 through the engine and imports the file. Callbacks only set the
 * state field; run(), posted on the handler, reads that state to swap dialogs, retry or copy, so
 * state must be set before run() executes.
 */
package com.baidu;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Toast;

import com.baidu.input.noti.NotiManager;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.AssetFiles;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input_baidutv.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

public final class CoreDictInstallDialog extends InstallDialogBase {
  private String targetPath;
  private String sourceUrl;
  /**
   * expectedSize is the server-reported byte count used for resume progress and short-download
   * checks; retryCount limits restarts after a short download to five.
   */
  private int expectedSize, retryCount;
  private String expectedMd5;
  //操作是否成功
  private boolean installed = false;

  public CoreDictInstallDialog(Context context, int dictVersion, String url, boolean aidl, int useUtf) {
    super(context);
    boolean corporatedDict;
    // A non-negative version counts as present when it does not exceed the engine's gram version,
    // read under the engine lock; a negative version falls back to AppState.biwordInstalled.
    if (dictVersion>=0) {
      synchronized(AppState.imeEngine) {
        corporatedDict = dictVersion<=AppState.imeEngine.PlGetGramVersion();
      }  
    } else {
      corporatedDict = AppState.biwordInstalled;
    }
    // AIDL callers get either a spinner with state 36, whose posted run() does the package copy,
    // or a cancel-only alert when the dictionary is already present.
    if (aidl) {
      if (!corporatedDict) {
        state = 36;
        //检查core中是否存在无等级词库
        buildProgress((byte) 51, strings[13]);
        if (handler != null) 
          handler.post(this);
      } else {
        buildAlert((byte) 51, strings[16], 0, 0, R.string.bt_cancel);
      }
      return;
    }
    targetPath = ResourceCache.dirs[8] + ResourceCache.iptFiles[13];

    // State 30 marks the removal confirmation; shouldFinish performs the deletion later.
    if (corporatedDict) {
      this.state = 30;
      buildAlert((byte) 51, context.getString(R.string.ciku_del_biword), 
                 R.string.bt_unins, R.string.bt_cancel, 0);
    } else if (AppState.networkType<=0) {
      Toast.makeText(context, R.string.str_network_unavailable, Toast.LENGTH_SHORT).show();
      finish();
    } else if (!AppState.sdcardReady) {
      Toast.makeText(context, R.string.sdcard_removed, Toast.LENGTH_SHORT).show();
      finish();
    } else {
      // Before downloading, drop pending notification 68, clear setting 1913 and delete the stored
      // notification file.
      NotificationTask.cancelTask(68);
      NotificationManager nm;
      nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
      nm.cancel(68);
      AppState.settings.setShort(1913, 0);
      AssetFiles.deleteFile(AppState.dataPath + "notification");
      // Reset so that a missing size leaves expectedSize at 0, and then the short-file check in
      // onResult can never trigger.
      expectedMd5 = null;
      expectedSize = 0;
      if (url == null) {    // 先query词库在服务器端的版本情况
        state = 31;
        buildProgress((byte) 51, ResourceCache.getInfoText((byte) 21));
        downloadTask = new UpdateRequest(this,
                                         (byte) 67, 0, useUtf);
        downloadTask.connect();
      } else {            // 开始下载词库
        sourceUrl = url;
        startDownload(url,true);
      }
    }
  }


  //开始词库下载
  private void startDownload(String url, boolean needReconnect){
    // Resumable download into targetPath; passing the existing file's modification time lets the
    // task continue a partial file.
    downloadTask = new DownloadTask(this, (byte) 68,
                                    url,
                                    targetPath, true,
                                    false);
    downloadTask.setResumable(true);
    File dictFile = new File(targetPath);
    if (dictFile.exists())
      downloadTask.setLastModified(dictFile.lastModified());
    downloadTask.connect();
    state = 32;
    // Only the direct-URL and restart paths post run(), which in state 32 rebuilds the progress
    // dialog; the query path already shows one.
    if (needReconnect&&handler != null) 
      handler.post(this);
  }

  /**
   * Takes the first installed package that has the core prefix and the same signature as this app,
   * copies its asset in 1 KB chunks to private storage, and sets installed only when the copy
   * completes; the engine is reloaded even when the copy fails.
   */
  private void copyFromCorePackage() {
    PackageManager pm = context.getPackageManager();
    List<PackageInfo> packages = pm.getInstalledPackages(0);
    if (packages==null)
      return;
    for(PackageInfo pack : packages) {
      String packageName = pack.applicationInfo.packageName;
      if (!packageName.startsWith("com.baidu.input.core"))
        continue;
      if (pm.checkSignatures(context.getPackageName(), packageName) != PackageManager.SIGNATURE_MATCH)
        continue;

      Context destContext = null;
      try {
        destContext = context.createPackageContext(packageName,
            Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY); 
      } catch (PackageManager.NameNotFoundException e) {
        continue;
      }
      if (destContext!=null) {
        try {
          InputStream in = destContext.getAssets().open(ResourceCache.iptFiles[13]);
          FileOutputStream out = context.openFileOutput(ResourceCache.iptFiles[13], Context.MODE_PRIVATE);
          byte[] data = new byte[1024];
          int read = 0;
          while ((read=in.read(data))!=-1) {
            out.write(data,0,read);
          }
          in.close();
          out.close();
          installed = true;
        } catch (Exception e) {
        }
      }
      synchronized(AppState.imeEngine) {
        AppState.shutdownEngines();
        AppState.reloadEngine(context);
      }
      return;
    }
  }

  @Override
  protected void onResult(int what, String[] res) {
    File dictFile = new File(targetPath);

    switch (what) {
    // Reply to the query: res[0] is "T" on success, res[1] the URL, res[2] the MD5 and res[3] the
    // size. With size 1000 and a 250-byte partial file, progressBase is 25; a partial file of 1000
    // bytes or more is deleted and progress restarts at 0. A bad size string is ignored and
    // expectedSize stays 0.
    case (byte)67:
      if (res[0].equals("T")) {
        try {
          if (res[3]==null || res[3].equals("")) {
          } else {
            expectedSize = Integer.valueOf(res[3]).intValue();
            if (dictFile.exists() && expectedSize>0) {
              if (expectedSize<=dictFile.length()) {
                if (dictFile.exists()) {
                  dictFile.delete();
                }
                progressBase = 0;
              } else
                progressBase = (int)((100*dictFile.length()/expectedSize));
            }
          }
        } catch (Exception e) {
        }
        expectedMd5 = res[2];
        sourceUrl = res[1];
        startDownload(res[1], false);
      } else {
        // On query failure the end state depends on whether the biword dictionary is installed,
        // and any partial file is removed.
        if (AppState.biwordInstalled) {
          state = 5;
        } else {
          state = 6;
        }
        if (dictFile.exists())
          dictFile.delete();
      }
      break;
    case (byte)68: // 下载完成
      if (res[0].equals("true")) {
        // A file shorter than expected, e.g. 900 of 1000 bytes, asks run() to resume via state 42
        // while fewer than five retries were made, and otherwise fails with state 3.
        if (dictFile.exists() && dictFile.length()<expectedSize) {
          if (retryCount<5) {
            state = 42;
          } else {
            state = 3;
          }
        } else {
          boolean valid;
          synchronized(AppState.imeEngine) {
            // The engine writes a 32-byte MD5 into the buffer, which is compared with the server
            // value; a mismatch deletes the file.
            byte[] fileMd5 = new byte[32];
            AppState.imeEngine.PlCheckFileMD5(targetPath, fileMd5);
            valid = checksumMatches(fileMd5, expectedMd5);
          }
          if (!valid) {
            state = 3;
            if (dictFile.exists())
              dictFile.delete();
          } else {
            new FileImportTask(this, 2, 7,
                               res[1], context).start();
            // State 33 turns the dialog into an installing spinner while FileImportTask runs.
            state = 33;
          }
        }
      } else {
        state = 3;
      }
      break;
    }
  }

  @Override
  protected boolean shouldFinish(int value) {
    // The do/while(false) only allows break. In state 30 with the file present under dataPath, the
    // current gram version is saved as setting 60, the file is deleted and the engines are
    // reloaded. Finishing is never refused.
    do {
      if (state==30) {
        File dictFile;
        dictFile = new File(AppState.dataPath + ResourceCache.iptFiles[13]);
        if (dictFile.exists()) {
          int dictVersion = AppState.imeEngine.PlGetGramVersion();
          AppState.settings.setLong((short) 60, dictVersion);
          dictFile.delete();
          synchronized(AppState.imeEngine) {
            AppState.shutdownEngines();
            AppState.reloadEngine(context);
          }
          break;
        }
      }
    } while(false);
    return true;
  }

  @Override
  protected void onBeforeFinish() {
    super.onBeforeFinish();
    // Only the AIDL flow reports back, so context must be an Activity in state 36.
    if (state==36) {
      if (installed)
        ((Activity)context).setResult(Activity.RESULT_OK);
      else
        ((Activity)context).setResult(Activity.RESULT_CANCELED);
    }
  }

  @Override
  protected void onProgressEvent(int evtLvl, int restarts) {
    // Level 2 ends the import: restarts equal to 1 means success (state 34) and clears matching
    // notification records, creating NotiManager if needed; anything else fails (state 35). The
    // downloaded file is deleted either way.
    if (evtLvl==2) {
      if (restarts!=1) {
        state = 35;
      } else {
        state = 34;
        if (AppState.notiManager==null) {
          AppState.notiManager = new NotiManager(context.getApplicationContext());
          AppState.notiManager.loadRecords();
        }
        AppState.notiManager.removeMatching(11, 0, null);
      }
      File dictFile = new File(targetPath);
      if (dictFile.exists()) {
        dictFile.delete();
      }
    }
  }

  //重新开始词库下载
  @Override
  protected void updateProgress(String percent) {
    // "-1" restarts from scratch: delete the partial file, abort the old task, zero the base and
    // reconnect.
    if ("-1".equals(percent)) {
      new File(targetPath).delete();
      if (downloadTask != null) {
        downloadTask.setAborted(true);
      }
      progressBase = 0;
      startDownload(sourceUrl, true);
    } else {
      super.updateProgress(percent);
    }
  }

  @Override
  public void run() {
    if (!running) {
      return;
    }
    switch (state) {
    case 42:
      // Resume after a short file, keeping the shown progress as the new base so the bar does not
      // jump back.
      retryCount++;
      if (progressDialog!=null) 
        progressBase = progressDialog.getProgress();
      startDownload(sourceUrl, false);
      break;
    case 32:
      // Recreate the progress dialog for the download and restore the last progress value.
      dismissProgress(true);
      progressStyleDirty = true;
      buildProgress((byte) 51,
                    ResourceCache.getInfoText((byte) 21));
      progressDialog.setProgress(progress);
      break;
    case 33:
      if (progressDialog!=null) {
        progressDialog.setMessage(context.getString(R.string.noti_installing));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The cancel button is hidden while the import runs.
        progressDialog.getButton(DialogInterface.BUTTON2).setVisibility(View.GONE);
      }
      break;   
    case 34:
      dismissProgress(true);
      // Moving to state 1 makes a later run() fall through to the base class.
      state = 1;
      buildAlert((byte) 51, context.getString(R.string.noti_install_ok), 
                 0, 0, R.string.bt_confirm);
      break;
    case 35:
      dismissProgress(true);
      state = 1;
      buildAlert((byte) 51, context.getString(R.string.noti_install_fail), 
                 0, 0, R.string.bt_confirm);
      break;
    case 36:
      // The copy runs on the thread executing run(), before the result alert replaces the spinner.
      copyFromCorePackage();
      dismissProgress(true);
      if (installed)
        buildAlert((byte) 51, strings[84], 
                   0, 0, R.string.bt_confirm);
      else
        buildAlert((byte) 51, context.getString(R.string.ciku_biword)+context.getString(R.string.noti_install_fail), 
                   0, 0, R.string.bt_confirm);
      break;
    default:
      super.run();
    }
  }

}
