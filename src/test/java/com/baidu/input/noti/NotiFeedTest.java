package com.baidu.input.noti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.baidu.DownloadInstallDialog;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.AssetFiles;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input_baidutv.ImeNotiCenterActivity;
import com.baidu.input_baidutv.ImeService;
import com.baidu.input_baidutv.ImeUpdateActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.NetworkEndpoints;
import standin.NotiEndpoints;
import standin.StandInServer;

/** The service's ten-minute task against the server stand-in: the notice feed and the other online work. */
@RunWith(RobolectricTestRunner.class)
public class NotiFeedTest {
    StandInServer server;
    Application app;

    @Before
    public void up() throws Exception {
        server = StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        startIme(server);
        // nothing in the program sets this gate yet (network helper's report); on a device it allows online jobs
        AppState.networkAllowed = true;
        AppState.lastSyncTime = 0;
    }

    @After
    public void down() {
        AppState.networkAllowed = false;
        AppState.notiManager = null;
        StandInServer.stop();
    }

    /** Starts the IME as the host does, on a text field, and points it at the stand-in. */
    public static void startIme(StandInServer server) throws Exception {
        java.lang.reflect.Field nav = com.baidu.TvKeyNavigator.class.getDeclaredField("instance");
        nav.setAccessible(true);
        nav.set(null, null);
        AppState.keyboardMode = 0;
        AppState.notiManager = null;
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        EditText field = new EditText(a);
        field.setInputType(InputType.TYPE_CLASS_TEXT);
        a.setContentView(field);
        EditorInfo ei = new EditorInfo();
        ei.packageName = a.getPackageName();
        ImeService ime = Robolectric.buildService(ImeService.class).create().get();
        // the notice folder lies on the shared card path (dirs[8]): start each test without old notices
        AssetFiles.deleteRecursively(ResourceCache.dirs[8]
                + AssetFiles.readAssetStrings(ime, "noticenter")[17]);
        ime.onCreateInputMethodInterface().startInput(field.onCreateInputConnection(ei), ei);
        ime.onStartInputView(ei, false);
        server.pointProgram();
    }

    /** Waits for the program's threads, running what they post to the main thread. */
    public static <T> T await(Callable<T> done) throws Exception {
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

    /** A feed as the server writes it, with the key names of the "notiparse" table. */
    public static String feed(Application app) throws Exception {
        String[] k = AssetFiles.readAssetTable(app, "notiparse");
        long now = System.currentTimeMillis() / 1000;
        JSONObject link = new JSONObject().put(k[0], 3).put(k[2], "New skins").put(k[1], "Three new skins")
                .put(k[10], 10).put(k[4], 5).put(k[3], now + 86400).put(k[6], "<p>skins</p>")
                .put(k[7], "http://example.invalid/skins");
        JSONObject dict = new JSONObject().put(k[16], 2).put(k[2], "Bigram update").put(k[10], 3)
                .put(k[3], now + 86400);
        // config: LE length 12, header size 2, flag bytes 0x80 0x20, 1808=5, 1809=0, empty block, 1806=1, 1807=0
        return new JSONObject().put(k[14], now).put(k[15], 2).put(k[12], "0c000000020080200500000001000000")
                .put(k[34], new JSONArray().put(link)).put(k[29], new JSONObject().put("wdu", dict))
                .put(k[30], new JSONObject().put(k[18], 99).put(k[17], "9.9")).toString();
    }

    /**
     * The ten-minute pass posts the device report and stores the feed's notices with their side effects;
     * the next pass shows the listed notice as an Android notification that opens the notice centre.
     */
    @Test
    public void periodicTaskStoresAndShowsNotices() throws Exception {
        server.put(NotiEndpoints.FEED, feed(app));
        ShadowLooper.idleMainLooper(600, TimeUnit.SECONDS);
        File records = new File(NotiManager.baseDir + ResourceCache.extraFiles[18]);
        await(() -> records.exists() && Files.readAllLines(records.toPath()).size() == 2);
        JSONObject report = new JSONObject(server.<List<String>>get(NotiEndpoints.REPORTS).get(0));
        String[] k = AssetFiles.readAssetTable(app, "notiparse");
        assertEquals("apk", report.getJSONObject(k[30]).getString(k[58]));
        assertTrue(report.getJSONObject(k[29]).has("wdu"));
        // side effects: the config bytes, the type-11 notice file, the update notice opening the upgrade
        assertEquals(0x20, AppState.settings.getByte(1820) & 0xff);
        assertEquals(5, AppState.settings.getByte(1808));
        assertEquals("Bigram update",
                new String(Files.readAllBytes(new File(AppState.dataPath + "notification").toPath()), "UTF-16LE"));
        Intent upgrade = shadowOf(app).getNextStartedActivity();
        assertEquals(ImeUpdateActivity.class.getName(), upgrade.getComponent().getClassName());
        assertEquals(7, upgrade.getByteExtra("type", (byte) 0));
        NotiItem link = AppState.notiManager.getItem(0);
        assertEquals("New skins", link.title);
        assertEquals("<p>skins</p>", new String(Files.readAllBytes(new File(link.filePath).toPath())));

        server.put(NotiEndpoints.FEED, "{}");
        await(() -> !AppState.taskRunning);
        ShadowLooper.idleMainLooper(600, TimeUnit.SECONDS);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification n = await(() -> shadowOf(nm).getNotification(link.key));
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ImeNotiCenterActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(link.key, open.getIntExtra("notiKey", 0));
    }

    /** The same pass uploads the recorded statistics lines once and stores the daily status. */
    @Test
    public void periodicTaskUploadsStatisticsAndStatus() throws Exception {
        server.put(NetworkEndpoints.STATUS, 3);
        AppState.lastDailyReport = 0;
        DownloadInstallDialog.appendToLogFile("install a");
        DownloadInstallDialog.appendToLogFile("install b");
        File log = new File(AppState.dataPath + ResourceCache.dirs[53]);
        assertTrue(log.exists());
        ShadowLooper.idleMainLooper(600, TimeUnit.SECONDS);
        StandInServer.Request stats = await(() -> server.lastRequest("/log"));
        assertEquals("6", stats.param("type"));
        assertEquals("stinstl", stats.param("lga"));
        String[] lines = stats.param("lgc").split("\\|");
        assertEquals("install b", AppState.cipher.decryptAesB64String(lines[1], "UTF-8"));
        assertFalse(log.exists());
        await(() -> AppState.settings.getShort(1805) == 3);
        assertNotNull(server.lastRequest("/noti"));
    }
}
