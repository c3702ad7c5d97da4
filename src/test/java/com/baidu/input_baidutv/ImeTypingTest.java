package com.baidu.input_baidutv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import com.baidu.TvKeyNavigator;
import com.baidu.input.pub.AppState;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The IME's typing jobs, driven through ImeService with remote keys and touches. */
@RunWith(RobolectricTestRunner.class)
public class ImeTypingTest {
    EditText field;
    ImeService ime;
    int editorAction = -1;

    /** Starts ImeService as the host does, binds it to a text field and shows the keyboard. */
    ImeService start(int inputType) throws Exception {
        return start(inputType, EditorInfo.IME_ACTION_UNSPECIFIED);
    }

    ImeService start(int inputType, int imeOptions) throws Exception {
        // On a device each service starts in a fresh process; the tests share one, so the
        // process-wide state the service keeps is cleared first.
        Field nav = TvKeyNavigator.class.getDeclaredField("instance");
        nav.setAccessible(true);
        nav.set(null, null);
        AppState.keyboardMode = 0;
        AppState.imeEngine = null;
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        field = new EditText(a);
        field.setInputType(inputType);
        field.setImeOptions(imeOptions);
        field.setOnEditorActionListener((v, actionId, e) -> {
            editorAction = actionId;
            return true;
        });
        a.setContentView(field);
        EditorInfo ei = new EditorInfo();
        ei.packageName = a.getPackageName();
        ime = Robolectric.buildService(ImeService.class).create().get();
        InputMethod im = ime.onCreateInputMethodInterface();
        // The host attaches a window token (InputMethod.attachToken); Robolectric has no display
        // area for it, so the token is handed to the input window directly.
        Method token = ime.getWindow().getClass().getDeclaredMethod("setToken", android.os.IBinder.class);
        token.setAccessible(true);
        token.invoke(ime.getWindow(), new android.os.Binder());
        im.startInput(field.onCreateInputConnection(ei), ei);
        ime.showWindow(true);
        return ime;
    }

    void key(int code) {
        ime.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        ime.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void remoteTypesPinyinOnTheSoftKeyboard() throws Exception {
        start(InputType.TYPE_CLASS_TEXT);
        assertTrue(ime.softKeyboard.isShown());
        key(KeyEvent.KEYCODE_DPAD_RIGHT);                   // focus q -> w
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        for (int i = 0; i < 7; i++) {
            key(KeyEvent.KEYCODE_DPAD_RIGHT);               // -> o
        }
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("wo", field.getText().toString());     // composing text in the editor
        assertTrue(ime.keyState.candidateTotal > 0);
        assertTrue(AppState.candidateShown);                // the keyboard's candidate strip
        assertEquals("我", ime.softKeyboard.candidateDrawer.candidates[0].value);
    }

    @Test
    public void englishKeySwitchesLayoutAndTypesLetters() throws Exception {
        start(InputType.TYPE_CLASS_TEXT);
        for (int i = 0; i < 3; i++) {
            key(KeyEvent.KEYCODE_DPAD_DOWN);                // q -> a -> z -> 123
        }
        for (int i = 0; i < 3; i++) {
            key(KeyEvent.KEYCODE_DPAD_RIGHT);               // -> sym -> space -> EN
        }
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(17, ime.editorState.mode);
        assertEquals(4, ime.softKeyboard.keyMap.layoutType);  // the English keymap is loaded
        key(KeyEvent.KEYCODE_DPAD_CENTER);                  // focus starts on q
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("qw", field.getText().toString().toLowerCase());
    }

    @Test
    public void backDeletesComposingThenHidesTheKeyboard() throws Exception {
        start(InputType.TYPE_CLASS_TEXT);
        key(KeyEvent.KEYCODE_DPAD_CENTER);                  // q
        key(KeyEvent.KEYCODE_DPAD_CENTER);                  // q
        assertEquals("qq", field.getText().toString().replace("'", ""));
        key(KeyEvent.KEYCODE_BACK);                         // deletes the last composing key
        assertEquals("q", field.getText().toString());
        key(KeyEvent.KEYCODE_BACK);
        assertEquals("", field.getText().toString());
        assertTrue(ime.isInputViewShown());
        key(KeyEvent.KEYCODE_BACK);                         // nothing left: the keyboard hides
        assertFalse(ime.isInputViewShown());
        assertEquals(0, AppState.keyboardMode);
    }

    @Test
    public void numberKeySwitchesToTheNumberLayout() throws Exception {
        start(InputType.TYPE_CLASS_TEXT);
        for (int i = 0; i < 3; i++) {
            key(KeyEvent.KEYCODE_DPAD_DOWN);                // q -> a -> z -> 123
        }
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(49, ime.editorState.mode);
        assertEquals(7, ime.softKeyboard.keyMap.layoutType);  // the number keymap is loaded
    }

    @Test
    public void enterKeyRunsTheEditorAction() throws Exception {
        start(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_SEARCH);
        for (int i = 0; i < 3; i++) {
            key(KeyEvent.KEYCODE_DPAD_DOWN);                // q -> a -> z -> 123
        }
        for (int i = 0; i < 4; i++) {
            key(KeyEvent.KEYCODE_DPAD_RIGHT);               // -> sym -> space -> EN -> enter
        }
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(EditorInfo.IME_ACTION_SEARCH, editorAction);
    }

    /**
     * Draws the keyboard as the window shows it into target/ime-keyboard.png; also the start
     * command: mvn test -Dtest=ImeTypingTest#drawsKeyboardToPng
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void drawsKeyboardToPng() throws Exception {
        start(InputType.TYPE_CLASS_TEXT);
        View[] parts = {ime.candidateView, ime.softKeyboard};
        int w = AppState.screenWidth, h = 0;
        for (View v : parts) {
            v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), 0);
            v.layout(0, 0, w, v.getMeasuredHeight());
            h += v.getHeight();
        }
        Bitmap shot = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(shot);
        for (View v : parts) {
            v.draw(c);
            c.translate(0, v.getHeight());
        }
        try (FileOutputStream os = new FileOutputStream(new File("target/ime-keyboard.png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        int label = 0;
        for (int x = 0; x < w; x++) {
            label += Color.red(shot.getPixel(x, h - ime.softKeyboard.getHeight() + 65)) > 200 ? 1 : 0;
        }
        assertTrue(Color.alpha(shot.getPixel(4, h - 4)) == 255 && label > 0);   // keys with their labels
    }
}
