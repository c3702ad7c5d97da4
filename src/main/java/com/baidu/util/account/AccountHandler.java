/*
 * Applies the outcome of each login or resend request to an AccountView on the UI thread.
 * Depending on the message code it refreshes the captcha, the verify image or the resend
 * countdown, closes the host activity, or saves the session and switches to view type 3. Every
 * message except 405 is dropped while loginState is 0, and handling one resets that state. A 405
 * message only ticks the resend countdown.
 */
package com.baidu.util.account;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

/**
 * "消息管理者"对接{@link AccountView}，提交登录结果至页面及页面展示之处理。
 */
class AccountHandler extends Handler {
	/** 所属账号视图 */
	final AccountView accountView;

	/**
	 * 构造方法。
	 *
	 * @param view 账号管理器
	 */
	AccountHandler(AccountView view) {
		accountView = view;
	}

	/**
	 * 根据消息类型更新登录页面。
	 * <p>
	 * {@inheritDoc}
	 */
	@Override
	public void handleMessage(final Message msg) {
        // After case 204 detaches the form, later messages stop here.
        if (null == accountView.currentContent) {
            return;
        }

		boolean disableCanSwitch = false;
		boolean updateInputs = true;
		// The previous state is kept before it is cleared, so case 5 can skip the captcha refresh
		// when it was 1.
		final byte ps = accountView.loginState;

		// 405 为倒计时消息，不受请求状态限制
		if (msg.what != 405) {
			if (accountView.loginState == 0)
				return;
			// Clearing the state makes each request's reply take effect once. A second reply
			// arriving while the state is 0 is ignored.
			accountView.loginState = 0;
		}

		switch (msg.what) {
		case 5:
			if (ps != 1) {
				accountView.refreshCaptcha();
			}
			if (accountView.resendCountdown == 60
					|| 3 == accountView.viewType) {
				accountView.updateResendButton();
			}
			disableCanSwitch = true;
			break;

		case 102:
            accountView.hostActivity.notifyResult(true);
            accountView.hostActivity.finish();
            Toast.makeText(
                    accountView.hostActivity,
                    AccountSession.messages[17],
                    Toast.LENGTH_SHORT).show();
            break;

		case 204:
			if (3 == accountView.viewType) {
				Toast.makeText(
						accountView.hostActivity,
						AccountSession.messages[10],
						Toast.LENGTH_SHORT).show();
				accountView.resendCountdown = 60;
				accountView.updateResendButton();
				AccountSession.updateExpiry(false);
				break;
			}

			// The encrypted password goes into the session first. readInputs then overwrites the
			// form's password with the plain field text and writes the cache.
			accountView.currentContent.readPassword(accountView.selfRef);
			AccountSession.copyStateFrom(accountView.currentContent);
			if (accountView.backupContent != null) {
				accountView.backupContent.destroy();
				accountView.backupContent = null;
			}

			accountView.currentContent.readInputs(accountView.selfRef, true);
			// Any earlier backup form is destroyed. Nulling currentContent makes later messages
			// return early.
			accountView.backupContent = accountView.currentContent;
			accountView.contentRetained = true;
			AccountSession.updateExpiry(false);
			accountView.currentContent = null;
			accountView.hostActivity.switchToView((byte) 3, false, true);
			break;

		case 205:
			accountView.startResend();
			updateInputs = false;
			break;

		case 404:
			Toast.makeText(
					accountView.hostActivity,
					AccountSession.messages[14],
					Toast.LENGTH_SHORT).show();
			accountView.hostActivity.notifyResult(true);
			AccountSession.updateExpiry(true);
			accountView.hostActivity.finish();
			break;

		case 2:
			accountView.updateVerifyBitmap(true);
			accountView.suppressTextWatch = true;
			accountView.currentContent.verifyCode = "";
			accountView.currentContent.showVerifyCode(accountView.selfRef);
			accountView.suppressTextWatch = false;
			disableCanSwitch = true;
			break;

		case 3:
			accountView.refreshCaptcha();
			updateInputs = false;
			break;

		case 4:
			accountView.updateVerifyBitmap(false);
			disableCanSwitch = true;
			accountView.currentContent.showVerifyCode(accountView.selfRef);
			break;

		case 405:
			// The countdown floors at 0, so from 60 it reaches 0 after 60 ticks. The return skips
			// the input and error updates below.
			if (accountView.resendCountdown == 1)
				accountView.resendCountdown = 0;
			else if (accountView.resendCountdown > 0)
				--accountView.resendCountdown;
			accountView.updateResendButton();
			return;
		}

		if (updateInputs) {
			// Index 0 hides the spinner, and any other index refreshes the buttons instead.
			if (accountView.contentIndex == 0)
				accountView.currentContent.hideLoading(accountView.selfRef);
			else
				accountView.updateButtons();
		}

		if (disableCanSwitch) {
			// Redraws the hints without clearing the error, using contentIndex as the display
			// mode.
			accountView.currentContent.updateErrorHints(accountView.selfRef,
					accountView.contentIndex, false, 0);
		}
	}
}
