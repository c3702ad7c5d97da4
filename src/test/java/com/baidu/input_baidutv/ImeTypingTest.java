/*
 * Robolectric tests of typing through ImeService, driven by an ImeHarness: h.key sends remote key
 * codes, h.pressKey sends key actions or characters, and h.tap and dispatchTouchEvent send
 * touches. Each test starts the harness for a text field, moves focus over the keyboard's grid
 * from its first key q, and checks the field's text, editorState.mode, the keymap's layoutType and
 * the candidate renderer's candidates. The strip, the list beside delete and the more-candidates
 * page compute their layout while drawing, so tests draw into offscreen bitmaps before they touch
 * those areas or check scroll positions. Action keys are passed as 983040 plus the action's
 * number.
 */
package com.baidu.input_baidutv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.baidu.input.ime.cand.CandidateRenderer;
import com.baidu.input.ime.keymap.CandidateListView;
import com.baidu.input.ime.keymap.MoreCandidateWordView;
import com.baidu.input.pub.AppState;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The IME's typing jobs, driven through ImeService with remote keys and touches. */
@RunWith(RobolectricTestRunner.class)
public class ImeTypingTest {
    /**
     * JUnit builds a new test instance for each test method, so every test gets its own harness.
     */
    final ImeHarness h = new ImeHarness();

    @org.junit.Before
    public void freshSettings() {
        // Settings live in static AppState and persist across tests, so they are reset before each
        // test; otherwise a mode or layout saved by one test would change the start of the next.
        ImeHarness.freshSettings();
    }

    void keys(int code, int times) {
        for (int i = 0; i < times; i++) {
            h.key(code);
        }
    }

    /** Types a pinyin syllable of top-row letters: focus starts on q, each letter is n keys right. */
    void typeTopRow(int... steps) {
        // Each step counts from the key typed last, because focus stays where OK was pressed. For
        // example, typeTopRow(1, 7) moves q→w and types w, then moves seven more (e r t y u i o)
        // and types o.
        for (int n : steps) {
            keys(KeyEvent.KEYCODE_DPAD_RIGHT, n);
            h.key(KeyEvent.KEYCODE_DPAD_CENTER);
        }
    }

    CandidateRenderer strip() {
        // The renderer belongs to the soft keyboard's own strip, which is the one these tests read
        // candidates from.
        return h.ime.softKeyboard.candidateDrawer;
    }

    /** Draws frames until the candidate strip's page slide (timed by the wall clock) has ended. */
    void finishSlide() throws InterruptedException {
        Canvas c = new Canvas(Bitmap.createBitmap(AppState.screenWidth, 400, Bitmap.Config.ARGB_8888));
        // The first draw starts the slide. Thread.sleep is used because idling the looper does not
        // move the wall clock, and the three draws afterwards let the slide reach its end.
        h.ime.softKeyboard.draw(c);
        Thread.sleep(600);
        for (int i = 0; i < 3; i++) {
            h.ime.softKeyboard.draw(c);
        }
    }

    void tap(int x, int y) {
        // The harness's tap targets the soft keyboard; the overload below sends the touch to any
        // given view instead.
        h.tap(x, y);
    }

    void tap(View v, int x, int y) {
        // The down is at time 0 and the up at 50 ms, well short of a long press; idling afterwards
        // runs the click the up posts.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void remoteTypesPinyinAndPicksACandidate() {
        h.start(InputType.TYPE_CLASS_TEXT);
        assertTrue(h.ime.softKeyboard.isShown());
        typeTopRow(1, 7);                                   // w, o
        assertEquals("wo", h.field.getText().toString());   // composing text in the editor
        assertTrue(AppState.candidateShown);                // the keyboard's candidate strip
        // The strip is checked right after the keys; the remote picks below depend on this order
        // of candidates.
        assertEquals("我", strip().candidates[0].value);
        h.key(KeyEvent.KEYCODE_DPAD_UP);                    // up from the keys: the strip takes focus
        h.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // The second candidate is committed in place of the composition, so the field holds only
        // 握.
        h.key(KeyEvent.KEYCODE_DPAD_CENTER);                // OK picks the second candidate
        assertEquals("握", h.field.getText().toString());
    }

