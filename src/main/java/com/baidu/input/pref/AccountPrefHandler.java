/*
 * Passes message codes to an AccountPref on the thread whose looper this handler was created on.
 * Codes 1 and 2 end a request: 1 saves an empty account and refreshes the shown account, and 2
 * shows a network error toast. Codes 3 and 4 only refresh the shown account, and 4 reloads the
 * account info first. Unknown codes are ignored.
 */
package com.baidu.input.pref;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.baidu.input_baidutv.ImeMainConfigActivity;
import com.baidu.input_baidutv.R;
import com.baidu.util.account.AccountSession;

class AccountPrefHandler extends Handler {
    final AccountPref accountPref;

    AccountPrefHandler(AccountPref accountpref) {
        super();
        accountPref = accountpref;
    }

    public void handleMessage(Message message) {
        switch (message.what) {
            // Failure path: the request and progress are closed before the toast. The preference's
            // context must be an ImeMainConfigActivity, or the cast throws.
            case 2: // '\002'
                accountPref.onRequestFinished();
                accountPref.closeProgress();
                AccountPref pref = accountPref;
                ImeMainConfigActivity settingsActivity = (ImeMainConfigActivity) pref.getContext();
                Toast.makeText(settingsActivity, settingsActivity.getString(R.string.network_err), Toast.LENGTH_SHORT).show();
                break;

            case 3: // '\003'
                accountPref.updatePreferenceAccount();
                break;

            case 4: // '\004'
                // Account info is refreshed before the preference is redrawn, so the redraw runs
                // after the reload.
                accountPref.refreshAccountInfo();
                accountPref.updatePreferenceAccount();
                break;

            case 1: // '\001'
                // The session is saved with null values before the shown account is refreshed. The
                // request and progress are then closed, as in case 2.
                AccountSession.saveAccount(null, null, null, null, true);
                accountPref.updatePreferenceAccount();
                accountPref.onRequestFinished();
                accountPref.closeProgress();
                break;
        }
    }
}
