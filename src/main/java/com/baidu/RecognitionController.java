/*
 * Drives one voice-input session. start or restartWithWait creates a session id, records the
 * cursor, and launches a ThreadManager and a NetworkWorker thread that report to a RecordHandler.
 * Each arriving result is stored by its key's position in the static pendingKeys list. The
 * contiguous run of ready results is committed to the editor in order, and once every key has a
 * result and the worker has finished, commitResult finalizes punctuation and the word buffer. The
 * lists and result map are static and shared by all instances.
 */
package com.baidu;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;

import com.baidu.input_baidutv.ImeService;
import com.baidu.input_baidutv.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RecognitionController {


    /**
     * Set by every constructor; saveVoice reads it, so it needs a controller to have been built
     * first.
     */
    static Context mContext;
    static public String sessionId;

    /**
     * The order of pendingKeys defines each result's index in resultMap.
     */
    static List pendingItems = new ArrayList();
    static List pendingKeys = new ArrayList();
    private static HashMap resultMap = new HashMap();

    CandidateOwner inputView;

    /**
     * flushedIndex is the first result index not yet committed. wordOffset is the character offset
     * of the next word in the word buffer, and clearState does not reset it.
     */
    private int flushedIndex ;
    private int wordOffset ;


    private boolean hasMissing = false;

    private Handler handler;

    private boolean allowPunctuation = true;

    private int cursorPosition;
    private ExtractedText extractedText;

    private com.baidu.input.ime.InputHandler inputMethod;

    private NetworkWorker fetcher = null;

    private ThreadManager session = null;
    private Thread worker;

    private int _vServerId = 3;


    public static void saveVoice(String language) {
        SharedPreferences preferences = mContext.getSharedPreferences(mContext.getPackageName() + "_preferences",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            preferences.edit().putString("VOICE", language).commit();
        }
    }

    public RecognitionController(Context context, com.baidu.input.ime.InputHandler inputMethod) {

        // The handler exists before any session or worker is started, because both are given it.
        handler = new RecordHandler(this);
        flushedIndex = 0;
        wordOffset = 0;
        mContext = context;
        this.inputMethod = inputMethod;
        inputView = (CandidateOwner) com.baidu.input.pub.AppState.keymapPopup.handler;
        com.baidu.input.pub.SystemInfo.initPlatformFlag(mContext);
        if (com.baidu.input.pub.AppState.urlParams == null || com.baidu.input.pub.SystemInfo.deviceParams == null || com.baidu.input.pub.AppState.urlParams == null) {
            com.baidu.input.pub.SystemInfo.initRequestHeaders(mContext);
        }
        com.baidu.input.pub.AppState.voiceCanceled = false;
        checkInputType();
    }

    private void startRecognition(int i) {
        generateSessionId();

        // The cursor is recorded before recognition so that commitResult can set the word buffer's
        // start offset. If the extracted text is null, the previous position is kept.
        extractedText = inputMethod.inputConnection.getExtractedText(new ExtractedTextRequest(), 0);
        if (extractedText != null) {
            cursorPosition = extractedText.selectionStart;
        }

        startSession(i);
        startWorker();
    }

    final void putResult(PredictionResult predictionResult) {
        // A key that is not in pendingKeys gets index -1, which the flush and completion loops
        // never read.
        int index = pendingKeys.indexOf(predictionResult.key);

        resultMap.put(index, predictionResult);

        // Text is flushed before the completion check, so the comma fix in commitResult sees the
        // committed text.
        flushResults();
        checkCompletion();
    }
    private void startSession(int i) {
        synchronized (pendingItems) {
            pendingItems.clear();
        }
        session = new ThreadManager(i, handler, mContext);
        session.startThreads();
    }

    // Right-aligns the bytes of src in a buffer of the given length, zero-padding on the left.
    static public byte[] padBytes(String src, int length) {
        byte[] spaces = new byte[length];

        byte[] c = src.getBytes();
        int pos = c.length - 1;
        for (int i = spaces.length - 1; i >= 0; i--) {
            // Source "abc" with length 5: i=4 takes c[2], i=3 takes c[1], i=2 takes c[0], and i=1
            // and 0 get 0, giving 0,0,a,b,c. A longer source keeps only its last length bytes.
            int kulIndex = c.length - (spaces.length - i);
            if (kulIndex < 0) {
                spaces[i] = 0;
            } else {
                spaces[i] = c[kulIndex];
            }
        }

        return spaces;
    }


    private void checkInputType() {
        // Any listed variation or mode turns punctuation off, and nothing in the class turns it
        // back on.
        int fullClass = ((ImeService) mContext).inputType & 0xff0;
        int mode = ((ImeService) mContext).editFlags & 0xff;
        if (fullClass == 16 || fullClass == 160 || fullClass == 32 || fullClass == 128 ||
                fullClass == 96 || fullClass == 112 || fullClass == 144 || mode == 3 || mode == 2)
            allowPunctuation = false;
    }

    public static void generateSessionId() {
        // The device parameter is right-aligned into 8 bytes, followed by epoch seconds in decimal
        // right-aligned into 4 bytes, so a ten-digit seconds value keeps only its last four
        // digits.
        String mac = new String(padBytes(com.baidu.input.pub.SystemInfo.deviceParams[2], 8));
        byte[] longData = padBytes(String.valueOf(System.currentTimeMillis() / 1000), 4);
        sessionId = mac + new String(longData);
    }

    private void startWorker() {
        fetcher = new NetworkWorker(mContext, handler);
        fetcher.setActive(true);

        worker = new Thread(fetcher);
        worker.start();
    }

    private void stopSession() {
        if (session != null) {
            session.stopThreads();
        }
    }

    private void stopWorker() {
        if (fetcher != null) {
            fetcher.setActive(false);
        }
    }


    final void checkCompletion() {
        // z becomes true if any index from 0 to pendingKeys.size()-1 has no result.
        boolean z = false;
        for (int i = 0; i < pendingKeys.size(); i++) {
            if (!resultMap.containsKey(i)) {
                z = true;
            }
        }
        hasMissing = z;
        if (!hasMissing) {
            if (z = canFinish()) {
                commitResult();
            }
        }
    }

    private boolean canFinish() {
        // No fetcher, or a fetcher state of 2 or more, counts as finished.
        return (fetcher == null) || (fetcher.getState() >= 2);
    }

    private void commitResult() {
        inputView.setState((byte) 5, 0);
        if (com.baidu.input.pub.AppState.alertDialog != null)
            com.baidu.input.pub.AppState.alertDialog.dismiss();
        com.baidu.input.pub.AppState.settings.incrementShort(1686);
        // If voice was cancelled, the flag is consumed here and the word-buffer update below is
        // skipped.
        if (allowPunctuation && inputMethod.inputConnection != null) {
            if (com.baidu.input.pub.AppState.voiceCanceled) {
                com.baidu.input.pub.AppState.voiceCanceled = false;
                return;
            }
            // A trailing full-width comma becomes a full-width period.
            CharSequence charAhead = inputMethod.inputConnection.getTextBeforeCursor(1, 0);
            if (charAhead != null && charAhead.equals("\uff0c")) {
                inputMethod.inputConnection.deleteSurroundingText(1, 0);
                inputMethod.inputConnection.commitText("\u3002", 1);
                if (inputMethod.dxPanel != null)
                    inputMethod.dxPanel.wordBuffer.replaceLastChar();
            }
        }
        if (inputMethod.dxPanel != null) {
            inputMethod.dxPanel.wordBuffer.startOffset = cursorPosition;
            inputMethod.dxPanel.scheduleCheck(true);
        }
    }

    private void flushResults() {
        StringBuilder stringBuilder = new StringBuilder();
        String input = null;
        int i;
        // Results are committed strictly in order, stopping at the first gap. With results at 0, 1
        // and 3 and flushedIndex 0, the map size is 3, so 0 and 1 are committed and flushedIndex
        // becomes 2. When 2 arrives, the size is 4 and 2 and 3 are committed.
        for (i = flushedIndex; i < resultMap.size(); i++) {
            PredictionResult predictionResult = (PredictionResult) resultMap.get(i);
            if (predictionResult == null || predictionResult.text == null) break;
            String text = predictionResult.text;
            input = predictionResult.input;
            if (!allowPunctuation) {
                text = text.replace("\uff0c", "");
                text = text.replace("\uff1f", "");
            }

            stringBuilder.append(text);

            if (inputMethod.dxPanel != null && predictionResult.wordLists != null) {
                for (int located = 0; located < predictionResult.wordLists.size(); located++) {
                    List li = (List) predictionResult.wordLists.get(located);
                    // The first entry of each list is the chosen word; further entries are
                    // registered as alternatives at the word's offset.
                    String word =
                            ((ScoredWord) li.get(0)).word;
                    if (!allowPunctuation) {
                        word =
                                word.replace("\uff0c", "");
                        word =
                                word.replace("\uff1f", "");
                    }
                    inputMethod.dxPanel.wordBuffer.appendText(word);
                    if (li.size() > 1) {
                        inputMethod.dxPanel.addCandidates(wordOffset,
                                word.length(), li);
                    }

                    wordOffset += word.length();
                }
            }
        }

        flushedIndex =
                i;
        // A cancelled voice input consumes the flag and commits nothing, but flushedIndex has
        // already advanced, so those results are dropped.
        if (com.baidu.input.pub.AppState.voiceCanceled) {
            com.baidu.input.pub.AppState.voiceCanceled = false;
            if (com.baidu.input.pub.AppState.alertDialog != null)
                com.baidu.input.pub.AppState.alertDialog.dismiss();
            return;
        }
        String inputString = stringBuilder.toString();
        // Runs even when no new result was ready, committing an empty string.
        commitAndLog(inputString, input);
    }

    private void commitAndLog(String inputString, String input) {
        com.baidu.input.pub.AppState.settings.incrementByteCapped(1908);
        inputMethod.inputConnection.commitText(inputString, 1);
        com.baidu.input.pub.SystemInfo.checkDailyReport((byte) 2, (short) 1856);
        if (ImeService.bgWorker != null && (com.baidu.input.pub.AppState.settings.isFlagSet(1813))) {
            // Whole days since the epoch.
            long timeStamp = (System.currentTimeMillis() / (1000 * 60 * 60*24));
            ImeService.bgWorker.append("{v:" + input + "," + timeStamp + "," + inputString + "}");
        }
    }

    public void restartWithWait(boolean showWaiting) {
        // Ignored while a fetcher is busy. With showWaiting, the calling thread blocks for one
        // second after showing the waiting state.
        if (fetcher == null || !fetcher.isBusy()) {
            clearState();
            if (showWaiting) {
                inputView.setState((byte) 7, R.string.waiting);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
            startRecognition(_vServerId);
        }
    }

    public void destroy() {
    }

    /**
     * Stops both threads, issues a new session id and clears results without starting again.
     */
    public void reset() {
        stopSession();
        stopWorker();
        inputView.listening = false;
        generateSessionId();
        clearState();
    }

    public void resumeWorker() {
        if (fetcher != null) {
            // In state 1 the worker is asked to stop; in state 0 with no pending keys the view is
            // set to state 0.
            if (fetcher.getState() == 1) {
                fetcher.setStopRequested(true);
            }
            if (fetcher.getState() == 0 && pendingKeys.size() == 0) {
                inputView.setState((byte) 0, -19);
            }
        }
    }

    public void clearState() {
        pendingItems.clear();
        pendingKeys.clear();
        resultMap.clear();
        hasMissing = false;
        flushedIndex = 0;
    }

    public void start() {
        pendingItems.clear();

            startRecognition(_vServerId);
    }
}
