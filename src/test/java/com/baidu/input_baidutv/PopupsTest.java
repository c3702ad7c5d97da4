/*
 * Exercises the keyboard's popups (menu, height, tutorial, hints, layout chooser, more-candidates
 * page) through an ImeService started by ImeHarness, using remote keys, touches and simulated
 * draws. The popup's handler learns its geometry only when drawn, so drawPopup() runs before any
 * touch, and private handler fields are read by reflection through get() to find where to touch.
 * touch() and tap() dispatch MotionEvents and idle the main looper so posted work finishes before
 * assertions. start() resets static popup state first because AppState and PopupController keep it
 * across tests in one process.
 */
package com.baidu.input_baidutv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.baidu.KeymapHeightPopup;
import com.baidu.PopupOverlay;
import com.baidu.PopupTypeTwoHandler;
import com.baidu.TvHintView;
import com.baidu.TvHintView2;
import com.baidu.input.ime.PopupController;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.ime.cand.CandidateRenderer;
import com.baidu.input.ime.keymap.MoreCandidateWordView;
import com.baidu.input.pub.AppState;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The keyboard's popups, opened and used through ImeService as a user does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the popups build nine-patches from their drawables, checked natively as on a device
public class PopupsTest {
    /**
     * Starts the service and sends keys and taps to it; also holds the edited field and the
     * tutorial flag.
     */
    ImeHarness h = new ImeHarness();
    ImeService ime;

    void start() {
        // Static flags survive from earlier tests; clearing them lets this test's popups show.
        PopupController.suppressed = false;
        AppState.keymapPopup = null;                         // made once per process, for its service
        ime = h.start(InputType.TYPE_CLASS_TEXT);
    }

