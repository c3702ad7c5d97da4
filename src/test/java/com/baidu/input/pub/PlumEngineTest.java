/*
 * Robolectric tests that drive the input engine through the session calls the keyboard makes. type
 * feeds keys into the session and runs a search, and pick selects a candidate in the engine and
 * then commits it. The tests check the candidate page, the committed text, the user word store
 * across an export and import, and handwriting recognition. Each test builds a new ImeService and
 * uses its keyState as the session, and the engine in AppState is shut down and cleared after
 * every test, so the next test builds its own.
 */
package com.baidu.input.pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.baidu.input.ime.ImeInputSession;
import com.baidu.input.ime.ImeInputState;
import com.baidu.input_baidutv.ImeService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PlumEngineTest {
    private ImeService service;
    private ImeInputSession session;
    private String shown;

    @Before
    public void startService() {
        // the engine is built once per process; each test starts it again on its own files dir
        AppState.imeEngine = null;
        service = Robolectric.buildService(ImeService.class).create().get();
        session = service.keyState;
        // as ImeService's input reset does when an editor starts
        session.maxLength = 63;
    }

    @After
    public void stopEngine() {
        // The engine is shut down before its reference is dropped, and the null makes the next
        // test's service build a new one.
        AppState.shutdownEngines();
        AppState.imeEngine = null;
    }

    /** Types the keys as the soft keyboard adds them and runs the engine search. */
    private CoreString[] type(String keys) {
        // Each char becomes one key state, added in order, so "nihao" is five keys.
        for (char c : keys.toCharArray()) {
            ImeInputState key = new ImeInputState();
            key.code = c;
            session.addInputChar(key);
        }
        // The mode and encase value are set just before the search, whose display string is kept
        // in shown, e.g. "ni'hao" for the keys of "nihao".
        session.inputMode = 1;
        session.updateEncase((byte) 33);
        shown = session.findAndShow();
        // A page of five slots is filled starting at candidate 0; the tests read at most the first
        // two.
        CoreString[] page = new CoreString[5];
        session.fillCandidates(page, (byte) 1, 0);
        return page;
    }

    /** Picks a candidate as InputHandler does: the engine selects it and the session takes its keys. */
    private void pick(CoreString word) {
        // The match info is read before PlQueryCmd selects the word, and match[1] tells commitText
        // how many typed keys the word covers, so the rest stay: after 我们 from "womende", the keys
        // "de" remain.
        int[] match = AppState.imeEngine.PlMatchInfo(word.index);
        AppState.imeEngine.PlQueryCmd(word.index, 1);
        session.commitText(word.value, match[1]);
    }

    @Test
    public void pinyinKeysGiveDictionaryWordsAndCommitOne() {
        // The dictionary file must already be in dataPath with content, or the search below has
        // nothing to find.
        assertTrue(new File(AppState.dataPath + "inputcore_20130808").length() > 0);
        CoreString[] page = type("nihao");
        assertEquals("ni'hao", shown);
        assertEquals("你好", page[0].value);
        assertEquals("你", page[1].value);
        pick(page[1]);
        assertEquals("你", session.getCommittedText());
        // association for the committed word, as setSearchIndex asks for it: 你好, 你们
        session.setSearchIndex("你", 1, false);
        assertEquals(2, session.candidateTotal);
    }

    @Test
    public void exportThenImportKeepsLearnedWord() {
        CoreString[] page = type("womende");
        assertEquals("我们", page[0].value);
        pick(page[0]);
        // the rest of the keys, "de"
        CoreString[] rest = type("");
        assertEquals("的", rest[0].value);
        pick(rest[0]);
        assertEquals("我们的", session.getCommittedText());
        // the learned words outlive a shutdown and reload of the engine
        AppState.shutdownEngines();
        AppState.reloadEngine(service);

        String file = AppState.dataPath + ResourceCache.dirs[5];
        // The export count, 2, is the number the import below must give back.
        assertEquals(2, AppState.imeEngine.exportWords(file, (byte) 1));
        // forget the learned words, then bring them back from the file
        assertEquals(2, AppState.imeEngine.PlFindUsWord("", 1));
        AppState.imeEngine.PlDeleteUsWord(null, 1, true);
        AppState.imeEngine.PlDeleteUsWord(null, 0, true);
        // The find only reports 0 once both delete calls have run.
        assertEquals(0, AppState.imeEngine.PlFindUsWord("", 1));
        assertEquals(2, AppState.imeEngine.importWords(file, 1));

        // After the reset, the same keys put the imported phrase 我们的 first, where before the
        // learning 我们 was first.
        session.reset();
        assertEquals("我们的", type("womende")[0].value);
    }

    @Test
    public void handwritingStrokesMatchStoredShapes() {
        AppState.initHandWriting(true, service);
        // a stroke across, then one down: 十
        short[] strokes = {10, 50, 50, 52, 90, 50, -1, 0, 50, 10, 51, 50, 50, 90, -1, 0, -1, -1};
        assertTrue(AppState.handWriting.HWRecognizeZi(strokes) > 0);
        CoreString best = new CoreString();
        AppState.handWriting.HWGetStr(best, 0, 0);
        assertEquals("十", best.value);
        // Committing candidate 0 leaves no candidates behind.
        assertEquals(1, AppState.handWriting.HWQueryCommit(0)[0]);
        assertEquals(0, AppState.handWriting.HWCount());
    }
}
