/*
 * Tests the IME's word stores end to end under Robolectric: personal and English user words,
 * my-phrase groups, backup and restore, symbol and English word-list imports, word reduction, cell
 * files and contacts. Every test starts from startIme, which resets the settings, starts an
 * ImeHarness on a text field and sets up the app's directories; other test classes call it for the
 * same start. Actions go through the real screens, mostly by way of the intent a settings row
 * starts (clickOn). Results are read back from the engine (first candidate, PlFindUsWord and
 * counts), from the latest dialog and from files on the storage card. The static helpers first,
 * dialog, find, fill, result and write are shared with the other test classes.
 */
package com.baidu.input_baidutv;

import static com.baidu.input_baidutv.ImeHarness.await;
import static com.baidu.input_baidutv.SettingsScreensTest.clickOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.baidu.input.pref.ListItemLayout;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.CoreString;
import com.baidu.input.pub.ImeLauncher;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input.pub.SystemInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DictionariesTest {
    /**
     * One harness per test instance; startIme starts it, and tests type and read the field through
     * it.
     */
    final ImeHarness h = new ImeHarness();

    @Before
    public void startIme() {
        ImeHarness.freshSettings(); // a fresh process: not the input mode a previous test left
        h.start(android.text.InputType.TYPE_CLASS_TEXT);
        SystemInfo.initDirectories(RuntimeEnvironment.getApplication());
        // not a version upgrade: no "copysk" copy to the storage card
        AppState.settings.setFlag(0x72c, false);
    }

    /** The first candidate the engine gives for the keys. */
    static String first(String keys) {
        // The key letters are copied into a zero-filled 64-byte buffer; keys.length() counts
        // chars, so this expects plain ASCII letters.
        byte[] codes = new byte[64];
        System.arraycopy(keys.getBytes(), 0, codes, 0, keys.length());
        CoreString s = new CoreString();
        // The find and the read are done as one pair under the engine's lock, so no other thread's
        // query can come between them.
        synchronized (AppState.imeEngine) {
            AppState.imeEngine.PlFind(codes, 0, 1);
            AppState.imeEngine.PlGetStr(s, 0, 0);
        }
        // The text of candidate 0 of the search.
        return s.value;
    }

    static AlertDialog dialog() {
        // Casts the latest dialog, so the caller expects an AlertDialog; a ProgressDialog also
        // passes.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Depth-first, parent before children, so matches come in layout order; the given list is
     * filled and returned.
     */
    static <T extends View> List<T> find(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) {
            out.add(type.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                find(((ViewGroup) v).getChildAt(i), type, out);
            }
        }
        return out;
    }

    /** Fills the dialog's edit fields in order and presses its confirm button. */
    static void fill(String... values) {
        AlertDialog d = dialog();
        // Values go to the edit fields in the order found; more values than fields throw
        // IndexOutOfBoundsException, and fields without a value are left as they were.
        List<EditText> edits = find(d.getWindow().getDecorView(), EditText.class, new ArrayList<>());
        for (int i = 0; i < values.length; i++) {
            edits.get(i).setText(values[i]);
        }
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the confirm's posted work before returning, so callers see its effect at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void personalWordIsListedAndDeleted() {
        AppState.imeEngine.PlAdjustCnWordbyUni("中国", "", 0);
        // the settings' "CIKULISTPREF1" row asks the launcher for key 5 with word type 1
        ImeLauncher.launchActivity(RuntimeEnvironment.getApplication(), (byte) 5, "1");
        Intent in = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ImeCikuManActivity a = Robolectric.buildActivity(ImeCikuManActivity.class, in).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = a.getListView();
        // The adapter's item is the word text itself.
        assertEquals("中国", list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
        // A search with an empty word finds no type-1 word left after the delete.
        assertEquals(0, AppState.imeEngine.PlFindUsWord("", 1));
    }

    /** A word typed on the English keyboard (with predictions) and ended by space is learned; its row deletes it. */
    @Test
    public void englishWordIsDeletedByItsLetters() {
        h.pressKey(983040 + 16);
        for (char c : "tvbox".toCharArray()) {
            h.tapKey(c);
        }
        h.tapKey(983040 + 38);                              // space
        assertEquals("tvbox", h.field.getText().toString());
        // The same launcher key with word type "20" lists the English user words instead.
        ImeLauncher.launchActivity(RuntimeEnvironment.getApplication(), (byte) 5, "20");
        Intent in = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ImeCikuManActivity a = Robolectric.buildActivity(ImeCikuManActivity.class, in).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("tvbox", a.getListView().getAdapter().getItem(0));
        shadowOf(a.getListView()).performItemClick(0);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, AppState.imeEngine.PlFindUsWord("", 20));
    }

    @Test
    public void phraseWithBadCodeIsRefused() {
        ImeMyPhraseActivity a = Robolectric.buildActivity(ImeMyPhraseActivity.class, clickOn(11, "ci_edit"))
                .setup().get();
        a.initPhraseList(0);
        shadowOf(a).clickMenuItem(1);
        // The code "d z" contains a space; the refusal is messages[16], and group 0 stays empty.
        fill("d z", "北京", "1");
        assertEquals(ImeMyPhraseActivity.messages[16], shadowOf(dialog()).getMessage().toString());
        assertEquals(0, AppState.imeEngine.PlPhraseGetCount(0));
    }

    @Test
    public void myPhraseIsAddedToggledAndDeleted() throws Exception {
        Intent in = clickOn(11, "ci_edit");
        ImeMyPhraseActivity a = Robolectric.buildActivity(ImeMyPhraseActivity.class, in).setup().get();
        shadowOf(a).clickMenuItem(1);
        // A single field: the new group's name.
        fill("常用");
        ListItemLayout row = find(a.getWindow().getDecorView(), ListItemLayout.class, new ArrayList<>()).get(0);
        // Clicking the group row opens that group's phrase list.
        row.performClick();
        shadowOf(a).clickMenuItem(1);
        // The fields are code, phrase and place, in that order.
        fill("dz", "北京市海淀区", "1");
        assertEquals("北京市海淀区", first("dz"));
        File store = new File(AppState.dataPath + ResourceCache.iptFiles[2]);
        // The added phrase is written to the phrase store file straight away.
        assertTrue(new String(Files.readAllBytes(store.toPath()), "UTF-8").contains("北京市海淀区"));
        // the group switched off keeps its phrase out of the candidates
        a.onKeyDown(4, null);
        row = find(a.getWindow().getDecorView(), ListItemLayout.class, new ArrayList<>()).get(0);
        find(row, android.widget.ToggleButton.class, new ArrayList<>()).get(0).performClick();
        assertNotEquals("北京市海淀区", first("dz"));
        // deleting the group takes its phrases
        row = find(a.getWindow().getDecorView(), ListItemLayout.class, new ArrayList<>()).get(0);
        row.performLongClick();
        // The long-press menu's second item asks to delete the group, and the positive button
        // confirms it.
        shadowOf(dialog()).clickOnItem(1);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No groups remain, and the file no longer holds the phrase.
        assertEquals(0, AppState.imeEngine.PlPhraseGPGetCount());
        assertFalse(new String(Files.readAllBytes(store.toPath()), "UTF-8").contains("北京市海淀区"));
    }

    /** My phrases opened from its settings row, with the given phrases imported, on their group's list. */
    ImeMyPhraseActivity firstGroupOf(String phrases) throws Exception {
        // The imported file has no group header; the returned screen has its first group row
        // already clicked open.
        AppState.imeEngine.PlPhraseImport(write(AppState.dataPath + "p.txt", phrases));
        ImeMyPhraseActivity a = Robolectric.buildActivity(ImeMyPhraseActivity.class, clickOn(11, "ci_edit"))
                .setup().get();
        find(a.getWindow().getDecorView(), ListItemLayout.class, new ArrayList<>()).get(0).performClick();
        return a;
    }

    /** A phrase added with no place of its own stands at the 短语位置 setting's (third); 个性短语 off keeps it out. */
    @Test
    public void phrasePlaceAndSwitchComeFromSettings() throws Exception {
        ImeMyPhraseActivity a = firstGroupOf("yx=me@example.com\n");
        shadowOf(a).clickMenuItem(1);
        fill("dz", "北京市海淀区");                          // its place left at 0
        h.tapKey('d');
        h.tapKey('z');
        // Index 2 is the third candidate, the place named in this test's comment.
        assertEquals("北京市海淀区", h.ime.softKeyboard.candidateDrawer.candidates[2].value);
        // Clicking PHRASE turns the setting off; the IME is then restarted so it starts with the
        // new value.
        SettingsScreensTest.click(SettingsScreensTest.sub(11), "PHRASE");
        h.finish();
        h.start(android.text.InputType.TYPE_CLASS_TEXT);
        h.tapKey('d');
        h.tapKey('z');
        for (com.baidu.input.pub.CoreString c : h.ime.softKeyboard.candidateDrawer.candidates) {
            // Empty candidate slots are compared as null.
            assertNotEquals("北京市海淀区", c == null ? null : c.value);
        }
    }

    /** On nine keys (a TV's landscape screen) a phrase is offered for the keys of its code's letters: jd 5 3, qwe 7 9 3. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "land")
    public void myPhrasesAreOfferedOnNineKeys() throws Exception {
        firstGroupOf("jd=北京东路\nqwe=请稍等\n");                // imported at the first place
        for (String keys : new String[] {"53", "793"}) {
            for (char c : keys.toCharArray()) {
                h.pressKey(c);
            }
            assertEquals(keys.equals("53") ? "北京东路" : "请稍等", h.ime.softKeyboard.candidateDrawer.candidates[0].value);
            for (char c : keys.toCharArray()) {
                // One delete per key pressed, so the next code starts from an empty input.
                h.pressKey(983040 + 36);                     // delete takes the keys back
            }
        }
    }

    /** A tap on a phrase edits it; the menu's batch delete (select all, delete) takes all of the group's phrases. */
    @Test
    public void phraseIsEditedAndPhrasesDeletedTogether() throws Exception {
        ImeMyPhraseActivity a = firstGroupOf("yx=me@example.com\ndh=010-1234\n");
        ListView phrases = find(a.getWindow().getDecorView(), ListView.class, new ArrayList<>()).get(0);
        shadowOf(phrases).performItemClick(0);
        fill("yx", "you@example.com", "1");
        assertEquals("you@example.com", first("yx"));
        // Menu items 2, 3 and 6 are the batch mode, select all and delete described above,
        // followed by the confirm.
        shadowOf(a).clickMenuItem(2);
        shadowOf(a).clickMenuItem(3);
        shadowOf(a).clickMenuItem(6);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, AppState.imeEngine.PlPhraseGetCount(0));
        // The phrases are gone, but their group remains.
        assertEquals(1, AppState.imeEngine.PlPhraseGPGetCount());
    }

    /** The text of the dialog that ends an ImeUpdateActivity job, once its background work is done. */
    static String result() throws Exception {
        // Waits until the latest dialog is a showing alert and not a progress window.
        await(() -> !(dialog() instanceof android.app.ProgressDialog) && dialog().isShowing());
        return shadowOf(dialog()).getMessage().toString();
    }

    @Test
    public void wordsBackedUpToStorageAndRestored() throws Exception {
        AppState.imeEngine.PlAdjustCnWordbyUni("中国", "", 0);
        // The BDPHONE row exports the Chinese user words to the storage card.
        Robolectric.buildActivity(ImeUpdateActivity.class, clickOn(12, "BDPHONE")).setup();
        assertTrue(result().startsWith("中文词库导出成功"));
        File backup = new File(ResourceCache.dirs[8] + ResourceCache.dirs[5]);
        assertTrue(new String(Files.readAllBytes(backup.toPath()), "UTF-16LE").contains("中国"));
        // All type-1 words are looked up and then deleted, so only the restore below can bring 中国
        // back.
        AppState.imeEngine.PlFindUsWord("", 1);
        AppState.imeEngine.PlDeleteUsWord(null, 0, true);
        Robolectric.buildActivity(ImeUpdateActivity.class, clickOn(12, "PHONEDN")).setup();
        assertTrue(result().startsWith("中文词库导入成功"));
        assertEquals(1, AppState.imeEngine.PlFindUsWord("中国", 1));
    }

    @Test
    public void phrasesExportedAndImportedFromStorage() throws Exception {
        AppState.imeEngine.PlPhraseImport(write(AppState.dataPath + "p.txt", "[常用]\nyx=me@example.com\n"));
        Robolectric.buildActivity(ImeUpdateActivity.class, clickOn(11, "expt5")).setup();
        File out = new File(ResourceCache.dirs[8] + ResourceCache.dirs[19]);
        // Exported lines carry the place after the code, here 1.
        assertTrue(new String(Files.readAllBytes(out.toPath()), "UTF-8").contains("yx,1=me@example.com"));
        // a phrase file on the storage card, picked in the file browser
        String name = ResourceCache.appendExt("phrases", (byte) 3);
        write(Environment.getExternalStorageDirectory() + "/" + name, "dh,1=010-12345678\n");
        Robolectric.buildActivity(ImeUpdateActivity.class, clickOn(11, "impt5")).setup();
        ListView files = find(dialog().getWindow().getDecorView(), ListView.class, new ArrayList<>()).get(0);
        // Clicks the browser row at the file name's position in its ArrayAdapter.
        shadowOf(files).performItemClick(((android.widget.ArrayAdapter) files.getAdapter()).getPosition(name));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("成功导入1条短语", shadowOf(dialog()).getMessage().toString());
        assertEquals("010-12345678", first("dh"));
    }

    /** Symbols: a symbol file on the storage card is imported in the file browser, then exported to the card. */
    @Test
    public void symbolsImportedAndExported() throws Exception {
        String name = ResourceCache.appendExt("symbols", (byte) 3);
        write(Environment.getExternalStorageDirectory() + "/" + name, "☆ ★ ○ ●\n");
        Robolectric.buildActivity(ImeUpdateActivity.class, clickOn(7, "impt3")).setup();
        AlertDialog browser = dialog();
        ListView files = find(browser.getWindow().getDecorView(), ListView.class, new ArrayList<>()).get(0);
        // the browser imports only when no background task is busy (else it shows the network-failure text);
        // the IME start's crash log task holds that shared flag for its first half second
        await(com.baidu.BackgroundTask::isIdle);
        shadowOf(files).performItemClick(((android.widget.ArrayAdapter) files.getAdapter()).getPosition(name));
        await(() -> { // the import's own report, once its thread is done (other screens' reports may come between)
            CharSequence m = shadowOf(dialog()).getMessage();
            return m != null && m.toString().endsWith(name + " 导入成功");
        });
        Robolectric.buildActivity(ImeUpdateActivity.class, clickOn(7, "expt3")).setup();
        File out = new File(ResourceCache.dirs[8] + ResourceCache.dirs[49]);
        assertEquals("☆ ★ ○ ●\n", new String(Files.readAllBytes(out.toPath()), "UTF-8"));
    }

    /** An English word list (a file that opens with its 4-byte header) imported in the file browser gives its words. */
    @Test
    public void englishWordListImportedGivesItsWords() throws Exception {
        String name = ResourceCache.appendExt("english", (byte) 3);
        // After the header, the file holds one English word line.
        write(Environment.getExternalStorageDirectory() + "/" + name, "\1\0\0\0\n*en\ttvshow\n");
        Robolectric.buildActivity(ImeUpdateActivity.class, clickOn(7, "impt4")).setup();
        ListView files = find(dialog().getWindow().getDecorView(), ListView.class, new ArrayList<>()).get(0);
        await(com.baidu.BackgroundTask::isIdle);
        shadowOf(files).performItemClick(((android.widget.ArrayAdapter) files.getAdapter()).getPosition(name));
        assertTrue(result().endsWith(name + " 导入成功"));
        h.pressKey(983040 + 16);
        for (char c : "tvsh".toCharArray()) {
            h.tapKey(c);
        }
        // The imported word is the second candidate for its first letters.
        assertEquals("tvshow", h.ime.softKeyboard.candidateDrawer.candidates[1].value);
    }

    static String write(String path, String text) throws Exception {
        // Overwrites any existing file; unlike ThemeTestData.write, it creates no parent folders.
        Files.write(new File(path).toPath(), text.getBytes("UTF-8"));
        return path;
    }

    @Test
    public void reduceWordsDropsTheLeastUsed() throws Exception {
        String chars = "你好我中国是的吗妈马啊";
        for (int i = 0; i < 10; i++) {
            // Ten overlapping two-character words, 你好, 好我 and so on.
            AppState.imeEngine.PlAdjustCnWordbyUni(chars.substring(i, i + 2), "", 0);
        }
        Robolectric.buildActivity(ImeUpdateActivity.class, clickOn(5, "CIKULISTCLEAN")).setup();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ResourceCache.infos[89], shadowOf(dialog()).getMessage().toString());
        // The reduction dropped one word and kept the other 9.
        assertEquals(9, AppState.imeEngine.PlFindUsWord("", 1));
    }

    @Test
    public void cellFileFromStorageIsInstalled() throws Exception {
        String cell = write(Environment.getExternalStorageDirectory() + "/city" + ResourceCache.exts[8],
                "#cell\t0\t1\t7\t1\t城市\t作者\t地名\nbei'hai\t北海\n");
        // An ACTION_VIEW intent on a file Uri, such as a file manager would send, aimed directly
        // at ImeUpdateActivity.
        Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.fromFile(new File(cell)));
        view.setClass(RuntimeEnvironment.getApplication(), ImeUpdateActivity.class);
        Robolectric.buildActivity(ImeUpdateActivity.class, view).setup();
        assertEquals("安装成功", shadowOf(dialog()).getMessage().toString());
        assertEquals(1, AppState.imeEngine.PlCellCount());
        assertEquals("北海", first("beihai"));
    }

    /** The host's contacts: two people, one with a mobile number. */
    public static class Contacts extends android.content.ContentProvider {
        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] cols, String sel, String[] args,
                String order) {
            // The cursor takes the caller's columns, and rows give values by position. They fit a
            // caller asking for two columns (id, name) on /contacts and three (id, number, type)
            // on /data/phones; any other path gets an empty cursor.
            android.database.MatrixCursor c = new android.database.MatrixCursor(cols);
            String path = uri.getPath();
            if (path.equals("/contacts")) {
                c.addRow(new Object[] {"1", "李明华"});
                c.addRow(new Object[] {"2", "Anna"});
            } else if (path.equals("/data/phones")) {
                c.addRow(new Object[] {"1", "13800000000", 2});
            }
            return c;
        }

        /**
         * Nothing to set up; insert, update and delete change nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(android.net.Uri uri) { return null; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues v) { return null; }
        @Override public int delete(android.net.Uri uri, String s, String[] a) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Test
    public void contactsBecomeCandidates() throws Exception {
        // Registered under the contacts authority, so the import's queries reach this provider.
        Robolectric.setupContentProvider(Contacts.class, android.provider.ContactsContract.AUTHORITY);
        Robolectric.buildActivity(ImeUpdateActivity.class, clickOn(5, "impt_contact")).setup();
        assertEquals("已导入 2 位联系人", result());
        assertEquals("李明华", first("liminghua"));
        // touched on the soft keyboard, the name is a candidate, sized with the contact icon
        for (char c : "liminghua".toCharArray()) {
            for (com.baidu.KeyLayout k : h.ime.softKeyboard.keyMap.keys) {
                // For each letter, touches the first key whose type-0 code is that letter at its
                // centre: DOWN at time 0, then UP at 50 ms.
                if (k != null && k.getCodeByType((byte) 0) == c) {
                    for (int a : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
                        h.ime.softKeyboard.dispatchTouchEvent(android.view.MotionEvent.obtain(0, a * 50, a,
                                k.bounds.centerX(), k.bounds.centerY(), 0));
                    }
                    // Runs the key's posted work before the next letter is touched.
                    org.robolectric.shadows.ShadowLooper.idleMainLooper();
                    break;
                }
            }
        }
        // The field shows syllable separators, which are removed before comparing.
        assertEquals("liminghua", h.field.getText().toString().replace("'", ""));
        assertEquals("李明华", h.ime.softKeyboard.candidateDrawer.candidates[0].value);
        // held on the more-candidates page, the name's menu puts its checked mobile number in the field
        h.pressKey(983040 + 9);                            // "..."
        // A DOWN with no UP; advancing the clock by 900 ms lets the hold on the first entry take
        // effect and open the name's menu.
        h.ime.moreCandView.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, 0, 20, 20, 0));
        org.robolectric.shadows.ShadowLooper.idleMainLooper(900, java.util.concurrent.TimeUnit.MILLISECONDS);
        shadowOf(dialog()).clickOnItem(0);                 // 联系人
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The entry picked from the dialog puts the name, the label and the mobile number into the
        // field.
        assertEquals("李明华: 手机  13800000000", h.field.getText().toString());
    }
}
