/*
 * Downloads a skin file in the background and keeps a status-bar notification up to date. setTask
 * decides whether the task is valid and whether a partial file can be resumed. start either
 * finishes at once, when a complete checksum-matching file already exists, or begins the download.
 * toUI receives progress (status 40) and completion (status 73) from DownloadTask. It re-downloads
 * until the file reaches its expected size or five attempts are used, then calls fail with whether
 * the size and checksum checks passed.
 */
package com.baidu;

import android.app.Notification;
import android.content.Context;
import android.widget.RemoteViews;

import com.baidu.input.pub.AppState;
import com.baidu.input_baidutv.R;

import java.io.File;

public class SkinDownloadTask extends NotificationTask {
    private DownloadTask downloader;
    private FileInfo task;
    private int progress;
    private int retryCount;
    private String name;
    private boolean resumable;
    private boolean valid;
    /**
     * Last percentage shown in the notification, used to throttle updates.
     */
    private int lastProgress = 0;

    public SkinDownloadTask(Context context, ActionHandler action) {
        super(context, action);
    }

    @Override
    protected Notification buildNotification(int status, Notification notification) {
        Notification noti = notification;
        switch (status) {
        // Status 1 makes the notification ongoing rather than auto-cancelled, with the progress
        // layout and the skin name in its title.
        case 1:
            if (null == notification) {
                noti = new Notification(android.R.drawable.stat_sys_download, getContext().getString(R.string.skin_downloading),
                        System.currentTimeMillis());
            }
            noti.flags &= ~Notification.FLAG_AUTO_CANCEL;
            noti.flags |= Notification.FLAG_ONGOING_EVENT;
            noti.contentView = new RemoteViews(getContext().getPackageName(), R.layout.status_progress);
            noti.contentView.setTextViewText(R.id.status_title, getContext().getString(R.string.skin_downloading) + name);
            break;
        case 2:
            // Status 2 updates only after at least 2 points of progress since the last update:
            // from 10, a progress of 11 is skipped and 12 is shown.
            if (null != notification && getProgress() - lastProgress >= 2) {
                lastProgress = getProgress();
                noti.contentView.setTextViewText(R.id.status_description, lastProgress + "%");
                noti.contentView.setProgressBar(R.id.status_progress_bar, 100, lastProgress, false);
            }
            break;
        case 3:
            String msg = getMessage();
            // Status 3 builds a fresh auto-cancelling notification. When isCancelled() returns
            // true it uses the install-ok title and, without a message, the download-success text;
            // otherwise it uses a network-unavailable title and prompt.
            if (isCancelled()) {
                noti = new Notification(R.drawable.noti, getContext().getString(R.string.noti_install_ok),
                        System.currentTimeMillis());
                if (null == msg) {
                    msg = getContext().getString(R.string.download_success);
                }
            } else {
                noti = new Notification(android.R.drawable.stat_sys_download, getContext().getString(R.string.str_network_unavailable),
                        System.currentTimeMillis());
                if (null == msg) {
                    msg = getContext().getString(R.string.str_network_unavailable) + "," + getContext().getString(R.string.str_click_download);
                }
            }
            noti.flags |= Notification.FLAG_AUTO_CANCEL;
            noti.setLatestEventInfo(getContext(), name, msg, null);
            break;
        }
        return noti;
    }
    public void setTask(FileInfo task, String name) {
        this.name = name;
        if (null == name) {
            this.name = "";
        }
        this.task = task;
        // task.type serves as the expected file size and task.url as the expected MD5, so resuming
        // needs both a positive size and a checksum.
        valid = (null != task && null != task.version && null != task.path);
        resumable = (valid && task.type > 0 && null != task.url);
    }
    
    public boolean verifyMd5(File skinFile, String md5Check) {
        // A missing file fails and a missing checksum passes. Otherwise the engine writes the
        // file's MD5 into a 32-byte buffer under its lock, and checksumMatches compares it.
        if (null == skinFile) {
            return false;
        } else if (null == md5Check) {
            return true;
        }
        byte[] md5Bytes = new byte[32];
        synchronized (AppState.imeEngine) {
            AppState.imeEngine.PlCheckFileMD5(skinFile.getAbsolutePath(), md5Bytes);
        }
        return InstallDialogBase.checksumMatches(md5Bytes, md5Check);
    }
    @Override
    public void cancel() {
        if (null != downloader) {
            downloader.setAborted(true);
        }
        removeNotification();
    }
    
    public boolean isValid() {
        return valid;
    }

    public void download() {
        // Each call counts as an attempt; with retryCount reset to 0 by start, five attempts run
        // and the sixth call ends with fail(false).
        if (retryCount >= 5) {
            fail(false);
            return;
        }
        if (resumable) {
            File temp = new File(task.path);
            // Existing partial bytes set the starting percentage: 250 of 1000 bytes gives 25.
            progress = (int)(temp.length() * 100L / task.type);
        } else {
            progress = 0;
        }
        retryCount++;
        // Completion comes back through toUI with status 73. The last flag is set only when the
        // download is not resumable.
        downloader = new DownloadTask(this, (byte) 73, task.version, task.path, false, !resumable);
        downloader.setTrackProgress(true);
        downloader.connect();
    }
    
    public String getPath() {
        return (null == task ? null : task.path);
    }
    
    @Override
    protected void start() {
        if (valid) {
            if (resumable) {
                File temp = new File(task.path);
                // A resumable file that already has the full size and a matching MD5 ends the task
                // with fail(true), without downloading. A file at or past that size that fails the
                // check is deleted and fetched again.
                if (temp.length() == task.type && verifyMd5(temp, task.url)) {
                    fail(true);
                    return;
                } else if (temp.length() >= task.type){
                    temp.delete();
                }
            }
            retryCount = 0;
            download();
            // markDone and setProgress run right after the download starts, using the starting
            // percentage that download computed.
            markDone();
            setProgress(progress);
        }
    }
    
    public void toUI(int status, String[] value) {
        if (null == value || value.length == 0) {
            fail(false);
            return;
        }
        switch (status) {
        case 40:
            // A value of -1 on a resumable download discards the partial file and starts over,
            // which uses up one attempt.
            if (resumable && "-1".equals(value[0])) {
                File temp = new File(task.path);
                temp.delete();
                download();
                break;
            }
            // Reported percentages cover only the remainder: starting at 25 with value 40 gives 25
            // + 75 * 40 / 100 = 55.
            int larger = 100 - progress;
            setProgress(progress + (int)(larger * Float.parseFloat(value[0]) / 100));
            break;
        case 73:
            // value[1] holds the downloaded file's path.
            File skinFile = new File(value[1]);
            // A short resumable file is continued with another attempt. Otherwise fail gets true
            // only when the size matches (or no size is known) and the MD5 check passes.
            if (resumable && skinFile.length() < task.type) {
                download();
            } else {
                fail((task.type <= 0 || skinFile.length() == task.type) && verifyMd5(skinFile, task.url));
            }
            break;
        }
    }
}
