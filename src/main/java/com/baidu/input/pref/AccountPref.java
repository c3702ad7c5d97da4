/*
 * Keeps the account row of the settings screen in step with the stored session token, and drives
 * sign-in and sign-out from it. updatePreferenceAccount rebuilds the summary from the token and a
 * remembered name. handleClick either opens the sign-in screen or starts a server check, whose
 * answer arrives in toUI. The field request is the shared state: while it is set, a dialog click
 * counts as cancelling the progress window, and once toUI clears it, the next positive click
 * confirms sign-out. Work for the UI is sent as numbered messages to the handler.
 */
package com.baidu.input.pref;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;

import com.baidu.AccountLoginTask;
import com.baidu.TaskHost2;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input_baidutv.ImeAccountActivity;
import com.baidu.input_baidutv.ImeMainConfigActivity;
import com.baidu.input_baidutv.R;
import com.baidu.util.account.AccountSession;
import com.baidu.util.account.UpdateListener;

/**
 * Account row of the main settings screen (key "login"). The summary shows the signed-in account
 * or the sign-in prompt. A click without an account opens the sign-in screen; with one, the
 * session is checked with the server (task 12) and, when it is still valid, the user is asked
 * whether to sign out. Results come back on AccountPrefHandler: 1 signed out, 2 network error,
 * 3 redraw, 4 reload the account details then redraw.
 */
public final class AccountPref extends AbsCustPref implements TaskHost2, UpdateListener {
    private final Handler handler = new AccountPrefHandler(this);
    /** Name shown for the signed-in account (the cached login name). */
    private String accountName;

    public AccountPref(Context context, AttributeSet attrs) {
        super(context, attrs);
        updatePreferenceAccount();
    }

    /** Stored session token (field 0) without the stored terminator, or null. */
    private static String readBduss() {
        String bduss = AccountSession.readField((byte) 0);
        if (bduss != null) {
            bduss = bduss.trim();
            // Blank or whitespace-only tokens count as no session: "  " trims to an empty string,
            // so the method returns null.
            if (bduss.length() == 0) {
                bduss = null;
            }
        }
        return bduss;
    }

    /** Redraws the row from the stored account. */
    final void updatePreferenceAccount() {
        if (readBduss() == null) {
            accountName = null;
            setSummary(R.string.mm_not_login);
            return;
        }
        // The name is looked up only once and then kept; refreshAccountInfo clears it so that a
        // changed account is read again.
        if (accountName == null) {
            String[] cache = AccountSession.loadCachedAccount();
            // Only a non-empty first entry of the cache is used. Otherwise the name stays null and
            // the generic sign-in label is shown below.
            if (cache != null && cache[0] != null && cache[0].length() > 0) {
                accountName = cache[0];
            }
        }
        setSummary(accountName != null ? accountName : context.getString(R.string.mm_login));
    }

    /** Drops the remembered name, so the next redraw reads the stored account again. */
    final void refreshAccountInfo() {
        accountName = null;
    }

    /** The running request has ended. */
    final void onRequestFinished() {
        // Dropping the reference makes toUI ignore any late answer, since toUI returns when
        // request is null.
        if (request != null) {
            request.setAborted(true);
            request = null;
        }
    }

    /** The stored account was changed elsewhere (login sharing); may come from any thread. */
    public final void notifyUpdate() {
        // Sent as a message rather than redrawn here, because this call may arrive off the UI
        // thread.
        handler.sendEmptyMessage(4);
    }

    protected final void handleClick() {
        String bduss = readBduss();
        if (bduss == null) {
            ((ImeMainConfigActivity) context).pendingReturn = true;
            Intent intent = new Intent();
            intent.setClass(context, ImeAccountActivity.class);
            intent.putExtra("type", (byte) 1);
            context.startActivity(intent);
        } else {
            showCancel = true;
            buildProgress((byte) 22, ResourceCache.infos[21]);
            // Any earlier check is abandoned first, so only the newest request can reach toUI with
            // request set.
            onRequestFinished();
            // The token is sent as a form body: token abc becomes the bytes of "bduss=abc". Task
            // id 12 is the id that toUI filters on.
            request = new AccountLoginTask(this, (byte) 12,
                    ("bduss=" + bduss).getBytes());
            request.connect();
        }
    }

    public final void onClick(DialogInterface dialog, int which) {
        // The parent handles the dialog first; then the state of request tells which dialog this
        // was.
        super.onClick(dialog, which);
        if (request != null) {
            // cancel on the progress window
            onRequestFinished();
        } else if (which == DialogInterface.BUTTON_POSITIVE) {
            // sign out confirmed
            handler.sendEmptyMessage(1);
        }
    }

    public final void toUI(int type, String[] result) {
        // Answers for other task ids are dropped, and so are answers that arrive after the check
        // was cancelled or replaced.
        if (type != 12 || request == null) {
            return;
        }
        // No data at all is treated as a network failure. Any first entry other than "true" means
        // the server no longer accepts the session, and the account is signed out locally.
        if (result == null || result.length == 0) {
            handler.sendEmptyMessage(2);
        } else if (!"true".equals(result[0])) {
            handler.sendEmptyMessage(1);
        } else {
            // Cleared before the alert is built, so that its positive button reaches the sign-out
            // branch of onClick instead of being taken as a cancel.
            request = null;
            String name = accountName != null ? accountName
                    : context.getString(R.string.mm_login);
            buildAlert((byte) 20, context.getString(R.string.account_logout, name),
                    R.string.bt_confirm, R.string.bt_cancel, 0);
        }
    }
}
