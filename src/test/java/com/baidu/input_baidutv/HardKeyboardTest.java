/*
 * Drives the input service through a hardware keyboard the configuration reports, and checks what
 * reaches the text field. Each test calls start, or startSoft to begin without the keyboard. These
 * reset the settings and open the service through ImeHarness with keysToField on. Key codes then
 * go through press, which offers each down and up to the service first and to the field only when
 * the service declines. After each key, press idles the main looper and repeats the host's layout
 * and drawing. Assertions read the field text, AppState.keyboardMode, the chosen inputHandler and
 * editorState, and the qwerty or 12key qualifiers pick which keyboard type is reported.
 */
package com.baidu.input_baidutv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.text.InputType;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;

import com.baidu.KeyEventHandler;
import com.baidu.MetaKeyHandler;
import com.baidu.input.pub.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The hardware keyboard (keyboardMode 2): the device reports a keyboard (Configuration.keyboard,
 * hardKeyboardHidden NO), the service picks MetaKeyHandler (QWERTY, keymap/hard2.kmp) or
 * KeyEventHandler (12-key, keymap/hard1.kmp), and keys come in as the host delivers them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "qwerty")
public class HardKeyboardTest {
    /**
     * JUnit builds a new test instance for each method, so each test gets its own harness, field
     * and service; the AppState statics they share are reset inside ImeHarness.start instead.
     */
    final ImeHarness h = new ImeHarness();

    /** Starts the service on a field with the keyboard of the qualifiers attached. */
    void start(int inputType, int imeOptions) {
        // The keyboard must be reported before the service starts, because the assertion below
        // expects mode 2 straight out of start; startSoft alone leaves mode 1, as
        // attachingAKeyboardSwitchesToHardwareInput shows.
        attachKeyboard();
        startSoft(inputType, imeOptions);
        assertEquals(2, AppState.keyboardMode);
    }

    void startSoft(int inputType, int imeOptions) {
        // Must be set before h.start, which reads it while building the input connection; without
        // it, key events the service sends back would never reach the field.
        h.keysToField = true;
        // Drops the settings object the previous test left in AppState, so a mode saved there (for
        // example English after Shift+Space) is not carried into this test.
        ImeHarness.freshSettings();
        h.start(inputType, imeOptions);
    }

    /** The device reports its keyboard as exposed (the type comes from the qualifiers). */
    Configuration attachKeyboard() {
        Resources r = RuntimeEnvironment.getApplication().getResources();
        // Copies the current configuration so that only hardKeyboardHidden changes; the keyboard
        // type stays as the qualifiers set it.
        Configuration c = new Configuration(r.getConfiguration());
        c.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
        // Writes the change into the application's shared resources so a service started
        // afterwards sees it; the same object is returned so a test can pass it to
        // onConfigurationChanged.
        r.updateConfiguration(c, r.getDisplayMetrics());
        return c;
    }

