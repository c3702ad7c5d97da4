/*
 * Wraps an AccountClient for the input method's login flow. The static helpers build a throwaway
 * loader, query login and bound state, and destroy it straight away. bindAccount starts a login
 * with this object as the callback, and startTokenFetch runs a TokenFetcher on a new thread that
 * feeds onResult. onResult encrypts the token and posts this Runnable to the handler, so run saves
 * the token through AccountSession and reports to the TaskHost on the handler's thread. destroy
 * nulls the shared fields, so later account-dependent calls return false or null, or do nothing.
 */
package com.baidu.util;

import android.content.Context;
import android.os.Handler;

import com.baidu.AccountClient;
import com.baidu.Callback;
import com.baidu.TaskHost;
import com.baidu.input.pub.AppState;
import com.baidu.input_baidutv.ImeMainConfigActivity;
import com.baidu.input_baidutv.ImeSubConfigActivity;
import com.baidu.util.account.AccountSession;

/**
 * 输入法内部登录请求对象，引用账号模块的封装
 */
public final class AccountLoader implements Callback, Runnable {
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the loader;
     * TokenFetcher also checks it before fetching.
     */
    Handler handler;
    /**
     * Package-visible so TokenFetcher can read it; null after destroy.
     */
    AccountClient account;
    /**
     * Written by onResult before posting and read by run on the handler thread; null means no
     * token was fetched or encryption gave nothing.
     */
    private String token;
    private Context context;
    /**
     * Null in the static helpers, and run then does nothing.
     */
    private TaskHost callback;

    public AccountLoader(Context context, TaskHost th) {
        handler = new Handler();
        account = new AccountClient(context);
        this.context = context;
        callback = th;
    }

    /** 已登录但未绑定账号时，清空保存的账号数据 */
    public static void promptLoginIfNeeded(Context ctx) {
        // Below this version nothing is checked or cleared.
        if (AppState.sdkVersion >= 5) {
            AccountLoader loader = new AccountLoader(ctx, null);
            if (null != loader) {
                if (loader.isAccountLoggedIn() && !loader.isAccountBound()) {
                    // Clears the saved account by storing nulls and false.
                    AccountSession.saveAccount(null, null, null, null, false);
                }
                loader.destroy();
            }
        }
    }

    public static boolean isLoggedIn(Context ctx) {
        boolean isLogedIn = false;
        if (AppState.sdkVersion >= 5) {
            AccountLoader loader = new AccountLoader(ctx, null);
            if (null != loader) {
                // Stays false when the version check fails.
                isLogedIn = loader.isAccountLoggedIn() ? true : false;
                loader.destroy();
            }
        }
        return isLogedIn;
    }

    /**
     * Returns null for a null or empty token, or when the cipher gives nothing.
     */
    private final String encryptToken(String strToken) {
        String strEncryptedToken = null;
        if ((null != strToken) && !strToken.equals("")) {
            // The token is AES encrypted and Base64 encoded through the shared cipher.
            byte[] btmp = AppState.cipher.encryptAesB64(strToken.getBytes());
            if ((null != btmp) && (btmp.length > 0)) {
                String strtmp = null;
                try {
                    // A decoding failure leaves strtmp null, so the method returns null.
                    strtmp = new String(btmp, "UTF-8");
                } catch (Exception e) {
                }
                if ((null == strtmp) || !strtmp.equals(""))
                    strEncryptedToken = strtmp;
            }
        }
        return strEncryptedToken;
    }

    /**
     * 释放所持有的资源
     */
    public final void destroy() {
        // context is kept; only the account-related references are dropped.
        account = null;
        handler = null;
        token = null;
        callback = null;
    }

    /**
     * 当前账号是否已登录
     * @return boolean true登录，反之未登录
     */
    public final boolean isAccountLoggedIn() {
        return (null != account) ? account.isLogin() : false;
    }

    /**
     * 当前账号是否已绑定
     * @return boolean true已绑定，反之未绑定
     */
    public final boolean isAccountBound() {
        return (null != account) ? account.isBound() : false;
    }

    /**
     * 绑定动作响应
     */
    public final void bindAccount() {
        // Marks the hosting config activity as waiting for a return before the login starts; any
        // other context is left alone.
        if (context instanceof ImeSubConfigActivity) {
            ((ImeSubConfigActivity)context).pendingReturn = true;
        } else if (context instanceof ImeMainConfigActivity) {
            ((ImeMainConfigActivity)context).pendingReturn = true;
        }

        // This loader is the callback, so the result arrives through onResult.
        if (null != account)
            account.login("com.baidu", this);
    }

    /**
     * 启动一个单独的线程来获取当前登录账号的usr token
     */
    public final void startTokenFetch() {
        // The fetch runs off the caller's thread; its result comes back through onResult.
        new Thread(new TokenFetcher(this)).start();
    }

    /**
     * 取usr 账号的token
     * @return usr 账号的token
     */
    public String getAccountToken() {
        return (null != account) ? account.getToken() : null;
    }

    /**
     * 登出当前账号
     */
    public final void logout() {
        if (null != account)
            account.logout("com.baidu");
    }

    /**
     * Token获取结果响应，须在UI线程开始的Message Queue中执行
     */
    @Override
    public final void run() {
        // After destroy callback is null, so a result posted late is dropped.
        if (null != callback) {
            AccountSession.saveAccount(token, null, null, null, false);
            // Task id 0; status 1 means a token was obtained, 0 means none.
            if (null == token)
                callback.toUI(0, 0);
            else
                callback.toUI(0, 1);
        }
    }

    /**
     * Token获取结果响应，可执行在任何线程中
     */
    @Override
    public final void onResult(String authCode) {
        // After destroy handler is null and the result is ignored; otherwise encryption happens on
        // the calling thread and saving moves to the handler's thread.
        if (null != handler) {
            token = encryptToken(authCode);
            handler.post(this);
        }
    }
}