    @Test
    public void touchOnAKeyTypesItAndOnTheStripPicksAWord() {
        h.start(InputType.TYPE_CLASS_TEXT);
        tap(176, 50);                                       // y
        tap(240, 50);                                       // i
        assertEquals("yi", h.field.getText().toString());
        h.ime.softKeyboard.draw(new Canvas(Bitmap.createBitmap(AppState.screenWidth, 400, Bitmap.Config.ARGB_8888)));  // the host draws the strip
        // The second candidate is read after the draw, because the strip's candidates are laid out
        // during that draw.
        String second = strip().candidates[1].value;
        // The down is at x=20, then moves every 20 px to x=300, all on y=15, with the up at x=300.
        // The field must stay "yi", so a drag along the strip commits nothing.
        for (int x = 20; x <= 300; x += 20) {               // a finger swiped along the strip, off its words: no key gets it
            h.ime.softKeyboard.dispatchTouchEvent(MotionEvent.obtain(0, x, x == 20 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, 15, 0));
        }
        h.ime.softKeyboard.dispatchTouchEvent(MotionEvent.obtain(0, 400, MotionEvent.ACTION_UP, 300, 15, 0));
        assertEquals("yi", h.field.getText().toString());
        tap(60, 15);                                        // the strip above the keys: its second candidate
        assertEquals(second, h.field.getText().toString());
    }

    @Test
    public void englishKeySwitchesLayoutAndTypesLetters() {
        h.start(InputType.TYPE_CLASS_TEXT);
        // From q, three downs reach 123 and three rights reach EN, whose OK sets mode 17 and loads
        // keymap layout 4.
        keys(KeyEvent.KEYCODE_DPAD_DOWN, 3);                // q -> a -> z -> 123
        keys(KeyEvent.KEYCODE_DPAD_RIGHT, 3);               // -> sym -> space -> EN
        h.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(17, h.ime.editorState.mode);
        assertEquals(4, h.ime.softKeyboard.keyMap.layoutType);  // the English keymap is loaded
        typeTopRow(0, 1);                                   // focus starts on q
        assertEquals("qw", h.field.getText().toString());
        // Action 75 returns to Chinese and 16 returns to English. The letters typed afterwards
        // must yield "go" then "good", which tests the prediction path after the round trip.
        h.pressKey(983040 + 75);                            // back to Chinese, then English again
        h.pressKey(983040 + 16);
        h.pressKey('g');
        h.pressKey('o');
        assertEquals("go good", strip().candidates[0].value + " " + strip().candidates[1].value);  // in the case typed
    }

    /** A word being typed in English is committed by space, and before the list's punctuation beside delete. */
    @Test
    public void englishWordIsKeptBySpaceAndBeforeTheListsPunctuation() {
        h.start(InputType.TYPE_CLASS_TEXT);
        h.pressKey(983040 + 16);                            // EN: English with predictions
        h.pressKey('g');
        h.pressKey('o');
        // Space commits "go". The final text "gogo." shows that no space is inserted before the
        // second word.
        h.pressKey(983040 + 38);                            // space: the word
        h.pressKey('g');
        h.pressKey('o');
        // The list is laid out only by this draw, so the tap at (296, 130) that follows finds its
        // "." entry.
        h.ime.softKeyboard.draw(new Canvas(Bitmap.createBitmap(AppState.screenWidth, 400, Bitmap.Config.ARGB_8888)));  // the host lays out the list
        tap(296, 130);                                      // the list beside delete: its "."
        assertEquals("gogo.", h.field.getText().toString());
    }

    /** English's shift key (action 10) makes the next letter a capital, and only that one, in the composition too. */
    @Test
    public void shiftKeyCapitalisesTheNextLetter() {
        h.start(InputType.TYPE_CLASS_TEXT);
        h.pressKey(983040 + 16);                            // EN
        // Only the first letter after shift comes out capitalised; "i" stays lowercase, and the
        // space key commits the same "Hi".
        h.pressKey(983040 + 10);                            // shift
        h.pressKey('h');
        h.pressKey('i');
        assertEquals("Hi", h.field.getText().toString());  // as the strip's Hi
        h.pressKey(983040 + 38);                            // space: the word
        assertEquals("Hi", h.field.getText().toString());
    }

