/*
 * Starts a notification-backed download for a key unless one is already registered, then closes
 * the dialog at once while staying the tasks' callback handler. A DownloadTaskImpl fetches package
 * info; canHandle then chains a SkinDownloadTask under the same key and notification, and when
 * that ends it opens the file with the package installer. AppState.installerBusy and the key's
 * registry entry stay set until finishDownload.
 */
package com.baidu;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.baidu.input.noti.NotiItem;
import com.baidu.input.noti.NotiManager;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ImeLauncher;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input.pub.SystemInfo;
import com.baidu.input_baidutv.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class DownloadInstallDialog extends InstallDialogBase
  implements ActionHandler, DialogInterface.OnClickListener {
  private NotificationTask downloader;
  private String appName;
  private String mName;
  private int key;

  public DownloadInstallDialog(Context c, String appName, int key){
    super(c);
    SystemInfo.initDirectories(c);
    this.appName = appName;
    this.key = key;
    // The isRunning check keeps a second dialog for the same key from starting a duplicate
    // download.
    if(!NotificationTask.isRunning(key)){
      AppState.installerBusy = true;
      downloader = new DownloadTaskImpl(c, this);
      ((DownloadTaskImpl)downloader).init(new DownloadRequest(downloader, appName, 1),null);
      downloader.attach(key, null);
      NotificationTask.register(key,downloader);
    }
    finish();
  }
  
  public static void appendToLogFile(String msg) {
    // Each message is passed through AppState.cipher and appended as one line; nothing is written
    // when the message or cipher is null, and I/O errors are ignored.
    if (msg == null || AppState.cipher == null)
      return;
    msg = AppState.cipher.encryptAesB64String(msg, "UTF-8");
    try {
      File f = new File(AppState.dataPath +ResourceCache.dirs[53]);
      if (!f.exists())
        f.createNewFile();
      BufferedWriter out = new BufferedWriter(new FileWriter(f, true));
      out.write(msg);
      out.newLine();
      out.close();
    } catch (Exception e) {
    }
  }

  //下载结束，重置互斥标志
  public void finishDownload(){
    NotificationTask.unregister(key);
    AppState.installerBusy = false;
  }
  
  @Override
  public void handleResult(NotificationTask task, ConfirmDialog2 confirmer) {
    // Only the current downloader may ask for a cancel confirmation.
    if (task != downloader)
      return;
    confirmer.showConfirm(mName+"\n"+context.getString(R.string.installer_cancel_downloading), this);
  }

  @Override
  public boolean canHandle(NotificationTask task, int what) {
    if (what==3) {
      if (!task.isCancelled()) {
        finishDownload();
      } else {
        if(task instanceof DownloadTaskImpl){
          // Result layout: infos[0] type, [1] version, [2] URL, [3] display name; the file path is
          // NotiManager.baseDir plus key plus the extension.
          String[] infos = ((DownloadTaskImpl)task).getResult();
          FileInfo fileInfo = new FileInfo();
          fileInfo.path = NotiManager.baseDir+key+ResourceCache.exts[12];
          fileInfo.type = Integer.valueOf(infos[0]);
          fileInfo.version = infos[1];
          fileInfo.url = infos[2];
          mName = infos[3];
          downloader = new SkinDownloadTask(context, this);
          ((SkinDownloadTask)downloader).setTask(fileInfo, mName);
          downloader.attach(key,task.getNotification());
          NotificationTask.register(key,downloader);
        }
        if(task instanceof SkinDownloadTask){
          // Logs the stored item's version when notification records are loaded.
          if (AppState.notiManager != null) {
            NotiItem ni = AppState.notiManager.getItem(AppState.notiManager.indexOfKey(key));
            if (ni != null)
              new LogRequest((byte) 5,String.valueOf(ni.version)).connect();
          }
          if(AppState.imeService != null){
            AppState.imeService.registerAppRec();
          }
          File file = new File(((SkinDownloadTask)task).getPath());
          Intent i = new Intent();
          // Opens the downloaded file with the package-archive MIME type in a new task, since
          // context may not be an Activity; the notification is then removed and the key released.
          i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          i.setAction(Intent.ACTION_VIEW);
          i.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
          context.startActivity(i);
          task.removeNotification();
          finishDownload();
        }
      }
    }
    return true;
  }

  @Override
  public Intent createIntent(NotificationTask task, int what) {
    // Only a finished, non-cancelled task gets a launch intent.
    if (what!=3 || task.isCancelled())
      return null;

    return ImeLauncher.createDownloadLinkIntent(context, appName, key);
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Confirming cancels the download and releases the key.
    if (which==DialogInterface.BUTTON_POSITIVE) {
      downloader.cancel();
      finishDownload();
    }
  }

}
