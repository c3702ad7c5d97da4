/*
 * Builds an activity holding one EditText, creates ImeService and binds it to that field as the
 * host would, then offers helpers that send remote keys, touches and layout passes to the service.
 * start must come first. It clears the process-wide AppState the previous service left behind and
 * remaps the storage directories. It then wires the input connection and shows the window. The
 * other helpers use the ime, field and softKeyboard it set up, and await is the shared wait for
 * work that finishes on other threads and posts to the main looper.
 */
package com.baidu.input_baidutv;

import android.app.Activity;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceCache;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Starts ImeService as the host does on a text field, and drives it with remote keys: the tests' one way in. */
public class ImeHarness {
    public EditText field;
    public EditorInfo editorInfo;
    public ImeService ime;
    /**
     * Stays -1 until the field's editor-action listener fires, then holds that action id.
     */
    public int editorAction = -1;
    /** Hands the key events the IME sends to the field, as the host does (Robolectric's window does not). */
    public boolean keysToField;
    /** The user has stopped the tutorial overlay (flag 1723), which otherwise comes up over the keyboard's first frame. */
    public boolean tutorialStopped = true;

    public ImeService start(int inputType) {
        return start(inputType, EditorInfo.IME_ACTION_UNSPECIFIED);
    }

    public ImeService start(int inputType, int imeOptions) {
        // On a device each service starts in a fresh process; the tests share one, so the
        // process-wide state the service keeps is cleared first.
        if (AppState.imeService != null) {  // a service has made the navigator, whose first load reads the screen's measures
            ReflectionHelpers.setStaticField(com.baidu.TvKeyNavigator.class, "instance", null);
        }
        ReflectionHelpers.setStaticField(com.baidu.input.ime.editor.WordActionDialog.class, "instance", null);
        AppState.keyboardMode = 0;
        AppState.imeEngine = null;
        // Replaced with a new array, so no flag an earlier test set carries over.
        AppState.stateFlags = new boolean[53];
        AppState.cloudState = 0;
        AppState.notiManager = null; // holds the previous test's context (and files path)
        AppState.mmReceiverRegistered = false;
        useCard();
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        field = new EditText(a);
        field.setInputType(inputType);
        field.setImeOptions(imeOptions);
        // Returning true marks the action as handled, so the field does nothing more with it.
        field.setOnEditorActionListener((v, actionId, e) -> {
            editorAction = actionId;
            return true;
        });
        a.setContentView(field);
        editorInfo = new EditorInfo();
        editorInfo.packageName = a.getPackageName();
        // Only create runs here; startInput and showWindow follow below in the host's order.
        ime = Robolectric.buildService(ImeService.class).create().get();
        // The host attaches a window token (InputMethod.attachToken); Robolectric has no display
        // area for it, so the token is handed to the input window directly.
        ReflectionHelpers.callInstanceMethod(ime.getWindow(), "setToken",
                ReflectionHelpers.ClassParameter.from(android.os.IBinder.class, new android.os.Binder()));
        // The field fills editorInfo from its input type and options here, before startInput hands
        // both to the service.
        android.view.inputmethod.InputConnection ic = field.onCreateInputConnection(editorInfo);
        if (keysToField) {
            // The second argument makes the wrapper mutable; keys the service sends are dispatched
            // straight into the field, on the same thread.
            ic = new android.view.inputmethod.InputConnectionWrapper(ic, true) {
                @Override
                public boolean sendKeyEvent(android.view.KeyEvent e) {
                    return field.dispatchKeyEvent(e);
                }
            };
        }
        ime.onCreateInputMethodInterface().startInput(ic, editorInfo);
        // Set after startInput and before showWindow, so it is in place for the window's first
        // frame.
        AppState.settings.setFlag(1723, tutorialStopped);
        ime.showWindow(true);
        // Measures and lays out the views at once, so the key bounds used by pressKey and tap are
        // valid immediately.
        layout();
        return ime;
    }

    /** A fresh process reads the settings at its first start, not the input mode a previous test saved there. */
    public static void freshSettings() {
        AppState.configChanged = true;
        AppState.settings = null;
    }