    @Test
    public void backDeletesComposingThenHidesTheKeyboard() {
        h.start(InputType.TYPE_CLASS_TEXT);
        typeTopRow(0, 0);                                   // q, q
        // The composition can show a separator apostrophe between syllables, so apostrophes are
        // stripped before the letters are compared.
        assertEquals("qq", h.field.getText().toString().replace("'", ""));
        h.key(KeyEvent.KEYCODE_BACK);                       // deletes the last composing key
        assertEquals("q", h.field.getText().toString());
        h.key(KeyEvent.KEYCODE_BACK);
        assertEquals("", h.field.getText().toString());
        // With the composition empty, the view is still shown: the first two backs only delete,
        // and only the third back hides the keyboard and sets keyboardMode to 0.
        assertTrue(h.ime.isInputViewShown());
        h.key(KeyEvent.KEYCODE_BACK);                       // nothing left: the keyboard hides
        assertFalse(h.ime.isInputViewShown());
        assertEquals(0, AppState.keyboardMode);
    }

    @Test
    public void numberKeySwitchesToTheNumberLayoutAndTypesDigits() {
        h.start(InputType.TYPE_CLASS_TEXT);
        keys(KeyEvent.KEYCODE_DPAD_DOWN, 3);                // q -> a -> z -> 123
        h.key(KeyEvent.KEYCODE_DPAD_CENTER);
        // OK on 123 sets mode 49 and layout 7. The focus moves to the number grid's first key, 1,
        // so typeTopRow(0, 1) types 1 then 2.
        assertEquals(49, h.ime.editorState.mode);
        assertEquals(7, h.ime.softKeyboard.keyMap.layoutType);  // the number keymap is loaded
        // The number key must switch layouts directly; an AlertDialog as the latest dialog would
        // mean it opened the option menu instead.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);  // and no option menu
        typeTopRow(0, 1);                                   // focus starts on 1
        assertEquals("12", h.field.getText().toString());
    }

    @Test
    public void numberKeyWhileComposingCommitsTheFirstCandidate() {
        h.start(InputType.TYPE_CLASS_TEXT);
        h.pressKey('n');
        h.pressKey('i');
        // Pressing 123 during a composition first commits the first candidate of "ni" (你), then
        // switches to mode 49.
        h.pressKey(983040 + 6);                             // "123"
        assertEquals(49, h.ime.editorState.mode);
        assertEquals("你", h.field.getText().toString());
    }

    @Test
    public void symKeySwitchesToTheSymbolLayoutAndTypesSymbols() {
        h.start(InputType.TYPE_CLASS_TEXT);
        keys(KeyEvent.KEYCODE_DPAD_DOWN, 3);                // q -> a -> z -> 123
        keys(KeyEvent.KEYCODE_DPAD_RIGHT, 1);               // -> sym (action 1)
        h.key(KeyEvent.KEYCODE_DPAD_CENTER);
        // Sym sets mode 51 and layout 8, and its grid starts on !, so the same steps type "!@".
        assertEquals(51, h.ime.editorState.mode);
        assertEquals(8, h.ime.softKeyboard.keyMap.layoutType);  // the symbol keymap is loaded
        typeTopRow(0, 1);                                   // focus starts on !
        assertEquals("!@", h.field.getText().toString());
    }

    @Test
    public void enterKeyRunsTheEditorAction() {
        // The field's IME action is set to SEARCH; the harness records whatever
        // performEditorAction the IME sends in editorAction.
        h.start(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_SEARCH);
        keys(KeyEvent.KEYCODE_DPAD_DOWN, 3);                // q -> a -> z -> 123
        // Four rights from 123 pass sym, space and EN to reach enter.
        keys(KeyEvent.KEYCODE_DPAD_RIGHT, 4);               // -> sym -> space -> EN -> enter
        h.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(EditorInfo.IME_ACTION_SEARCH, h.editorAction);
    }

    @Test
    public void candidateBarPagesByDpad() throws Exception {
        h.start(InputType.TYPE_CLASS_TEXT);
        typeTopRow(5, 2);                                   // y, i
        h.key(KeyEvent.KEYCODE_DPAD_UP);
        // The focus starts on the strip's first candidate. With, for example, 6 shown, 5 rights
        // reach the last one, and the sixth turns to the next page, whose first word is expected
        // to be 银.
        int shown = strip().candidateCount;
        assertFalse(strip().noNextPage);
        keys(KeyEvent.KEYCODE_DPAD_RIGHT, shown);           // past the last one: the next page
        assertEquals("银", strip().candidates[0].value);
        // OK is pressed only after the slide has ended, so the pick reads the new page's first
        // word.
        finishSlide();
        h.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("银", h.field.getText().toString());
    }