    static Object get(Object o, String name) throws Exception {
        // Walks up the class chain because the field may be declared in a superclass of the
        // handler; only a class with no such field anywhere ends in NoSuchFieldException.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // next
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Draws the popup as its window would (the handler learns its scroll offset). */
    void drawPopup() {
        // A bitmap the size of the screen, so the popup draws at its full extent.
        Bitmap b = Bitmap.createBitmap(AppState.screenWidth, AppState.screenHeight, Bitmap.Config.ARGB_8888);
        AppState.keymapPopup.draw(new Canvas(b));
    }

    void touch(int action, int x, int y) {
        // Down time and event time are the same moment; each event is followed by an idle so
        // handlers posted by it run before the next step.
        long t = SystemClock.uptimeMillis();
        AppState.keymapPopup.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Opens the keyboard's menu with its key (action 31), with the remote. */
    void openMenu() {
        PopupTypeTwoHandler.lastPageHintTime = 0;       // the menu opens on its second page
        h.pressKey(983040 + 31);
        drawPopup();
    }

    /** Swipes the menu to its next page and waits for the 560 ms slide. */
    void nextPage() throws Exception {
        // A leftward drag of 150 px, from x 250 to 100, turns to the next page.
        touch(MotionEvent.ACTION_DOWN, 250, 300);
        touch(MotionEvent.ACTION_UP, 100, 300);
        // Real time, 40 ms past the slide, since the slide is not driven by the looper's clock.
        Thread.sleep(600);
        drawPopup();
    }

    /** Taps the menu icon of the given action on the menu's current page or its bottom row. */
    void tapMenu(int action) throws Exception {
        // Reads the handler's layout: the action of every slot, the bottom-row actions, their
        // rectangles, and which page is selected.
        PopupOverlay h = AppState.keymapPopup.handler;
        byte[] acts = (byte[]) get(h, "slotActions");
        byte[] row = (byte[]) get(h, "pageActions");
        int[] rects = (int[]) get(h, "slotRects");
        int per = (Integer) get(h, "slotsPerPage");
        // Index of the current page's first slot; with 8 slots per page and page 1 selected it is
        // 8.
        int first = (Integer) get(h, "selectedItem") * per;
        Rect bounds = (Rect) get(h, "bounds");
        for (int i = 0; i < per + row.length; i++) {
            // Rectangles take five ints each; page slots start at index 0 and the bottom row at
            // 50, so with 8 per page the bottom row's second entry (i = 9) reads from 55.
            int r = i < per ? i * 5 : 50 + (i - per) * 5;
            if ((i < per ? acts[first + i] : row[i - per]) == action) {
                // Centre of the rectangle, using entries r and r+2 for x and r+1 and r+3 for y,
                // offset by the popup's top.
                int x = (rects[r] + rects[r + 2]) / 2;
                int y = bounds.top + (rects[r + 1] + rects[r + 3]) / 2;
                touch(MotionEvent.ACTION_DOWN, x, y);
                touch(MotionEvent.ACTION_UP, x, y);
                return;
            }
        }
        // Thrown when the action is on neither the page nor the bottom row;
        // nightModeFromTheMenuIsSavedAndApplied catches this to try the next page.
        throw new AssertionError("menu action " + action + " not on this page");
    }

    @Test
    public void menuOpensSettingsSwitchesTraditionalAndSetsCandidateSize() throws Exception {
        start();
        openMenu();
        // Type 2 is the menu popup this test works through.
        assertEquals(2, AppState.keymapPopup.getType());
        tapMenu(10);                                         // the settings screens
        Intent started = Shadows.shadowOf(ime.getApplication()).getNextStartedActivity();
        assertEquals(ImeMainConfigActivity.class.getName(), started.getComponent().getClassName());
        ime.showWindow(true);                                // back from the settings: the keyboard shows again
        boolean big5 = ImeSettings.big5;
        openMenu();
        nextPage();
        tapMenu(23);                                         // traditional characters
        assertEquals(!big5, ImeSettings.big5);
        // The toggle is stored in the default shared preferences under "BIG5" as well as in
        // ImeSettings.
        assertEquals(!big5, ime.getSharedPreferences(ime.getPackageName() + "_preferences", 0).getBoolean("BIG5", big5));
        h.pressKey('g');
        h.pressKey('u');
        h.pressKey('o');                                     // the engine's words follow it
        // The first candidate for guo is checked in the script opposite to the one in use before
        // the toggle.
        assertEquals(big5 ? "\u56fd" : "\u570b", ime.softKeyboard.candidateDrawer.candidates[0].value);  // 国 or 國
        h.key(KeyEvent.KEYCODE_BACK);
        openMenu();
        nextPage();
        tapMenu(27);                                         // candidate size dialog
        android.app.AlertDialog size = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.SeekBar) size.findViewById(R.id.candsize_seekbar)).setProgress(4);
        size.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The seek bar's value 4 is stored in settings byte 27 only after the positive button.
        assertEquals(4, AppState.settings.getByte(27));
    }

    /** On a large screen held upright the menu's 键盘布局 docks the keyboard at a side, then takes it back. */
    @Test
    @Config(qualifiers = "w1280dp-h1920dp")
    public void layoutEntryDocksAndUndocksTheKeyboardOnALargePortraitScreen() throws Exception {
        start();
        for (int action : new int[] {21, 22}) {
            // A current hint time makes the menu open on its first page, where actions 21 and 22
            // are looked for.
            PopupTypeTwoHandler.lastPageHintTime = System.currentTimeMillis();  // the menu opens on its first page
            h.pressKey(983040 + 31);                         // the menu key, with the remote (docked, too)
            drawPopup();
            tapMenu(action);                                 // 键盘布局
            layoutWindow();
            // Starts from the widest bounds so the loop narrows them to the keys' outer left and
            // right edges, skipping null keys.
            int left = AppState.screenWidth, right = 0;
            for (com.baidu.KeyLayout k : ime.softKeyboard.keyMap.keys) {
                left = k == null ? left : Math.min(left, k.bounds.left);
                right = k == null ? right : Math.max(right, k.bounds.right);
            }
            // At width 1000, for example, the keys must span more than 900 for action 22 and no
            // more than that for action 21.
            assertEquals(action == 22, right - left > AppState.screenWidth * 9 / 10);   // docked, the keys span a part
        }
    }

