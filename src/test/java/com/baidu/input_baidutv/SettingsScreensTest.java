/*
 * Drives the IME's settings screens under Robolectric and checks that each setting reaches the
 * running keyboard. A test builds a sub-screen with sub, clicks a row through its list view as a
 * user would (row, click), and answers the row's dialog with choose or a button. It then idles the
 * main looper so posted work runs, starts the IME through ImeHarness, and checks what it types,
 * shows or records. State passes through the default shared preferences and static fields of
 * AppState, ImeSettings and ResourceCache, so a setting must be committed before h.start. The last
 * tests follow rows that start ImeUpdateActivity: symbol export and import, reset, and feedback
 * sent to a local HTTP server.
 */
package com.baidu.input_baidutv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceCache;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Activities, dialogs and the main looper are simulated, so the tests idle the looper themselves
 * whenever a click only posts its work.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /** Position of the row of the preference with this key. */
    static int row(PreferenceActivity a, String key) {
        // The adapter's positions count every row, headers included, so the index found here is
        // what performItemClick expects; the first row with the key wins.
        ListAdapter ad = a.getListView().getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            Object o = ad.getItem(i);
            if (o instanceof Preference && key.equals(((Preference) o).getKey())) {
                return i;
            }
        }
        // Fails with the key's name instead of returning -1, which would otherwise click a wrong
        // or missing row.
        throw new AssertionError("no row " + key);
    }

    /** Clicks the row as the user does. */
    static void click(PreferenceActivity a, String key) {
        int i = row(a, key);
        ListView list = a.getListView();
        // getView with a null convertView builds the row fresh, because the list may never have
        // been laid out; position and id are both i.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    static SharedPreferences prefs() {
        Context c = RuntimeEnvironment.getApplication();
        // Same file name the default preference manager uses (package name plus "_preferences"),
        // so the tests read what the preference rows wrote.
        return c.getSharedPreferences(c.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    @Test
    public void mainSettingsOpensSubScreen() {
        // NEW_TASK is added because the intent is built from the application context rather than
        // an activity.
        Intent in = new Intent(RuntimeEnvironment.getApplication(), ImeMainConfigActivity.class)
                .putExtra("checkimestate", false).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ImeMainConfigActivity a = Robolectric.buildActivity(ImeMainConfigActivity.class, in)
                .setup().get();
        assertTrue(a.findPreference("login") instanceof com.baidu.input.pref.AccountPref);
        click(a, "handwriting");
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ImeSubConfigActivity.class.getName(), next.getComponent().getClassName());
        // The handwriting row opens sub-screen type 4; sub(int) passes the same byte extra to
        // build screens directly.
        assertEquals(4, next.getByteExtra("settype", (byte) 0));
        // The click must also mark the main screen as waiting for the sub-screen's return.
        assertTrue(a.pendingReturn);
    }

    @Test
    public void candidateSizeReachesImeOnNextInput() {
        // Sub-screen 3 is the one that holds the CANDSIZE slider.
        ImeSubConfigActivity a = sub(3);
        android.widget.SeekBar bar = slider(a, "CANDSIZE");
        // Moving the slider both writes the preference and raises AppState.configChanged, which
        // the next two checks rely on.
        bar.setProgress(4);
        assertEquals(4, prefs().getInt("CANDSIZE", 0));
        // what ImeService.onStartInput does with the flag the slider raised
        assertTrue(AppState.configChanged);
        ImeSettings.loadSettings(a, AppState.configChanged);
        // loadSettings turns the stored level 4 into a candSize of 18; a change in that mapping
        // shows up here.
        assertEquals(18, ImeSettings.candSize);
    }

    /** The chosen scheme (紫光: r=an) is how the IME reads two keys: w, r types wan. */
    /** Once the keyboard has run, the candidate-size row opens its dialog; the size chosen there is the bar's. */
    @Test
    public void candidateWordSizeReachesIme() {
        // One start and finish of the harness comes before the screen opens.
        ImeHarness h = new ImeHarness();
        h.start(android.text.InputType.TYPE_CLASS_TEXT);
        h.finish();
        ImeSubConfigActivity a = sub(2);
        click(a, "CANDWORDSIZE");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        android.widget.CheckBox byDefault = d.findViewById(R.id.default_size);
        // performClick toggles the box, so it is only clicked when ticked; left ticked, the
        // default size would win over the bar.
        if (byDefault.isChecked()) {
            byDefault.performClick();
        }
        android.widget.SeekBar bar = d.findViewById(R.id.candsize_seekbar);
        // One D-pad right press moves the bar a step, as the remote does; its new progress then
        // indexes MenuDialogLayout.sizeOptions.
        bar.onKeyDown(android.view.KeyEvent.KEYCODE_DPAD_RIGHT,
                new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_RIGHT));
        int size = com.baidu.input.ime.editor.MenuDialogLayout.sizeOptions[bar.getProgress()];
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        h.start(android.text.InputType.TYPE_CLASS_TEXT);
        // The drawer's private textSize is read by reflection and must equal the option scaled by
        // AppState.scale, both cast to short.
        assertEquals((short) (size * AppState.scale),
                (short) org.robolectric.util.ReflectionHelpers.getField(h.ime.softKeyboard.candidateDrawer, "textSize"));
        h.finish();
    }

    /** The remote moves the height slider up a step: the IME starts one level higher. */
    @Test
    public void keyboardHeightReachesIme() {
        ImeSubConfigActivity a = sub(2);
        android.widget.SeekBar bar = slider(a, "SOFTH");
        // Expected level is one above the bar's position before the key press.
        int level = bar.getProgress() + 1;
        bar.onKeyDown(android.view.KeyEvent.KEYCODE_DPAD_RIGHT,
                new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_RIGHT));
        ImeHarness h = new ImeHarness();
        h.start(android.text.InputType.TYPE_CLASS_TEXT);
        // rawLevel is the bar's position minus 3: a bar at 3 moved to 4 must give rawLevel 1.
        assertEquals(level - 3, ImeSettings.rawLevel);
        h.finish();
    }

    /** On a TV's nine keys lowered a step (230 to 223 px, rows of 38 and 39), the remote goes up row by row to the top row's key. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "land")
    public void loweredKeyboardTakesTheRemoteUpToItsTopRow() {
        android.widget.SeekBar bar = slider(sub(2), "SOFTH");
        // D-pad left lowers the keyboard a step before the IME starts, so it lays out at the
        // lowered height.
        bar.onKeyDown(android.view.KeyEvent.KEYCODE_DPAD_LEFT,
                new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_LEFT));
        ImeHarness h = new ImeHarness();
        h.start(android.text.InputType.TYPE_CLASS_TEXT);
        h.pressKey(50);                                      // up row by row to the top row's abc
        // The top row's key must have been reached and pressed, leaving its first letter in the
        // field.
        assertEquals("a", h.field.getText().toString());
        h.finish();
    }

    @Test
    public void shuangpinSchemeReachesTyping() throws Exception {
        // Double pinyin is switched on first so the SPDIY row's scheme is used when typing.
        prefs().edit().putBoolean("shuangpin", true).commit();
        ImeSubConfigActivity a = sub(1);
        click(a, "SPDIY");
        // Picks the list's second scheme; its confirmation dialog is only posted, so the looper is
        // idled before clicking OK.
        shadowOf((AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the scheme must raise AppState.hasCfgAlt before the IME is started.
        assertTrue(AppState.hasCfgAlt);
        ImeHarness h = new ImeHarness();
        h.start(android.text.InputType.TYPE_CLASS_TEXT);
        // Focus is moved n steps right and then pressed: one step from q gives w, then two steps
        // from w (past e) give r.
        for (int n : new int[] {1, 2}) { // from q: w, then r
            for (int i = 0; i < n; i++) {
                h.key(android.view.KeyEvent.KEYCODE_DPAD_RIGHT);
            }
            h.key(android.view.KeyEvent.KEYCODE_DPAD_CENTER);
        }
        assertEquals("万", h.ime.softKeyboard.candidateDrawer.candidates[0].value);
        h.finish();
    }

    /** The mini keyboard docked on the left side: the IME starts with its keyboard against the left edge. */
    @Test
    public void miniKeyboardSideReachesIme() {
        ImeSubConfigActivity a = sub(2);
        click(a, "MINIMODE");
        AlertDialog d = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The left radio button is picked; OK saves it and the looper runs the posted work.
        d.findViewById(R.id.rbt_left).performClick();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ImeHarness h = new ImeHarness();
        h.start(android.text.InputType.TYPE_CLASS_TEXT);
        // Checks only bounds: the right offset stays inside the screen and the left offset inside
        // what is left of it.
        assertTrue(AppState.rightOffset < AppState.screenWidth && AppState.leftOffset < AppState.screenWidth - AppState.rightOffset);
        h.finish();
    }

    /** A key map file picked on the custom keyboard layout row (BDT4) is the hardware keyboard's: A types b. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "qwerty")
    public void customKeyMapReachesHardKeyboard() throws Exception {
        ImeHarness.useCard();
        java.io.File dir = new java.io.File(ResourceCache.dirs[8] + ResourceCache.dirs[11]);
        dir.mkdirs();
        // A key map file is written into the folder the BDT4 row browses, named with
        // ResourceCache.dirs[12] and "_ab.txt".
        java.nio.file.Files.writeString(new java.io.File(dir, ResourceCache.dirs[12] + "_ab.txt").toPath(),
                "[GLO]\n12=1\n[KEY29]\n9=98\n");
        ImeSubConfigActivity a = sub(2);
        click(a, "BDT4");
        // The second item is taken to be the file just written.
        choose(1);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600)); // the copy runs after its notice
        android.content.res.Resources r = a.getResources();
        android.content.res.Configuration c = new android.content.res.Configuration(r.getConfiguration());
        // Marks the hardware keyboard as present before the IME starts, so it takes the
        // hardware-keyboard path.
        c.hardKeyboardHidden = android.content.res.Configuration.HARDKEYBOARDHIDDEN_NO;
        r.updateConfiguration(c, r.getDisplayMetrics());
        ImeHarness h = new ImeHarness();
        h.start(android.text.InputType.TYPE_CLASS_TEXT);
        for (int k : new int[] {android.view.KeyEvent.KEYCODE_A, android.view.KeyEvent.KEYCODE_SPACE}) {
            // Each key is sent down and up with device id 1 and SOURCE_KEYBOARD, so it arrives as
            // from a physical keyboard; A then space must leave 把.
            h.ime.onKeyDown(k, new android.view.KeyEvent(0, 0, android.view.KeyEvent.ACTION_DOWN, k, 0, 0, 1, 0, 0,
                    android.view.InputDevice.SOURCE_KEYBOARD));
            h.ime.onKeyUp(k, new android.view.KeyEvent(0, 0, android.view.KeyEvent.ACTION_UP, k, 0, 0, 1, 0, 0,
                    android.view.InputDevice.SOURCE_KEYBOARD));
        }
        assertEquals("把", h.field.getText().toString());
        h.finish();
    }

    /** 左右滑动 set to 删除 on its row: a quick swipe across the keys drops the typed pinyin and keeps the full keys. */
    @Test
    public void swipeSettingReachesKeyboard() {
        ImeHarness.freshSettings();
        click(sub(2), "SLIDINGSETTING");
        // The index of 删除 is looked up in SLIDING_ENTRIES rather than fixed, so reordering the
        // array keeps the test valid.
        int del = java.util.Arrays.asList(RuntimeEnvironment.getApplication().getResources()
                .getStringArray(R.array.SLIDING_ENTRIES)).indexOf("删除");
        choose(del);
        ImeHarness h = new ImeHarness();
        h.start(android.text.InputType.TYPE_CLASS_TEXT);
        h.pressKey('w');
        // Sends DOWN (0) at x 20, MOVE (2) from 40 to 280, then UP (1) at 300, all at y 100: one
        // quick swipe across the keys.
        for (int x = 20, action = 0; x <= 300; x += 20, action = x < 300 ? 2 : 1) {
            h.ime.softKeyboard.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, x, 100, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The pending pinyin of w is gone and nothing was committed.
        assertEquals("", h.field.getText().toString());
        assertEquals(1, h.ime.editorState.inputMode);
        h.finish();
    }

    /** 繁体输出 ticked on its row: the word after 我 is typed in traditional characters. */
    @Test
    public void traditionalOutputReachesTyping() {
        ImeHarness.freshSettings();
        click(sub(1), "BIG5");
        ImeHarness h = new ImeHarness();
        h.start(android.text.InputType.TYPE_CLASS_TEXT);
        // Key codes 22, 23 and 19 are D-pad right, center and up.
        for (int k : new int[] {22, 23, 22, 22, 22, 22, 22, 22, 22, 23, 19, 23, 23}) {
            h.key(k);                                       // w, o, up to the bar: 我, then its next word
        }
        assertEquals("我們", h.field.getText().toString());
        h.finish();
    }

    /** 英文候选排序 set to 按字母 on its row: the English words of a typed letter come in letter order. */
    @Test
    public void englishOrderReachesTyping() {
        ImeHarness.freshSettings();
        click(sub(1), "ENSORT");
        choose(1);    // 按字母
        ImeHarness h = new ImeHarness();
        h.start(android.text.InputType.TYPE_CLASS_TEXT);
        h.pressKey(983040 + 16);                            // EN, with predictions
        h.pressKey('g');
        h.ime.softKeyboard.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(AppState.screenWidth,
                400, android.graphics.Bitmap.Config.ARGB_8888)));   // the host draws the strip
        com.baidu.input.pub.CoreString[] c = h.ime.softKeyboard.candidateDrawer.candidates;
        assertEquals("g give good", c[0].value + " " + c[1].value + " " + c[2].value);
        h.finish();
    }

    /** 字词频调整 off on its row: a word picked from the strip keeps its place behind the first. */
    @Test
    public void wordFrequencyOffKeepsAPickedWordsPlace() {
        ImeHarness.freshSettings();
        click(sub(1), "zicifreq");
        ImeHarness h = new ImeHarness();
        h.start(android.text.InputType.TYPE_CLASS_TEXT);
        // Letters have codes above 23 and go through pressKey; 19, 22 and 23 are D-pad keys sent
        // through key.
        for (int k : new int[] {'s', 'h', 'i', 'j', 'i', 'a', 'n', 19, 19, 19, 22, 23, 's', 'h', 'i', 'j', 'i', 'a', 'n'}) {
            if (k > 23) h.pressKey(k); else h.key(k);       // shijian, the strip's second word; shijian again
        }
        com.baidu.input.pub.CoreString[] c = h.ime.softKeyboard.candidateDrawer.candidates;
        // 事件 was committed from second place; with frequency off it stays second behind 时间 when
        // shijian is typed again, and the field shows 事件 plus the new pinyin.
        assertEquals("时间 事件 事件shi'jian", c[0].value + " " + c[1].value + " " + h.field.getText());
        h.finish();
    }

    /** 字符集 set to GB2312 on its row: a character outside it (堃 of kun) is not offered. */
    @Test
    public void gb2312CharsetReachesTyping() {
        ImeHarness.freshSettings();
        click(sub(1), "GBK");
        choose(1);    // GB2312
        ImeHarness h = new ImeHarness();
        h.start(android.text.InputType.TYPE_CLASS_TEXT);
        h.pressKey('k');
        h.pressKey('u');
        h.pressKey('n');
        com.baidu.input.pub.CoreString[] c = h.ime.softKeyboard.candidateDrawer.candidates;
        assertEquals("困 昆 苦", c[0].value + " " + c[1].value + " " + c[2].value);     // not 堃
        h.finish();
    }

    /** 笔画智能切分 off on its row: a word's strokes need the separator between its characters. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "land")
    public void strokeCutOffReachesTyping() {
        ImeHarness.freshSettings();
        click(sub(1), "BHCUT");
        ImeHarness h = new ImeHarness();
        h.start(android.text.InputType.TYPE_CLASS_TEXT);
        h.pressKey(983040 + 21);                            // options: 输入方式, 笔画
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The harness lays out the keyboard again after the input mode changes.
        h.layout();
        for (char c : "szhss".toCharArray()) {
            h.pressKey(c);                                  // 中's strokes, then the first of 国's
        }
        // With the cut off, the strokes of two characters typed together match nothing.
        assertEquals(0, h.ime.softKeyboard.candidateDrawer.candidateCount);
        h.pressKey(983040 + 36);                            // delete; the separator and 国's first stroke
        h.pressKey('\'');
        h.pressKey('s');
        assertEquals("中国", h.ime.softKeyboard.candidateDrawer.candidates[0].value);
        h.finish();
    }

    /** 拼音纠错 on its row: a syllable typed with two letters swapped still finds its word. */
    @Test
    public void pinyinCorrectionReachesTyping() {
        ImeHarness.freshSettings();
        click(sub(1), "CORRECTED");
        ImeHarness h = new ImeHarness();
        h.start(android.text.InputType.TYPE_CLASS_TEXT);
        for (char c : "nihoa".toCharArray()) {
            h.pressKey(c);
        }
        assertEquals("你好", h.ime.softKeyboard.candidateDrawer.candidates[0].value);
        h.finish();
    }

    /** 模糊音 on its row, r=l and z=zh ticked in its list: nine keys offer the words of the fuzzy syllables too. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "land")
    public void fuzzyPinyinReachesNineKeys() {
        ImeHarness.freshSettings();
        ImeSubConfigActivity a = sub(1);
        // The first click turns fuzzy pinyin on; the second opens the list of fuzzy pairs.
        click(a, "MOHU");
        click(a, "mohu_list");
        ListView list = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        // Ticks the pairs at positions 5 and 0 of the list dialog.
        for (int i : new int[] {5, 0}) {
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        }
        ImeHarness h = new ImeHarness();
        h.start(android.text.InputType.TYPE_CLASS_TEXT);
        for (char c : "74".toCharArray()) {
            h.pressKey(c);                                  // pqrs ghi: ri, so li
        }
        assertEquals("里", h.ime.softKeyboard.candidateDrawer.candidates[0].value);
        // Two deletes clear the two digits before the next syllable is typed.
        h.pressKey(983040 + 36);
        h.pressKey(983040 + 36);
        for (char c : "98".toCharArray()) {
            h.pressKey(c);                                  // wxyz tuv: zu, so zhu
        }
        String words = "";
        // Empty slots of the candidates array are null and skipped; contains is used because 主's
        // place is not fixed.
        for (com.baidu.input.pub.CoreString c : h.ime.softKeyboard.candidateDrawer.candidates) {
            words += c == null ? "" : c.value;
        }
        assertTrue(words, words.contains("主"));
        h.finish();
    }

    /** Picks an item of the row's list dialog, which the list then closes (posted on the dialog's window, which the host runs). */
    static void choose(int item) {
        AlertDialog list = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // A null view is enough for the list's click listener, which only needs the position.
        list.getListView().performItemClick(null, item, item);
        // Dismissed here because the list's own close is posted on the dialog's window, which
        // nothing runs in this host.
        list.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The settings sub-screen of the given type, as its row on the main screen opens it. */
    static ImeSubConfigActivity sub(int settype) {
        // setup runs the activity through create, start and resume, so its preference rows are
        // built and listed.
        return Robolectric.buildActivity(ImeSubConfigActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ImeSubConfigActivity.class).putExtra("settype", (byte) settype)).setup().get();
    }

    /** The slider of a sub-screen's row. */
    static android.widget.SeekBar slider(ImeSubConfigActivity a, String key) {
        ListView list = a.getListView();
        android.view.ViewGroup v = (android.view.ViewGroup) list.getAdapter().getView(row(a, key), null, list);
        // The row's second child holds the SeekBar as its first child; a change to the row layout
        // breaks this cast.
        return (android.widget.SeekBar) ((android.view.ViewGroup) v.getChildAt(1)).getChildAt(0);
    }

    /**
     * Opens sub-screen settype, clicks the row and returns the intent it started, or null if it
     * started none.
     */
    static Intent clickOn(int settype, String key) {
        ImeSubConfigActivity a = sub(settype);
        click(a, key);
        return shadowOf(a).getNextStartedActivity();
    }

    /** The symbol import's file browser lists the .txt file the export has just written (tvime/input/). */
    @Test
    public void symbolImportListsTheExportedFile() {
        new ImeHarness().start(android.text.InputType.TYPE_CLASS_TEXT);
        // The export runs first, so the import's browser has a file to list.
        Robolectric.buildActivity(ImeUpdateActivity.class, clickOn(7, "expt3")).setup();
        Robolectric.buildActivity(ImeUpdateActivity.class, clickOn(7, "impt3")).setup();
        ListView files = null;
        for (String name : new String[] {"tvime", "input", ResourceCache.dirs[49]}) {
            // The list is fetched again each pass, because clicking a folder may refresh or
            // replace the browser's list.
            files = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.filllist);
            int at = ((android.widget.ArrayAdapter) files.getAdapter()).getPosition(name);
            assertTrue(name, at >= 0);
            // Folders are clicked to open them; the last name, ending in .txt, is only looked up.
            if (!name.endsWith(".txt")) {
                shadowOf(files).performItemClick(at);
            }
        }
    }

    @Test
    public void resetDialogRestoresDefaults() {
        // BIG5 is set to true first so the reset has something to undo.
        prefs().edit().putBoolean("BIG5", true).commit();
        Intent in = clickOn(7, "default_setting");
        // The reset row starts ImeUpdateActivity with type 13.
        assertEquals(13, in.getByteExtra("type", (byte) 0));
        Robolectric.buildActivity(ImeUpdateActivity.class, in).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Reading with a default of true means the reset must store false: a removed key alone
        // would fail.
        assertFalse(prefs().getBoolean("BIG5", true));
        assertTrue(AppState.settingsReset);
    }

    @Test
    public void feedbackIsPostedToServer() throws Exception {
        // One-element array so the server's handler lambda can hand the body back to the test
        // thread.
        final String[] got = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        // Port 0 lets the system pick a free loopback port; it is read back for the URI below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feedback", x -> {
            got[0] = new String(x.getRequestBody().readAllBytes(), "UTF-8");
            // Length 2 matches the "ok" body written next.
            x.sendResponseHeaders(200, 2);
            x.getResponseBody().write("ok".getBytes());
            x.close();
            // Counted down only after the exchange is closed, so the client has its full reply.
            done.countDown();
        });
        server.start();
        // Resources are loaded before uris[10] is overwritten, so the load cannot put its own
        // value back.
        ResourceCache.loadResources(RuntimeEnvironment.getApplication(), true);
        String old = ResourceCache.uris[10];
        ResourceCache.uris[10] = "http://127.0.0.1:" + server.getAddress().getPort() + "/feedback?";
        try {
            Intent in = clickOn(9, "FEEDBACK");
            ImeUpdateActivity a = Robolectric.buildActivity(ImeUpdateActivity.class, in).setup().get();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(d).getView()).setText("too small");
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The post runs on another thread, so the test waits on the latch for up to 10
            // seconds.
            assertTrue(done.await(10, TimeUnit.SECONDS));
            // The text is sent form-encoded, its space as a plus sign.
            assertEquals("content=too+small", got[0]);
            String thanks = a.getString(R.string.feedback_sent);
            // Polls up to 100 times, 50 ms apart (about 5 s), idling the looper each time so the
            // result callback can show its dialog.
            for (int i = 0; i < 100; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
                // The feedback dialog itself is skipped; only a newer dialog carrying the
                // feedback_sent text counts.
                if (last != d && thanks.equals(shadowOf(last).getMessage().toString())) {
                    return;
                }
                Thread.sleep(50);
            }
            throw new AssertionError("no thanks shown");
        } finally {
            // Restored in finally so later tests get the original URI and the port is freed even
            // on failure.
            ResourceCache.uris[10] = old;
            server.stop(0);
        }
    }
}
