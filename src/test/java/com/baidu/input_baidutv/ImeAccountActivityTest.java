/*
 * Exercises the account screens end to end against a local HTTP server from StandInServer, which
 * up starts, seeds with one account and points the program at. Each test opens
 * ImeMainConfigActivity and clicks its login row to get the intent that starts ImeAccountActivity.
 * It builds that activity from the intent, fills fields and clicks buttons, then waits with
 * ImeHarness.await for the background requests to post back. Results are read from the activity's
 * result intent, AccountSession's stored field 0, the requests the server recorded, and the login
 * row's summary after a pause and resume.
 */
package com.baidu.input_baidutv;

import static com.baidu.input_baidutv.ImeHarness.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.input.pub.AppState;
import com.baidu.util.account.AccountSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.AccountEndpoints;
import standin.StandInServer;

/** Sign-in, registration, sign-out and login sharing, started from the settings' account row. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the tabs build a nine-patch from their drawable, checked natively as on a device
public class ImeAccountActivityTest {
    /**
     * Started anew in up and stopped in down; tests ask it for recorded requests, captcha and SMS
     * codes, and stored accounts.
     */
    StandInServer server;
    ActivityController<ImeMainConfigActivity> main;

    @Before
    public void up() throws Exception {
        server = StandInServer.start();
        AccountEndpoints.addAccount(server, "tvuser", null, "secret1");
        Intent in = new Intent(RuntimeEnvironment.getApplication(), ImeMainConfigActivity.class)
                .putExtra("checkimestate", false).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setup takes the activity through create, start and resume, so the login preference
        // exists before any test clicks it.
        main = Robolectric.buildActivity(ImeMainConfigActivity.class, in).setup();
        server.pointProgram();
        // Clears any stored session so every test begins signed out; the first test checks the
        // signed-out summary.
        AccountSession.saveAccount(null, null, null, null, false);
    }

    @After
    public void down() {
        StandInServer.stop();
    }

    /** The user clicks the account row: the sign-in screen it starts. */
    ImeAccountActivity openSignIn() {
        // Clicks the preference keyed login on the settings screen.
        SettingsScreensTest.click(main.get(), "login");
        Intent in = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(1, in.getByteExtra("type", (byte) 0));
        // The intent the row started is used as is, so the account screen gets exactly the extras
        // the row set.
        return Robolectric.buildActivity(ImeAccountActivity.class, in).setup().get();
    }

    /**
     * Fills a field by id directly, with no input method involved.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Joins the title and the toggle button's label with one space, so a single assertion covers
     * both.
     */
    static String labels(Activity a) {
        return ((TextView) a.findViewById(R.id.login_title)).getText() + " "
                + ((TextView) a.findViewById(R.id.bt_login_register)).getText();
    }

    /**
     * Looked up on each call, so the summary read is always the current one.
     */
    Preference row() {
        return main.get().findPreference("login");
    }

    @Test
    public void signInShowsAccountThenSignOut() throws Exception {
        assertEquals(main.get().getString(R.string.mm_not_login), row().getSummary());
        ImeAccountActivity a = openSignIn();
        type(a, R.id.et_user_name, "tvuser");
        type(a, R.id.et_password, "secret1");
        a.findViewById(R.id.bt_login).performClick();
        // Sign-in runs off the main thread; await idles the looper until the activity finishes
        // itself.
        await(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("result", false));
        // Only the length of the stored field 0 is checked.
        assertEquals(32, AccountSession.readField((byte) 0).length());
        // The row shows the new account only after the settings activity is paused and resumed.
        main.pause().resume();
        assertEquals("tvuser", row().getSummary());

        // sign out: the session is checked with the server, then the user confirms
        SettingsScreensTest.click(main.get(), "login");
        String question = main.get().getString(R.string.account_logout, "tvuser");
        // The confirmation appears only once the session check with the server returns, hence the
        // wait for its text.
        await(() -> question.equals(CloudDictionaryTest.showsAlert()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the sign-out posted by the confirm button before the session and summary are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(AccountSession.readField((byte) 0));
        assertEquals(main.get().getString(R.string.mm_not_login), row().getSummary());
    }

    /** Phone tab: the account details (uris[27]) give the name the account row shows. */
    @Test
    public void phoneTabSignInShowsAccountName() throws Exception {
        AccountEndpoints.addAccount(server, "tvfan", "13900139000", "secret2");
        ImeAccountActivity a = openSignIn();
        View tab = a.findViewById(R.id.tv_tab);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // A down then an up at three quarters of the tab's width and half its height land on
            // its second half, which selects the phone tab.
            tab.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, tab.getWidth() * 3 / 4, tab.getHeight() / 2, 0));
        }
        type(a, R.id.et_user_name, "13900139000");
        type(a, R.id.et_password, "secret2");
        a.findViewById(R.id.bt_login).performClick();
        await(a::isFinishing);
        // isphone=1 on the recorded login request shows the phone tab was the one used.
        assertEquals("1", server.lastRequest("/account/login").param("isphone"));
        main.pause().resume();
        // The row shows the account's name, not the number typed to sign in.
        assertEquals("tvfan", row().getSummary());
    }

    @Test
    public void emptyPasswordAndRefusedSignIn() throws Exception {
        ImeAccountActivity a = openSignIn();
        View error = a.findViewById(R.id.rl_error);
        TextView reason = a.findViewById(R.id.tv_error_info);
        type(a, R.id.et_user_name, "tvuser");
        a.findViewById(R.id.bt_login).performClick();
        // the empty field is refused on the spot: nothing is sent
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(AccountSession.messages[7], reason.getText().toString());
        // No login request was recorded, so the empty password was refused locally.
        assertNull(server.lastRequest("/account/login"));

        type(a, R.id.et_password, "wrong");
        a.findViewById(R.id.bt_login).performClick();
        // The wait needs both the request and the error text, because the text is set only after
        // the reply arrives.
        await(() -> server.lastRequest("/account/login") != null && "密码错误".equals(reason.getText().toString()));
        assertEquals(View.VISIBLE, error.getVisibility());
        assertFalse(a.isFinishing());
        assertNull(AccountSession.readField((byte) 0));
    }

    @Test
    public void thirdRefusalAsksForPictureCode() throws Exception {
        ImeAccountActivity a = openSignIn();
        type(a, R.id.et_user_name, "tvuser");
        View check = a.findViewById(R.id.ll_check);
        for (int i = 0; i < 3; i++) {
            type(a, R.id.et_password, "wrong" + i);
            a.findViewById(R.id.bt_login).performClick();
            int n = i + 1;
            // Each round waits until that many login requests are recorded: after the first two
            // the progress bar must be hidden again, and after the third the picture-code row must
            // be shown.
            await(() -> server.requests().stream().filter(r -> r.path.equals("/account/login")).count() == n
                    && (n < 3 ? !a.findViewById(R.id.pb_login).isShown() : check.isShown()));
        }
        // The captcha request's vcodestr names the picture; the server gives back the code that
        // matches it.
        String vcodestr = server.lastRequest("/account/captcha").param("vcodestr");
        type(a, R.id.et_password, "secret1");
        type(a, R.id.et_verify_code, AccountEndpoints.captchaCode(server, vcodestr));
        a.findViewById(R.id.bt_login).performClick();
        await(a::isFinishing);
        // The final login must carry the same vcodestr that the picture was fetched with.
        assertEquals(vcodestr, server.lastRequest("/account/login").param("vcodestr"));
        assertEquals(32, AccountSession.readField((byte) 0).length());
    }

    @Test
    public void registerWithSmsCode() throws Exception {
        ImeAccountActivity a = openSignIn();
        assertEquals("登录帐号 注册", labels(a)); // the title names the screen, the button the other one
        a.findViewById(R.id.bt_login_register).performClick();
        assertEquals("注册帐号 登录", labels(a));
        type(a, R.id.et_user_name, "13800138000");
        type(a, R.id.et_password, "newpass1");
        a.findViewById(R.id.bt_login).performClick();
        // the number is checked, the SMS sent, and the code page shown
        await(() -> a.findViewById(R.id.et_active_code) != null);
        type(a, R.id.et_active_code, AccountEndpoints.smsCode(server, "13800138000"));
        a.findViewById(R.id.bt_finish).performClick();
        await(a::isFinishing);
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("result", false));
        // The server stored the password chosen on the registration form.
        assertEquals("newpass1", AccountEndpoints.account(server, "13800138000").password);
    }

    /** A password with a quote and a backslash reaches the number check whole (LoginForm's JSON fields). */
    @Test
    public void registerWithQuoteInPassword() throws Exception {
        ImeAccountActivity a = openSignIn();
        a.findViewById(R.id.bt_login_register).performClick();
        type(a, R.id.et_user_name, "13800138001");
        // The Java literal holds my, a double quote, pass, a backslash and 1.
        type(a, R.id.et_password, "my\"pass\\1");
        a.findViewById(R.id.bt_login).performClick();
        await(() -> a.findViewById(R.id.et_active_code) != null);
        type(a, R.id.et_active_code, AccountEndpoints.smsCode(server, "13800138001"));
        a.findViewById(R.id.bt_finish).performClick();
        await(a::isFinishing);
        assertEquals("my\"pass\\1", AccountEndpoints.account(server, "13800138001").password);
    }

    @Test
    public void deviceAccountTokenIsStored() throws Exception {
        Account device = new Account("tv", "com.baidu");
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        shadowOf(am).addAccount(device);
        // A device account carrying a token for com.baidu.input lets the sign-in screen finish
        // with no typing at all.
        am.setAuthToken(device, "com.baidu.input", "devtoken");
        ImeAccountActivity a = openSignIn();
        await(a::isFinishing);
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("result", false));
        // The stored field is the AES form of the token; decrypting it gives the device token
        // back.
        assertEquals("devtoken",
                AppState.cipher.decryptAesB64String(AccountSession.readField((byte) 0), "UTF-8"));
    }

    /** A sign-in shared by another application reaches the account row (ImeApplication listens). */
    @Test
    public void sharedLoginUpdatesAccountRow() throws Exception {
        Intent share = new Intent("com.baidu.loginshare.ACTION").putExtra("pkg", "com.example.other")
                .putExtra("status", "VALID").putExtra("token", "ptok").putExtra("url", "friend")
                .putExtra("name", AppState.cipher.encryptAesB64String("sharedbduss", "UTF-8"));
        RuntimeEnvironment.getApplication().sendBroadcast(share);
        await(() -> "friend".equals(row().getSummary()));
        // Unlike the device token, the shared value is stored as the decrypted plain string.
        assertEquals("sharedbduss", AccountSession.readField((byte) 0));
    }
}
