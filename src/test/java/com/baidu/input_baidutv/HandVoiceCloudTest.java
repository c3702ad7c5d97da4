/*
 * Drives the input method service under Robolectric with a local StandInServer started and stopped
 * around each test, checking that handwriting, voice and cloud input end up in the edited field.
 * Every test calls start() first, which resets the settings and the shared popup and then opens
 * the service on a text field. The helpers model the user's hands: type and pressKey move the
 * remote's focus, while stroke and touch send synthetic MotionEvents to the writing view or the
 * popup. Several tests mix virtual looper time with real Thread.sleep, because network replies,
 * audio reading and the handwriting pause run on real threads or the wall clock.
 */
package com.baidu.input_baidutv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.BaseInputConnection;

import com.baidu.TvKeyNavigator;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.CoreString;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.NetworkEndpoints;
import standin.StandInServer;
import standin.VoiceEndpoints;

import static org.robolectric.Shadows.shadowOf;

/** Handwriting, voice input and cloud candidates, through ImeService with the engine and server stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the voice panel builds nine-patches from its drawables, checked natively as on a device
public class HandVoiceCloudTest {
    /**
     * Started fresh in up() and stopped in down(), so replies put on it in one test never reach
     * the next.
     */
    StandInServer server;
    ImeHarness h = new ImeHarness();
    ImeService ime;

    @Before
    public void up() throws Exception {
        // Runs before each test so that its endpoints exist before start() points the program at
        // them.
        server = StandInServer.start();
    }

    @After
    public void down() {
        // Stops the server before the service is finished, so a query still in flight cannot get a
        // reply after teardown.
        StandInServer.stop();
        h.finish();
    }

    void start() {
        ImeHarness.freshSettings();
        // AppState is static and outlives the service, so without this reset a test's isShowing or
        // handler check could look at the popup left by the previous test.
        AppState.keymapPopup = null; // the popup window made for the previous test's service
        ime = h.start(InputType.TYPE_CLASS_TEXT);
        // Comes after the service starts, so the endpoints are set for the service this test uses.
        server.pointProgram();
        ShadowLooper.idleMainLooper(); // the host attaches the input window
    }

    void key(int code) {
        h.key(code);
    }

    /** The device is on Wi-Fi. */
    static void wifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected, available Wi-Fi network with subtype 0; the tests that need cloud or voice
        // input call this before start().
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Types letters with the remote: moves the focus onto each letter's key, then OK. */
    void type(String letters) throws Exception {
        // Each character goes through pressKey, so letters reach the engine the way remote presses
        // do, not as text put straight into the field.
        for (char c : letters.toCharArray()) {
            h.pressKey(c);
        }
    }

    /** Moves the remote's focus up over the keys onto the candidate bar. */
    void upToBar() {
        // At most five presses, stopping as soon as the navigator's mode is 1; a keyboard with
        // fewer rows stops early, and one needing more would leave the focus short of the bar.
        for (int i = 0; i < 5 && TvKeyNavigator.getInstance(ime).getMode() != 1; i++) {
            key(KeyEvent.KEYCODE_DPAD_UP);
        }
    }

    /** Draws one frame of a view, as the host's next traversal would. */
    static void frame(android.view.View v) {
        // The canvas is backed by a screen-sized ARGB bitmap, so drawing code that measures
        // against the screen sees the same size the keyboard was laid out for.
        v.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(AppState.screenWidth,
                AppState.screenHeight, android.graphics.Bitmap.Config.ARGB_8888)));
        // Runs whatever the draw posted to the main looper, such as layout or window work that
        // follows the frame.
        ShadowLooper.idleMainLooper();
    }

    /** What the candidate bar shows. */
    String shown() {
        com.baidu.input.ime.cand.CandidateRenderer r = ime.candidateView.candler;
        StringBuilder b = new StringBuilder();
        // Only the first candidateCount entries are read; anything past that in the candidates
        // array is ignored. Every value is followed by a space, so three candidates read as "A B C
        // " and the tests compare with that trailing space.
        for (int i = 0; i < r.candidateCount; i++) {
            b.append(r.candidates[i].value).append(' ');
        }
        return b.toString();
    }

    /** The candidates the bar's page is filled with (CandidateView.getStrs) from the given source. */
    String bar(CoreString[] page, byte source) {
        // fillCandidates writes into the given array in place; a slot it leaves null prints as
        // "-", so an unfilled page shows where it stops.
        ime.keyState.fillCandidates(page, source, 0);
        StringBuilder b = new StringBuilder();
        for (CoreString s : page) {
            b.append(s == null ? "-" : s.value).append(' ');
        }
        return b.toString();
    }

    /** Typing pinyin on Wi-Fi asks the cloud stand-in over UDP; its word joins the bar after the first and is picked with the remote; it is gone for the next pinyin. */
    @Test
    public void cloudCandidateJoinsTheBar() throws Exception {
        wifi(); // 云输入 is on for Wi-Fi by default
        // the client sends the engine's input buffer, upper case
        server.put(NetworkEndpoints.CLOUD, Collections.singletonMap("NIHAOMA", "\u4f60\u597d\u5417"));
        start();
        type("nihaoma");
        assertEquals("ni'hao'ma", h.field.getText().toString());
        // At most a hundred rounds. Each one moves the looper's virtual clock on by 100 ms, past
        // the query's 250 ms wait within three rounds, and sleeps 20 ms of real time so the
        // network thread can deliver. The loop stops once the bar holds the expected final
        // character.
        for (int i = 0; i < 100 && !shown().contains("\u5417"); i++) { // the query waits 250 ms; the word comes on the network's thread
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // The cloud word sits second on the bar, after the engine's first candidate and ahead of
        // its remaining ones.
        assertTrue(shown(), shown().startsWith("\u4f60\u597d \u4f60\u597d\u5417 \u4f60 "));
        upToBar();
        // Right moves the focus from the first candidate to the second, the cloud word, and the
        // center key commits it in place of the pinyin.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("\u4f60\u597d\u5417", h.field.getText().toString());
        type("ni");
        // After the commit the new pinyin's bar opens with the engine's own candidates, so the
        // earlier cloud word has not stayed on the bar.
        assertTrue(shown(), shown().startsWith("\u4f60 \u5462 "));
    }

    /** 云输入 set to off (关闭) on its settings screen: typing asks the cloud nothing. */
    @Test
    public void cloudInputOffAsksNothing() throws Exception {
        wifi();
        server.put(NetworkEndpoints.CLOUD, Collections.singletonMap("NIHAOMA", "\u4f60\u597d\u5417"));
        // The byte extra settype of 1 opens the sub-settings screen that holds the YUNSHURU entry;
        // click opens its chooser dialog.
        ImeSubConfigActivity screen = org.robolectric.Robolectric.buildActivity(ImeSubConfigActivity.class,
                new android.content.Intent(RuntimeEnvironment.getApplication(), ImeSubConfigActivity.class)
                        .putExtra("settype", (byte) 1)).setup().get();
        SettingsScreensTest.click(screen, "YUNSHURU");
        android.app.Dialog choices = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        shadowOf((android.app.AlertDialog) choices).clickOnItem(2); // 关闭
        choices.dismiss(); // as the item's click does on a device (Robolectric's leaves the dialog up)
        ShadowLooper.idleMainLooper();
        start();
        type("nihaoma");
        // Two seconds of virtual time, then 300 ms of real time, then another idle: long enough
        // for the 250 ms query delay and any network thread to act, so a cloudState of 0 shows
        // that no query was made.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(0, AppState.cloudState);
    }

    /** A stroke on the handwriting panel is recognized by the handwriting core; its candidates reach the bar; one is picked there with the remote. */
    @Test
    public void handwritingStrokeIsRecognizedAndCommitted() throws Exception {
        start();
        // Ten steps of 20 px from (60, 80), a level stroke ending at (260, 80).
        stroke(handwriting(), 60, 80, 20, 0); // one stroke across: the core's "h" stroke
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("\u4e00 \u4e8c \u5341 ", shown()); // 一 二 十
        // A composing span starting at 0 shows the recognized text sits in the field uncommitted
        // before the pick; -1 afterwards means the pick committed it and cleared the span.
        assertEquals(0, BaseInputConnection.getComposingSpanStart(h.field.getText()));
        key(KeyEvent.KEYCODE_DPAD_UP); // the remote: up onto the candidate bar, right to the second, OK
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("\u4e8c", h.field.getText().toString());
        assertEquals(-1, BaseInputConnection.getComposingSpanStart(h.field.getText()));
    }

    /** A digit written on the panel is committed and the symbols that follow a number take the bar. */
    @Test
    public void handwrittenDigitIsFollowedBySymbols() throws Exception {
        start();
        // A vertical stroke from (200, 20) down to (200, 220).
        stroke(handwriting(), 200, 20, 0, 20); // one stroke down: the digit 1
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        key(KeyEvent.KEYCODE_DPAD_UP);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("1", h.field.getText().toString());
        // Committing a digit swaps the bar for symbols, so the next right-and-OK commits the
        // second one, "#", right after the digit.
        assertEquals("@ # % & * + - = ", shown()); // the first page of the symbol table (FHchar)
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("1#", h.field.getText().toString());
    }

    /** A scribble the core cannot read is dropped, so the next character is read from its own strokes. */
    @Test
    public void characterAfterUnreadableScribbleIsRead() throws Exception {
        start();
        com.baidu.input.ime.HandWritingView hw = handwriting();
        for (int i = 0; i < 8; i++) {
            // Each stroke runs from y 150 up to y 50 and 20 px right, starting 30 px to the right
            // of the last, so the eight cover x 20 to 250.
            stroke(hw, 20 + i * 30, 150, 2, -10); // eight strokes up-right: no character
        }
        // The virtual time between the scribble and the next strokes lets the recognizer finish
        // with the scribble before the character begins.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        stroke(hw, 100, 40, 0, 15); // \u5c71: down, down-right, down
        stroke(hw, 140, 40, 10, 10);
        stroke(hw, 200, 40, 0, 15);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(shown(), shown().startsWith("\u5c71 "));
    }

    /** Half-screen handwriting, chosen in the mode key's chooser: a stroke on the keyboard's writing area is recognized and committed. */
    @Test
    public void halfScreenStrokeIsRecognizedAndCommitted() throws Exception {
        start();
        com.baidu.input.ime.HandWritingView hw = halfScreen();
        // The writing area is the key's bounds; adding candAreaHeight to its centre's y gives the
        // point where the stroke is sent to the writing view.
        android.graphics.Rect area = h.keyFor(983040 + 53).bounds; // the writing area
        stroke(hw, area.centerX() - 50, area.centerY() + AppState.candAreaHeight, 10, 0); // the core's "h" stroke
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("\u4e00 \u4e8c \u5341 ", shown()); // 一 二 十
        key(KeyEvent.KEYCODE_DPAD_UP); // the remote picks the first on the bar
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("\u4e00", h.field.getText().toString());
    }

    /** A character written after the first one's recognition time, with the first not picked, keeps the first: half screen (人 then 十), then full screen (川 then 中). */
    @Test
    public void nextCharacterKeepsTheFirst() throws Exception {
        start();
        com.baidu.input.ime.HandWritingView hw = halfScreen();
        android.graphics.Rect area = h.keyFor(983040 + 53).bounds; // the writing area
        int x = area.centerX(), y = area.centerY() + AppState.candAreaHeight;
        stroke(hw, x, y - 40, -6, 6); // 人: down-left, down-right
        stroke(hw, x, y - 40, 6, 6);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Real time, because the pause is measured on the wall clock and idling the looper moves
        // only the virtual clock. The first character, never picked from the bar, is committed
        // when the next one starts, which is what the field's text checks.
        Thread.sleep(1100); // past the pause that starts a new character (wall clock)
        stroke(hw, x - 50, y, 10, 0); // 十: across, down
        stroke(hw, x, y - 50, 0, 10);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("\u4eba\u5341", h.field.getText().toString());
        // After the switch to full screen the same view object is drawn again and takes the next
        // strokes, so hw needs no fresh lookup.
        h.tapKey(983040 + 119); // the layout key: the full-screen panel
        frame(ime.softKeyboard);
        frame(hw);
        for (int i = 0; i < 3; i++) {
            stroke(hw, 100 + i * 40, 60 - i * 10, i == 0 ? -4 : 0, 10); // 川: down-left, down, down
        }
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Thread.sleep(1100);
        stroke(hw, 100, 60, 0, 10); // 中: down, down-right, across, down
        stroke(hw, 100, 60, 8, 10);
        stroke(hw, 100, 110, 10, 0);
        stroke(hw, 150, 40, 0, 15);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // All four characters end up in the field in order, each committed by the next one or by
        // the switch of panel.
        assertEquals("\u4eba\u5341\u5ddd\u4e2d", h.field.getText().toString());
    }

    /**
     * On a TV (landscape, nine keys): three characters picked from the bar with the remote bring up the remote hint
     * over the full-screen panel; the layout key turns the panel to half screen under it; once the hint is closed,
     * the panel is back and reads a stroke.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "land")
    public void panelComesBackAfterTheRemoteHint() throws Exception {
        start();
        com.baidu.input.ime.HandWritingView hw = handwriting();
        // Each round writes, waits for recognition, climbs to the bar, commits the first candidate
        // and presses down; the third pick is what brings up the hint.
        for (int i = 0; i < 3; i++) {
            stroke(hw, 150, 40, 20, 0);
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            upToBar();
            key(KeyEvent.KEYCODE_DPAD_CENTER);
            key(KeyEvent.KEYCODE_DPAD_DOWN);
        }
        // The check is that the shared popup both shows and holds a TvHintView handler, not just
        // that some popup is up.
        assertTrue(AppState.keymapPopup.isShowing() && AppState.keymapPopup.handler instanceof com.baidu.TvHintView);
        frame(AppState.keymapPopup);
        h.tapKey(983040 + 119); // the layout key, by touch: half screen
        frame(ime.softKeyboard);
        Thread.sleep(1100); // a touch after the hint's first second closes it
        // Goes to the popup window, which still holds the hint at this point, and closes it
        // because more than a second has passed.
        touch(100, 100);
        frame(hw);
        android.graphics.Rect area = h.keyFor(983040 + 53).bounds; // the writing area
        stroke(hw, area.centerX() - 50, area.centerY() + AppState.candAreaHeight, 10, 0);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("\u4e00 \u4e8c \u5341 ", shown());
    }

    /** Chooses handwriting in the mode key's chooser: the half-screen writing area over the keyboard (kb6). */
    com.baidu.input.ime.HandWritingView halfScreen() {
        // Set before the mode key is pressed, so the chooser goes straight to handwriting without
        // first asking about its data.
        AppState.settings.setFlag(1924, true); // the handwriting data was confirmed earlier (popup 8)
        h.pressKey(983040 + 73); // the mode key, with the remote
        frame(AppState.keymapPopup); // the chooser's window draws: a column for each mode but the current one
        // The chooser lists every mode but the current one, so the handwriting column moves. If
        // modes[1] is 36 the column is 0, if modes[2] is 36 it is 1, and otherwise it is 2.
        byte[] modes = ReflectionHelpers.getField(AppState.keymapPopup.handler, "keyData");
        int column = modes[1] == 36 ? 0 : modes[2] == 36 ? 1 : 2;
        android.graphics.Rect rows = ReflectionHelpers.getField(AppState.keymapPopup.handler, "mainRect");
        int w = ReflectionHelpers.getField(AppState.keymapPopup.handler, "itemWidth2");
        // Touches the middle of the chosen column, vertically centred in mainRect: with left 0,
        // itemWidth2 100 and column 1, x is 150.
        touch(rows.left + w * column + w / 2, rows.centerY()); // the handwriting column
        // The keyboard and writing view are laid out and drawn before the view is returned, so the
        // first stroke lands on a view that already knows its size and areas.
        h.layout();
        frame(ime.softKeyboard);
        com.baidu.input.ime.HandWritingView hw = ime.softKeyboard.handWritingView;
        frame(hw);
        return hw;
    }

    /** Opens the full-screen writing panel from the keyboard: half-screen handwriting, then the layout key. */
    com.baidu.input.ime.HandWritingView handwriting() {
        halfScreen();
        h.tapKey(983040 + 119); // the layout key, by touch: the full-screen panel
        frame(ime.softKeyboard); // the keyboard's next frame shows the writing panel
        com.baidu.input.ime.HandWritingView hw = ime.softKeyboard.handWritingView;
        frame(hw);
        return hw;
    }

    /** One straight stroke of ten steps from (x, y), each step (dx, dy). */
    void stroke(com.baidu.input.ime.HandWritingView hw, int x, int y, int dx, int dy) {
        // Every event shares downTime t and is stamped 20 ms after the one before, so a stroke
        // lasts 200 ms of event time starting from the looper's current uptime.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            // Eleven events: DOWN at step 0, nine MOVEs, UP at step 10, so the stroke ends at (x +
            // 10·dx, y + 10·dy).
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + i * 20, action, x + i * dx, y + i * dy, 0);
            hw.dispatchTouchEvent(e);
            // MotionEvent.obtain hands out pooled objects; recycling each event after dispatch
            // returns it to that pool.
            e.recycle();
        }
    }

    /** Speaks the given bytes of a loud square wave, then nothing more, through the voice key (with the remote) and the panel's Finish button; waits for the words. */
    void speak(int length) throws Exception {
        wifi();
        byte[] speech = new byte[length];
        // Bytes 1, 5, 9 and onward are 0x10 and the rest stay zero, giving the loud square wave
        // the speech detector hears.
        for (int i = 1; i < speech.length; i += 4) {
            speech[i] = 0x10;
        }
        // A one-slot array because the anonymous source can only capture effectively final locals;
        // it counts the bytes handed out so far and lets the waiting loop below see progress.
        int[] read = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public synchronized int readInByteArray(byte[] b, int off, int size, boolean blocking) {
                // Once the buffer is used up n is 0, so after the speech the recorder reads
                // nothing more and gets no further audio.
                int n = Math.min(size, speech.length - read[0]);
                System.arraycopy(speech, read[0], b, off, n);
                read[0] += n;
                return n;
            }
        });
        start();
        // Set after start(), which resets the settings, so the voice key opens the panel at once
        // rather than the network question.
        AppState.settings.setFlag(1802, true); // the network use was agreed earlier (the experience dialog)
        h.pressKey(983040 + 72); // the voice key, with the remote
        assertTrue(AppState.keymapPopup.isShowing()); // the voice panel, over the keyboard
        // Waits up to five seconds of real time for the recording thread to read the whole buffer
        // before Finish is pressed, so every byte reaches the server.
        for (int i = 0; i < 500 && read[0] < speech.length; i++) {
            Thread.sleep(10);
        }
        frame(AppState.keymapPopup); // the shown panel's window draws
        android.graphics.Rect finish = ReflectionHelpers.getField(AppState.keymapPopup.handler, "leftButtonRect");
        touch(finish.centerX(), finish.centerY()); // the panel's Finish button
        // Up to five seconds, idling the looper between sleeps so the result the network thread
        // posts gets applied to the field.
        for (int i = 0; i < 500 && h.field.getText().length() == 0; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Speech from the microphone goes in chunks to the recognition stand-in; its words are committed in order, each with its alternatives. */
    @Test
    public void voiceInputIsRecognizedAndCommitted() throws Exception {
        // Spaces separate the words and "|" separates a word's alternatives, so the first word has
        // two and only the first of each is committed.
        server.put(VoiceEndpoints.TEXT, "\u4f60\u597d|\u62df\u597d \u4e16\u754c"); // 你好|拟好 世界
        speak(40000); // 1.25 s
        assertEquals("\u4f60\u597d\u4e16\u754c", h.field.getText().toString());
        // The AUDIO endpoint's one recorded count equals the buffer length, showing that every
        // chunk was sent and none lost.
        assertEquals(40000, (int) server.<java.util.Map<String, Integer>>get(VoiceEndpoints.AUDIO).values().iterator().next());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the tracker takes the committed words
        // Starts at 4, the cursor's place at the end of the four committed characters, which is
        // the last selection the service was told of.
        int[] sel = {4, 4};
        h.field.setSelection(1); // the cursor into the first word
        for (int i = 0; i < 4; i++) { // the host reports each selection the field takes; the tracker selects the word
            int s = h.field.getSelectionStart(), e = h.field.getSelectionEnd();
            if (s != sel[0] || e != sel[1]) {
                // Reports the change with the old selection and the new one, and stores the new
                // one in sel through the assignments in the argument list. When the tracker then
                // selects the word, the field's selection changes again and the next round reports
                // that too; at most four rounds are made.
                ime.onUpdateSelection(sel[0], sel[1], sel[0] = s, sel[1] = e, -1, -1);
            }
            ShadowLooper.idleMainLooper(60, TimeUnit.MILLISECONDS);
        }
        // Only the alternative not already in the field is shown, so the bar holds one entry.
        assertEquals("\u62df\u597d ", shown()); // the word's other alternative
        upToBar(); // the remote picks it on the bar
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("\u62df\u597d\u4e16\u754c", h.field.getText().toString());
    }

    /** Speech that ends on a chunk boundary (2 s: two full chunks) is still answered: its empty last chunk asks for the result. */
    @Test
    public void speechEndingOnChunkBoundaryIsRecognized() throws Exception {
        server.put(VoiceEndpoints.TEXT, "\u4f60\u597d");
        // Exactly two full chunks with no remainder, so only the empty closing chunk can ask for
        // the result.
        speak(32000);
        assertEquals("\u4f60\u597d", h.field.getText().toString());
    }

    /** The first voice key asks about network use; confirming it opens the voice panel. */
    @Test
    public void confirmedNetworkQuestionOpensVoicePanel() throws Exception {
        wifi();
        start();
        h.pressKey(983040 + 72); // the voice key, with the remote
        // With the network flag not set by this test, the voice key starts the question activity
        // rather than opening the panel; the intent it started is replayed to build that activity.
        android.content.Intent question = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        org.robolectric.Robolectric.buildActivity(ImeUserExperienceActivity.class, question).setup();
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(AppState.keymapPopup.isShowing());
    }

    /** A touch on the keyboard's popup window (the voice panel, the mode chooser). */
    static void touch(int x, int y) {
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Both events use time 0 and go straight to the shared popup window, bypassing the
            // keyboard view under it; the looper is idled after the pair.
            MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
            AppState.keymapPopup.dispatchTouchEvent(e);
            e.recycle();
        }
        ShadowLooper.idleMainLooper();
    }

    /** On Wi-Fi (network type 3) a reply the program cannot read (error -16) is told as the service being busy, not as a network fault. */
    @Test
    public void unreadableVoiceReplyOnWifiTellsServiceBusy() throws Exception {
        wifi();
        // Every request to /voice gets plain text the program cannot read as a result.
        server.on("/voice", r -> StandInServer.Reply.text("busy"));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] b, int off, int size, boolean blocking) {
                // Fills the whole request with the wave and always returns size, so this source
                // never runs dry and recording keeps going until the error.
                for (int i = off + 1; i < off + size; i += 4) {
                    b[i] = 0x10; // a loud square wave
                }
                return size;
            }
        });
        start();
        AppState.settings.setFlag(1802, true);
        h.tapKey(983040 + 72); // the voice key, by touch
        java.util.List<String> errors = java.util.Arrays.asList(com.baidu.input.pub.ResourceCache.reserveList);
        String tip = null;
        // Polls the panel's tipText through reflection for up to five seconds, stopping once it
        // matches one of the entries in reserveList.
        for (int i = 0; i < 500 && !errors.contains(tip); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            tip = ReflectionHelpers.getField(AppState.keymapPopup.handler, "tipText");
        }
        // Checks which entry is shown, not just that an error appeared: the one at index 1.
        assertEquals(errors.get(1), tip); // the service is busy (kind 0 would ask to check the network)
    }
}
