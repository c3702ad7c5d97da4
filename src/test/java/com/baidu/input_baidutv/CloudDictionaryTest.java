/*
 * Exercises the cloud dictionary rows of the sync settings screen against a StandInServer holding
 * one account, whose cloud copy starts with one Chinese word. Setup creates the account, builds
 * ImeSubConfigActivity with settype 13, points the program at the server, saves an empty,
 * signed-out session and sets the traffic-warning flag. The flag's earlier value is kept in warned
 * so that teardown can restore it. Tests sign in through AccountSession, click a preference by its
 * key, and wait through showsAlert for the job's report. They compare that report with
 * ResourceCache.infos templates and check the account's cloud map.
 */
package com.baidu.input_baidutv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceCache;
import com.baidu.util.account.AccountSession;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.AccountEndpoints;
import standin.StandInServer;

/** Cloud dictionary sync and clean from the sync settings screen (settype 13). */
@RunWith(RobolectricTestRunner.class)
public class CloudDictionaryTest {
    StandInServer server;
    /**
     * cloudCn is the server's cloud copy, keyed by word; each value is a tab-separated line of
     * word, keys and a number, as the tests fill it.
     */
    AccountEndpoints.Account account;
    ImeSubConfigActivity screen;
    /**
     * The flag's value before the test, put back in down so that other tests see it unchanged.
     */
    boolean warned;

    @Before
    public void up() throws Exception {
        server = StandInServer.start();
        account = AccountEndpoints.addAccount(server, "tvuser", null, "secret1");
        account.cloudCn.put("晚安", "晚安\twan'an\t2");
        Intent in = new Intent(RuntimeEnvironment.getApplication(), ImeSubConfigActivity.class)
                .putExtra("settype", (byte) 13);
        screen = Robolectric.buildActivity(ImeSubConfigActivity.class, in).setup().get();
        server.pointProgram();
        // Saves an account with no data and false as its last argument, so each test begins signed
        // out unless it signs in itself.
        AccountSession.saveAccount(null, null, null, null, false);
        // the traffic warning was confirmed before (its flag), so a click goes straight to the job
        warned = AppState.settings.isFlagSet(1802);
        AppState.settings.setFlag(1802, true);
    }

    @After
    public void down() {
        AppState.settings.setFlag(1802, warned);
        StandInServer.stop();
    }

    static String showsAlert() {
        // Returns null while no alert is showing or while the latest one is a progress window, so
        // await can poll it until the job's report appears.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || !d.isShowing() || d instanceof android.app.ProgressDialog ? null
                : shadowOf(d).getMessage().toString();
    }

    /** Signed out: sync asks for a sign-in first, then sends the user words and imports the cloud's. */
    @Test
    public void syncAfterSignIn() throws Exception {
        File mine = new File(AppState.dataPath, "mine.txt");
        Files.write(mine.toPath(), "你好\tni'hao\t3\n".getBytes(StandardCharsets.UTF_8));
        // Gives the engine a user word, so the sync has something to upload.
        AppState.imeEngine.importWords(mine.getPath(), 1);

        SettingsScreensTest.click(screen, "CIKUNETWORKSYN");
        // While signed out, the click starts ImeAccountActivity for a result instead of syncing.
        Intent login = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(ImeAccountActivity.class.getName(), login.getComponent().getClassName());
        // what the sign-in screen leaves behind, then its result
        AccountSession.saveAccount(AccountEndpoints.signIn(server, "tvuser"), null, null, null, true);
        // Delivering RESULT_OK with result=true lets the screen go on to the sync it held back.
        shadowOf(screen).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("result", true));

        ImeHarness.await(() -> showsAlert() != null);
        // In the infos[77] template, "$" becomes the word count and "&" an example word; here one
        // word, 晚安, came down from the cloud.
        assertEquals(ResourceCache.infos[77].replace("$", "1").replace("&", "晚安"), showsAlert());
        assertTrue(account.cloudCn.containsKey("你好"));
        AppState.imeEngine.exportWords(mine.getPath(), (byte) 1);
        // The export is read as UTF-16LE, and the cloud's word is now among the user words.
        assertTrue(new String(Files.readAllBytes(mine.toPath()), StandardCharsets.UTF_16LE).contains("晚安\twan'an"));
        // Once synced, the row's summary starts with the infos[82] text.
        assertTrue(screen.findPreference("CIKUNETWORKSYN").getSummary().toString()
                .startsWith(ResourceCache.infos[82]));
    }

    /** Signed in, a sync that brings ten or more words names their count and the example word in full. */
    @Test
    public void syncOfManyWordsNamesCountAndExample() throws Exception {
        // Cleared so that the cloud holds only the eleven words put in next.
        account.cloudCn.clear();
        for (String w : new String[] {"秋千", "风筝", "灯笼", "饺子", "月饼", "春联", "鞭炮", "汤圆", "粽子", "龙舟", "花灯"}) {
            account.cloudCn.put(w, w + "\tci\t1");
        }
        AccountSession.saveAccount(AccountEndpoints.signIn(server, "tvuser"), null, null, null, true);
        SettingsScreensTest.click(screen, "CIKUNETWORKSYN");
        ImeHarness.await(() -> showsAlert() != null);
        // Eleven words give a count of 11, and the expected example is 秋千, the first word put in.
        assertEquals(ResourceCache.infos[77].replace("$", "11").replace("&", "秋千"), showsAlert());
    }

    @Test
    public void cleanDeletesCloudCopy() throws Exception {
        AccountSession.saveAccount(AccountEndpoints.signIn(server, "tvuser"), null, null, null, true);
        SettingsScreensTest.click(screen, "CIKUNETWORKCLEAN");
        // The clean first asks for confirmation with infos[14]; after the positive button,
        // infos[74] reports the deletion.
        ImeHarness.await(() -> ResourceCache.infos[14].equals(showsAlert()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ImeHarness.await(() -> ResourceCache.infos[74].equals(showsAlert()));
        assertTrue(account.cloudCn.isEmpty());
    }
}
