package com.baidu.input.noti;

import static com.baidu.input_baidutv.ImeHarness.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.text.InputType;

import com.baidu.DownloadInstallDialog;
import com.baidu.input.layout.ciku.cell.CellManager;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.AssetFiles;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input_baidutv.ImeNotiCenterActivity;
import com.baidu.input_baidutv.ImeService;
import com.baidu.input_baidutv.ImeUpdateActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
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

import standin.DictEndpoints;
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
        AppState.lastSyncTime = 0;
    }

    @After
    public void down() {
        AppState.notiManager = null;
        StandInServer.stop();
    }

    /** Starts the IME as the host does, on a text field, and points it at the stand-in. */
    public static void startIme(StandInServer server) throws Exception {
        ImeService ime = new com.baidu.input_baidutv.ImeHarness().start(InputType.TYPE_CLASS_TEXT);
        ime.hideWindow(); // the ten-minute task works while the keyboard is hidden
        server.pointProgram();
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

    /** A reply with the server's error code leaves the stored notices listed. */
    @Test
    public void serverErrorKeepsTheNoticesListed() throws Exception {
        server.put(NotiEndpoints.FEED, feed(app));
        ShadowLooper.idleMainLooper(600, TimeUnit.SECONDS);
        await(() -> AppState.notiManager != null && AppState.notiManager.getItem(0) != null);
        String[] k = AssetFiles.readAssetTable(app, "notiparse");
        server.put(NotiEndpoints.FEED, new JSONObject().put(k[68], 3).toString());
        await(() -> !AppState.taskRunning);
        AppState.lastSyncTime = 0;
        int reports = server.<List<String>>get(NotiEndpoints.REPORTS).size();
        ShadowLooper.idleMainLooper(600, TimeUnit.SECONDS);
        await(() -> server.<List<String>>get(NotiEndpoints.REPORTS).size() > reports && !NotiManager.downloading);
        assertEquals("New skins", AppState.notiManager.getItem(0).title);
    }

    /** A feed whose entries object has no members still stores its listed notices. */
    @Test
    public void feedWithNoEntriesStoresListedNotices() throws Exception {
        String[] k = AssetFiles.readAssetTable(app, "notiparse");
        server.put(NotiEndpoints.FEED, new JSONObject(feed(app)).put(k[29], new JSONObject()).toString());
        ShadowLooper.idleMainLooper(600, TimeUnit.SECONDS);
        File records = new File(NotiManager.baseDir + ResourceCache.extraFiles[18]);
        await(() -> records.exists() && Files.readAllLines(records.toPath()).size() == 1);
        assertEquals("New skins", AppState.notiManager.getItem(0).title);
    }

    /**
     * The feed's cell entries: the fresh words ("w1000") are saved and their cell comes down and is installed;
     * on the next pass a newer version of an installed cell ("w" + its server id) replaces that cell.
     */
    @Test
    public void feedBringsFreshWordsAndCellUpdate() throws Exception {
        String[] k = AssetFiles.readAssetTable(app, "notiparse");
        long expire = System.currentTimeMillis() / 1000 + 86400;
        JSONArray words = new JSONArray().put(new JSONObject().put("word", "微博").put("desc", "网站")
                .put("time", "2013-08-08").put("url", "http://example.invalid/weibo"));
        server.put(NotiEndpoints.FEED, new JSONObject().put(k[29], new JSONObject().put("w1000", new JSONObject()
                .put(k[16], 1).put(k[3], expire).put(k[26], words).put(k[64], 7).put(k[65], 30))).toString());
        ShadowLooper.idleMainLooper(600, TimeUnit.SECONDS);
        await(() -> AppState.imeEngine.PlCellCount() == 1);
        assertEquals("热词", CellManager.listCells()[0].name);
        byte[] saved = Files.readAllBytes(new File(ResourceCache.dirs[8] + ResourceCache.dirs[40]).toPath());
        assertTrue(new String(saved, "UTF-16LE").contains("微博\r\n网站"));

        File old = new File(AppState.dataPath + "old.cell");
        Files.write(old.toPath(), "#cell\t0\t1\t1234\t1\t城市\t\t\nbei'hai\t北海\n".getBytes("UTF-8"));
        AppState.imeEngine.installCell(old.getPath());
        server.put(DictEndpoints.CELLS, java.util.Collections.singletonMap(1234,
                new DictEndpoints.Cell(1234, 2, "城市", "xi'hu\t西湖\n")));
        server.put(NotiEndpoints.FEED, new JSONObject().put(k[29], new JSONObject().put("w1234", new JSONObject()
                .put(k[16], 2).put(k[3], expire).put(k[7], server.base() + "cell/get?ver=1&wid=1234"))).toString());
        await(() -> !AppState.taskRunning);
        AppState.lastSyncTime = 0;
        ShadowLooper.idleMainLooper(600, TimeUnit.SECONDS);
        await(() -> CellManager.listCells()[1].inner_ver == 2);
        assertEquals(2, AppState.imeEngine.PlCellCount());
        assertEquals(1234, CellManager.listCells()[1].server_guid);
    }

    /** The same pass uploads the recorded statistics lines once and stores the daily status beside the feed's settings. */
    @Test
    public void periodicTaskUploadsStatisticsAndStatus() throws Exception {
        server.put(NetworkEndpoints.STATUS, 3);
        AppState.settings.setByte(1806, 2); // the Wi-Fi upload interval an earlier feed set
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
        await(() -> AppState.settings.getByte(1805) == 3);
        assertEquals(2, AppState.settings.getByte(1806));
        await(() -> server.lastRequest("/noti"));
    }
}
