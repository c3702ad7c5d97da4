/*
 * Callbacks for account screens: back handling, teardown, and switching to a byte-coded view type.
 */
package com.baidu.util.account;

/**
 *  1, 在收到账户站发来的消息后通过该类显示信息给用户
 *
 */
public interface AccountViewCallback {

    /**
     * 程序发起登录或者关闭登陆界面但没有登陆成功，都会自动回调该接口通知
     */
    public boolean onBack();
    public void onDestory();
    public void switchToView(byte viewtype,boolean back);
}