    @Test
    public void heightPopupDragSavesAndResizesKeyboard() throws Exception {
        start();
        openMenu();
        // The keyboard height entry replaces the menu's handler with a KeymapHeightPopup.
        tapMenu(4);                                          // keyboard height
        assertTrue(AppState.keymapPopup.handler instanceof KeymapHeightPopup);
        drawPopup();
        // Known only after the draw above, which lays the popup out.
        Rect hit = (Rect) get(AppState.keymapPopup.handler, "hitRect");
        int before = ime.softKeyboard.getMeasuredHeight();
        // Byte 30 holds the portrait level and 31 the landscape one.
        int level = AppState.settings.getByte(AppState.isPortrait ? 30 : 31);
        int[] lines = (int[]) get(AppState.keymapPopup.handler, "heights");
        // The heights table has one line per level; the current level's line is the keyboard plus
        // candidate bar height.
        assertEquals(before + AppState.candViewHeight, lines[level]);                 // the line at the keyboard's top
        touch(MotionEvent.ACTION_DOWN, 100, hit.centerY());
        // Dragging 60 px up from the middle of the hit area raises the level.
        touch(MotionEvent.ACTION_MOVE, 100, hit.centerY() - 60);
        touch(MotionEvent.ACTION_UP, 100, hit.centerY() - 60);
        layoutWindow();
        assertTrue(AppState.settings.getByte(AppState.isPortrait ? 30 : 31) > level);   // saved
        assertTrue(ime.softKeyboard.getMeasuredHeight() > before);                     // relaid out
        ImeSettings.loadSettings(ime, true);                                           // the next start reads it back
        // The stored byte minus 3 must equal ImeSettings.rawLevel after the reload.
        assertEquals(AppState.settings.getByte(AppState.isPortrait ? 30 : 31) - 3, ImeSettings.rawLevel);
        assertEquals(AppState.settings.getByte(AppState.isPortrait ? 30 : 31),          // the settings' height slider shows it
                SettingsScreensTest.slider(SettingsScreensTest.sub(2), "SOFTH").getProgress());
    }

    /** Lays out and draws the candidate bar and the keyboard as the input window does. */
    void layoutWindow() {
        for (android.view.View v : new android.view.View[] {ime.candidateView, ime.softKeyboard}) {
            // Exact screen width; a height spec of 0 is UNSPECIFIED, so each view takes the height
            // it wants.
            v.measure(android.view.View.MeasureSpec.makeMeasureSpec(AppState.screenWidth, android.view.View.MeasureSpec.EXACTLY), 0);
            v.layout(0, 0, AppState.screenWidth, v.getMeasuredHeight());
            // At least one pixel high, since a bitmap of zero height cannot be created.
            v.draw(new Canvas(Bitmap.createBitmap(AppState.screenWidth, Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888)));
        }
    }

    @Test
    public void tutorialComesUpOnTheFirstShowAndItsKeyStopsAndReopensIt() throws Exception {
        h.tutorialStopped = false;                           // a new user
        start();
        ShadowLooper.idleMainLooper();                       // the input window is attached
        layoutWindow();                                      // and draws the keyboard: its first show
        // Type 10 is the tutorial popup; it shows on the keyboard's first show because
        // tutorialStopped was cleared.
        assertEquals(10, AppState.keymapPopup.getType());
        assertTrue(PopupController.suppressed && AppState.keymapPopup.isShowing());
        // Twenty draws advance it to its third picture, state id 2, whose height must be laid out.
        for (int i = 0; i < 20; i++) {
            drawPopup();                                     // the remote's pictures, step by step
        }
        assertEquals(2, (byte) (Byte) get(AppState.keymapPopup.handler, "stateId"));
        assertTrue((Integer) get(AppState.keymapPopup.handler, "heightB") > 0);
        touch(MotionEvent.ACTION_DOWN, 100, 100);            // a touch in its first second keeps it
        assertTrue(PopupController.suppressed && AppState.keymapPopup.isShowing());
        // Over one second of real time, so the next touch falls after the window in which touches
        // are ignored.
        Thread.sleep(1100);
        touch(MotionEvent.ACTION_DOWN, 100, 100);            // a later touch closes it until the next show
        assertTrue(!PopupController.suppressed && !AppState.keymapPopup.isShowing());
        // The next show of the keyboard brings the tutorial back.
        layoutWindow();
        assertTrue(AppState.keymapPopup.isShowing());
        drawPopup();                                         // its window draws (keys wait for that)
        h.pressKey(983040 + 79);                             // the keyboard's help key, with the remote, stops it
        layoutWindow();
        assertTrue(!PopupController.suppressed && !AppState.keymapPopup.isShowing());
        h.tapKey(983040 + 79);                               // and, touched, opens it again
        // A touched help key opens TvHintView2 rather than ending the tutorial as the remote's
        // press did.
        assertTrue(PopupController.suppressed && AppState.keymapPopup.handler instanceof TvHintView2);
    }

