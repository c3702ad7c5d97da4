/*
 * Drives the notice centre and the update screen through Robolectric activities against a local
 * StandInServer, whose feed, file and hold entries each test sets before building an activity.
 * Notices are built by link() with field names from the "notiparse" asset table, fetched by the
 * centre's refresh menu item, and their action intent is replayed into ImeUpdateActivity to check
 * the install that follows. Each test starts the server and the input method in up() and drops the
 * shared notice manager in down(), so no notice list carries over between tests. Dialog answers
 * are awaited with answer(), which skips progress dialogs.
 */
package com.baidu.input_baidutv;

import static com.baidu.input_baidutv.ImeHarness.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.NotificationTask;
import com.baidu.input.layout.ciku.cell.CellManager;
import com.baidu.input.noti.NotiFeedTest;
import com.baidu.input.noti.NotiManager;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.AssetFiles;
import com.baidu.input.pub.ImeLauncher;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input.theme.ThemeTestData;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.NotiEndpoints;
import standin.StandInServer;
import standin.ThemeEndpoints;

/** The notice centre and the update screen, opened by their intents, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NotiCenterTest {
    /**
     * Started fresh for each test in up(); tests register responses on it before the activity that
     * requests them is built.
     */
    StandInServer server;
    Application app;

    @Before
    public void up() throws Exception {
        // The server is started before the input method because NotiFeedTest.startIme is handed
        // this server.
        server = StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        NotiFeedTest.startIme(server);
    }

    @After
    public void down() {
        // The notice manager is held statically in AppState; clearing it makes the next test load
        // its notices again instead of seeing this test's list.
        AppState.notiManager = null;
        StandInServer.stop();
    }

    /**
     * Builds one notice as JSON: the version goes under both k[0] and k[4], the title under k[2],
     * title plus " text" under k[1], the link under k[7], and under k[3] the current time in
     * seconds plus 86400, one day ahead, so a clock at 1000 s gives 87400.
     */
    static JSONObject link(String[] k, int version, String title, String url) throws Exception {
        return new JSONObject().put(k[0], version).put(k[2], title).put(k[1], title + " text").put(k[4], version)
                .put(k[3], System.currentTimeMillis() / 1000 + 86400).put(k[7], url);
    }

    /** Refresh from the menu, open a notice and its link, delete it, then batch-delete the rest. */
    @Test
    public void centreListsOpensAndDeletesNotices() throws Exception {
        // The table's entries are used as JSON keys, so the feed is written with whatever names
        // the app parses.
        String[] k = AssetFiles.readAssetTable(app, "notiparse");
        // Two notices under the list key k[34]; the version 4 "Skins" notice is expected first, at
        // adapter position 0.
        server.put(NotiEndpoints.FEED, new JSONObject().put(k[34], new JSONArray()
                .put(link(k, 4, "Skins", "http://example.invalid/skins"))
                .put(link(k, 3, "Themes", "http://example.invalid/themes"))).toString());
        Intent open = new Intent(app, ImeNotiCenterActivity.class).putExtra("key", 48424);
        ActivityController<ImeNotiCenterActivity> c = Robolectric.buildActivity(ImeNotiCenterActivity.class, open);
        ImeNotiCenterActivity centre = c.setup().get();
        ListView list = centre.findViewById(R.id.noti_list);
        // Menu item 1 asks the server for the feed; the adapter fills asynchronously, hence the
        // wait for both rows.
        centre.onOptionsItemSelected(new RoboMenuItem(1));
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        // Clicking row 0 opens its detail pane, whose title is checked next.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("Skins", ((TextView) centre.findViewById(R.id.noti_detail_title)).getText().toString());
        centre.findViewById(R.id.noti_detail_confirm).performClick();
        Intent browse = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("http://example.invalid/skins", browse.getDataString());
        centre.findViewById(R.id.noti_detail_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the deletion posted to the main looper before the records file is read.
        ShadowLooper.idleMainLooper();
        // The records file keeps one line per stored notice, so deleting one of two leaves exactly
        // one line.
        File records = new File(NotiManager.baseDir + ResourceCache.extraFiles[18]);
        assertEquals(1, Files.readAllLines(records.toPath()).size());
        assertEquals("Themes", AppState.notiManager.getItem(0).title);

        // Menu items 2 and 3 set up the batch delete that the noti_list_delete button then carries
        // out on every remaining notice.
        centre.onOptionsItemSelected(new RoboMenuItem(2));
        centre.onOptionsItemSelected(new RoboMenuItem(3));
        centre.findViewById(R.id.noti_list_delete).performClick();
        // Both the in-memory count and the file must be empty, and the empty-list text must then
        // show.
        assertEquals(0, AppState.notiManager.getCount());
        assertEquals(0, Files.readAllLines(records.toPath()).size());
        TextView empty = centre.findViewById(R.id.noti_list_empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(app.getString(R.string.noti_empty), empty.getText().toString());
        // Runs the rest of the lifecycle so the activity releases what it holds before the next
        // test.
        c.pause().stop().destroy();
    }

    /** The ten-minute pass runs while the centre is open; the centre's refresh still gets its answer. */
    @Test
    public void centreRefreshAnsweredAfterPeriodicPass() throws Exception {
        ImeNotiCenterActivity centre = Robolectric.buildActivity(ImeNotiCenterActivity.class,
                new Intent(app, ImeNotiCenterActivity.class).putExtra("key", 48424)).setup().get();
        // Clears the last sync time before the main looper's clock is moved 600 s, ten minutes,
        // ahead.
        AppState.lastSyncTime = 0;
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.SECONDS);
        // Waits until the pass has both reached /noti and finished, so the refresh below runs
        // after it.
        await(() -> server.lastRequest("/noti") != null && !AppState.taskRunning);
        StandInServer.stop(); // the refresh fails
        centre.onOptionsItemSelected(new RoboMenuItem(1));
        // The progress dialog of the refresh shows first; answer() returns null until a later
        // dialog replaces it.
        AlertDialog answer = await(NotiCenterTest::answer);
        assertEquals(app.getString(R.string.network_err), shadowOf(answer).getMessage().toString());
    }

    /** Fetches a feed of one notice into the centre, opens it and presses its action; the screen it starts. */
    Intent act(String list, JSONObject notice) throws Exception {
        // A feed of one notice filed under the list key the caller gives, which selects the kind
        // of notice.
        server.put(NotiEndpoints.FEED, new JSONObject().put(list, new JSONArray().put(notice)).toString());
        ImeNotiCenterActivity centre = Robolectric.buildActivity(ImeNotiCenterActivity.class,
                new Intent(app, ImeNotiCenterActivity.class).putExtra("key", 48424)).setup().get();
        ListView items = centre.findViewById(R.id.noti_list);
        centre.onOptionsItemSelected(new RoboMenuItem(1));
        await(() -> items.getAdapter() != null && items.getAdapter().getCount() == 1);
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        centre.findViewById(R.id.noti_detail_confirm).performClick();
        // The caller passes this intent to ImeUpdateActivity to carry out the notice's action.
        return shadowOf(app).getNextStartedActivity();
    }

    /** A new cell's notice downloads the cell from the server and installs it; the notice goes. */
    @Test
    public void cellNoticeInstallsTheCell() throws Exception {
        String[] k = AssetFiles.readAssetTable(app, "notiparse");
        // The link and the k[27] field both carry 7, which comes back below as the installed
        // cell's server_guid.
        Intent in = act(k[31], link(k, 5, "城市", server.base() + "cell/get?ver=0&wid=7").put(k[27], 7).put(k[28], "城市"));
        Robolectric.buildActivity(ImeUpdateActivity.class, in).setup();
        // The install runs off the main thread, so the test polls the engine's cell count until it
        // reaches one.
        await(() -> AppState.imeEngine.PlCellCount() == 1);
        assertEquals(7, CellManager.listCells()[0].server_guid);
        await(() -> AppState.notiManager.getCount() == 0);
    }

    /** A theme's notice downloads the package, asks, applies it and opens the theme screen; the notice goes. */
    @Test
    public void themeNoticeInstallsTheTheme() throws Exception {
        String[] k = AssetFiles.readAssetTable(app, "notiparse");
        // The theme list served to the app contains "sea01", the same id the notice carries under
        // k[25].
        server.put(ThemeEndpoints.THEMES, java.util.Arrays.asList(ThemeTestData.theme("Sea", "sea01")));
        Intent in = act(k[33], link(k, 6, "Sea", server.base() + "theme/files/sea01.bdt").put(k[25], "sea01"));
        Robolectric.buildActivity(ImeUpdateActivity.class, in).setup();
        // the centre shows its own progress while the installer drops the notice: find the installer's question
        AlertDialog ask = await(() -> ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing()
                && d instanceof AlertDialog && !(d instanceof android.app.ProgressDialog)).map(d -> (AlertDialog) d)
                .findFirst().orElse(null));
        // Answering yes applies the theme, after which the theme screen is started.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent themes = await(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(ImeThemeActivity.class.getName(), themes.getComponent().getClassName());
        // The applied theme is also recorded in settings byte 33, which must read 2 afterwards.
        assertEquals(2, AppState.settings.getByte(33));
        assertEquals(0, AppState.notiManager.getCount());
    }

    /** An app's notice downloads the package with a progress notification, then asks the system to install it. */
    @Test
    public void appNoticeDownloadsAndInstallsTheApp() throws Exception {
        String[] k = AssetFiles.readAssetTable(app, "notiparse");
        // Arbitrary bytes: only that the downloaded file equals them byte for byte is checked.
        byte[] apk = "app package".getBytes();
        server.put("file:/files/tool.apk", apk);
        // Version 8 given here is the value expected in the install log's lgc parameter.
        Intent in = act(k[36], link(k, 8, "Tool", server.base() + "apps/tool.apk"));
        Robolectric.buildActivity(ImeUpdateActivity.class, in).setup();
        Intent install = await(() -> shadowOf(app).getNextStartedActivity());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent points at the downloaded file on disk, which is read back and
        // compared.
        assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        // the install is counted for the notice's version
        await(() -> server.lastRequest("/log") != null && "stinst".equals(server.lastRequest("/log").param("lga")));
        // The notice's version, 8, passed as text.
        assertEquals("8", server.lastRequest("/log").param("lgc"));
    }

    /** The latest dialog once it is no longer the progress dialog of a request. */
    static AlertDialog answer() {
        // Returns null while a ProgressDialog is latest, so an await on this keeps polling until
        // the request's answer replaces it.
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof android.app.ProgressDialog ? null : (AlertDialog) d;
    }

    /** Update screen type 7: the check offers the newer version, which is downloaded, checked and installed. */
    @Test
    public void updateScreenDownloadsNewerVersion() throws Exception {
        // 150000 bytes filled with i*7 + i/13 (for example i = 26 gives 184), a pattern that does
        // not simply repeat, so any byte lost or out of place in the download fails the
        // comparison.
        byte[] apk = new byte[150_000];
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) (i * 7 + i / 13);
        }
        server.put("file:/files/ime.apk", apk);
        server.put(NotiEndpoints.APP_FILE, "ime.apk");
        server.put(NotiEndpoints.APP_NAME, "9.9");
        // One above the running version code, so the server reports a newer build.
        server.put(NotiEndpoints.APP_CODE, AppState.versionCode + 1);
        Intent open = new Intent(app, ImeUpdateActivity.class).putExtra("type", (byte) 7);
        Robolectric.buildActivity(ImeUpdateActivity.class, open).setup();
        AlertDialog offer = await(NotiCenterTest::answer);
        // The check must send the running version code to /update.
        assertEquals(String.valueOf(AppState.versionCode), server.lastRequest("/update").param("version_code"));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent install = await(() -> shadowOf(app).getNextStartedActivity());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
    }

    /** Tapping a running download's notification opens the update screen type 18, which cancels it on "yes". */
    @Test
    public void downloadNotificationCancelsAfterConfirm() throws Exception {
        // The server waits on this latch before answering, keeping the download running while its
        // notification is tapped.
        java.util.concurrent.CountDownLatch slowLink = new java.util.concurrent.CountDownLatch(1);
        server.put(NotiEndpoints.HOLD, slowLink);
        server.put("file:/files/tool.apk", new byte[4096]);
        try {
            Robolectric.buildActivity(ImeUpdateActivity.class,
                    ImeLauncher.createDownloadLinkIntent(app, server.base() + "apps/tool.apk", 12)).setup();
            android.app.NotificationManager nm = app.getSystemService(android.app.NotificationManager.class);
            // Notification id 12 is the id passed to createDownloadLinkIntent; its content intent
            // is read back unsent.
            Intent tap = shadowOf(shadowOf(nm).getNotification(12).contentIntent).getSavedIntent();
            assertEquals(18, tap.getByteExtra("type", (byte) 0));
            Robolectric.buildActivity(ImeUpdateActivity.class, tap).setup();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Lets the cancellation posted by the positive button finish before the state is
            // checked.
            ShadowLooper.idleMainLooper();
            assertFalse(NotificationTask.isRunning(12));
            assertFalse(AppState.installerBusy);
            assertNull(shadowOf(nm).getNotification(12));
        } finally {
            // Released in finally so the server thread is never left waiting, even when an
            // assertion fails.
            slowLink.countDown();
        }
    }

    /** With nothing newer on the server the screen tells so. */
    @Test
    public void updateScreenReportsLatest() throws Exception {
        // No newer version is registered on the server in this test, unlike
        // updateScreenDownloadsNewerVersion.
        Intent open = new Intent(app, ImeUpdateActivity.class).putExtra("type", (byte) 7);
        Robolectric.buildActivity(ImeUpdateActivity.class, open).setup();
        AlertDialog latest = await(NotiCenterTest::answer);
        assertEquals(app.getString(R.string.upgrade_latest), shadowOf(latest).getMessage().toString());
        assertEquals(View.VISIBLE, latest.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
    }

    /**
     * An uncaught exception on any thread ends in the application's handler: the trace is kept with the
     * device signature in the crash file the periodic upload sends, a repeat of one trace only counted.
     */
    @Test
    public void uncaughtExceptionIsKeptInCrashFile() throws Exception {
        // Deleted first so the file holds only the records of the two crashes below.
        File crash = new File(AppState.dataPath + ResourceCache.dirs[51]);
        crash.delete();
        // the handler ends the process; the test keeps its own alive
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            // The same exception thrown twice gives the same trace, so one record with a count of
            // 2 is expected.
            for (int i = 0; i < 2; i++) {
                Thread t = new Thread(NotiCenterTest::fail);
                t.start();
                t.join();
            }
        } finally {
            // Reset in finally so later tests run without the exit check.
            System.setSecurityManager(null);
        }
        String trace = new String(Files.readAllBytes(new File(ResourceCache.dirs[8] + ResourceCache.dirs[51]).toPath()));
        assertTrue(trace.contains("IllegalStateException: core lost"));
        byte[] data = Files.readAllBytes(crash.toPath());
        // The record starts with the trace's String.hashCode as a little-endian int in bytes 0 to
        // 3, then the count in byte 4.
        assertEquals(trace.hashCode(), java.nio.ByteBuffer.wrap(data).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt());
        assertEquals(2, data[4]);
        java.util.zip.Inflater inflater = new java.util.zip.Inflater();
        inflater.setInput(data, 14, data.length - 14); // after the record head and the deflated length
        // Twice the trace's length in chars leaves room for the inflated text, and inflate's
        // return value limits the string to what was written.
        byte[] text = new byte[trace.length() * 2];
        assertEquals(trace, new String(text, 0, inflater.inflate(text)));
    }

    static void fail() {
        // The message that the crash trace is checked for.
        throw new IllegalStateException("core lost");
    }
}
