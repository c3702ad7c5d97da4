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
        if (null == accountView.currentForm) {
            return;
        }

		boolean disableCanSwitch = false;
		boolean updateInputs = true;
		// The state is captured before it is reset below, so case 5 can still see whether the
		// request was of type 1.
		final byte ps = accountView.requestState;

		// 405 为倒计时消息，不受请求状态限制
		if (msg.what != 405) {
			// Every message except the countdown tick is ignored when no request is pending, and
			// it also clears the pending state so a duplicate reply is dropped.
			if (accountView.requestState == 0)
				return;
			accountView.requestState = 0;
		}

		switch (msg.what) {
		case 5:
			if (ps != 1) {
				accountView.finishRequest();
			}
			// The countdown display is refreshed only at the start value 60 or on page type 3.
			if (accountView.countdown == 60
					|| 3 == accountView.pageType) {
				accountView.updateCountdown();
			}
			disableCanSwitch = true;
			break;

		case 102:
            accountView.activity.notifyResult(true);
            accountView.activity.finish();
            Toast.makeText(
                    accountView.activity,
                    AccountSession.messages[17],
                    Toast.LENGTH_SHORT).show();
            break;

		case 204:
			if (3 == accountView.pageType) {
				Toast.makeText(
						accountView.activity,
						AccountSession.messages[10],
						Toast.LENGTH_SHORT).show();
				// On page type 3 this restarts the 60-step countdown that message 405 decrements.
				accountView.countdown = 60;
				accountView.updateCountdown();
				AccountSession.updateExpiry(false);
				break;
			}

			// The password is read, and so encrypted, before the session copies it. The form is
			// kept as savedForm and currentForm is cleared, so later messages stop at the null
			// check.
			accountView.currentForm.readPassword(accountView.formView);
			AccountSession.copyStateFrom(accountView.currentForm);
			if (accountView.savedForm != null) {
				accountView.savedForm.destroy();
				accountView.savedForm = null;
			}

			accountView.currentForm.readInputs(accountView.formView, true);
			accountView.savedForm = accountView.currentForm;
			accountView.loggedIn = true;
			AccountSession.updateExpiry(false);
			accountView.currentForm = null;
			accountView.activity.switchToView((byte) 3, false, true);
			break;

		case 205:
			accountView.showFailure();
			updateInputs = false;
			break;

		case 404:
			Toast.makeText(
					accountView.activity,
					AccountSession.messages[14],
					Toast.LENGTH_SHORT).show();
			accountView.activity.notifyResult(true);
			AccountSession.updateExpiry(true);
			accountView.activity.finish();
			break;

		case 2:
			accountView.setRefreshing(true);
			accountView.refreshingCaptcha = true;
			// The refreshingCaptcha flag is set only around the redraw with an empty code.
			accountView.currentForm.verifyCode = "";
			accountView.currentForm.showVerifyCode(accountView.formView);
			accountView.refreshingCaptcha = false;
			disableCanSwitch = true;
			break;

		case 3:
			accountView.finishRequest();
			updateInputs = false;
			break;

		case 4:
			accountView.setRefreshing(false);
			disableCanSwitch = true;
			accountView.currentForm.showVerifyCode(accountView.formView);
			break;

		case 405:
			// The count bottoms out at 0. The early return skips the hint and progress updates,
			// which this tick does not need.
			if (accountView.countdown == 1)
				accountView.countdown = 0;
			else if (accountView.countdown > 0)
				--accountView.countdown;
			accountView.updateCountdown();
			return;
		}

		if (updateInputs) {
			if (accountView.displayMode == 0)
				accountView.currentForm.hideLoading(accountView.formView);
			else
				accountView.hideProgress();
		}

		if (disableCanSwitch) {
			accountView.currentForm.updateErrorHints(accountView.formView,
					accountView.displayMode, false, 0);
		}
	}
}