    @Test
    public void nightModeFromTheMenuIsSavedAndApplied() throws Exception {
        start();
        boolean night = ImeSettings.nightMode;
        openMenu();
        try {
            // Action 15 is tapped when night mode is already on and 3 when it is off.
            tapMenu(night ? 15 : 3);
        } catch (AssertionError onFirstPage) {
            nextPage();
            tapMenu(night ? 15 : 3);
        }
        ShadowLooper.idleMainLooper();                       // the skin reload runs
        layoutWindow();                                      // and the keyboard draws with it
        assertEquals(!night, ImeSettings.nightMode);
        // Also kept as settings flag 32, so it survives a reload.
        assertEquals(!night, AppState.settings.isFlagSet(32));
    }

    @Test
    public void layoutChooserSwitchesTheInputMode() throws Exception {
        start();
        h.tapKey(983040 + 73);                               // the keyboard's mode key, by touch
        // Type 4 is the layout chooser, opened by touching the mode key.
        assertEquals(4, AppState.keymapPopup.getType());
        drawPopup();
        Rect main = (Rect) get(AppState.keymapPopup.handler, "mainRect");
        int w = (Integer) get(AppState.keymapPopup.handler, "itemWidth2");
        // Half an item width into the main area hits the first item's centre.
        touch(MotionEvent.ACTION_DOWN, main.left + w / 2, main.centerY());   // first choice: English
        touch(MotionEvent.ACTION_UP, main.left + w / 2, main.centerY());
        h.layout();
        // Mode 17 and keymap type 4 are checked as the English choice, and picking closes the
        // chooser.
        assertEquals(17, ime.editorState.mode);
        assertEquals(4, ime.softKeyboard.keyMap.layoutType);  // the English keymap is loaded
        assertTrue(!AppState.keymapPopup.isShowing());
    }

    @Test
    public void themeScreenPreviewDrawsTheKeyboard() throws Exception {
        start();
        Intent in = new Intent(ime, ImeThemeActivity.class).putExtra("key", 48424).putExtra("index", 2);
        org.robolectric.Robolectric.buildActivity(ImeThemeActivity.class, in).setup();
        // Polls for up to 300 rounds of 10 ms, about 3 s, idling the looper so the task's result
        // is delivered.
        for (int i = 0; i < 300 && com.baidu.ThemeImageUtil.getPreviewBitmap() == null; i++) {
            Thread.sleep(10);                                 // the preview renders on a task thread
            ShadowLooper.idleMainLooper();
        }
        Bitmap preview = com.baidu.ThemeImageUtil.getPreviewBitmap();
        assertEquals(AppState.screenWidth, preview.getWidth());
        // The preview is as wide as the screen and as tall as the keyboard plus the candidate bar.
        assertEquals(AppState.keyboardHeight + AppState.candViewHeight, preview.getHeight());
    }

