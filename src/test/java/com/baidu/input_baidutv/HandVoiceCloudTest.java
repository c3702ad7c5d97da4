package com.baidu.input_baidutv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.baidu.TvKeyNavigator;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.CoreString;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.NetworkEndpoints;
import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/** Handwriting, voice input and cloud candidates, through ImeService with the engine and server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class HandVoiceCloudTest {
    StandInServer server;
    EditText field;
    ImeService ime;

    @Before
    public void up() throws Exception {
        server = StandInServer.start();
    }

    @After
    public void down() {
        StandInServer.stop();
        if (ime != null) { // the host ends the input when the field goes away
            ime.onFinishInputView(true);
            ime.onFinishInput();
        }
    }

    /** Starts ImeService as ImeTypingTest does (fresh process state, window token, text field). */
    void start() throws Exception {
        Field nav = TvKeyNavigator.class.getDeclaredField("instance");
        nav.setAccessible(true);
        nav.set(null, null);
        AppState.keyboardMode = 0;
        AppState.imeEngine = null;
        AppState.stateFlags = new boolean[53];
        AppState.cloudState = 0;
        AppState.notiManager = null; // holds the previous test's context (and files path)
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        field = new EditText(a);
        field.setInputType(InputType.TYPE_CLASS_TEXT);
        a.setContentView(field);
        EditorInfo ei = new EditorInfo();
        ei.packageName = a.getPackageName();
        ime = Robolectric.buildService(ImeService.class).create().get();
        Method token = ime.getWindow().getClass().getDeclaredMethod("setToken", android.os.IBinder.class);
        token.setAccessible(true);
        token.invoke(ime.getWindow(), new android.os.Binder());
        ime.onCreateInputMethodInterface().startInput(field.onCreateInputConnection(ei), ei);
        ime.showWindow(true);
        for (android.view.View v : new android.view.View[] {ime.candidateView, ime.softKeyboard}) {
            // the input window's layout pass, which Robolectric does not run for a service
            v.measure(android.view.View.MeasureSpec.makeMeasureSpec(AppState.screenWidth, android.view.View.MeasureSpec.EXACTLY), 0);
            v.layout(0, 0, AppState.screenWidth, v.getMeasuredHeight());
        }
        server.pointProgram();
    }

    void key(int code) {
        ime.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        ime.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        ShadowLooper.idleMainLooper();
    }

    /** Types letters with the remote: moves the focus onto each letter's key, then OK. */
    void type(String letters) throws Exception {
        Field nav = TvKeyNavigator.class.getDeclaredField("instance");
        nav.setAccessible(true);
        for (char c : letters.toCharArray()) {
            for (com.baidu.KeyLayout k : ime.softKeyboard.keyMap.keys) {
                if (k != null && k.hintCode == c) {
                    for (int i = 0; i < 20; i++) {
                        android.graphics.Rect f = ((TvKeyNavigator) nav.get(null)).cursorRect;
                        int x = f.centerX(), y = f.centerY();
                        if (k.bounds.contains(x, y)) {
                            break;
                        }
                        key(y < k.bounds.top ? KeyEvent.KEYCODE_DPAD_DOWN : y >= k.bounds.bottom ? KeyEvent.KEYCODE_DPAD_UP
                                : x < k.bounds.left ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT);
                    }
                    key(KeyEvent.KEYCODE_DPAD_CENTER);
                }
            }
        }
    }

    /** Draws one frame of a view, as the host's next traversal would. */
    static void frame(android.view.View v) {
        v.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(AppState.screenWidth,
                AppState.screenHeight, android.graphics.Bitmap.Config.ARGB_8888)));
        ShadowLooper.idleMainLooper();
    }

    /** What the candidate bar shows. */
    String shown() {
        com.baidu.input.ime.cand.CandidateRenderer r = ime.candidateView.candler;
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < r.candidateCount; i++) {
            b.append(r.candidates[i].value).append(' ');
        }
        return b.toString();
    }

    /** The candidates the bar's page is filled with (CandidateView.getStrs) from the given source. */
    String bar(CoreString[] page, byte source) {
        ime.keyState.fillCandidates(page, source, 0);
        StringBuilder b = new StringBuilder();
        for (CoreString s : page) {
            b.append(s == null ? "-" : s.value).append(' ');
        }
        return b.toString();
    }

    /** Typing pinyin on Wi-Fi asks the cloud stand-in over UDP; its word joins the bar after the first. */
    @Test
    public void cloudCandidateJoinsTheBar() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .edit().putBoolean("CORRECTED", true).commit();
        AppState.configChanged = true; // as the settings screen leaves it
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // the client sends the engine's input buffer, upper case
        server.put(NetworkEndpoints.CLOUD, Collections.singletonMap("NIHAOMA", "\u4f60\u597d\u5417"));
        start();
        type("nihaoma");
        assertEquals("ni'hao'ma", field.getText().toString());
        for (int i = 0; i < 100 && AppState.cloudState != 2; i++) {
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue(bar(new CoreString[8], (byte) 1).startsWith("\u4f60\u597d \u4f60\u597d\u5417 \u4f60 "));
    }

    /** A stroke on the handwriting panel is recognized by the handwriting core; its candidates reach the bar; one is committed. */
    @Test
    public void handwritingStrokeIsRecognizedAndCommitted() throws Exception {
        start();
        AppState.settings.setFlag(1924, true); // the handwriting data was confirmed earlier (popup 8)
        // what the option menu's handwriting entry (code 9) does
        ime.editorState.setMode((byte) 37);
        ime.editorState.saveMode((byte) 37);
        ime.imeController.handleAction(118);
        ime.imeController.update();
        ShadowLooper.idleMainLooper();
        frame(ime.softKeyboard); // the keyboard's next frame shows the writing panel
        com.baidu.input.ime.HandWritingView hw = ime.softKeyboard.handWritingView;
        frame(hw);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) { // one stroke across: the core's "h" stroke
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + i * 20, action, 60 + i * 20, 80, 0);
            hw.dispatchTouchEvent(e);
            e.recycle();
        }
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("\u4e00 \u4e8c \u5341 ", bar(new CoreString[3], (byte) 4)); // 一 二 十
        assertEquals("\u4e00 ", shown());
        assertEquals(0, BaseInputConnection.getComposingSpanStart(field.getText()));
        ime.candidateView.submit(0); // the bar's pick
        ShadowLooper.idleMainLooper();
        assertEquals("\u4e00", field.getText().toString());
        assertEquals(-1, BaseInputConnection.getComposingSpanStart(field.getText()));
    }
}