    @Test
    public void commitOffersAssociatedWords() {
        h.start(InputType.TYPE_CLASS_TEXT);
        typeTopRow(1, 7);                                   // w, o
        h.key(KeyEvent.KEYCODE_DPAD_UP);
        h.key(KeyEvent.KEYCODE_DPAD_CENTER);                // 我
        // After the commit, the strip stays open with words that follow 我, and its focus stays on
        // the first, so OK commits 们 directly.
        assertTrue(AppState.candidateShown);
        assertEquals("们", strip().candidates[0].value);
        h.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("我们", h.field.getText().toString());
    }

    /** Opens the more-candidates page of "y" with the remote (the "..." key); the remote starts on its first word. */
    MoreCandidateWordView openMorePage() {
        h.start(InputType.TYPE_CLASS_TEXT);
        // A touch tap types y without moving the remote focus, so the focus is still on q for the
        // moves below.
        tap(176, 50);                                       // y (touch): more candidates than the strip shows
        keys(KeyEvent.KEYCODE_DPAD_DOWN, 3);                // focus q -> a -> z -> 123
        keys(KeyEvent.KEYCODE_DPAD_RIGHT, 5);               // -> sym, space, EN, enter, the "..." key
        h.key(KeyEvent.KEYCODE_DPAD_CENTER);
        // The "..." key opens the shared moreCandView popup, and the tests that follow drive it
        // with the same remote keys.
        assertTrue(h.ime.moreCandView.isShowing());
        return h.ime.moreCandView;
    }