    /**
     * One key press from the keyboard: the host offers it to the input method first and hands
     * it to the focused field when the input method leaves it.
     */
    boolean press(int code) {
        long t = SystemClock.uptimeMillis();
        // Arguments: down and event time are both t, repeat 0, metaState 0, device 1, scancode 0,
        // flags 0, source keyboard; meta state is always 0, so Shift and Alt reach the service
        // only as separate presses of their own keys.
        KeyEvent down = new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0, 0, 1, 0, 0, InputDevice.SOURCE_KEYBOARD);
        // The result returned to the tests: true means the service consumed the down event.
        boolean taken = h.ime.onKeyDown(code, down);
        if (!taken) {
            h.field.onKeyDown(code, down);
        }
        // changeAction keeps the code and times of the down event, so the up pairs with it.
        KeyEvent up = KeyEvent.changeAction(down, KeyEvent.ACTION_UP);
        // The up is offered to the service whether or not it took the down, so a handler can act
        // on release; only a declined up goes to the field.
        if (!h.ime.onKeyUp(code, up)) {
            h.field.onKeyUp(code, up);
        }
        // Runs the messages the service posted while handling the key, so the text and candidates
        // are settled before the next key or assertion.
        ShadowLooper.idleMainLooper();
        // The host lays out and draws the input window after each key.
        h.layout();
        // Only the draw pass matters here, not the pixels, so the bitmap is one row high at the
        // screen width.
        h.ime.candidateView.draw(new Canvas(Bitmap.createBitmap(AppState.screenWidth, 1, Bitmap.Config.ARGB_8888)));
        // Only the down event's result is returned; the up's result is discarded.
        return taken;
    }

    /**
     * Results are ignored; a modifier and its letter are two separate entries here (Shift then H),
     * matching how press builds events.
     */
    void type(int... codes) {
        for (int c : codes) {
            press(c);
        }
    }

    /**
     * Returns the whole text, composing span included, so uncommitted pinyin such as "ni" is
     * visible to the assertions.
     */
    String text() {
        return h.field.getText().toString();
    }

    @Test
    public void qwertyKeyboardTypesPinyinAndSpaceCommits() {
        start(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_UNSPECIFIED);
        assertTrue(h.ime.inputHandler instanceof MetaKeyHandler);
        // n i h a o composes pinyin, and Space commits the first candidate; the assertion expects
        // the two-character word.
        type(KeyEvent.KEYCODE_N, KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_O);
        press(KeyEvent.KEYCODE_SPACE);
        assertEquals("你好", text());
        type(KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_SPACE); // Shift+Space (hard2.kmp): English
        assertEquals(16, h.ime.editorState.inputType);
        type(KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_SPACE); // predicted English: the word as typed
        assertEquals("你好Hi", text());
        // -1 means no composing span is left, so the English word was committed rather than left
        // composing.
        assertEquals(-1, BaseInputConnection.getComposingSpanStart(h.field.getText()));
    }

    @Test
    public void attachingAKeyboardSwitchesToHardwareInput() {
        startSoft(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_UNSPECIFIED);
        // With no keyboard reported, the service starts in mode 1.
        assertEquals(1, AppState.keyboardMode);
        h.ime.onConfigurationChanged(attachKeyboard()); // the host tells the service of the new keyboard
        assertEquals(2, AppState.keyboardMode);
        // "ni" followed by Space commits the first candidate for ni, the same one the qwerty test
        // gets.
        type(KeyEvent.KEYCODE_N, KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_SPACE);
        assertEquals("你", text());
    }

    @Test
    public void aLetterTypedOnTheSoftKeyboardSwitchesToHardwareInput() {
        startSoft(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_UNSPECIFIED);
        assertTrue(press(KeyEvent.KEYCODE_W)); // ImeService.onKeyDown: a printable key from a keyboard
        // One printable key is enough to switch, and the key is not lost: W starts the pinyin that
        // O and Space then complete.
        assertEquals(2, AppState.keyboardMode);
        assertTrue(h.ime.inputHandler instanceof MetaKeyHandler);
        type(KeyEvent.KEYCODE_O, KeyEvent.KEYCODE_SPACE);
        assertEquals("我", text());
    }

    @Test
    @Config(qualifiers = "12key")
    public void twelveKeyKeypadComposesT9() {
        start(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_UNSPECIFIED);
        // With the 12key qualifier, the service picks the other handler.
        assertTrue(h.ime.inputHandler instanceof KeyEventHandler);
        // The keys of hard1.kmp compose (6 mno, 4 ghi) while the candidates show; Down moves into
        // the candidate bar and OK picks.
        type(KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("米", text());
        // The next word right after: the keypad's keys still compose, Back drops the composing.
        type(KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_4,
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        // The Back between the two 6 4 runs dropped only the composing, so the second pick adds
        // one more character and the first stays.
        assertEquals("米米", text());
        // A key outside the map, Space here, is left to the field.
        assertFalse(press(KeyEvent.KEYCODE_SPACE));
        // The field received Space itself, so a plain space follows the committed words.
        assertEquals("米米 ", text());
        press(KeyEvent.KEYCODE_DPAD_CENTER);                // no candidate: OK leaves for the soft keyboard
        // Mode 1 is the soft keyboard mode, the one startSoft begins in.
        assertEquals(1, AppState.keyboardMode);
        type(KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("米米 米", text());                    // the keypad's digits bring its input back
    }

    @Test
    @Config(qualifiers = "12key")
    public void twelveKeyKeypadTypesEnglishWords() {
        start(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_UNSPECIFIED);
        type(KeyEvent.KEYCODE_POUND, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_3); // # (hard1.kmp): English; t h e
        type(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);  // the first word their letters type
        assertEquals("the", text());
    }

    @Test
    @Config(qualifiers = "12key")
    public void twelveKeyKeypadTypesDigitsOnSymbolsAndGoesBackToChinese() {
        start(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_UNSPECIFIED);
        type(KeyEvent.KEYCODE_POUND, KeyEvent.KEYCODE_STAR); // # English, * (hard1.kmp, nothing composing) symbols
        assertEquals(51, h.ime.editorState.mode);
        type(KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_6);
        assertEquals("30586", text());                      // the keys' digits, not their first letters
        press(KeyEvent.KEYCODE_POUND);                      // # on the symbols: back to Chinese
        type(KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("30586米", text());
    }

    /** A number field with a flag (signed) takes the keypad's keys as they are, as a plain number field does. */
    @Test
    @Config(qualifiers = "12key")
    public void twelveKeyKeypadTypesDigitsInASignedNumberField() {
        start(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED, EditorInfo.IME_ACTION_UNSPECIFIED);
        type(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_POUND, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6); // # is the field's, not Chinese
        // The text holds only the digits 1, 5 and 6; nothing was composed and no # appears.
        assertEquals("156", text());
    }

    @Test
    public void stickyShiftAndLockedShift() {
        // A visible-password text field; the expected text shows each letter arriving directly
        // with its case, not as pinyin.
        start(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, EditorInfo.IME_ACTION_UNSPECIFIED);
        type(KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_I); // one-shot
        type(KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_O, KeyEvent.KEYCODE_K); // locked
        type(KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_X); // a third press ends the lock
        // Traced: one-shot Shift capitalises H only (i lower); the double press keeps O and K
        // upper; the third press releases, so x is lower.
        assertEquals("HiOKx", text());
    }

    @Test
    public void backDropsTheComposingThenGoesToTheHost() {
        start(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_UNSPECIFIED);
        type(KeyEvent.KEYCODE_N, KeyEvent.KEYCODE_I);
        assertEquals("ni", text());
        // The first Back is taken by the service and clears the composing "ni" from the field.
        assertTrue(press(KeyEvent.KEYCODE_BACK));
        assertEquals("", text());
        // With nothing composing, Back is declined and would go on to the host.
        assertFalse(press(KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void arrowsMoveOverCandidatesOrTheCursor() {
        start(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_UNSPECIFIED);
        // DPAD_RIGHT moves the highlight to the next candidate for "ni", so Space commits that one
        // instead of the first one the other tests get.
        type(KeyEvent.KEYCODE_N, KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_SPACE);
        assertEquals("呢", text());
        // Nothing composing: the arrow is left to the field, which moves its cursor.
        assertFalse(press(KeyEvent.KEYCODE_DPAD_LEFT));
        // The cursor moved from the end of the one-character text to position 0.
        assertEquals(0, h.field.getSelectionStart());
    }

    @Test
    public void enterRunsTheEditorAction() {
        start(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_SEARCH);
        // Nothing is composing, so Enter becomes the field's editor action, which the harness's
        // listener records.
        press(KeyEvent.KEYCODE_ENTER);
        assertEquals(EditorInfo.IME_ACTION_SEARCH, h.editorAction);
    }

    @Test
    public void altCommandsCutCopyPasteSelectAllAndClear() {
        start(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_UNSPECIFIED);
        // The text is set on the field directly, bypassing the service.
        h.field.setText("hello");
        type(KeyEvent.KEYCODE_ALT_LEFT, KeyEvent.KEYCODE_A); // select all
        // All five characters are selected.
        assertEquals(5, h.field.getSelectionEnd() - h.field.getSelectionStart());
        type(KeyEvent.KEYCODE_ALT_LEFT, KeyEvent.KEYCODE_C, KeyEvent.KEYCODE_ALT_LEFT, KeyEvent.KEYCODE_X); // copy, cut
        // Copy leaves the text in place, and cut then removes the whole selection, leaving the
        // field empty.
        assertEquals("", text());
        type(KeyEvent.KEYCODE_ALT_LEFT, KeyEvent.KEYCODE_V, KeyEvent.KEYCODE_ALT_LEFT, KeyEvent.KEYCODE_V); // paste twice
        // Two pastes of the copied "hello" give it twice.
        assertEquals("hellohello", text());
        type(KeyEvent.KEYCODE_ALT_LEFT, KeyEvent.KEYCODE_DEL); // clear
        assertEquals("", text());
        // Alt is one-shot: the next key types its own letter (pinyin, composing in the field).
        press(KeyEvent.KEYCODE_A);
        assertEquals("a", text());
    }

    @Test
    public void altSpaceOpensTheSymbolListsAndRecentSymbols() {
        start(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_UNSPECIFIED);
        type(KeyEvent.KEYCODE_N, KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_BACK); // pinyin typed and dropped first
        // Alt+Space (hard2.kmp) shows the symbol lists over the candidates, a fresh store on the
        // emoji list; a digit commits one and closes the lists.
        type(KeyEvent.KEYCODE_ALT_LEFT, KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_1);
        assertEquals("\uD83D\uDE00", text());
        assertFalse(h.ime.editorState.symbolMode);
        // Up goes to the list names, Right opens the next list (the engine's third).
        type(KeyEvent.KEYCODE_ALT_LEFT, KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT,
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_1);
        assertEquals("\uD83D\uDE00±", text());
        // Alt+Space reopens the list last picked from; its first list, the recent words, holds both symbols in the order used.
        type(KeyEvent.KEYCODE_ALT_LEFT, KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_ALT_LEFT, KeyEvent.KEYCODE_SPACE,
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT,
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_2);
        assertEquals("\uD83D\uDE00±±±", text());
    }

    /** Imported symbols (the dictionary settings' 导入符号) make the last list, after the engine's 数学. */
    @Test
    public void altSpaceListsTheImportedSymbols() throws Exception {
        start(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_UNSPECIFIED);
        // dirs[49] is resolved under the per-test external storage that ImeHarness.useCard mapped
        // during start.
        java.io.File f = new java.io.File(AppState.dataPath + com.baidu.input.pub.ResourceCache.dirs[49]);
        // Two lines: the first holds two symbols separated by a space, the second holds one.
        java.nio.file.Files.write(f.toPath(), "☆ ★\n○\n".getBytes("UTF-8"));
        AppState.imeEngine.PlSymImport(f.getPath(), true);   // as FileImportTask imports the copied file
        type(KeyEvent.KEYCODE_ALT_LEFT, KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT,
            KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_3);
        // Two Rights from the first list reach the imported list, where 3 picks the third symbol,
        // the one on the second line; so the import splits on both the space and the line break.
        assertEquals("○", text());
    }
}
