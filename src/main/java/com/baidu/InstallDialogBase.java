/*
 * Shared base for installer dialogs hosted by an ImeUpdateActivity: it shows alert and progress
 * windows and turns task callbacks arriving through toUI into UI work on its Handler. Callbacks
 * set state or pass results, then post this Runnable. run reads state and shows the matching
 * alert, and button clicks or a dismissal finish the activity. Subclasses hook in through
 * onResult, onProgressEvent, onConfirm, shouldFinish, onCancelled and onBeforeFinish. State 1
 * marks an error: once it is set, any alert button finishes the activity.
 */
package com.baidu;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;

import com.baidu.input_baidutv.ImeUpdateActivity;
import com.baidu.input_baidutv.R;

import java.net.URLDecoder;

public abstract class InstallDialogBase implements DialogInterface.OnClickListener,
        DialogInterface.OnDismissListener, TaskHost, TaskHost2, Runnable
{
    /**
     * Text that run shows when state is 0.
     */
    protected String message;
    // 消息内容
    protected boolean showCancel;
    // 是否包含取消
    protected byte state;
    // 状态
    protected Handler handler;
    protected ProgressDialog progressDialog;
    // 进度窗
    protected String[] strings;
    // 字符资源
    protected Context context;
    // 上下文
    protected int progressBase;
    // 进度起始点
    protected boolean progressStyleDirty;
    // 进度窗样式待更新
    protected String pendingName;
    protected BackgroundTask timerTask;
    // 后台任务
    protected AlertDialog alertDialog;
    // 提示窗
    protected NetworkTask downloadTask;
    // 网络任务
    protected boolean running; // 运行标记

    /**
     * Set by buildProgress when the bar style is switched on; updateProgress uses a local of the
     * same name and leaves this field as it is.
     */
    protected int progress; // 当前进度
    
    public InstallDialogBase(Context context)
    {
        showCancel = true;
        this.context = context;
        // Indexed by the byte codes given to buildAlert and buildProgress and directly by run;
        // strings[51] is the title of every alert run shows.
        strings = com.baidu.input.pub.AssetFiles.readAssetStrings(context, "installer");
        handler = new Handler();
        running = true;
    }

    protected void onResult(int cmd, String[] results)
    {
    }

    /**
     * Turns each byte into one character and compares the result with hash exactly, so each byte
     * must hold one value 0..15 and hash must be lowercase. Example: {1, 10, 15} becomes "1af".
     * Bytes outside 0..15 give characters outside 0-9a-f and cannot match a hex hash.
     */
    public static boolean checksumMatches(byte[] data, String hash)
    {
        StringBuilder sBuf;
        sBuf = new StringBuilder();
        for(int i=0; i < data.length; i++) {
            sBuf.append(toHexChar(data[i]));
        }
        return sBuf.toString().equals(hash);
    }

    private static char toHexChar(byte value)
    {
        // Values below 10 map to '0'..'9' and larger ones to 'a' onward, so 10 gives 'a' and 15
        // gives 'f'.
        if(value < 10) {
            return (char)('0' + value);
        } else {
            return (char)(('a' - 10) + value);
        }
    }

    /**
     * A button is added only for a nonzero string resource id, so passing 0 hides it. The dismiss
     * listener makes any dismissal finish the activity.
     */
    protected final void showDialog(String title, String message, View view, int ok,
            int cancel, int skip)
    {
        // 建造者
        AlertDialog.Builder alerter = new AlertDialog.Builder(context);
        alerter.setTitle(title);
        if(view == null) {
            alerter.setMessage(message);
            alerter.setIcon(R.drawable.noti);
        } else {
            alerter.setView(view);
            alerter.setIcon(R.drawable.noti);
        }

        // Both builder and dialog are made non-cancelable and outside touches are ignored, so only
        // the buttons close it.
        alerter.setCancelable(false);
        if(ok != 0) {
            alerter.setPositiveButton(ok, this);
        }
        if(cancel != 0) {
            alerter.setNegativeButton(cancel, this);
        }
        if(skip != 0) {
            alerter.setNeutralButton(skip, this);
        }
        // 创建提示窗，配置内容
        alertDialog = alerter.create();
        // 不可取消
        alertDialog.setCancelable(false);
        // 点击其他处也不触发
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setOnDismissListener(this);
        // 显示
        alertDialog.show();
    }

    // 生成带按钮的提示窗
    protected final void buildAlert(byte index, String message, int ok, int cancel,
            int skip)
    {
        showDialog(strings[index], message, null, ok, cancel, skip);
    }

    protected void dismissDialog()
    {
        if(alertDialog != null) {
            // The listener is removed first so this dismissal does not reach onDismiss and finish
            // the activity.
            alertDialog.setOnDismissListener(null);
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    protected void onCancelled()
    {
        finish();
    }

    @Override
    public void onClick(DialogInterface alert, int btnIndex)
    {
        // The negative button on a showing progress window means cancel. running goes false so
        // later progress updates and posted runs stop, then onCancelled runs, which finishes by
        // default.
        if(progressDialog != null && progressDialog.isShowing()
                && btnIndex == DialogInterface.BUTTON_NEGATIVE) {
            running = false;
            onCancelled();
        } else {
            // In the error state every button finishes, bypassing shouldFinish and onConfirm.
            if(state == 1) { // 出错状态
                finish();
            } else if(btnIndex == DialogInterface.BUTTON_POSITIVE) {
                if(shouldFinish(btnIndex)) {
                    finish();
                } else {
                    dismissDialog();
                }
            } else {
                // Negative and neutral buttons land here. The alerts in run use only the neutral
                // button, so clicking it outside the error state runs onConfirm and then finishes.
                onConfirm();
                finish();
            }
        }
    }

    protected boolean shouldFinish(int btnIndex)
    {
        return true;
    }

    protected void onConfirm()
    {
    }

    protected void onBeforeFinish()
    {
    }

    @Override
    public void onDismiss(DialogInterface alert)
    {
        finish();
    }

    // 若结束场景
    protected void finish()
    {
        // The cast requires the context to be an ImeUpdateActivity. The isFinishing guard keeps
        // onBeforeFinish from running again when a dismissal follows an earlier finish.
        if(!((ImeUpdateActivity)context).isFinishing()) {
            onBeforeFinish();
            ((ImeUpdateActivity)context).finish();
        }
    }

    public void clean()
    {
        // Aborts tasks before the dialogs are dropped. Handler is nulled so late callbacks post
        // nothing.
        if(timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if(downloadTask != null) {
            downloadTask.setAborted(true);
            downloadTask = null;
        }
        dismissDialog();
        // false forces the progress window closed even when it is not showing.
        dismissProgress(false);
        running = false;
        handler = null;
        strings = null;
    }

    protected void dismissProgress(boolean onlyVisible)
    {
        // With onlyVisible true, a hidden progress window is kept; with false it is always
        // dismissed.
        if(progressDialog != null && (!onlyVisible || progressDialog.isShowing())) {
            progressDialog.setOnDismissListener(null);
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * On a decoding failure the input string is returned unchanged.
     */
    protected final String decodeUrl(String url)
    {
        try {
            url = URLDecoder.decode(url, "UTF-8");
        } catch(Exception oops) {
        }
        return url;
    }

    protected void updateProgress(String progressStr)
    {
        // Maps a percentage string onto the range progressBase..100. Example: progressBase 20 and
        // "50" give 80*50/100+20 = 60; results are clamped to 0..100. A non-numeric string throws
        // NumberFormatException to the caller.
        int progress = (int)((100 - progressBase) * Float.parseFloat(progressStr) / 100)
                + progressBase;
        if(progress > 100) {
            progress = 100;
        } else if(progress < 0) {
            progress = 0;
        }
        if(progressDialog != null) {
            progressDialog.setProgress(progress);
        }
    }

    // 生成进度窗
    protected final void buildProgress(byte index, String message)
    {
        buildProgress(strings[index], message);
    }

    protected final void buildProgress(String title, String message)
    {
        // When the window is already showing, only title and message change and show is not called
        // again.
        boolean refresh = true;
        if(progressDialog == null || !progressDialog.isShowing()) {
            refresh = false;
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            if(showCancel) {
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                        context.getString(R.string.bt_cancel), this);
            }
            progressDialog.setIcon(R.drawable.noti);
            progressDialog.setOnDismissListener(this);
        }
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        // One-shot switch to a 0..100 horizontal bar that starts at progressBase, capped at 100;
        // the start value is also stored in the progress field.
        if(progressStyleDirty) {
            progressStyleDirty = false;
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(100);
            progressDialog.setIndeterminate(false);
            if ((progress = progressBase) > 100) progress = 100;
            progressDialog.setProgress(progress);
        }
        if(!refresh) {
            progressDialog.show();
        }
    }

    @Override
    public void run()
    {
        // After a cancel or clean, queued posts do nothing, so the nulled strings array is never
        // read here.
        if(!running) return;
        switch(state) {
        // States 5 and 6 move to state 1 so that the confirm button then finishes. States 3 and 1
        // close the bar and show their text, state 0 shows message, and other states show nothing.
        case 5:
            dismissProgress(true);
            state = 1;
            buildAlert((byte)51, strings[16], 0, 0, R.string.bt_confirm);
            break;
        case 6:
            dismissProgress(true);
            state = 1;
            buildAlert((byte)51, strings[58], 0, 0, R.string.bt_confirm);
            break;
        case 0:
            buildAlert((byte)51, message, 0, 0, R.string.bt_confirm);
            break;
        case 3:
            dismissProgress(true);
            buildAlert((byte)51, strings[30], 0, 0, R.string.bt_confirm);
            break;
        case 1:
            dismissProgress(true);
            buildAlert((byte)51, strings[57], 0, 0,
                    R.string.bt_confirm);
            break;
        default:
            break;
        }
    }

    protected void onProgressEvent(int cmd, int progress)
    {
    }

    @Override
    public void toUI(int cmd, int progress)
    {
        // The hook runs on the calling thread; only run is posted to the handler.
        onProgressEvent(cmd, progress);
        if(handler != null) {
            handler.post(this);
        }
    }

    @Override
    public void toUI(int cmd, String[] results)
    {
        // A missing or empty result counts as an error: state becomes 1 and the posted run shows
        // the error alert.
        if(results == null || results.length == 0) {
            state = 1; // 出错
        } else if(cmd == 40) { // 进度更新
            if(running) {
                updateProgress(results[0]);
            }
            return;
        } else {
            onResult(cmd, results);
        }
        if(handler != null) {
            handler.post(this);
        }
    }
}
