/*
 * Drives the login screen. Construction starts binding through an AccountLoader, with this
 * presenter as its TaskHost. toUI turns the status into a success or cancel message for
 * ResultHandler, which notifies and finishes the activity. onRestart schedules a delayed finish if
 * no result has come, and onStop withdraws it.
 */
package com.baidu.util;

import android.os.Handler;
import android.os.Message;

import com.baidu.TaskHost;
import com.baidu.input_baidutv.ImeAccountActivity;

/**
 * 账号界面的登录请求处理，引用账号模块的封装
 */
public class AccountPresenter implements TaskHost {
    final ImeAccountActivity activity;// 界面引用
    /**
     * Set by toUI; once true, onRestart no longer schedules a finish.
     */
    private boolean stopped;// 已收到登录结果
    private AccountLoader loader;

    private final int delayMs = 350;// 操作延迟时间

    private final int msgSuccess = 1;// 成功
    private final int msgCancel = 2;// 用户取消
    private final int msgFinish = 4;// 操作结束
    /**
     * Nulled by release, after which toUI drops results and onRestart finishes the activity
     * directly.
     */
    protected Handler uiHandler = new ResultHandler(this);

    /** 该构造函数启动登录，token获取成功和失败都会执行onResult响应 */
    public AccountPresenter(ImeAccountActivity activity) {
        this.activity = activity;

        loader = new AccountLoader(this.activity, this);
        loader.bindAccount();
    }

    public void release() {
        if (null != uiHandler) {
            // Passing null removes every pending message, including a delayed finish.
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler = null;
        }
        if (null != loader) {
            loader.destroy();
            loader = null;
        }
    }

    public void onRestart() {
        if (!stopped) {
            if (null != uiHandler) {
                Message message = Message.obtain();
                message.what = msgFinish;
                // If a result arrives within 350 ms, toUI removes this message; otherwise
                // ResultHandler reports failure and finishes.
                uiHandler.sendMessageDelayed(message, delayMs);
            } else {
                activity.finish();
            }
        }
    }

    public void onStop() {
        // 移除延迟的结束消息
        if (null != uiHandler) uiHandler.removeMessages(msgFinish);
    }

    /**
     * 将任务结果转发到UI线程处理
     * @param taskId 任务编号
     * @param status 1:成功; 其他:失败
     */
    @Override
    public final void toUI(int taskId, int status) {
        // Any status other than 1 maps to cancel; for example 0 gives message 2.
        int msgCode = (msgSuccess == status) ? msgSuccess : msgCancel;

        if (null != uiHandler) {
            stopped = true;
            uiHandler.removeMessages(msgFinish);
            uiHandler.sendEmptyMessage(msgCode);
        }
    }
}
