/*
 * Handles messages for a theme view, reading message.obj as a String array and choosing by
 * message.what: 1 is a download confirmation, 2 a finished install, 3 a share result and 4
 * download progress. Cases 1 and 2 act on the view's downloadTarget and installTarget and clear
 * them afterwards, whether or not they were used. Other codes are ignored. The default Handler
 * processing runs at the end, except when case 3 returns early.
 */
package com.baidu.input.theme;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.baidu.ShareImageTask;
import com.baidu.input.noti.NotiManager;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input_baidutv.ImeThemeActivity;
import com.baidu.input_baidutv.ImeUserExperienceActivity;
import com.baidu.input_baidutv.R;

/**
 * <code>Handler</code>处理类
 * 
 * @see android.os.Handler
 */
class ThemeMessageHandler extends Handler {
    final AbsThemeView themeView;
    
    /**
     * ThemeMessageHandler实例需要以<code>AbsThemeView</code>为参数
     * 
     * @param absthemeview <code>AbsThemeView</code>
     */
    ThemeMessageHandler(AbsThemeView absthemeview) {
        themeView = absthemeview;
    }

    @Override
    public final void handleMessage(Message message) {
        String[] result = (String[]) message.obj;
        switch (message.what) {
            default:
                break;

            case 1:  // 下载确认结果
                themeView.dismissPreview();
                // Only a first element equal to "true" goes ahead; anything else, including a null
                // or empty result, shows the failure toast.
                if (result != null && result.length != 0 && result[0].equals("true")) {
                    if (themeView.downloadTarget != null) {
                        // 开始下载并清除对应的通知记录
                        themeView.checkDownload(themeView.downloadTarget);
                        // The notification manager is created and its records loaded on first use,
                        // before removeMatching is called. The record code removed depends on
                        // whether the target's type is 4 or 2, and records are matched by the
                        // target's version.
                        if (AppState.notiManager == null) {
                            AppState.notiManager = new NotiManager(themeView.mContext.getApplicationContext());
                            AppState.notiManager.loadRecords();
                        }
                        if (themeView.downloadTarget.type == 4) {
                            AppState.notiManager.removeMatching(18,
                                    0, themeView.downloadTarget.version);
                        } else if ((themeView.downloadTarget.type == 2)) {
                            AppState.notiManager.removeMatching(19,
                                    0, themeView.downloadTarget.version);
                        }
                    }
                } else {
                    Toast.makeText(themeView.mContext, ResourceCache.infos[40],
                            Toast.LENGTH_SHORT).show();
                }
                themeView.downloadTarget = null;
                break;
            case 2:   // 安装完成
                if (themeView.installTarget != null) {
                    // For types 4 and 3, the activity's current skin id and name are reread from
                    // the preferences file named after the package plus "_preferences", falling
                    // back to the default label. This happens before checkInstall runs.
                    if (themeView.installTarget.type == 4
                            || themeView.installTarget.type == 3) {
                        SharedPreferences preferences = themeView.mContext.getSharedPreferences(themeView.mContext
                                .getPackageName() + "_preferences", 0);
                        ((ImeThemeActivity) themeView.mContext).currentSkinId = preferences.getString("SKT1",
                                themeView.mContext.getString(R.string.label_def));
                        ((ImeThemeActivity) themeView.mContext).currentSkinName = preferences.getString("SKT1_name",
                                themeView.mContext.getString(R.string.label_def));
                    }
                    themeView.checkInstall(themeView.installTarget);
                }
                themeView.installTarget = null;
                ((ImeThemeActivity) themeView.mContext).dismissProgress();
                // The error message depends on arg2. It is shown after progress is dismissed, even
                // when there was no install target.
                themeView.showErrorMessage(message.arg2);
                break;
            case 3: // 分享结果
                ((ImeThemeActivity) themeView.mContext).dismissProgress();
                if (result == null || result.length == 0) {
                    Toast.makeText(themeView.mContext, ResourceCache.infos[40], Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!result[0].equals("success")) {
                    Toast.makeText(themeView.mContext, ResourceCache.infos[73], Toast.LENGTH_SHORT).show();
                    return;
                }

                // The share text and image path are packed into a SEND intent. setClass then
                // directs the intent to ImeUserExperienceActivity with key 9, and the activity is
                // flagged as waiting for it.
                Intent intent = new Intent();
                intent.setAction("android.intent.action.SEND");
                intent.setType("image/png");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"
                        + ShareImageTask.sharePath));
                intent.putExtra("sms_body", result[1]);
                intent.putExtra("android.intent.extra.TEXT", result[1]);
                ((ImeThemeActivity) themeView.mContext).waitingForExperience = true;
                intent.setClass(themeView.mContext, ImeUserExperienceActivity.class);
                intent.putExtra("key", (byte) 9);
                themeView.mContext.startActivity(intent);
                break;

            case 4: // 下载进度
                themeView.updateDownloadProgress(message.arg1, false);
                break;
        }

        super.handleMessage(message);
    }
}
