/*
 * Drives each kind of the multimedia screen end to end under Robolectric: the keyboard types the
 * kind's word, the candidate strip's media entry opens the screen, and each test then works the
 * screen and checks what reached StandInServer or came back into the editor. The helpers form one
 * path: open starts the server and the IME, and confirmTraffic turns the intent the IME started
 * into a live ImeMultiMediaActivity. completeAndUpload, result and shared then read back the
 * broadcast, the uploaded bytes or the share intent. Network work answers on other threads, so
 * waitFor polls while advancing the main looper, and frame draws by hand whatever a check depends
 * on.
 */
package com.baidu.input_baidutv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.baidu.TvKeyNavigator;
import com.baidu.input.ime.cand.CandidateRenderer;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceCache;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import standin.MediaEndpoints;
import standin.StandInServer;

/** The multimedia screen as the keyboard opens it, one test per kind, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MultimediaTest {
    /**
     * JUnit builds a new instance for every test, so each test gets a fresh harness; server is set
     * only by open, and stays null in tests that never call it.
     */
    ImeHarness h = new ImeHarness();
    StandInServer server;

    @After
    public void stopServer() {
        // Runs after every test, including the one that never starts a server, so no server state
        // carries into the next test.
        StandInServer.stop();
    }

    /**
     * The keyboard's word for each kind of the multimedia screen (assets/mmkeyseg), as pinyin and as text. The
     * entry of kinds 4 and 7 has no icon (ImeInputSession.getModeCmd), so it lays out empty; the remote still takes it.
     */
    static final String[][] WORDS = {null, {"weizhi", "\u4f4d\u7f6e"}, {"tupian", "\u56fe\u7247"},
            {"luyin", "\u5f55\u97f3"}, {"erweima", "\u4e8c\u7ef4\u7801"}, {"tuya", "\u6d82\u9e26"},
            {"shouxie", "\u624b\u5199"}, {"zhufu", "\u795d\u798f"}};

    /** Types letters on the soft keyboard: by touch, or with the remote (moves the focus onto each key, then OK). */
    void type(String letters, boolean touch) {
        // One key action per letter, so a word of five letters makes five taps or five remote key
        // presses.
        for (char c : letters.toCharArray()) {
            if (touch) {
                h.tapKey(c);
            } else {
                h.pressKey(c);
            }
        }
    }

    /** The display draws the keyboard (its candidate strip too), then OK picks the strip's focused first item. */
    void pickFirst() {
        // The canvas is as wide as the screen and 400 pixels high; the keyboard is drawn before OK
        // so the strip has been drawn first, as it would be on a real display.
        h.ime.softKeyboard.draw(new Canvas(Bitmap.createBitmap(AppState.screenWidth, 400, Bitmap.Config.ARGB_8888)));
        h.key(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    /**
     * Starts the IME on a text field (as the host does), types the kind's word (by touch or with the remote) and
     * picks it with the remote: the candidate strip then offers the multimedia entry first, and OK on it opens the
     * screen of the kind. The keyboard asks about data traffic first; confirming opens the screen, built here from
     * the intent the IME started.
     */
    ImeMultiMediaActivity open(int kind, boolean touch) throws Exception {
        // Every open starts its own server and points the program at it, before the IME starts.
        server = StandInServer.start();
        server.pointProgram();
        h.start(InputType.TYPE_CLASS_TEXT);
        type(WORDS[kind][0], touch);
        // Presses up until the navigator reports mode 1; if the strip never took the focus this
        // loop would not end.
        while (TvKeyNavigator.getInstance(h.ime).getMode() != 1) {
            h.key(KeyEvent.KEYCODE_DPAD_UP);                // up from the keys: the strip takes the focus
        }
        CandidateRenderer strip = h.ime.softKeyboard.candidateDrawer;
        // The word typed must be the strip's first candidate before it is picked.
        assertEquals(WORDS[kind][1], strip.candidates[0].value);
        pickFirst();
        // The first OK commits the word into the field; after that the strip's first item is the
        // media entry, so the second OK opens the screen.
        assertEquals(WORDS[kind][1], h.field.getText().toString());
        assertEquals(-14, strip.candidates[0].index);       // the media entry
        pickFirst();
        return confirmTraffic(WORDS[kind][1]);
    }

    /**
     * The first time, the keyboard asks about data traffic; confirming opens the screen. The editor keeps its text
     * and a placeholder while the screen is up.
     */
    ImeMultiMediaActivity confirmTraffic(String text) {
        // The intent is read from the IME's shadow; when the traffic prompt comes first, this
        // holds that prompt and not the screen itself.
        Intent i = shadowOf(h.ime).getNextStartedActivity();
        if (i.getComponent().getClassName().equals(ImeUserExperienceActivity.class.getName())) {
            // The prompt's positive button is clicked and the looper idled so the screen's intent
            // is queued; then the next intent is read again.
            Robolectric.buildActivity(ImeUserExperienceActivity.class, i).setup();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            i = shadowOf(h.ime).getNextStartedActivity();
        }
        // The placeholder is one ideographic space after the word, so for kind 3 the field holds
        // the word followed by U+3000.
        assertEquals(text + "\u3000", h.field.getText().toString());
        // the screen runs in its own process (":mm"), where the keyboard's state is not set
        AppState.keyboardMode = 0;
        return Robolectric.buildActivity(ImeMultiMediaActivity.class, i).setup().get();
    }

    ImeMultiMediaActivity open(int kind) throws Exception {
        return open(kind, false);
    }

    /** Runs the main looper (clock included) until the condition holds (network tasks answer on their own threads). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds, each moving the looper clock 100 ms and sleeping 20 ms: about 10 s
        // of real time and 50 s of looper time before the final assert fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The display draws a frame (Robolectric lays views out but draws nothing by itself). */
    static void frame(Activity a) {
        // Draws at the decor view's laid-out size, so it must follow setup; a view of zero width
        // or height would fail at bitmap creation.
        View root = a.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** The result the screen broadcast to the IME, or null. */
    static Intent result() {
        // Returns the first broadcast with that action; broadcasts pile up over the test, so later
        // calls keep returning that same first one.
        for (Intent b : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if ("com.baidu.input.mm".equals(b.getAction()))
                return b;
        return null;
    }

    /** Completes the screen and returns the file the server keeps under the short link sent to the IME. */
    byte[] completeAndUpload(ImeMultiMediaActivity mm) throws Exception {
        // The link is the broadcast's "url" extra and must sit under the server's mm/ path; its
        // last segment keys the file store, so for a link ending in mm/123 the file kept under
        // "123" is returned.
        mm.findViewById(R.id.bt_complete).performClick();
        waitFor(() -> result() != null);
        String url = result().getStringExtra("url");
        assertTrue(url, url.startsWith(server.base() + "mm/"));
        Map<String, byte[]> files = server.get(MediaEndpoints.FILES);
        return files.get(url.substring(url.lastIndexOf('/') + 1));
    }

    @Test
    public void geoSearchLocatesMapsAndUploads() throws Exception {
        ImeMultiMediaActivity mm = geoSearch(new String[][] {{"Tower", "Main street 1", "116.401", "39.901"}}, "Tower");
        // the display keeps drawing: the one place found is taken and its map fetched
        waitForMap(mm);
        // The geo upload is stored encrypted, so it is decrypted with the app's own cipher; the
        // center comes from the place row, not from the access point's coarser location.
        String shared = new String(AppState.cipher.decryptAes(completeAndUpload(mm)));
        assertTrue(shared, shared.startsWith("micimetitle=Tower") && shared.contains("center=116.401,39.901&"));
    }

    /** Opens the geo kind where the device's one access point is known and searches the places named by the text. */
    ImeMultiMediaActivity geoSearch(String[][] places, String text) throws Exception {
        // A single scan result with a fixed BSSID and a strong level; the APS table keys it
        // without colons, which is how the lookup below must find it.
        ScanResult ap = new ScanResult();
        ap.BSSID = "00:11:22:33:44:55";
        ap.level = -50;
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
                .setScanResults(Collections.singletonList(ap));
        ImeMultiMediaActivity mm = open(1);
        // The location tables are put in only after the screen is up, before the dialog choice
        // that searches.
        server.put(MediaEndpoints.APS, Collections.singletonMap("001122334455", "116.40,39.90"));
        server.put(MediaEndpoints.PLACES, places);
        assertEquals("选择位置", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // search a place
        search(mm, text);
        return mm;
    }

    /** The display keeps drawing until the picked place's map is fetched. */
    void waitForMap(ImeMultiMediaActivity mm) throws InterruptedException {
        // The map counts as fetched only when geo.jpg is on disk and the server has seen a /map
        // request; one more idle then lets work posted on the main thread run.
        File map = new File(ResourceCache.dirs[39] + "geo.jpg");
        waitFor(() -> {
            frame(mm);
            return map.exists() && server.lastRequest("/map") != null;
        });
        ShadowLooper.idleMainLooper();
    }

    /** The search box of the geo screen takes the text; its result goes back to the screen. */
    static void search(ImeMultiMediaActivity mm, String text) {
        // Takes the search box the screen started for a result, runs it as its own activity, fires
        // the search action and hands its result code and intent back to the screen, as the system
        // would.
        ShadowActivity.IntentForResult search = shadowOf(mm).getNextStartedActivityForResult();
        ImeSearchActivity box = Robolectric.buildActivity(ImeSearchActivity.class, search.intent).setup().get();
        box.inputView.setText(text);
        box.onEditorAction(box.inputView, EditorInfo.IME_ACTION_SEARCH, null);
        shadowOf(mm).receiveResult(search.intent, shadowOf(box).getResultCode(), shadowOf(box).getResultIntent());
    }

    /** A place whose name holds '&': the label asked for and shared is its whole name and address. */
    @Test
    public void geoPlaceWithAmpersandKeepsItsLabel() throws Exception {
        ImeMultiMediaActivity mm = geoSearch(new String[][] {{"Bread & Tea", "Main street 1", "116.401", "39.901"}},
                "Bread");
        waitForMap(mm);
        // URLEncoder turns the label into Bread+%26+Tea%0AMain+street+1, so the '&' cannot end the
        // micimetitle parameter early; the match runs up to the '&' that really ends it.
        String shared = new String(AppState.cipher.decryptAes(completeAndUpload(mm)));
        assertTrue(shared, shared.startsWith("micimetitle="
                + java.net.URLEncoder.encode("Bread & Tea\nMain street 1", "UTF-8") + "&"));
    }

    /** A share whose upload fails shows its error once; the next search's places are then offered. */
    @Test
    public void geoSearchAfterAFailedShareOffersItsPlaces() throws Exception {
        ImeMultiMediaActivity mm = geoSearch(new String[][] {{"Tower", "Main street 1", "116.401", "39.901"},
                {"Bridge", "River road 2", "116.402", "39.902"}}, "Tower");
        waitForMap(mm);
        // Only uploads fail from here on; the map and places still answer.
        server.on("/mm/upload", r -> StandInServer.Reply.status(500)); // the upload fails
        mm.findViewById(R.id.bt_share).performClick();
        // Frames keep being drawn while waiting, because the screen runs its steps while it draws;
        // the wait ends once the showing dialog holds message 8 of the screen's table.
        waitFor(() -> {
            frame(mm);
            android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d.isShowing() && ImeMultiMediaActivity.stringTable[8].equals(shadowOf(d).getMessage().toString());
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // 关闭
        // Remembered so the wait below can tell the next chooser apart from this closed dialog.
        android.app.AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        // The geo view and its button rectangles are private, so they are read by reflection;
        // rectangle 0 is the search button tapped here.
        View geo = (View) ReflectionHelpers.getField(mm, "mediaView");
        android.graphics.Rect searchButton = ReflectionHelpers.<android.graphics.Rect[]>getField(geo, "buttonRects")[0];
        tap(geo, searchButton.centerX(), searchButton.centerY());
        search(mm, "r");                                    // both places hold an r
        waitFor(() -> {                                     // a progress dialog may come first
            frame(mm);
            android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != failed && "选择位置".equals(String.valueOf(shadowOf(d).getTitle()));
        });
        android.app.AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // Both places match the search, so the chooser lists two items.
        assertEquals(2, chooser.getListView().getAdapter().getCount());
    }

    @Test
    public void pickImageFromCameraUploadsIt() throws Exception {
        ImeMultiMediaActivity mm = open(2);
        assertEquals("选择图片", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Item 0 of the picture menu starts the camera for a result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // camera
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult shot = shadowOf(mm).getNextStartedActivityForResult();
        // the camera app writes its photo where it was asked to
        android.net.Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A 64x48 black image written as JPEG with the desktop ImageIO, since the test runs on the
        // JVM; the result comes back with no data intent, so the screen must read the file it
        // named.
        java.awt.image.BufferedImage photo = new java.awt.image.BufferedImage(64, 48,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        ImageIO.write(photo, "jpg", new File(out.getPath()));
        shadowOf(mm).receiveResult(shot.intent, Activity.RESULT_OK, null);
        byte[] jpeg = completeAndUpload(mm);
        // The upload's type parameter matches the kind, 2 here and 3 for the voice clip.
        assertEquals("2", server.lastRequest("/mm/upload").param("type"));
        assertTrue(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth() > 0);
    }

    @Test
    public void voiceClipTypedForOnTheKeyboardComesBackIntoTheEditor() throws Exception {
        // This one kind is typed by touch, so both ways of typing reach the screen.
        ImeMultiMediaActivity mm = open(3, true);
        mm.findViewById(R.id.bt_complete).performClick(); // record
        // the microphone: Robolectric's MediaRecorder writes nothing, so the test fills the file it was given
        byte[] clip = new byte[600];
        // A fixed seed gives the same 600 bytes each run; the upload must equal them byte for
        // byte.
        new java.util.Random(3).nextBytes(clip);
        Files.write(new File(ResourceCache.dirs[39] + "recorder.amr").toPath(), clip);
        mm.findViewById(R.id.bt_complete).performClick(); // stop
        assertArrayEquals(clip, completeAndUpload(mm));
        assertEquals("3", server.lastRequest("/mm/upload").param("type"));
        // the editor gets the keyboard back: the clip's link and its code take the placeholder's place
        ShadowLooper.idleMainLooper();
        // Starting input again and showing the window is how the IME gets the editor back; only
        // then does it take in the screen's result.
        h.ime.onCreateInputMethodInterface().startInput(h.field.onCreateInputConnection(h.editorInfo), h.editorInfo);
        h.ime.showWindow(true);
        assertEquals(WORDS[3][1] + result().getStringExtra("url") + result().getStringExtra("verify_code"),
                h.field.getText().toString());
    }

    /** Back while recording asks first; leaving then takes the placeholder out of the editor. */
    @Test
    public void backWhileRecordingLeavesTheEditorAsItWas() throws Exception {
        ImeMultiMediaActivity mm = open(3);
        mm.findViewById(R.id.bt_complete).performClick(); // record
        // The back key goes to the screen while it records, which asks first; the positive button
        // confirms leaving.
        mm.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(mm.isFinishing());
        h.ime.onCreateInputMethodInterface().startInput(h.field.onCreateInputConnection(h.editorInfo), h.editorInfo);
        h.ime.showWindow(true);
        // After leaving, only the typed word is left: the placeholder is gone and nothing was
        // added.
        assertEquals(WORDS[3][1], h.field.getText().toString());
    }

    /** The private setting's link: the checked choice names the setting in force; choosing public uploads without a code. */
    @Test
    public void privateSettingIsChosenOnItsLink() throws Exception {
        ImeMultiMediaActivity mm = open(3);
        android.widget.TextView link = mm.findViewById(R.id.bt_private);
        assertEquals("\u79c1\u5bc6\u8bbe\u7f6e", link.getText().toString());
        link.performClick();
        android.widget.RadioGroup choices = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.private_radio);
        android.widget.RadioButton on = choices.findViewById(choices.getCheckedRadioButtonId());
        assertEquals("\u79c1\u5bc6", on.getText().toString());         // private, the default
        // The two choices sit side by side, so XOR with 1 flips index 0 to 1 or 1 to 0 and yields
        // the one not checked.
        android.widget.RadioButton open = (android.widget.RadioButton) choices.getChildAt(choices.indexOfChild(on) ^ 1);
        assertEquals("\u516c\u5f00", open.getText().toString());
        open.setChecked(true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        mm.findViewById(R.id.bt_complete).performClick(); // record
        // 600 zero bytes are enough here; only the upload's parameters are checked.
        Files.write(new File(ResourceCache.dirs[39] + "recorder.amr").toPath(), new byte[600]);
        mm.findViewById(R.id.bt_complete).performClick(); // stop
        completeAndUpload(mm);
        // With the public choice made before recording, the upload's verifycode parameter is "0".
        assertEquals("0", server.lastRequest("/mm/upload").param("verifycode"));
    }

    @Test
    public void theNextWordTypedDropsTheMediaEntry() {
        // No server and no screen: this test only checks the candidate strip.
        h.start(InputType.TYPE_CLASS_TEXT);
        type(WORDS[3][0], false);
        while (TvKeyNavigator.getInstance(h.ime).getMode() != 1) {
            h.key(KeyEvent.KEYCODE_DPAD_UP);
        }
        // OK on the word commits it, and the strip then offers the media entry after it.
        pickFirst();                                        // the entry shows after the word
        // Down takes the focus from the strip back to the keys, so the next letters are typed.
        h.key(KeyEvent.KEYCODE_DPAD_DOWN);
        type("wo", false);
        CandidateRenderer strip = h.ime.softKeyboard.candidateDrawer;
        // The strip's first two candidates are joined with a space, so any media entry still first
        // would show up in the string.
        assertEquals("\u6211 \u63e1", strip.candidates[0].value + " " + strip.candidates[1].value);
    }

    /** Opens a graffiti kind and draws one stroke across its canvas. */
    ImeMultiMediaActivity openAndDraw(int kind) throws Exception {
        ImeMultiMediaActivity mm = open(kind);
        // Idling and drawing once gives the canvas its size before the stroke uses it.
        ShadowLooper.idleMainLooper();
        frame(mm);
        // The canvas is the content layout's first child; y holds its height.
        View graf = ((ViewGroup) mm.findViewById(R.id.contentlayout)).getChildAt(0);
        long t = android.os.SystemClock.uptimeMillis();
        int w = graf.getWidth(), y = graf.getHeight();
        // Actions 0, 2 and 1 are down, move and up: from a third of the way in to the center, then
        // down to two thirds of the height, 50 ms apart.
        graf.dispatchTouchEvent(MotionEvent.obtain(t, t, 0, w / 3, y / 3, 0));
        graf.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, 2, w / 2, y / 2, 0));
        graf.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, 1, w / 2, y * 2 / 3, 0));
        frame(mm);
        return mm;
    }

    @Test
    public void handwrittenGraffitiIsUploaded() throws Exception {
        byte[] jpeg = completeAndUpload(openAndDraw(6));
        assertTrue(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth() > 0);
    }

    /** The handwriting screen's second tab (text with emoticons, from the emoji list's entries 16-31). */
    @Test
    public void handwritingEmoticonTabIsUploaded() throws Exception {
        ImeMultiMediaActivity mm = openAndDraw(6);
        View tabs = mm.findViewById(R.id.arrView);
        // Three quarters of the width lands in the right half of the tab strip, on the second tab.
        tap(tabs, tabs.getWidth() * 3 / 4, tabs.getHeight() / 2);
        frame(mm);
        byte[] jpeg = completeAndUpload(mm);
        // Checked after the upload, so the drawing uploaded was made in the emoticon mode.
        assertTrue(ReflectionHelpers.getField(((ViewGroup) mm.findViewById(R.id.contentlayout)).getChildAt(0),
                "currentMode") instanceof com.baidu.input.multimedia.graffiti.EmoticonTable);
        assertTrue(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth() > 0);
    }

    /** The in-app share screen (key 9) the multimedia screen has started since the last call, or null. */
    static Intent shared() {
        // Drains the started-activity queue until it finds key 9; every intent before it is
        // consumed, which is why tests call this once before acting, to clear earlier starts.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            if (i.getByteExtra("key", (byte) 0) == 9)
                return i;
        return null;
    }

    static void tap(View v, int x, int y) {
        long t = android.os.SystemClock.uptimeMillis();
        // Down then up at the same point 50 ms apart, with no move between them.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, 0, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, 1, x, y, 0));
    }

    @Test
    public void pictureGraffitiIsSharedAndUploaded() throws Exception {
        ImeMultiMediaActivity mm = openAndDraw(5);
        // Clears started activities first, so only a share made by the click below can match.
        shared();
        assertEquals("\u5206\u4eab", ((android.widget.Button) mm.findViewById(R.id.bt_share)).getText().toString());
        mm.findViewById(R.id.bt_share).performClick(); // uploads the drawing, then offers its link
        Intent[] share = new Intent[1];
        // The holder array lets the lambda keep the intent once found; shared consumes what it
        // reads, so a second call would lose it.
        waitFor(() -> share[0] != null || (share[0] = shared()) != null);
        String link = share[0].getStringExtra(Intent.EXTRA_TEXT);
        // The digits after /mm/ in the shared text key the uploaded file on the server.
        byte[] jpeg = server.<Map<String, byte[]>>get(MediaEndpoints.FILES).get(link.replaceAll(".*/mm/(\\d+).*", "$1"));
        assertTrue(link, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth() > 0);
        // Waits for the screen's clickEnabled flag before completing; the complete below depends
        // on the share's upload having ended.
        waitFor(() -> org.robolectric.util.ReflectionHelpers.<Boolean>getField(mm, "clickEnabled")); // the share's upload has ended on its thread
        completeAndUpload(mm);
        // The title sent back to the IME is the word of kind 5.
        assertEquals("\u6d82\u9e26", result().getStringExtra("til_str"));
    }

    /** The picture graffiti's background tool: its menu's first item takes a photo. */
    @Test
    public void pictureGraffitiBackgroundFromCamera() throws Exception {
        ImeMultiMediaActivity mm = open(5);
        ShadowLooper.idleMainLooper();
        frame(mm);
        com.baidu.input.multimedia.graffiti.GrafView graf = (com.baidu.input.multimedia.graffiti.GrafView)
                ((ViewGroup) mm.findViewById(R.id.contentlayout)).getChildAt(0);
        // Tool rectangles are kept relative to the bottom bar, so the tap's y is moved down by the
        // canvas height less the bar height.
        android.graphics.Rect tool = graf.toolRects[2];
        tap(graf, tool.centerX(), graf.getHeight() - graf.bottomBarHeight + tool.centerY());
        android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("拍照", menu.getListView().getAdapter().getItem(0));
        shadowOf(menu).clickOnItem(0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(mm).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the card's vertical text is laid out from real font metrics
    public void blessingCardIsFetchedSavedAndShared() throws Exception {
        ImeMultiMediaActivity mm = openAndDraw(7); // the first stroke turns the guide's page
        // The blessing row holds title, text and share text; the last column is what the share
        // must carry.
        server.put(MediaEndpoints.BLESSINGS, new String[][] {{"Spring", "Happy spring to you", "A card for you"}});
        View graf = ((ViewGroup) mm.findViewById(R.id.contentlayout)).getChildAt(0);
        Object card = ReflectionHelpers.getField(graf, "currentMode");
        // The card's title area is kept in a private shareRect; a tap there fetches a new
        // blessing.
        android.graphics.Rect title = ReflectionHelpers.getField(card, "shareRect");
        tap(graf, title.centerX(), title.centerY()); // a new blessing from the server
        waitFor(() -> {
            android.widget.PopupWindow p = ReflectionHelpers.getField(card, "helpPopup");
            return p != null && p.isShowing();
        });
        View help = ReflectionHelpers.getField(card, "helpView");
        // The help view is drawn by hand, since nothing draws it under Robolectric.
        help.draw(new Canvas(Bitmap.createBitmap(help.getWidth(), help.getHeight(), Bitmap.Config.ARGB_8888)));
        shared();
        mm.findViewById(R.id.bt_complete).performClick();
        Intent share = shared();
        assertEquals("A card for you", share.getStringExtra(Intent.EXTRA_TEXT));
        File saved = new File(((android.net.Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The shared image must be a saved, non-empty file under directory 54 of the resource
        // cache.
        assertTrue(saved.toString(), saved.getPath().startsWith(ResourceCache.dirs[54]) && saved.length() > 0);
    }

    /** The title touched with no blessing on the server: dialog 8 says so; after 关闭, with one back, the title fetches it and 完成 shares the card. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void blessingScreenWorksAfterAFailedFetch() throws Exception {
        ImeMultiMediaActivity mm = openAndDraw(7);
        View graf = ((ViewGroup) mm.findViewById(R.id.contentlayout)).getChildAt(0);
        Object card = ReflectionHelpers.getField(graf, "currentMode");
        android.graphics.Rect title = ReflectionHelpers.getField(card, "shareRect");
        // No blessing has been put on the server yet, so this fetch fails.
        tap(graf, title.centerX(), title.centerY()); // no blessing on the server
        // Waits on the card's taskDone flag rather than on a dialog, so the failure dialog read
        // next is already up.
        waitFor(() -> ReflectionHelpers.<Boolean>getField(card, "taskDone"));
        android.app.AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("\u83b7\u53d6\u795d\u798f\u5931\u8d25", shadowOf(failed).getMessage().toString()); // 获取祝福失败
        failed.getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // 关闭
        // The same row as the test above, put only after the failure is closed, so the second tap
        // succeeds.
        server.put(MediaEndpoints.BLESSINGS, new String[][] {{"Spring", "Happy spring to you", "A card for you"}});
        tap(graf, title.centerX(), title.centerY());
        waitFor(() -> ReflectionHelpers.<android.widget.PopupWindow>getField(card, "helpPopup").isShowing());
        View help = ReflectionHelpers.getField(card, "helpView");
        help.draw(new Canvas(Bitmap.createBitmap(help.getWidth(), help.getHeight(), Bitmap.Config.ARGB_8888)));
        shared();
        mm.findViewById(R.id.bt_complete).performClick();
        assertEquals("A card for you", shared().getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The Y plane of a camera frame (w x h) with a QR code (ZXing's encoder) in its middle. */
    static byte[] qrFrame(String text, int w, int h) throws Exception {
        // ZXing's encoder with a UTF-8 hint, so text outside ASCII is encoded as UTF-8 bytes.
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        // A YUV 4:2:0 frame is w*h luma bytes plus half as many chroma bytes; 255 makes all of it
        // white, and only the luma plane gets the code.
        byte[] frame = new byte[w * h * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < 200; y++)
            for (int x = 0; x < 200; x++)
                if (qr.get(x, y))
                    frame[(y + (h - 200) / 2) * w + x + (w - 200) / 2] = 0;
        return frame;
    }

    /** Opens the QR kind; the camera sees a code with the text; the screen the capture hands it to. */
    ImeMultiMediaActivity scan(String text) throws Exception {
        ImeMultiMediaActivity mm = open(4);
        // With nothing scanned yet, the complete button starts the capture screen instead of
        // finishing.
        mm.findViewById(R.id.bt_complete).performClick(); // nothing scanned yet: opens the capture screen
        ImeCaptureActivity ca = Robolectric.buildActivity(ImeCaptureActivity.class,
                shadowOf(mm).getNextStartedActivity()).setup().get();
        SurfaceHolder holder = ((SurfaceView) ca.findViewById(R.id.preview_view)).getHolder();
        // The fake holder does not call back by itself, so each callback is told the surface was
        // created and then sized 640x480, as a real surface would.
        for (SurfaceHolder.Callback cb : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
            cb.surfaceCreated(holder);
            cb.surfaceChanged(holder, 17, 640, 480);
        }
        ShadowLooper.idleMainLooper();
        // The camera is read by reflection from the capture screen's camera manager; the frame is
        // built at its actual preview size, not at the surface's.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(ca, "cameraManager"), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(qrFrame(text, size.width, size.height));
        ShadowLooper.idleMainLooper();
        // After the decode the capture screen starts the multimedia screen again with the scanned
        // text, and that intent builds the screen returned.
        return Robolectric.buildActivity(ImeMultiMediaActivity.class, shadowOf(ca).getNextStartedActivity()).setup().get();
    }

    @Test
    public void qrScanTextIsCommittedIntoTheEditor() throws Exception {
        ImeMultiMediaActivity mm = scan("http://localhost/tv?q=\u4f60\u597d");
        mm.findViewById(R.id.bt_complete).performClick();
        ShadowLooper.idleMainLooper();
        // the editor gets the keyboard back: the text takes the placeholder's place
        h.ime.onCreateInputMethodInterface().startInput(h.field.onCreateInputConnection(h.editorInfo), h.editorInfo);
        h.ime.showWindow(true);
        // The scanned text takes the placeholder's place after the word, with its query unchanged.
        assertEquals(WORDS[4][1] + "http://localhost/tv?q=\u4f60\u597d", h.field.getText().toString());
    }

    /** A scanned theme link is downloaded by the update screen, with the client's parameters added. */
    @Test
    public void qrThemeLinkIsDownloaded() throws Exception {
        // The link ends with extension 11 of the resource cache.
        String link = "http://localhost/theme?f=sea01" + ResourceCache.exts[11];
        ImeMultiMediaActivity mm = scan(link);
        mm.findViewById(R.id.bt_complete).performClick();
        Intent update = shadowOf(mm).getNextStartedActivity();
        assertEquals(ImeUpdateActivity.class.getName(), update.getComponent().getClassName());
        String dlink = update.getStringExtra("dlink");
        // The update screen gets the scanned link followed by the client's parameters, cfrom among
        // them.
        assertTrue(dlink, dlink.startsWith(link + "&") && dlink.contains("&cfrom="));
    }
}