    @Test
    public void deletingAllWithOkThriceShowsTheRemoteBackKeyHint() throws Exception {
        start();
        for (int i = 0; i < 3; i++) {
            h.key(KeyEvent.KEYCODE_DPAD_CENTER);             // q q q
        }
        // Two rows down and seven right, from q, reach the delete key.
        h.key(KeyEvent.KEYCODE_DPAD_DOWN);
        h.key(KeyEvent.KEYCODE_DPAD_DOWN);
        for (int i = 0; i < 7; i++) {
            h.key(KeyEvent.KEYCODE_DPAD_RIGHT);              // z ... m -> delete
        }
        for (int i = 0; i < 3; i++) {
            h.key(KeyEvent.KEYCODE_DPAD_CENTER);             // delete with OK, three times: the composition is empty
        }
        // Type 9 is the hint popup shown after the composition is emptied with OK.
        assertEquals(9, AppState.keymapPopup.getType());
        assertTrue(AppState.keymapPopup.isShowing() && AppState.keymapPopup.handler instanceof TvHintView);
        // Bit 0 of settings byte 2110 records that the hint was seen, so it is shown once.
        assertEquals(1, AppState.settings.getByte(2110) & 1);                 // seen: shown once
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        assertTrue(AppState.keymapPopup.isShowing());                          // a touch within its first second: kept
        drawPopup();
        // Known only after the draw above; the delete key's picture must lie on the screen.
        float y = (Float) get(AppState.keymapPopup.handler, "deleteY");       // the delete key's picture
        int height = (Integer) get(AppState.keymapPopup.handler, "deleteHeight");
        assertTrue(height > 0 && y > 0 && y + height <= AppState.screenHeight); // has a size, on the screen
        Thread.sleep(1100);
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        assertTrue(!AppState.keymapPopup.isShowing());                         // later: closed
    }

    @Test
    public void pickingFromTheStripThriceShowsTheMenuHintWhichEndsByItself() throws Exception {
        start();
        for (int i = 0; i < 3; i++) {
            h.pressKey('w');
            h.pressKey('o');
            h.key(KeyEvent.KEYCODE_DPAD_UP);                 // onto the strip
            h.key(KeyEvent.KEYCODE_DPAD_CENTER);             // 我
            h.key(KeyEvent.KEYCODE_DPAD_DOWN);               // back to the keys
        }
        // Each of the three rounds types wo and commits 我 from the strip, which is what brings up
        // the hint.
        assertEquals("我我我", h.field.getText().toString());
        assertTrue(AppState.keymapPopup.isShowing() && AppState.keymapPopup.handler instanceof TvHintView);
        Canvas c = new Canvas(Bitmap.createBitmap(AppState.screenWidth, AppState.screenHeight, Bitmap.Config.ARGB_8888));
        // At most 250 frames of 40 ms, 10 s, more than the hint's about 7 s, so the loop ends when
        // it closes by itself.
        for (int i = 0; i < 250 && AppState.keymapPopup.isShowing(); i++) {
            AppState.keymapPopup.draw(c);                    // its steps, 40 ms a frame: about 7 s in all
            ShadowLooper.idleMainLooper();
        }
        assertTrue(!AppState.keymapPopup.isShowing());       // its last step over: closed, no touch needed
    }

