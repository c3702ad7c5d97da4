/*
 * Drives the dictionary manager screen (ImeCellManActivity) through Robolectric against a local
 * StandInServer. It covers fresh-word lists, installed cells, the cell store, and the optimizer
 * tab's bigram, cloud sync and settings rows. Each test starts from the IME that
 * DictionariesTest.startIme sets up, with the server started and the program pointed at it, and
 * the online-services flag set; the server is stopped after each test. open builds the screen from
 * the intent its settings row would start, and view finds the first view of a type in that window.
 * Results are checked through the engine's first candidate, the latest dialog's message and the
 * server's records.
 */
package com.baidu.input_baidutv;

import static com.baidu.input_baidutv.ImeHarness.await;
import static com.baidu.input_baidutv.DictionariesTest.dialog;
import static com.baidu.input_baidutv.DictionariesTest.find;
import static com.baidu.input_baidutv.DictionariesTest.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import com.baidu.input.layout.ciku.FreshWordsListView;
import com.baidu.input.layout.ciku.cell.CellManager;
import com.baidu.input.pref.ListItemLayout;
import com.baidu.input.pub.CellInfo;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

import standin.StandInServer;

/** The dictionary manager's tabs against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CellManagerTest {
    /**
     * The screen opened last; view, the started-activity lookups and onRow all read it, so open
     * must run first.
     */
    ImeCellManActivity screen;

    @Before
    public void start() throws Exception {
        new DictionariesTest().startIme();
        // Started after the IME, because AppState.settings only exists once startIme has run, and
        // the flag below is set on it.
        StandInServer.start().pointProgram();
        // the user has agreed to the online services
        AppState.settings.setFlag(1802, true);
    }

    @After
    public void stop() {
        // Stopped so that the next test's start brings up a fresh server.
        StandInServer.stop();
    }

    /** Opens the manager from its row of the dictionary settings. */
    ImeCellManActivity open(String row) {
        // clickOn returns the intent the settings row would start; setup then runs the activity
        // through create, start and resume.
        Intent in = SettingsScreensTest.clickOn(5, row);
        screen = Robolectric.buildActivity(ImeCellManActivity.class, in).setup().get();
        return screen;
    }

    <T extends View> T view(Class<T> type) {
        // Takes the first match of a depth-first, parent-first search of the window; throws
        // IndexOutOfBoundsException when there is none.
        return find(screen.getWindow().getDecorView(), type, new ArrayList<>()).get(0);
    }

    /** The message of the latest alert; null while a progress window is the latest. */
    static String message() {
        // ProgressDialog is itself an AlertDialog, so it has to be ruled out before a message is
        // read.
        return dialog() instanceof android.app.ProgressDialog ? null : shadowOf(dialog()).getMessage().toString();
    }

    @Test
    public void freshWordsArePulledSavedAndOpened() throws Exception {
        open("WORDUPDATE");
        FreshWordsListView list = view(FreshWordsListView.class);
        // Word rows are counted from position 1 below, so a count above one means at least one
        // word has arrived.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        // The pulled list is also saved as a file on the storage card.
        assertTrue(new File(ResourceCache.dirs[8] + ResourceCache.dirs[40]).length() > 0);
        // The pulled words reach the engine too, so the fresh word is the first candidate for its
        // letters.
        assertEquals("微博", first("weibo"));
        // Position 1 is the first word row; clicking it starts an activity whose data is the
        // word's link.
        shadowOf(list).performItemClick(1);
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertTrue(web.getDataString().startsWith("http://127.0.0.1/weibo"));
    }

    /** A later visit puts the words pulled then in front, and the words saved before keep their text. */
    @Test
    public void freshWordsPulledAgainKeepTheEarlierOnes() throws Exception {
        open("WORDUPDATE");
        FreshWordsListView list = view(FreshWordsListView.class);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        // Replaces the server's fresh list with two words: one already pulled and one new.
        StandInServer.current().put(standin.DictEndpoints.FRESH, java.util.Arrays.asList(
                new standin.DictEndpoints.FreshWord("wei'bo", "微博", "短消息网站", "2013-08-08", "http://127.0.0.1/weibo"),
                new standin.DictEndpoints.FreshWord("tian'qi", "天气", "预报", "2013-08-09", "http://127.0.0.1/tianqi")));
        open("WORDUPDATE");
        FreshWordsListView again = view(FreshWordsListView.class);
        // A count above two means the new word has come in.
        await(() -> again.getAdapter().getCount() > 2);
        String[] names = new String[2];
        for (int i = 0; i < 2; i++) {
            // getView is asked for position i + 1, so position 0 is skipped and only the two word
            // rows are read.
            View row = again.getAdapter().getView(i + 1, null, again);
            names[i] = ((android.widget.TextView) row.findViewById(com.baidu.input_baidutv.R.id.words_name)).getText().toString();
        }
        // The word pulled in this visit comes first, then the earlier one with its saved text.
        assertEquals("[天气, 微博]", java.util.Arrays.toString(names));
    }

    /** Presses the button of the row's alert (update, uninstall). */
    void onRow(ListView list, int button) {
        // Clicking row 0 opens the row's alert; after the button is pressed, idle runs the posted
        // work so its effect is visible when this returns.
        list.getAdapter().getView(0, null, list).performClick();
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void installedCellIsDisabledUpdatedAndUninstalled() throws Exception {
        // The file holds a cell header line and one word; write returns the path that installCell
        // is given.
        String old = DictionariesTest.write(AppState.dataPath + "c",
                "#cell\t0\t1\t7\t1\t城市\t\t\nbei'hai\t北海\n");
        AppState.imeEngine.installCell(old);
        open("CELLMAN");
        ListView list = view(ListView.class);
        View row = list.getAdapter().getView(0, null, list);
        // Unchecking the row's box switches the cell off, so its word stops being the first
        // candidate.
        find(row, CheckBox.class, new ArrayList<>()).get(0).performClick();
        assertNotEquals("北海", first("beihai"));
        // the IME restarts (the core loads its cells again); the cell switched on again has its words
        start();
        open("CELLMAN");
        list = view(ListView.class);
        // Checking the box again switches the cell back on.
        find(list.getAdapter().getView(0, null, list), CheckBox.class, new ArrayList<>()).get(0).performClick();
        assertEquals("北海", first("beihai"));
        // The positive button asks the server for the cell's update.
        onRow(list, DialogInterface.BUTTON_POSITIVE);
        // version 2 from the server brings 西湖; the installing notice goes
        await(() -> "西湖".equals(first("xihu")));
        assertFalse(dialog().isShowing());
        // the update replaced the installed cell (same server id): one cell, version 2
        CellInfo[] cells = CellManager.listCells();
        assertEquals(1, cells.length);
        assertEquals(2, cells[0].inner_ver);
        // The negative button uninstalls the cell, after which the engine counts no cells.
        onRow(list, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, AppState.imeEngine.PlCellCount());
    }

    /** The remote's OK on an installed cell's row opens the cell's alert, as a touch does. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "land")
    public void installedCellOpensWithRemote() throws Exception {
        AppState.imeEngine.installCell(DictionariesTest.write(AppState.dataPath + "c",
                "#cell\t0\t1\t7\t1\t城市\t\t\nbei'hai\t北海\n"));
        open("CELLMAN");
        com.baidu.input.theme.ThemeJobsTest.remote(screen.getWindow().getDecorView(), android.view.KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(message().contains("城市"));
    }

    @Test
    public void storeCellIsDownloadedAndInstalled() throws Exception {
        open("CELLMAN");
        // The store button is the first Button in the window; the store list counts as loaded once
        // it has more than two rows.
        view(android.widget.Button.class).performClick();
        ListView store = view(ListView.class);
        await(() -> store.getAdapter().getCount() > 2);
        View row = store.getAdapter().getView(0, null, store);
        ((ViewGroup) row.findViewById(R.id.bt_container)).getChildAt(0).performClick();
        Intent in = shadowOf(screen).getNextStartedActivity();
        Robolectric.buildActivity(ImeUpdateActivity.class, in).setup();
        // Waits until the progress window gives way to the result alert.
        await(() -> !(dialog() instanceof android.app.ProgressDialog));
        assertEquals("安装成功：城市", message());
        // the file's "bipt" magic line is no cell of its own
        CellInfo[] cells = CellManager.listCells();
        assertEquals(1, cells.length);
        assertEquals("城市", cells[0].name);
        assertEquals(7, cells[0].server_guid);
        assertEquals("北海", first("beihai"));
    }

    @Test
    public void optimizerInstallsBigramAndSyncsWithCloud() throws Exception {
        // the download ends while the main thread is still taking the screen's first post (to show the
        // download's progress): the dictionary comes down once that post has run
        StandInServer server = StandInServer.current();
        java.util.concurrent.CountDownLatch shown = new java.util.concurrent.CountDownLatch(1);
        // The reply handler blocks on the latch, so the download cannot finish before the test
        // lets the screen's first post run; this forces the order described above.
        server.on("/bigram.txt", r -> {
            shown.await();
            return StandInServer.Reply.bytes("#gram 20120820\nni'hao\t你好 朋友\n".getBytes("UTF-8"));
        });
        open("CELLMAN");
        screen.findViewById(R.id.cell_type3).performClick();
        view(ListItemLayout.class).performClick();
        Robolectric.buildActivity(ImeUpdateActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
        // Uses until rather than await so that the main thread's posts stay queued while the
        // request arrives and the background flag clears.
        until(() -> server.lastRequest("/bigram.txt") != null && com.baidu.BackgroundTask.isIdle());
        // Runs exactly one main-thread post, the screen's first, and only then releases the
        // download.
        shadowOf(Looper.getMainLooper()).runOneTask();
        shown.countDown();
        // Once released, the background task goes busy with the delayed install; the test waits
        // for that to start.
        until(() -> !com.baidu.BackgroundTask.isIdle()); // downloaded: the install waits half a second
        Thread.sleep(50);
        String ok = screen.getString(R.string.noti_install_ok);
        await(() -> ok.equals(message()));
        // The engine reports the version number from the downloaded file's header line.
        assertEquals(20120820, AppState.imeEngine.PlGetGramVersion());
        // row 2: cloud sync brings the cloud's words in
        ListItemLayout sync = find(screen.getWindow().getDecorView(), ListItemLayout.class, new ArrayList<>()).get(2);
        sync.performClick();
        Robolectric.buildActivity(ImeUpdateActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
        String synced = screen.getString(R.string.cloud_sync_success);
        await(() -> synced.equals(message()));
        assertEquals(1, AppState.imeEngine.PlFindUsWord("微博", 1));
        // row 0 again: the installed bigram dictionary is removed
        view(ListItemLayout.class).performClick();
        Robolectric.buildActivity(ImeUpdateActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
        // With a bigram dictionary installed, row 0 now asks whether to delete it instead.
        assertEquals(screen.getString(R.string.ciku_del_biword), message());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Version 0 means that no bigram dictionary is installed any more.
        assertEquals(0, AppState.imeEngine.PlGetGramVersion());
        // rows 3-5 open the sub-screens of settings 11, 13 and 12
        java.util.List<ListItemLayout> rows = find(screen.getWindow().getDecorView(), ListItemLayout.class, new ArrayList<>());
        // Rows 3, 4 and 5 must each start an activity whose settype extra is 11, 13 and 12 in
        // turn; the default of 0 makes a missing extra fail.
        for (int i = 0; i < 3; i++) {
            rows.get(3 + i).performClick();
            assertEquals(new byte[] {11, 13, 12}[i], shadowOf(screen).getNextStartedActivity().getByteExtra("settype", (byte) 0));
        }
    }

    /** Waits without running the main thread's posts. */
    static void until(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls at most 500 times, 10 ms apart (about five seconds), on the test thread only, so
        // no main-looper task runs meanwhile. The final assert fails if the condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void storeWithoutServerSaysSo() throws Exception {
        // Stops the server before the screen opens, so the store request has nothing to reach.
        StandInServer.stop();
        open("CELLMAN");
        view(android.widget.Button.class).performClick();
        await(() -> !(dialog() instanceof android.app.ProgressDialog));
        // cellmanStrings[16] is the text the screen shows when the store cannot be loaded.
        assertEquals(screen.cellmanStrings[16], message());
    }
}