    /** The host's frames while the page scrolls (its scroller runs on the clock). */
    void pageFrames(MoreCandidateWordView page) {
        Canvas c = new Canvas(Bitmap.createBitmap(AppState.screenWidth, 400, Bitmap.Config.ARGB_8888));
        // Twelve rounds of 50 ms looper time plus a draw give the scroller 600 ms on its clock,
        // with a frame after each step.
        for (int i = 0; i < 12; i++) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            page.draw(c);
        }
    }

    @Test
    public void moreCandidatesPageOpensPagesAndPicksAWord() {
        MoreCandidateWordView page = openMorePage();        // 呀 压 牙 眼 / 言 颜 烟 样
        // The page is four words wide: right moves 呀→压, and down moves to 颜, the word below it.
        h.key(KeyEvent.KEYCODE_DPAD_RIGHT);                 // the remote moves over the page's words
        h.key(KeyEvent.KEYCODE_DPAD_DOWN);
        h.key(KeyEvent.KEYCODE_DPAD_CENTER);                // OK picks the focused one
        assertEquals("颜", h.field.getText().toString());
        // A pick closes the page and returns the remote to the keyboard, where the focus is again
        // on q.
        assertFalse(page.isShowing());
        h.key(KeyEvent.KEYCODE_DPAD_RIGHT);                 // the remote is back on the keyboard: q -> w
        h.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("颜w", h.field.getText().toString());
    }

    @Test
    public void moreCandidatesPageLeftFromThePageDownKeyGoesToTheWordBesideIt() {
        openMorePage();                                     // 呀 压 牙 眼 / 言 颜 烟 样
        // Four rights pass 压, 牙 and 眼 to the page-up key. The left after the down is expected to
        // land on 眼, the last word of the first row.
        keys(KeyEvent.KEYCODE_DPAD_RIGHT, 4);               // the page-up key, then down to the page-down key
        h.key(KeyEvent.KEYCODE_DPAD_DOWN);
        h.key(KeyEvent.KEYCODE_DPAD_LEFT);                  // back onto the words: the one beside it
        h.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("眼", h.field.getText().toString());
    }

    @Test
    public void moreCandidatesPagePicksAnEnglishWord() {
        h.start(InputType.TYPE_CLASS_TEXT);
        h.pressKey(983040 + 16);                            // EN
        h.pressKey('t');
        // Action 9 opens the page while composing English "t"; one right from "t" lands on "the".
        h.pressKey(983040 + 9);                             // "...": t the that this / they there their time
        h.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        h.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("the", h.field.getText().toString());
    }

    @Test
    public void moreCandidatesPagePagesByRemoteAndClosesByTouch() {
        MoreCandidateWordView page = openMorePage();
        // The grid's height is one page, and its scrollY is what the loop checks.
        CandidateListView grid = page.getCurrentKeyMap();
        keys(KeyEvent.KEYCODE_DPAD_RIGHT, 4);               // over the first row of words to the page-up key
        int[] keys = {KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER};
        // The trace runs as follows. OK on page-up at the top stays at page 0; down to page-down
        // stays at 0; OK goes to 1 and again to 2; up back to page-up stays at 2; OK returns to 1.
        // scrollY is negative, so page 2 is -2 × height.
        int[] pages = {0, 0, 1, 2, 2, 1};                   // up at the top, down twice, up: whole pages each time
        for (int i = 0; i < keys.length; i++) {
            h.key(keys[i]);
            pageFrames(page);
            assertEquals(-pages[i] * grid.getHeight(), grid.getScrollY());
        }
        // The tap's coordinates are relative to the page view itself, not to the keyboard.
        tap(page, 288, 100);                                // the close key (touch)
        h.ime.softKeyboard.draw(new Canvas(Bitmap.createBitmap(AppState.screenWidth, 400, Bitmap.Config.ARGB_8888)));
        // The close takes effect on the keyboard's next frame, so the keyboard draw comes before
        // the check.
        assertFalse(page.isShowing());                      // closed on the keyboard's next frame
        ShadowLooper.idleMainLooper();
        h.key(KeyEvent.KEYCODE_DPAD_RIGHT);                 // the remote is back on the keyboard: q -> w
        h.key(KeyEvent.KEYCODE_DPAD_CENTER);
        // The composition "y" survives closing the page, and the w typed next joins it behind a
        // separator apostrophe.
        assertEquals("y'w", h.field.getText().toString());
    }

    /**
     * Draws the keyboard as the window shows it into target/ime-keyboard.png; also the start
     * command: mvn test -Dtest=ImeTypingTest#drawsKeyboardToPng
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void drawsKeyboardToPng() throws Exception {
        // NATIVE graphics mode makes the pixel reads below return real colours rather than blanks.
        h.start(InputType.TYPE_CLASS_TEXT);
        typeTopRow(1, 7);                                   // "wo": the candidate strip shows
        // h.layout gives the candidate view and the keyboard real sizes; without it, getHeight
        // would be 0 and the bitmap would be empty.
        h.layout();
        View[] parts = {h.ime.candidateView, h.ime.softKeyboard};
        int w = AppState.screenWidth, height = 0;
        for (View v : parts) {
            height += v.getHeight();
        }
        Bitmap shot = Bitmap.createBitmap(w, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(shot);
        // The views are stacked top to bottom: after drawing each one, the canvas moves down by
        // that view's height, so the keyboard starts at the candidate view's height.
        for (View v : parts) {
            c.save();                                       // each view sets its own clip
            v.draw(c);
            c.restore();
            c.translate(0, v.getHeight());
        }
        // FileOutputStream throws if target/ does not exist, so the test needs the build's output
        // directory.
        try (FileOutputStream os = new FileOutputStream(new File("target/ime-keyboard.png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        int label = 0;
        int strip = 0;
        // top is the keyboard's first row in the shot; the strip's viewRect is in keyboard
        // coordinates, so it is offset by top.
        int top = height - h.ime.softKeyboard.getHeight();
        for (int x = 0; x < w; x++) {
            // A row 20 px below the strip's bottom and the strip's centre row are each scanned
            // across the full width, counting pixels whose red channel is above 200.
            label += Color.red(shot.getPixel(x, top + strip().viewRect.bottom + 20)) > 200 ? 1 : 0;  // first key row
            strip += Color.red(shot.getPixel(x, top + strip().viewRect.centerY())) > 200 ? 1 : 0;
        }
        // The bottom-left pixel, 4 px in, must be fully opaque so that the keyboard's background
        // is known to be drawn, and the key row must have at least one bright pixel.
        assertTrue(Color.alpha(shot.getPixel(4, height - 4)) == 255 && label > 0);   // keys with their labels
        assertTrue(strip > 0);                              // and the candidates in the strip
    }
}
