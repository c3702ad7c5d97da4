/*
 * Signs in through the platform AccountManager, using the first account of type com.baidu and
 * tokens of type com.baidu.input. isLogin, isBound and getToken only read what the manager already
 * holds, while getAuthToken and login ask the account's authenticator. login reports through a
 * Handler of the calling thread, which therefore needs a Looper.
 */
package com.baidu;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

/**
 * Account sign-in through the system account service, for accounts of type "com.baidu".
 */
public final class AccountClient {
	public static final String ACCOUNT_TYPE = "com.baidu";
	/** auth token type asked of the account's authenticator */
	public static final String TOKEN_TYPE = "com.baidu.input";

	private final Context context;
	private final AccountManager manager;

	public AccountClient(Context context) {
		this.context = context;
		manager = AccountManager.get(context);
	}

	/**
	 * When several accounts of the type exist, the first one the manager returns is always used;
	 * when there are none, the result is null.
	 */
	private Account getAccount() {
		Account[] accounts = manager.getAccountsByType(ACCOUNT_TYPE);
		return (accounts != null && accounts.length > 0) ? accounts[0] : null;
	}

	/**
	 * an account of the type exists on the device
	 */
	public final boolean isLogin() {
		return getAccount() != null;
	}

	/**
	 * the account has granted this application a token
	 */
	public final boolean isBound() {
		return getToken() != null;
	}

	/**
	 * the cached token, without asking the authenticator
	 */
	public final String getToken() {
		Account account = getAccount();
		// peekAuthToken reads only the manager's cache, so this stays null until a token has been
		// granted and again after logout.
		return account != null ? manager.peekAuthToken(account, TOKEN_TYPE) : null;
	}

	/**
	 * Asks the authenticator for a token; blocks, so it must not run on the UI thread.
	 */
	public final String getAuthToken(boolean notifyAuthFailure) throws Exception {
		Account account = getAccount();
		if (account == null) {
			return null;
		}
		return manager.blockingGetAuthToken(account, TOKEN_TYPE, notifyAuthFailure);
	}

	/**
	 * Signs in (adding an account when there is none) and hands the token to the callback.
	 */
	public final void login(String accountType, final Callback callback) {
		// Only an Activity context lets the manager show its sign-in screens itself; otherwise
		// they come back as an Intent in the result.
		Activity activity = (context instanceof Activity) ? (Activity) context : null;
		AccountManagerCallback<Bundle> resultCallback = new AccountManagerCallback<Bundle>() {
			@Override
			public void run(AccountManagerFuture<Bundle> future) {
				String token = null;
				try {
					Bundle result = future.getResult();
					token = result.getString(AccountManager.KEY_AUTHTOKEN);
					Intent intent = (Intent) result.getParcelable(AccountManager.KEY_INTENT);
					// No token but an Intent means the user must act first: the screen is started
					// (NEW_TASK, because context need not be an Activity) and the callback is not
					// called for this attempt.
					if (token == null && intent != null) {
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
						return;
					}
					// Without a token in the result, the cached token of the now existing account
					// is used instead.
					if (token == null && getAccount() != null) {
						token = getToken();
					}
				} catch (Exception e) {
					// Cancellation, authenticator and I/O failures all end as a null token.
					token = null;
				}
				if (callback != null) {
					callback.onResult(token);
				}
			}
		};
		Handler handler = new Handler();
		Account account = getAccount();
		if (account == null) {
			manager.addAccount(accountType, TOKEN_TYPE, null, null, activity, resultCallback, handler);
		} else if (activity != null) {
			manager.getAuthToken(account, TOKEN_TYPE, null, activity, resultCallback, handler);
		} else {
			manager.getAuthToken(account, TOKEN_TYPE, null, true, resultCallback, handler);
		}
	}

	/**
	 * Drops the cached token, so the account is no longer bound to this application.
	 */
	public final void logout(String accountType) {
		String token = getToken();
		if (token != null) {
			manager.invalidateAuthToken(accountType, token);
		}
	}
}