    /**
     * The device's storage card (the DIRS entries under "/sdcard/tvime/") is Robolectric's external storage here,
     * a fresh folder per test; call before the service or screen reads the table.
     */
    public static void useCard() {
        ResourceCache.loadResources(RuntimeEnvironment.getApplication(), false);
        String[] d = ResourceCache.dirs;
        for (int i = 0; i < d.length; i++) {
            // Example: an entry ending in /tvime/x becomes the external storage directory followed
            // by /tvime/x; entries without /tvime/ stay as they are.
            int at = d[i].indexOf("/tvime/");
            if (at >= 0) {
                d[i] = Environment.getExternalStorageDirectory() + d[i].substring(at);
            }
        }
    }

    /** The input window's layout pass, which Robolectric does not run for a service. */
    public void layout() {
        for (View v : new View[] {ime.candidateView, ime.softKeyboard}) {
            // A height spec of 0 is UNSPECIFIED with size 0, so each view chooses its own height
            // at the full screen width.
            v.measure(View.MeasureSpec.makeMeasureSpec(AppState.screenWidth, View.MeasureSpec.EXACTLY), 0);
            v.layout(0, 0, AppState.screenWidth, v.getMeasuredHeight());
        }
    }

    public void key(int code) {
        // Plain events with no device or source, unlike HardKeyboardTest.press; the return values
        // are ignored.
        ime.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        ime.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        ShadowLooper.idleMainLooper();
    }

    /** The keyboard's key that sends the given code (983040 + N runs the keyboard's action N). */
    public com.baidu.KeyLayout keyFor(int code) {
        // Null entries are skipped, and the first key with the code wins.
        for (com.baidu.KeyLayout k : ime.softKeyboard.keyMap.keys) {
            if (k != null && k.typeValue == code) {
                return k;
            }
        }
        throw new AssertionError("no key " + code);
    }

    /** Moves the remote's focus onto the key that sends the given code, then presses OK. */
    public void pressKey(int code) {
        android.graphics.Rect b = keyFor(code).bounds;
        android.graphics.Rect f = com.baidu.TvKeyNavigator.getInstance(ime).cursorRect;
        // At most 20 moves, each chosen from the cursor's current centre: rows first (down if
        // above, up if below), then columns; if 20 moves do not reach the key, OK is still pressed
        // wherever the cursor is.
        for (int i = 0; i < 20 && !b.contains(f.centerX(), f.centerY()); i++) {
            key(f.centerY() < b.top ? KeyEvent.KEYCODE_DPAD_DOWN : f.centerY() >= b.bottom ? KeyEvent.KEYCODE_DPAD_UP
                    : f.centerX() < b.left ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT);
        }
        key(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    /** Touches the key that sends the given code. */
    public void tapKey(int code) {
        android.graphics.Rect b = keyFor(code).bounds;
        tap(b.centerX(), b.centerY());
    }

    /** Touches the keyboard (its candidate strip at the top, then the keys) at a point. */
    public void tap(int x, int y) {
        ime.softKeyboard.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down at the same point, forming a plain tap.
        ime.softKeyboard.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Touches the candidate strip's icon (a candbar ICO item) that sends the given code. */
    public void tapBarIcon(int code) {
        ime.softKeyboard.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(AppState.screenWidth,
                Math.max(1, ime.softKeyboard.getHeight()), android.graphics.Bitmap.Config.ARGB_8888)));  // the host's frame shows the icons
        com.baidu.input.ime.cand.CandidateRenderer bar = ime.softKeyboard.candidateDrawer;
        // Starts at index 1, so item 0 is never matched; the tap lands at the centre of the
        // matching item's rectangle.
        for (int i = 1; i < bar.getItemRects().length; i++) {
            if (bar.imeContext.layout.getEntry(i).key == code) {
                tap(bar.getItemRects()[i].centerX(), bar.getItemRects()[i].centerY());
                return;
            }
        }
        throw new AssertionError("no bar icon " + code);
    }

    /** The host ends the input when the field goes away. */
    public void finish() {
        // Does nothing if start never ran.
        if (ime != null) {
            ime.onFinishInputView(true);
            ime.onFinishInput();
        }
    }

    /** Runs the main looper until the condition holds or gives a value (the program's threads post their results). */
    public static <T> T await(Callable<T> done) throws Exception {
        // Up to 200 rounds 50 ms apart, roughly ten seconds. A null or Boolean.FALSE result keeps
        // waiting, and any other value is returned, so a Boolean condition stops at true and other
        // callables stop at their first non-null value.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            T v = done.call();
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
