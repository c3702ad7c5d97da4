/*
 * Process-wide singleton that publishes the logged-in user to ReportHelper and applies the login
 * records that ReportHelper delivers back. init creates the instance and passes it to submit, and
 * shareLogin, shareLogout and the listener calls do nothing until then. Outgoing names are
 * encrypted through AppState.cipher. onLoginShareEvent decrypts them, stores the account and cache
 * through AccountSession, then calls notifyUpdate on every registered UpdateListener. destroy
 * stops ReportHelper and drops the instance.
 */
package com.baidu.util.account;

import android.content.Context;

import com.baidu.UserRecord;
import com.baidu.ReportEvent;
import com.baidu.LoginShareStatus;
import com.baidu.ReportHelper;
import com.baidu.input.pub.AppState;

import java.util.ArrayList;

public class LoginShareListener implements ReportEvent {

    /** 保存需要更新的对象列表 */
    private ArrayList listeners = new ArrayList();
    
    /**
     * Null before init and after destroy; every static method checks it first.
     */
    private static LoginShareListener instance;
    /**
     * 销毁资源
     * 
     */
    public final static void destroy() {
        if (null != instance) {
            /* 停止外部监听 */
            ReportHelper.getInstance().destroy();
            instance.clearListeners();
            instance = null;
        }
    }

    /**
     * 初始化静态单例
     * @param ctx 应用的全局上下文
     * @see LoginShareListener
     */
    public final static void init(Context ctx) {
        // A second init discards the old instance and its listeners, so listeners must register
        // again afterwards.
        if (null != instance) {
            instance.clearListeners();
            instance = null;
        }
        instance = new LoginShareListener();
        // The event is sent before the new instance is passed to submit.
        ReportHelper.getInstance().sendEvent(ctx, "shwise", "1");
        ReportHelper.getInstance().submit(instance);
    }
    /**
     * 清空监听列表
     * 
     */
    private void clearListeners() {
        listeners.clear();
        // The list is nulled after clearing; callers drop the instance right after, so it is never
        // used again.
        listeners = null;
    }
    /**
     * 注册具有更新缓存能力的类对象
     * @param l 
     */
    public final static void registerLinstener(UpdateListener l) {
        if (null != l && null != instance) {
            instance.listeners.add(l);
        }
    }
    /**
     * 分享当前登录用户信息
     * @param n 用户名
     * @param t Token
     */
    public final static void shareLogin(String n, String t) {
        if (null != instance && null != n
                && null != AppState.cipher) {
            try {
                byte[] name = n.getBytes("UTF-8");
                name = AppState.cipher.encryptAesB64(name);
                if (null != name) {
                    UserRecord rc = new UserRecord();
                    rc.name = new String(name, "UTF-8");
                    rc.token = null == t ? null : t;
                    String[] cache = AccountSession
                            .loadCachedAccount();
                    // When cache[2] is "true" both url and path come from the cache (cache[0] and
                    // cache[3]); otherwise only the url is set.
                    if (null != cache) {
                        if (null != cache[2] && cache[2].equals("true")) {
                            rc.url = cache[0];
                            rc.path = cache[3];
                        } else {
                            rc.url = cache[0];
                        }
                    }
                    ReportHelper.getInstance().add(rc);
                }
            } catch (final Exception ex) {
                // error
            }
        }
    }
    /**
     * 分享用户登出
     * 
     */
    public final static void shareLogout() {
        if (null != instance) {
            // Unlike shareLogin, the record is built from the stored name and token without
            // encryption.
            String n = AccountSession
                    .readField((byte) 0);
            String t = AccountSession
                    .readField((byte) 1);
            UserRecord rc = new UserRecord();
            rc.name = n;
            rc.token = t;
            ReportHelper.getInstance().remove(rc);
        }
    }
    /**
     * 取消注册的具有更新缓存能力的类对象
     * @param l
     */
    public final static void unregisterLinstener(UpdateListener l) {
        if (null != l && null != instance) {
            instance.listeners.remove(l);
        }
    }
    @Override
    public void onLoginShareEvent(UserRecord rc) {
        int i = 0;
        if (rc.status == LoginShareStatus.VALID) {
            // A valid record is dropped entirely, with no listener notified, when there is no
            // engine or decryption returns null.
            if (null == AppState.imeEngine) {
                return;
            }
            // 获得有效输入
            if (null != rc.name) {
                String n = AppState.cipher
                        .decryptAesB64String(rc.name, "UTF-8");
                if (null == n) {
                    return;
                }
                // 更新缓存
                AccountSession.saveAccount(n, rc.token, null, null,
                        false);
                String cache = null;
                boolean flag = false;
                // The cache key prefers path, then url, then description; flag is true only for
                // path, which is also passed as the last argument, for example url "u" with empty
                // path gives saveCache("u", "", false, "").
                if (null != rc.path && !rc.path.equals("")) {
                    cache = rc.path;
                    flag = true;
                } else if (null != rc.url && !rc.url.equals("")) {
                    cache = rc.url;
                    flag = false;
                } else if (null != rc.description && !rc.description.equals("")) {
                    cache = rc.description;
                    flag = false;
                }
                if (null != cache) {//防止缓存都不存在的情况
                    AccountSession.saveCache(cache, "", flag, flag ? rc.path : "");
                } else {
                    // With no usable key the cache is reset to blanks.
                    AccountSession.saveCache("", "", false, "");
                }
            }
        } else {
            /* 无效值 清除所有的用户信息 */
            AccountSession.saveAccount(null, null, null, null, false);
        }
        // Listeners are notified after both the valid and the invalid branch; null entries are
        // skipped.
        for (; i < listeners.size(); i++) {
            UpdateListener l = (UpdateListener) listeners.get(i);
            if (null != l) {
                l.notifyUpdate();
            }
        }
    }

}
