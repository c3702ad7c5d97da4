/*
 * Robolectric tests of the keyboard's function keys, its strip icons, the option menu and the
 * input modes (nine keys, English, stroke and wubi), reached by remote, key actions and touch
 * through an ImeHarness. Every test begins with start(), which resets the static popup state and
 * settings before starting the service. Landscape qualifiers pick the nine-key layouts, and
 * chooseMode switches modes through the option menu's first entry. One test also runs a
 * StandInServer and waits on the looper for its answer to reach the strip.
 */
package com.baidu.input_baidutv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.text.InputType;

import com.baidu.input.ime.PopupController;
import com.baidu.input.ime.cand.CandidateRenderer;
import com.baidu.input.pub.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import standin.NetworkEndpoints;
import standin.StandInServer;

/** The keyboard's own function keys and candidate-strip icons, reached with the remote and by touch. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the menu builds nine-patches, as on a device
public class KeyboardEntriesTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own harness.
     */
    ImeHarness h = new ImeHarness();

    ImeService start() {
        // The suppressed flag is static and is set by the help icon's test, so it is cleared here
        // before each start.
        PopupController.suppressed = false;
        ImeHarness.freshSettings();
        // Without this reset, a later test would get the popup that was bound to an earlier test's
        // finished service.
        AppState.keymapPopup = null; // made once per process, for its service
        return h.start(InputType.TYPE_CLASS_TEXT);
    }

    @Test
    public void optionsKeyOpensTheOptionMenuWhoseSettingsEntryStartsSettings() {
        ImeService ime = start();
        h.pressKey(983040 + 21);                                        // "opts", with the remote
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(menu.isShowing());
        // The menu must hold exactly three items, and clickOnItem(2) picks the last, which must
        // start ImeMainConfigActivity through the application.
        assertEquals(3, menu.getListView().getAdapter().getCount());  // input modes, dictionaries, settings
        Shadows.shadowOf(menu).clickOnItem(2);
        assertEquals(ImeMainConfigActivity.class.getName(),
                Shadows.shadowOf(ime.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void stripHelpIconStartsTheTutorialWhileTyping() {
        start();
        h.pressKey('w');
        h.pressKey('o');                                                // the strip shows 我 握, and its icons at the right
        h.tapBarIcon(983119);                                           // its "help" icon, by touch
        // The help icon must set PopupController.suppressed and show a popup of type 10, while the
        // composition stays in the field.
        assertTrue(PopupController.suppressed && AppState.keymapPopup.getType() == 10);
        assertEquals("wo", h.field.getText().toString());             // the typing goes on under it
    }

    @Test
    public void stripMenuIconOpensTheMenuWhileTyping() {
        start();
        h.pressKey('w');
        h.pressKey('o');                                                // two candidates, then the icons
        h.tapBarIcon(983071);                                           // its "menu" icon, by touch: the composition ends
        assertTrue(AppState.keymapPopup.isShowing() && AppState.keymapPopup.getType() == 2);
        // The menu icon ends the composition, which clears the field, and opens the type-2 popup.
        assertEquals("", h.field.getText().toString());
    }

    /** A TV's screen (a large one): the landscape skin is read, and the menu has its wide pages with 键盘布局. */
    @Test
    @Config(qualifiers = "w960dp-h540dp-land-xhdpi")                    // 1080p
    public void landscapeKeyboardTypesAndItsMenuKeyOpensTheWideMenu() throws Exception {
        start();
        // These qualifiers must give AppState a landscape, wide-screen state; the rest of the test
        // depends on that skin.
        assertTrue(!AppState.isPortrait && AppState.wideScreen);
        h.pressKey('7');                                                // nine keys: pqrs
        assertEquals("\u6015", h.ime.candidateView.candler.candidates[0].value); // 怕: the key's letters reach the engine
        // The static field is set to 0 before the menu opens, because static values stay from
        // earlier tests in the process.
        com.baidu.PopupTypeTwoHandler.lastPageHintTime = 0;
        h.tapKey(983040 + 31);                                          // "menu", by touch, while composing
        assertEquals(2, AppState.keymapPopup.getType());
        assertTrue(AppState.keymapPopup.isShowing());
        // The popup fills its slots while drawing, so slotActions is read through reflection only
        // after this draw.
        AppState.keymapPopup.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                AppState.screenWidth, AppState.screenHeight, android.graphics.Bitmap.Config.ARGB_8888)));
        String actions = java.util.Arrays.toString((byte[]) ReflectionHelpers.getField(AppState.keymapPopup.handler, "slotActions"));
        assertTrue(actions, actions.contains("21"));
        ShadowLooper.idleMainLooper();
    }

    /** A TV starts on nine keys: each key hands the engine its letters, and the cloud stand-in answers the keys' letter groups. */
    @Test
    @Config(qualifiers = "land")
    public void nineKeyPinyinInLandscapeTypesAndGetsACloudWord() throws Exception {
        // The try/finally stops the server even when an assertion fails, so a later test never
        // finds it still running.
        StandInServer server = StandInServer.start();
        try {
            HandVoiceCloudTest.wifi();
            // The CLOUD endpoint maps the letter groups NIHAOMA to 你好吗. pointProgram runs after
            // start(), once the service exists.
            server.put(NetworkEndpoints.CLOUD, java.util.Collections.singletonMap("NIHAOMA", "\u4f60\u597d\u5417"));
            start();
            server.pointProgram();
            // Seven digit keys give seven letter groups; the engine's first word 你好 is checked
            // before any cloud answer arrives.
            for (char c : "6442662".toCharArray()) {
                h.pressKey(c);                                          // mno ghi ghi abc mno mno abc
            }
            CandidateRenderer bar = h.ime.candidateView.candler;
            assertEquals("\u4f60\u597d", bar.candidates[0].value);  // 你好 from the engine
            assertEquals("ni'hao'ma", h.field.getText().toString());  // the keys spelled as the word's pinyin
            // Each poll advances the main looper by 100 ms, so the delayed query gets sent. The
            // poll ends when the cloud word sits second, after the engine's first word.
            ImeHarness.await(() -> {
                ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS); // the query waits 250 ms
                return bar.candidateCount > 1 && "\u4f60\u597d\u5417".equals(bar.candidates[1].value); // the cloud's word after it
            });
        } finally {
            StandInServer.stop();
        }
    }

    /** Nine keys' list beside the keys spells the first keys: a spelling picked with the remote keeps its words. */
    @Test
    @Config(qualifiers = "land")
    public void nineKeyListPicksTheSpellingOfTheFirstKeys() {
        start();
        // The keys 6 and 4 make 米 the first word; the list beside the keys offers spellings of
        // these first keys.
        h.pressKey('6');
        h.pressKey('4');                                                // mno ghi: mi, ni, o
        CandidateRenderer bar = h.ime.candidateView.candler;
        assertEquals("\u7c73", bar.candidates[0].value);                // 米
        // The list is placed on this draw, so the left key moves onto it only after the draw.
        h.ime.softKeyboard.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                AppState.screenWidth, 400, android.graphics.Bitmap.Config.ARGB_8888)));  // the host's frame lays the list out
        h.key(android.view.KeyEvent.KEYCODE_DPAD_LEFT);                 // onto the list
        h.key(android.view.KeyEvent.KEYCODE_DPAD_DOWN);
        // Picking ni from the list sets the composition to "ni" and the first word to 你.
        h.key(android.view.KeyEvent.KEYCODE_DPAD_CENTER);               // ni
        assertEquals("ni", h.field.getText().toString());
        assertEquals("\u4f60", bar.candidates[0].value);                // 你
        h.key(android.view.KeyEvent.KEYCODE_DPAD_RIGHT);                // off the list
        // Action 36 (delete) removes the pick, not a key, so 米 returns as the first word.
        h.pressKey(983040 + 36);                                        // delete takes the pick back
        assertEquals("\u7c73", bar.candidates[0].value);
    }

    /**
     * Nine keys' EN key goes to English on nine keys, whose keys type words by their letters, or, in the option menu's
     * other English layout, cycle their letters; its language key goes back to Chinese.
     */
    @Test
    @Config(qualifiers = "land")
    public void nineKeyEnglishLanguageKeyGoesBackToChinese() {
        start();
        // tapKey touches EN, which gives mode 17 on nine keys; 8, 4 and 3 then give "the" as the
        // first word.
        h.tapKey(983040 + 16);                                          // EN
        assertEquals(17, h.ime.editorState.mode);
        for (char c : "843".toCharArray()) {
            h.pressKey(c);                                              // tuv ghi def: the English word first
        }
        assertEquals("the", h.ime.candidateView.candler.candidates[0].value);
        // Back clears the composition before the option menu opens.
        h.key(android.view.KeyEvent.KEYCODE_BACK);
        chooseMode(6);                                                  // 英文: English without predictions
        // The check confirms that item 6 of the mode list is the one chosen, so a change in the
        // list's order fails here.
        assertEquals("英文", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[6]);
        h.pressKey('8');
        // In this layout, a repeated press of the same key cycles its letters: t, then u.
        h.pressKey('8');                                                // tuv, twice: its second letter
        assertEquals("u", h.field.getText().toString());
        // Action 74 returns to Chinese, setting mode 33 and layout 2. finish and start then prove
        // that the mode is saved for the next field.
        h.tapKey(983040 + 74);                                          // CN, on English's nine keys
        assertEquals(33, h.ime.editorState.mode);
        assertEquals(2, h.ime.softKeyboard.keyMap.layoutType);          // pinyin's nine keys again
        h.finish();
        h.start(InputType.TYPE_CLASS_TEXT);                             // the next field keeps Chinese
        assertEquals(33, h.ime.editorState.mode);
    }

    /** Full English's CN key keeps Chinese for the next field too, as the EN key keeps English. */
    @Test
    public void fullEnglishLanguageKeyKeepsChineseForTheNextField() {
        start();
        h.pressKey(983040 + 16);                                        // EN
        // Action 75 is the full keyboard's counterpart of nine keys' 74; a new field must again
        // open in mode 33.
        h.pressKey(983040 + 75);                                        // CN, on English's full keys
        h.finish();
        h.start(InputType.TYPE_CLASS_TEXT);
        assertEquals(33, h.ime.editorState.mode);
    }

    /** The space key (action 38, as the hardware keyboard's space) commits the word that English's nine keys spell. */
    @Test
    @Config(qualifiers = "land")
    public void nineKeySpaceCommitsTheWordOfTheKeys() {
        start();
        h.tapKey(983040 + 16);                                          // EN
        for (char c : "843".toCharArray()) {
            h.pressKey(c);
        }
        // Action 38 on nine keys commits the spelled word instead of typing a space into the keys.
        h.pressKey(983040 + 38);                                        // space: the, not a space in the keys
        assertEquals("the", h.field.getText().toString());
    }

    /** English's nine keys spell the first word's letters over the keys, which the enter key commits. */
    @Test
    @Config(qualifiers = "land")
    public void nineKeyEnglishEnterCommitsTheLettersOfTheKeys() {
        start();
        h.tapKey(983040 + 16);                                          // EN
        h.pressKey('4');
        h.pressKey('6');                                                // ghi mno: the word "in"
        // The field already shows the first word's letters, "in", and enter (action 39) commits
        // them unchanged.
        assertEquals("in", h.field.getText().toString());
        h.pressKey(983040 + 39);                                        // enter
        assertEquals("in", h.field.getText().toString());
    }

    /** English without predictions, then with them, types on the full keyboard's keys of a portrait screen. */
    @Test
    public void englishWithoutPredictionsKeepsTheFullKeyboard() {
        start();
        h.pressKey(983040 + 16);                                        // EN: with predictions, the engine's key maps
        // Item 6 turns predictions off: g and o then type their own letters straight into the
        // field.
        chooseMode(6);                                                  // 英文
        h.pressKey('g');
        h.pressKey('o');
        assertEquals("go", h.field.getText().toString());             // the keys' letters, not the key maps' capitals
        // Item 5 turns predictions back on, and on a portrait screen it must keep the full layout
        // 4 rather than nine keys.
        chooseMode(5);                                                  // 英文联想
        assertEquals(4, h.ime.softKeyboard.keyMap.layoutType);          // not the nine keys
        h.pressKey('g');
        h.pressKey('o');
        assertEquals("go", h.ime.candidateView.candler.candidates[0].value);
    }

    /** The options key's option menu, its 输入方式 entry, then the mode at that place of the list of modes. */
    void chooseMode(int item) {
        // Action 21 opens the option menu, and its item 0 opens the mode list as a new dialog, so
        // the latest dialog is fetched again before the mode is picked.
        h.pressKey(983040 + 21);
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // The chosen mode's keyboard is built on the looper, so idling and then h.layout are
        // needed before keymap or touch checks.
        ShadowLooper.idleMainLooper();                                  // the keyboard of the mode is laid out
        h.layout();
    }

    /** Stroke on a TV: the keys 横竖撇点折 and the separator type a word's strokes, and the strip's word is picked. */
    @Test
    @Config(qualifiers = "land")
    public void strokeKeysTypeAWordByItsCharactersStrokes() {
        start();
        // Item 1 gives layout 3. The characters typed are the stroke keys and the separator, whose
        // sequence must make 中国 the first word.
        chooseMode(1);                                                  // 笔画
        assertEquals(3, h.ime.softKeyboard.keyMap.layoutType);
        for (char c : "szhs's".toCharArray()) {
            h.pressKey(c);                                              // 中's strokes, then the first of 国's
        }
        assertEquals("中国", h.ime.softKeyboard.candidateDrawer.candidates[0].value);
        h.key(android.view.KeyEvent.KEYCODE_DPAD_UP);                   // onto the strip
        // Up moves the focus onto the strip at its first word, so OK commits 中国.
        h.key(android.view.KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("中国", h.field.getText().toString());
    }

    /**
     * Wubi keeps the QWERTY keys: a whole code with one word commits it; with pinyin mixed in, a key past the longest
     * input commits the first word.
     */
    @Test
    public void wubiCommitsTheWordOfAWholeCodeOrOfTheInputBeforeTheNextKey() {
        start();
        // Item 2 gives layout 10, the QWERTY keys with pinyin mixed into wubi.
        chooseMode(2);                                                  // 五笔(拼音), the WBPY setting is on
        assertEquals(10, h.ime.softKeyboard.keyMap.layoutType);
        for (char c : "trntxiexiew".toCharArray()) {
            h.pressKey(c);                                              // 我's code; then 谢谢's pinyin and a seventh key
        }
        // The result shows three commits: 我 from its code, 谢谢 committed by the seventh pinyin key,
        // and that w starting a new composition.
        assertEquals("我谢谢w", h.field.getText().toString());
    }
}
