/*
 * Robolectric tests that drive the app's small setup screens: the guide, the input chooser, the
 * user-experience screen, the key-hand chooser, the sp editor, the list editor and the cloud-input
 * traffic warning. Each test builds its activity with an ActivityController, clicks views it finds
 * by id or by child position, and checks what the click left behind: AppState.settings bytes and
 * flags, SettingsScreensTest.prefs(), a data file, a notification or the next started intent.
 * Screens are chained by passing the intent one screen started to buildActivity for the next, and
 * SettingsScreensTest.clickOn supplies the intents the settings list would send. Some tests then
 * start an ImeHarness to check that the IME reads the saved choice, and they finish it afterwards.
 */
package com.baidu.input_baidutv;

import static com.baidu.input_baidutv.SettingsScreensTest.clickOn;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.AssetFiles;
import com.baidu.input.pub.ResourceCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ImeSmallActivitiesTest {
    @Test
    public void guideRemindsWhenLeftUnfinished() {
        Context app = RuntimeEnvironment.getApplication();
        // setup() runs the main config screen through its whole start; the test relies on that
        // start alone to launch the guide, with no click needed.
        ImeMainConfigActivity main = Robolectric.buildActivity(ImeMainConfigActivity.class,
                new Intent(app, ImeMainConfigActivity.class)).setup().get();
        // getNextStartedActivity removes the intent from the shadow's queue, so each intent can be
        // read only once; here it is then reused to build the guide.
        Intent in = shadowOf(main).getNextStartedActivity();
        assertEquals(ImeGuiderActivity.class.getName(), in.getComponent().getClassName());
        assertEquals(0, in.getIntExtra("state", -1));
        ActivityController<ImeGuiderActivity> c = Robolectric.buildActivity(ImeGuiderActivity.class, in)
                .setup();
        // The guide is paused and stopped with neither step done. The notification is expected to
        // be posted by then, with no destroy needed.
        c.pause().stop();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both the notification id 48424 and the text must match exactly what the guide posts; a
        // change to either one in the guide breaks this test.
        assertEquals("输入法尚未设置完成，点击继续设置", shadowOf(shadowOf(nm).getNotification(48424)).getContentText());
    }

    /** The launcher entry's guide, with the IME enabled and chosen in the system's screens (both steps done). */
    static Intent guideWithBothStepsDone(Context app) {
        // The main screen is built only to get the intent it starts for the guide. The two shadow
        // and settings writes below must come before the guide is built, because the guide reads
        // the enabled list and the default input method from them.
        Intent in = shadowOf(Robolectric.buildActivity(ImeMainConfigActivity.class,
                new Intent(app, ImeMainConfigActivity.class)).setup().get()).getNextStartedActivity();
        // The enabled list holds a single InputMethodInfo from this package. Together with the
        // DEFAULT_INPUT_METHOD entry naming its ImeService, this is the state the guide checks for
        // its two steps.
        shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE)).setEnabledInputMethodInfoList(
                java.util.Collections.singletonList(new InputMethodInfo(app.getPackageName(), "ImeService", "ime", null)));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                app.getPackageName() + "/.ImeService");
        return in;
    }

    /** Turned to landscape: the guide stays, laid out again, and its link then opens the landscape chooser. */
    @Test
    public void guideFollowsRotation() {
        Context app = RuntimeEnvironment.getApplication();
        Intent in = guideWithBothStepsDone(app);
        ActivityController<ImeGuiderActivity> c = Robolectric.buildActivity(ImeGuiderActivity.class, in).setup();
        ImeGuiderActivity g = c.get();
        // setQualifiers changes the global configuration, and configurationChange then hands that
        // new configuration to the running guide.
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange(app.getResources().getConfiguration()).windowFocusChanged(true);
        // The reference check demands the very same instance after the change; a recreated guide
        // would have a different c.get(), and the assertion would fail.
        assertTrue(c.get() == g && !g.isFinishing());
        g.findViewById(R.id.kmselect).performClick();
        // After the rotation, the kmselect link must add isLand=true to the chooser intent it
        // starts; getBooleanExtra's default of false makes a missing extra fail.
        assertTrue(shadowOf(g).getNextStartedActivity().getBooleanExtra("isLand", false));
    }

    /** Both steps done, on WLAN (network type 3): the guide offers the bigram dictionary (its finish downloads it) already checked. */
    @Test
    public void guideOffersBigramDictionaryOnWlan() {
        Context app = RuntimeEnvironment.getApplication();
        Intent in = guideWithBothStepsDone(app);
        // The active network is a connected TYPE_WIFI network, so the guide's network check sees
        // WLAN when it runs.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        // windowFocusChanged(true) is sent after setup, as when the user comes back from the
        // system's screens. That is the point at which the guide is expected to show ckadv.
        ImeGuiderActivity g = Robolectric.buildActivity(ImeGuiderActivity.class, in)
                .setup().windowFocusChanged(true).get();    // both steps done in the system's screens
        assertEquals(View.VISIBLE, g.findViewById(R.id.ckadv).getVisibility());
        assertTrue(((CheckBox) g.findViewById(R.id.ckcheck)).isChecked());
        // The label is the second child of the ckadv group. Passing it as the assertion message
        // shows its actual text when it lacks ciku_biword.
        String label = ((android.widget.TextView) ((ViewGroup) g.findViewById(R.id.ckadv)).getChildAt(1)).getText().toString();
        assertTrue(label, label.contains(app.getString(R.string.ciku_biword)));
    }

    /** Handwriting and wubi chosen for portrait: the IME starts in portrait on handwriting. */
    @Test
    public void inputChooserModesReachIme() {
        Intent in = clickOn(1, "PORTINPUT");
        ImeInputChooserActivity a = Robolectric.buildActivity(ImeInputChooserActivity.class, in)
                .setup().get();
        // The chooser's tree is walked by position: content's first child is the root, and its
        // first child's first child holds the five SettingRowViews. The root's second child holds
        // the buttons, and its first child is the confirm button clicked below.
        LinearLayout root = (LinearLayout) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup rows = (ViewGroup) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
        for (int k = 0; k < 5; k++) {
            SettingRowView row = (SettingRowView) rows.getChildAt(k);
            // A row is clicked only when its selected state differs from the wanted one (selected
            // just for k = 2 and 4). For example, a preselected row 0 gets one click to clear it,
            // and an unselected row 2 gets one click to set it, so the result does not depend on
            // the starting state.
            if (row.isSelected() != (k == 2 || k == 4)) {
                row.getChildAt(0).performClick();
            }
        }
        ((ViewGroup) root.getChildAt(1)).getChildAt(0).performClick();
        // Masking with & 16 compares only that bit of each byte. Confirm must leave it set in
        // bytes 130 and 132 and clear in byte 128.
        assertEquals(16, AppState.settings.getByte(130) & 16);
        assertEquals(16, AppState.settings.getByte(132) & 16);
        assertEquals(0, AppState.settings.getByte(128) & 16);
        // The harness is started only after confirm, so the IME begins from the settings the
        // chooser just saved; mode 37 is what it must start in.
        ImeHarness h = new ImeHarness();
        h.start(android.text.InputType.TYPE_CLASS_TEXT);
        assertEquals(37, h.ime.editorState.mode);
        h.finish();
    }

    /** The remote's keys (down and up) on a screen, through its window as the host hands them. */
    static void remote(android.app.Activity a, int... codes) {
        for (int code : codes) {
            // Each code goes through ViewRootImpl as a down then an up, the way the window
            // delivers hardware keys, so the activity's focus handling sees both halves.
            a.getWindow().getDecorView().getViewRootImpl().dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            a.getWindow().getDecorView().getViewRootImpl().dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            // The main looper is idled after every key so that posted focus moves and clicks run
            // before the next key arrives.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** By remote, in landscape: down the rows, pinyin and English unticked, handwriting and wubi ticked, then OK. */
    @Test
    @Config(qualifiers = "land")
    public void inputChooserByRemote() {
        ImeInputChooserActivity a = Robolectric.buildActivity(ImeInputChooserActivity.class, clickOn(1, "LANDINPUT"))
                .setup().windowFocusChanged(true).get();
        // The codes are Android's KeyEvent values: 20 is DPAD_DOWN, 23 is DPAD_CENTER and, below,
        // 21 is DPAD_LEFT.
        remote(a, 20, 23, 20, 23, 20, 23, 20, 20, 23);          // 拼音 and 英文 off, 手写 on, past 笔画 to 五笔 on
        remote(a, 20, 20, 21, 23);                              // down past the list to the buttons, left to 确定
        // The landscape chooser is expected to write bit 16 of bytes 136 and 138, and the IME
        // started afterwards must open in mode 37, as in portrait.
        assertEquals(16, AppState.settings.getByte(136) & 16);
        assertEquals(16, AppState.settings.getByte(138) & 16);
        ImeHarness h = new ImeHarness();
        h.start(InputType.TYPE_CLASS_TEXT);
        assertEquals(37, h.ime.editorState.mode);
        h.finish();
    }

    @Test
    public void userExperienceScreenExplainsAndSavesChoice() {
        Intent in = clickOn(9, "USEREXP");
        // Item 9's USEREXP intent opens this activity. The box is the first child of content's
        // first child: its child 0 is the explanation text, and its child 1 is the toggle clicked
        // below.
        ActivityController<ImeUserExperienceActivity> c = Robolectric.buildActivity(ImeUserExperienceActivity.class, in)
                .setup();
        ViewGroup box = (ViewGroup) ((ViewGroup) ((ViewGroup) c.get().findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(0);
        assertTrue(((android.widget.TextView) box.getChildAt(0)).getText().toString().contains("用户体验改进计划"));
        // The flag is read before the click, and the check expects the opposite value, so the test
        // holds whichever state earlier tests left.
        boolean was = AppState.settings.isFlagSet(1839);
        box.getChildAt(1).performClick();
        // The full pause, stop and destroy runs before the check, so a save made at any of those
        // steps still counts.
        c.pause().stop().destroy();
        assertEquals(!was, AppState.settings.isFlagSet(1839));
    }

    @Test
    public void keyHandChooserSavesMode() {
        Intent in = clickOn(2, "HKChooser");
        // The HKChooser intent is built into ImeUserExperienceActivity, so the intent decides
        // which dialog this activity shows.
        Robolectric.buildActivity(ImeUserExperienceActivity.class, in).setup();
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.findViewById(R.id.full_radio).performClick();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The looper is idled after the positive button so that the posted save runs; KEYHANDMODE
        // must then read 1, and getInt's default of 2 applies only when the key is absent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, SettingsScreensTest.prefs().getInt("KEYHANDMODE", 2));
    }

    @Test
    public void spEditorSavesGbkFile() throws Exception {
        Intent in = clickOn(1, "spedit2");
        ImeSpEditActivity a = Robolectric.buildActivity(ImeSpEditActivity.class, in).setup().get();
        // The layout is walked by position: the EditText is the first child of the content view's
        // first child, and the save button is the first child of its second child.
        ViewGroup ll = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) ll.getChildAt(0)).setText("bd=百度");
        ((ViewGroup) ll.getChildAt(1)).getChildAt(0).performClick();
        // The saved file is read from AppState.dataPath plus ResourceCache.sysFiles[2], and it
        // must decode as GBK to the same text. Bytes written in any other encoding would not give
        // back 百度.
        byte[] saved = AssetFiles.readFileBytes(AppState.dataPath + ResourceCache.sysFiles[2], false);
        assertEquals("bd=百度", new String(saved, "GBK"));
    }

    /** The English keyboard's list: a held item opens the list editor, the edit shows on the keyboard, and its "+" (by remote) opens the editor again. */
    @Test
    public void keyboardListOpensEditorAndShowsTheEdit() {
        ImeHarness h = new ImeHarness();
        h.start(InputType.TYPE_CLASS_TEXT);
        h.tapKey(983056);                                   // EN: the English keyboard, its list beside del
        // The 320×230 bitmap is only a drawing surface; the keyboard computes the list's place
        // while it draws, so touches at (296, 130) land on the list only after a draw.
        Canvas frame = new Canvas(Bitmap.createBitmap(320, 230, Bitmap.Config.ARGB_8888));
        h.ime.softKeyboard.draw(frame);                     // the host's frame lays the list out
        h.ime.softKeyboard.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 296, 130, 0));
        // Advancing the main looper's clock by 600 ms with the finger down lets the long-press
        // timer fire. The up event's time of 600 matches that hold.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);   // held
        h.ime.softKeyboard.dispatchTouchEvent(MotionEvent.obtain(0, 600, MotionEvent.ACTION_UP, 296, 130, 0));
        Intent in = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ImeListEditorActivity a = Robolectric.buildActivity(ImeListEditorActivity.class, in).setup().get();
        EditText editor = a.findViewById(R.id.editor);
        // Before any edit, the editor shows the list's current items, one per line.
        assertEquals(".\n?\n!\n@", editor.getText().toString());
        editor.setText("hi\nyo");
        a.findViewById(R.id.ok).performClick();
        h.ime.showWindow(true);                             // back in the field, on the English keyboard
        h.ime.softKeyboard.draw(frame);                     // its list shows the edit
        // The same spot that opened the editor now holds the first edited item, so the tap commits
        // "hi".
        h.tap(296, 130);
        assertEquals("hi", h.field.getText().toString());
        // Keys 20, 22 and 23 are DPAD_DOWN, DPAD_RIGHT and DPAD_CENTER. A draw follows every key
        // because the list's layout, and so its focus targets, is computed on draw.
        for (int k : new int[] {20, 20, 22, 22, 22, 22, 22, 22, 22, 22, 20, 20, 23}) {
            h.key(k);                                       // the remote: q -> z, right to del, on to the list: hi, yo, "+"
            h.ime.softKeyboard.draw(frame);                 // the host's frame after each key
        }
        in = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The "+" entry's intent must carry the current items as the "label" array, in order.
        assertArrayEquals(new String[] {"hi", "yo"}, in.getStringArrayExtra("label"));
    }

    @Test
    public void trafficWarningConfirmAppliesCloudInput() {
        Context app = RuntimeEnvironment.getApplication();
        // settype is passed as a byte extra, so the screen reads it as a byte; an int extra with
        // the same value would not match.
        ImeSubConfigActivity a = Robolectric.buildActivity(ImeSubConfigActivity.class,
                new Intent(app, ImeSubConfigActivity.class).putExtra("settype", (byte) 1)).setup().get();
        // AppState is static and shared across tests, so keyboardMode is set back to 0 at the end
        // of this test; if an assertion fails first, the 1 stays for later tests.
        AppState.keyboardMode = 1; // the keyboard is up: network use asks first
        AppState.settings.setFlag(1802, false);
        SettingsScreensTest.click(a, "YUNSHURU");
        SettingsScreensTest.choose(1);
        Intent in = shadowOf(a).getNextStartedActivity();
        assertEquals(8, in.getByteExtra("key", (byte) 0));
        // Before the warning is confirmed, YUNSHURU must still be "1": choosing the option starts
        // the warning screen with key 8 instead of saving.
        assertEquals("1", SettingsScreensTest.prefs().getString("YUNSHURU", "1"));
        Robolectric.buildActivity(ImeUserExperienceActivity.class, in).setup();
        // Only the positive button of the warning's dialog applies the choice. After the looper
        // runs, YUNSHURU becomes "2" and flag 1802 is set.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", SettingsScreensTest.prefs().getString("YUNSHURU", "1"));
        assertTrue(AppState.settings.isFlagSet(1802));
        AppState.keyboardMode = 0;
    }
}
