/*
 * Runs an app upgrade with an optional dictionary download. execute builds a download task for the
 * app package and one for the dictionary, and registers the app task in notification slot 51. When
 * the app task reaches state 3, canHandle either moves the dictionary task into the slot or
 * installs the package. When the dictionary task reaches state 3, canHandle either starts a
 * dictionary import with this object as host or installs. toUI's method 2 branch deletes the
 * dictionary file and installs. finish clears slot 51 and the running and AppState.installing
 * flags.
 */
package com.baidu;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.baidu.input.noti.NotiManager;
import com.baidu.input.pub.AppState;
import com.baidu.input_baidutv.ImeSubConfigActivity;
import com.baidu.input_baidutv.R;

import java.io.File;

public class InstallPromptTask extends BackgroundTask implements
        DialogInterface.OnClickListener, ActionHandler, TaskHost
{
    private FileInfo appInfo;
    private FileInfo dictInfo;
    //程序下载任务
    private SkinDownloadTask appTask;
    //词库下载任务
    private SkinDownloadTask dictTask;

    /**
     * The task whose confirm dialog was last shown; onClick compares it with the two download
     * tasks.
     */
    private NotificationTask activeTask;
    //运行
    public static boolean running = false;
    //上下文
    private Context context;

    public InstallPromptTask(FileInfo appInfo, FileInfo dictInfo, Context context)
    {
        super(null, 0);
        this.appInfo = appInfo;
        this.dictInfo = dictInfo;
        this.context = context;
    }

    @Override
    protected void execute()
    {
        try
        {
            // Both flags stay set from here until finish.
            AppState.installing = true;
            running = true;
            appTask = new SkinDownloadTask(context, this);
            appTask.setTask(appInfo, context.getString(R.string.app_name));
            dictTask = new SkinDownloadTask(context, this);
            dictTask.setTask(dictInfo, context
                    .getString(R.string.ciku_biword));
            if (dictTask.isValid())
            {
                // With a valid dictionary task, the shared notification shows the app download as
                // 0 to 80 percent and the dictionary as 80 to 100.
                appTask.setProgressRange(0, 80);
                dictTask.setProgressRange(80, 100);
            }
            // Only the app task is registered now; canHandle registers the dictionary task in the
            // same slot later.
            NotificationTask.register(51, appTask);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void finish()
    {
        NotificationTask.unregister(51);
        AppState.installing = false;
        running = false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.content.DialogInterface.OnClickListener#onClick(android.
     * content.DialogInterface, int)
     */
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        if (which == DialogInterface.BUTTON_POSITIVE)// confirm
        {
            // Confirming during the app download cancels it and ends without installing;
            // confirming during the dictionary download cancels that and installs the package
            // already fetched.
            if (activeTask == appTask)// app task
            {
                appTask.cancel();
                finish();
            }
            else if (activeTask == dictTask) // dic task
            {
                dictTask.cancel();
                installApk();
                appTask.postNotification(3);
                finish();
            }
        }
    }

    /**
     * 提示用户终止 安装程序
     */
    @Override
    public void handleResult(NotificationTask task, ConfirmDialog2 alert)
    {
        activeTask = task;
        if (task == appTask)
        {
            alert.showConfirm(context
                    .getString(R.string.installer_cancel_downloading), this);
        }
        else if (task == dictTask)
        {
            alert.showConfirm(context.getString(R.string.ime_upgraded), this);
        }
    }

    @Override
    public boolean canHandle(NotificationTask task, int state)
    {
        // False is returned when the dictionary task reaches state 3 or has just been registered
        // in its place; every other call returns true.
        boolean canHandle = true;
        if (state == 3)
        {
            if (task == appTask)// app task
            {
                if (task.isCancelled())
                {
                    if (dictTask.isValid()) // exist dic update task
                    {
                        NotificationTask
                                .register(51, dictTask);
                        canHandle = false;
                    }
                    else
                    {
                        installApk();
                        appTask.postNotification(3);
                        finish();
                    }
                }
                else
                {
                    finish();
                }
            }
            else if (task == dictTask)// dic task
            {
                canHandle = false;
                if (task.isCancelled())
                {
                    // Nothing is installed here; installing is left to toUI, whose method 2 branch
                    // deletes the dictionary file and installs the package.
                    FileImportTask fileImportTask = new FileImportTask(this, 2,
                            8, dictInfo.path, context);
                    fileImportTask.start();
                }
                else
                {
                    installApk();
                    appTask.postNotification(3);
                    finish();
                }
            }
        }
        return canHandle;
    }

    @Override
    public Intent createIntent(NotificationTask task, int state)
    {
        Intent intent = null;
        // An intent is made only for a state 3 task that is not cancelled, opening
        // ImeSubConfigActivity with settype 6 and the app name as title; otherwise the result is
        // null.
        if (state == 3 && !task.isCancelled())
        {
            intent = new Intent();
            intent.setClass(context, ImeSubConfigActivity.class);
            intent.putExtra("settype", (byte)6);
            intent.putExtra("title", context.getString(R.string.app_name));
        }
        return intent;
    }

    @Override
    public void toUI(int method, int state)
    {
        if (method == 2)
        {
            // For state 1 the notification manager is created and loaded if missing, then records
            // matching 11, 0, null are removed; the dictionary file is deleted whatever the state.
            if (state == 1)
            {
                if (AppState.notiManager == null)
                {
                    AppState.notiManager = new NotiManager(context
                            .getApplicationContext());
                    AppState.notiManager.loadRecords();
                }
                AppState.notiManager.removeMatching(11, 0, null);
            }
            File file = new File(dictInfo.path);
            if (file.exists())
            {
                file.delete();
            }
            installApk();
            appTask.postNotification(3);
            finish();
        }
    }

    /**
     * Opens the downloaded package file with the package-archive type; FLAG_ACTIVITY_NEW_TASK is
     * needed because the stored context may not be an activity.
     */
    private void installApk()
    {
        File file = new File(appInfo.path);
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        intent.setDataAndType(Uri.fromFile(file),
                "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        context.startActivity(intent);
    }
}
