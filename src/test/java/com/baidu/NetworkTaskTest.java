/*
 * Each test starts the test server before it runs and stops it after, starts the IME on a text
 * field, and points the program at the server. Robolectric's main looper is then moved forward,
 * 600 s for the ten-minute task or 1 s for a delayed query, and await polls until the background
 * work shows its effect. AppState is static and shared across tests, so tests reset the fields
 * they depend on.
 */
package com.baidu;

import static com.baidu.input_baidutv.ImeHarness.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.text.InputType;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.AssetFiles;
import com.baidu.input.pub.ImeLauncher;
import com.baidu.input_baidutv.ImeHarness;
import com.baidu.input_baidutv.ImeService;
import com.baidu.input_baidutv.ImeUpdateActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.NetworkEndpoints;
import standin.StandInServer;

/** The network task layer against the loopback server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTaskTest {
    StandInServer server;
    Application app;

    @Before
    public void up() throws Exception {
        server = StandInServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void down() throws Exception {
        StandInServer.stop();
    }

    /** Starts the IME as the host does, on a text field, and points it at the stand-in. */
    ImeService startIme() throws Exception {
        AppState.settings = null; // read again from this test's fresh files, as in a new process
        ImeService ime = new ImeHarness().start(InputType.TYPE_CLASS_TEXT);
        server.pointProgram();
        return ime;
    }

    /**
     * Fills a buffer whose bytes do not repeat in a short cycle, so a resume from the wrong offset
     * would show up. For example, i = 14 gives 434 + 2 = 436, which is stored as byte 180.
     */
    static byte[] file(int size) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) {
            b[i] = (byte) (i * 31 + i / 7);
        }
        return b;
    }

    /** The ten-minute task of the service asks the server time (a GET with a JSON reply) and stores it. */
    @Test
    public void periodicTaskStoresServerTime() throws Exception {
        server.put(NetworkEndpoints.TIME, 1_700_000_000L);
        startIme().hideWindow(); // the ten-minute task works while the keyboard is hidden
        // Flag 23 is cleared first, so the check at the end proves that this pass set it.
        AppState.settings.setFlag(23, false);
        ShadowLooper.idleMainLooper(600, TimeUnit.SECONDS);
        await(() -> AppState.settings.getLong((short) 44) == 1_700_000_000_000L);
        assertTrue(AppState.settings.isFlagSet(23));
        assertEquals("GET", server.lastRequest("/time").method);
    }

    /** With statistics on, the ten-minute task uploads the crash log as a multipart record. */
    @Test
    public void periodicTaskUploadsCrashLog() throws Exception {
        startIme().hideWindow();
        // Entry 0 of the crashlist table is the file name written under cacheDir; entry 1 is the
        // name under which its content arrives on the server.
        String[] list = AssetFiles.readAssetTable(app, "crashlist");
        try (FileOutputStream out = new FileOutputStream(AppState.cacheDir + list[0])) {
            out.write("crash at line 7".getBytes("UTF-8"));
        }
        AppState.settings.setFlag(1839, true);
        AppState.settings.setFlag(1820, true);
        AppState.settings.setFlag(1882, false);
        // Compared with NotiFeedTest, which sets lastSyncTime to 0, this sets it to now.
        AppState.lastSyncTime = System.currentTimeMillis(); // the online pass just ran: this pass uploads
        ShadowLooper.idleMainLooper(600, TimeUnit.SECONDS);
        StandInServer.Request upload = await(() -> server.lastRequest("/upload/crash"));
        java.util.List<java.util.Map<String, byte[]>> uploads = server.get(NetworkEndpoints.CRASH_UPLOADS);
        // The multipart part named "bn3" must carry the file name "log".
        assertEquals("log", upload.parts.get("bn3").fileName);
        assertEquals("crash at line 7", new String(uploads.get(0).get(list[1]), "UTF-8"));
        // Waits for the task to finish, so none of its work is still running when the server
        // stops.
        await(() -> !AppState.taskRunning);
    }

    /** A cloud query goes out as a UDP packet to uris[12]:4040; the answer fills the cloud candidate slot. */
    @Test
    public void cloudCandidateOverUdp() throws Exception {
        ImeService ime = startIme();
        AppState.networkType = 3;
        com.baidu.input.ime.DelayedQueryHandler query =
                new com.baidu.input.ime.DelayedQueryHandler(ime, ime.imeController);
        query.setQueryText("NIHAO", new String[]{"ni"}); // the engine's input buffer, upper case as the client sends it
        // One second of looper time lets the delayed query fire.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        await(() -> AppState.cloudState == 2);
        assertEquals("\u4f60\u597d", AppState.cloudCandidate.value);
        // A second query, "QWXZ", must end with cloudState -1 instead of a candidate.
        query.setQueryText("QWXZ", new String[]{"q"});
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        await(() -> AppState.cloudState == -1);
    }

    /** Update screen type 17: resolve the link, download with progress, check the MD5, start the installer. */
    @Test
    public void downloadAndInstallApp() throws Exception {
        byte[] apk = file(200_000);
        server.put("file:/files/tool.apk", apk);
        startIme();
        // Notification id 9 is checked afterwards to confirm that the notification task has ended.
        Intent open = ImeLauncher.createDownloadLinkIntent(app, server.base() + "files/tool.apk", 9);
        Robolectric.buildActivity(ImeUpdateActivity.class, open).setup();
        Intent install = await(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file the installer intent points to must match the 200,000 served bytes exactly.
        assertArrayEquals(apk, java.nio.file.Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        assertFalse(NotificationTask.isRunning(9));
        assertFalse(AppState.installerBusy);
    }

    /** A link the server does not have: the failure reaches the notification task, which offers a retry. */
    @Test
    public void failedLinkShowsRetry() throws Exception {
        startIme();
        // No file is registered at this path, so the link fails.
        Intent open = ImeLauncher.createDownloadLinkIntent(app, server.base() + "files/none.apk", 11);
        Robolectric.buildActivity(ImeUpdateActivity.class, open).setup();
        await(() -> !NotificationTask.isRunning(11));
        android.app.Notification n = shadowOf(app.getSystemService(android.app.NotificationManager.class))
                .getNotification(11);
        assertNotNull(n);
        // The retry intent must carry the same link under the "dlink" extra.
        Intent retry = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(server.base() + "files/none.apk", retry.getStringExtra("dlink"));
        assertFalse(AppState.installerBusy);
    }

    /** A partial file is continued with a Range request; progress is scaled from where it stood. */
    @Test
    public void skinDownloadResumes() throws Exception {
        byte[] data = file(120_000);
        server.put("file:/files/s.bin", data);
        startIme();
        File part = new File(app.getFilesDir(), "s.bin");
        try (FileOutputStream out = new FileOutputStream(part)) {
            // Writes the first 30,000 of 120,000 bytes. The task should then ask for
            // "bytes=30000-" and append the remaining 90,000.
            out.write(data, 0, 30_000);
        }
        FileInfo info = new FileInfo();
        info.path = part.getPath();
        info.type = data.length;
        // type holds the full length, version the download address and url the expected MD5, as
        // the task reads them.
        info.version = server.base() + "files/s.bin";
        info.url = md5(data);
        SkinDownloadTask task = new SkinDownloadTask(app, null);
        task.setTask(info, "s");
        task.attach(5, null);
        NotificationTask.register(5, task);
        // The test treats isCancelled becoming true as the end of the task.
        await(() -> task.isCancelled());
        assertEquals("bytes=30000-", server.lastRequest("/files/s.bin").header("Range"));
        // Progress reaches 100 even though only the last 90,000 bytes were downloaded.
        assertEquals(100, task.getProgress());
        assertArrayEquals(data, java.nio.file.Files.readAllBytes(part.toPath()));
    }

    /**
     * Turns each digest byte into two lowercase hex digits, for example 0x0a into "0a", giving the
     * 32-character form stored in info.url.
     */
    static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("MD5").digest(data)) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