    void tap(android.view.View v, int x, int y, long hold) {
        // Down at time 0; idling for hold ms lets a long-press callback fire before the up, sent
        // 50 ms after the hold.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(hold, java.util.concurrent.TimeUnit.MILLISECONDS);
        v.dispatchTouchEvent(MotionEvent.obtain(0, hold + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Types top-row letters by touch (y i y i, y i q i) and opens the more-candidates page with the remote's "..." key. */
    MoreCandidateWordView typeAndOpenThePage(int... xs) {
        for (int x : xs) {
            // Every tap is on the top row at y 50; x selects the letter.
            tap(ime.softKeyboard, x, 50, 0);
        }
        for (int i = 0; i < 8; i++) {
            // Three downs then five rights: eight moves from q to the "..." key.
            h.key(i < 3 ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_RIGHT);  // q -> a -> z -> 123 -> ... -> "..."
        }
        h.key(KeyEvent.KEYCODE_DPAD_CENTER);
        return ime.moreCandView;
    }

    /**
     * x positions on the top row: 176 and 240 give y and i, 16 gives q.
     */
    static final int[] YIYI = {176, 240, 176, 240}, YIQI = {176, 240, 16, 240};

    /** Holds the page's word at x on its first row: its menu's row (checked), then that row's confirm (checked) and Yes. */
    void holdWordAndConfirm(MoreCandidateWordView page, int x, int row, int message) {
        // Held for 800 ms so it counts as a long press and opens the word's menu.
        tap(page, x, 20, 800);                               // held: the word's menu
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The menu's first row must be the expected string, as must the confirmation's message.
        assertEquals(ime.getString(row), menu.getListView().getAdapter().getItem(0));
        Shadows.shadowOf(menu).clickOnItem(0);
        AlertDialog sure = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(ime.getString(message), Shadows.shadowOf(sure).getMessage());
        sure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void holdingALearnedWordOnTheMorePageDeletesIt() throws Exception {
        start();
        MoreCandidateWordView page = typeAndOpenThePage(YIYI);
        tap(page, 20, 20, 0);                                // 一 for the first yi
        // Two single-character picks commit 一一, which the engine then learns.
        tap(page, 20, 20, 0);                                // 一 for the second: 一一 is learned
        page = typeAndOpenThePage(YIYI);
        tap(page, 160, 20, 0);                               // 以, then 一: 以一 is learned too
        tap(page, 20, 20, 0);
        page = typeAndOpenThePage(YIYI);
        // 以一 is second on the strip, and the hold at x 90 hits the page's second word.
        assertEquals("以一", ime.softKeyboard.candidateDrawer.candidates[1].value);
        holdWordAndConfirm(page, 90, R.string.deleteWord, R.string.delDialog1);  // the second word, not a system word
        CandidateRenderer strip = ime.softKeyboard.candidateDrawer;
        layoutWindow();                                      // the host lays out the window again
        assertEquals("一一", strip.candidates[0].value);     // the strip found again: the held 以一 nowhere
        for (int i = 0; i < strip.candidateCount; i++) {
            assertTrue(!"以一".equals(strip.candidates[i].value));
        }
        assertTrue(typeAndOpenThePage().isShowing());        // "..." opens the page again
        // The page reopens with 一一 at its centre, so the deleted word did not take its place.
        assertEquals("一一", page.getCurrentKeyMap().getCenterItem().value);
    }

    @Test
    public void holdingALearnedEnglishWordOnTheMorePageDeletesIt() throws Exception {
        start();
        // Switches to English before typing, so tvbox is learned as an English word.
        h.pressKey(983040 + 16);                             // EN
        for (int i = 0; i < 2; i++) {
            for (char c : "tvbox".toCharArray()) {
                h.tapKey(c);
            }
            if (i == 0) {
                // Only the first round commits with space; the second leaves tvbox typed so "..."
                // shows it.
                h.tapKey(983040 + 38);                       // space: tvbox learned
            }
        }
        h.pressKey(983040 + 9);                              // "...": the learned tvbox
        holdWordAndConfirm(ime.moreCandView, 20, R.string.deleteWord, R.string.delDialog1);
        layoutWindow();                                      // the strip found again at once
        assertEquals("tvbox", ime.softKeyboard.candidateDrawer.candidates[0].value);  // no longer learned
        // The word stays as a candidate but can no longer be deleted, so it is no longer a learned
        // entry.
        assertTrue(!ime.softKeyboard.candidateDrawer.candidates[0].canDel());
    }

    @Test
    public void holdingAPickedDictionaryWordRestoresItsFrequency() throws Exception {
        start();
        // Picking a dictionary word from the page makes it learned, so it can be deleted.
        tap(typeAndOpenThePage(YIQI), 20, 20, 0);            // the dictionary's 一起, picked: learned
        MoreCandidateWordView page = typeAndOpenThePage(YIQI);
        assertTrue(page.getCurrentKeyMap().getCenterItem().canDel());  // shown once, as the learned word
        // For a dictionary word the menu offers restoring the frequency, with its own confirmation
        // message.
        holdWordAndConfirm(page, 20, R.string.resumeFrequence, R.string.delDialog2);
        CandidateRenderer strip = ime.softKeyboard.candidateDrawer;
        layoutWindow();
        assertEquals("一起", strip.candidates[0].value);  // kept, at its dictionary rank, no longer learned
        assertTrue(!strip.candidates[0].canDel());
    }
}
