/*
 * Debounces cloud candidate queries. setQueryText records the latest composing text and posts this
 * Runnable after 250 ms, and run sends the text to the CloudInputClient only once it has stayed
 * the same across one delay; otherwise run reposts itself. The reply comes back through toUI,
 * which may store it in AppState.cloudCandidate and then asks the host InputHandler to post its
 * query. AppState.cloudState is 0 after clearing, 1 after new text, 2 once a cloud candidate is
 * stored, and -1 when the reply was null or repeated a local candidate. pendingText, lastText,
 * textChanged and queryScheduled are shared by these three calls.
 */
package com.baidu.input.ime;

import android.content.Context;
import android.os.Handler;

import com.baidu.CloudInputClient;
import com.baidu.TaskHost2;
import com.baidu.input.pub.CoreString;
import com.baidu.input.pub.SystemInfo;
import com.baidu.input_baidutv.ImeService;

public final class DelayedQueryHandler implements TaskHost2, Runnable {
    /**
     * Delay in milliseconds for postDelayed; the text must stay the same for one full delay before
     * a request is sent.
     */
    private static final int QUERY_DELAY = 250;

    private InputHandler host;
    private CloudInputClient queryWorker;
    private Handler handler;
    private String pendingText;
    /**
     * Text seen when the current delay was posted; run compares it with pendingText to tell
     * whether typing has paused.
     */
    private String lastText;
    /**
     * Set when new text differs from lastText and cleared once a request is sent, so run and toUI
     * know a query is still owed.
     */
    private boolean textChanged;
    /**
     * True while this Runnable is posted, which stops setQueryText from posting a second copy.
     */
    private boolean queryScheduled;
    /**
     * Read only in run, where it triggers a candidate view refresh when no text query is owed.
     */
    public boolean needsRefresh = false;
    /**
     * Local candidates passed with the text; toUI drops a cloud reply equal to the lower-cased
     * form of any of them.
     */
    private String[] candidateTexts;

    public DelayedQueryHandler(Context context, InputHandler inputHandler) {
        this.handler = new Handler();
        this.host = inputHandler;
        textChanged = false;
        queryScheduled = false;
        queryWorker = new CloudInputClient(this);
    }

    /**
     * Returns false only for length 1 with maxLen below 3, or length 2 with maxLen below 1. For
     * example, (1, 2) and (2, 0) give false, while (3, 0) or any other length gives true.
     */
    public static final boolean isWithinLimit(int length, int maxLen) {
        switch (length) {
            case 1:
                if (maxLen < 3) return false;
                break;
            case 2:
                if (maxLen < 1) return false;
                break;
            case 3:
            default:
                break;
        }
        return true;
    }

    /**
     * Ids of 0 or above 40 return false at once, and a networkType of 0 also returns false.
     * Otherwise the result is true when yunShuRu is not 1 or networkType is 3; for example, id 5
     * with networkType 2 and yunShuRu 1 gives false. Id 1 also refreshes the proxy first and
     * initializes the platform flag on success.
     */
    public static final boolean prepareFeature(Context context, int featureId) {
        if (featureId != 0 && featureId <= 40) {
            if (featureId == 1) {
                SystemInfo.updateNetworkProxy(context);
            }
            if (com.baidu.input.pub.AppState.networkType == 0) return false;
            if ((ImeSettings.yunShuRu != 1 || com.baidu.input.pub.AppState.networkType == 3)) {
                if (featureId == 1) {
                    SystemInfo.initPlatformFlag(context);
                }
                return true;
            }
        }
        return false;
    }

    public final void setQueryText(String text, String[] candidates) {
        pendingText = text;
        // Null text clears the tracking state but leaves any posted run in the queue; that run
        // then finds textChanged false.
        if (text == null) {
            textChanged = false;
            lastText = null;
            com.baidu.input.pub.AppState.cloudState = 0;
        } else {
            if (lastText == null) {
                textChanged = true;
            } else if (lastText.length() != pendingText.length()) {
                textChanged = true;
            } else if (pendingText.equals(lastText)) {
                if (com.baidu.input.pub.AppState.cloudState == 2) {
                    ImeService.keyState.candidateTotal++;
                }
                return;
            } else {
                textChanged = true;
            }
            com.baidu.input.pub.AppState.cloudState = 1;
            candidateTexts = candidates;
            if (com.baidu.input.pub.AppState.cloudCandidate == null) {
                com.baidu.input.pub.AppState.cloudCandidate = new CoreString();
            }
            // The cloud slot index is set to -17 here and to -18 by toUI once a reply is stored.
            com.baidu.input.pub.AppState.cloudCandidate.index = -17;
            // If a run is already posted or the worker has a request outstanding, only pendingText
            // and textChanged are updated; that run or the next toUI picks them up.
            if (!(queryScheduled || queryWorker.isPending())) {
                lastText = pendingText;
                queryScheduled = true;
                handler.postDelayed(this, QUERY_DELAY);
            }
        }
    }

    /**
     * Clears the text state and the worker's pending flag. A run already posted stays queued but
     * finds textChanged false.
     */
    public final void cancelQuery() {
        textChanged = false;
        pendingText = null;
        lastText = null;
        com.baidu.input.pub.AppState.cloudState = 0;
        if (queryWorker != null) {
            queryWorker.clearPending();
        }
    }

    /**
     * Example: "ni" then "nih" typed within 250 ms. setQueryText("ni") posts with lastText "ni";
     * run sees pendingText "nih", sets lastText to "nih" and reposts; the next run finds both
     * equal and requests "nih".
     */
    @Override
    public final void run() {
        queryScheduled = false;
        if (textChanged) {
            if (lastText != null && lastText.equals(pendingText)) {
                textChanged = false;
                queryWorker.requestCandidates(lastText);
            } else {
                lastText = pendingText;
                queryScheduled = true;
                handler.postDelayed(this, QUERY_DELAY);
            }
        } else if (needsRefresh) {
            needsRefresh = false;
            if (!host.imeService.inputState.isRotating()) {
                host.imeService.candidateView.resetCandAlign();
                com.baidu.input.pub.AppState.refreshFlag = 1;
                host.update();
            } else {
                host.imeService.moreCandView.resetSize();
                host.imeService.moreCandView.releasePressedEffect();
                if (host.imeService.moreCandView.getCurrentKeyMap() != null) {
                    host.imeService.moreCandView.getCurrentKeyMap().invalidateCache();
                }
                host.imeService.moreCandView.postInvalidate();
            }
        }
    }

    /**
     * Clears the worker's pending flag first so setQueryText can schedule again; a reply that
     * arrives after the text was cleared (pendingText null) is ignored.
     */
    @Override
    public final void toUI(int resultCode, String[] result) {
        queryWorker.clearPending();
        if (pendingText != null) {
            boolean shouldRetry = false;
            if (result == null) {
                shouldRetry = true;
                com.baidu.input.pub.AppState.cloudState = -1;
            } else if (result.length == 3 && result[0].equals("T") && pendingText != null && result[1].equals(pendingText)) {
                int savedLen = candidateTexts.length;
                // The scan stops at the first null entry; a match sets cloudState to -1, which
                // blocks storing below.
                for (int ci = 0; ci < savedLen && candidateTexts[ci] != null; ci++) {
                    if (result[2].equals(candidateTexts[ci].toLowerCase())) {
                        com.baidu.input.pub.AppState.cloudState = -1;
                        break;
                    }
                }
                if (com.baidu.input.pub.AppState.cloudState > 0) {
                    if (com.baidu.input.pub.AppState.cloudCandidate == null) {
                        com.baidu.input.pub.AppState.cloudCandidate = new CoreString();
                    }
                    com.baidu.input.pub.AppState.cloudCandidate.value = result[2];
                    com.baidu.input.pub.AppState.cloudCandidate.index = -18;
                    // candidateTotal grows only for the first stored reply for a text (state 1); a
                    // repeat at state 2 replaces the value without counting again.
                    if (com.baidu.input.pub.AppState.cloudState == 1) {
                        ImeService.keyState.candidateTotal++;
                    }
                    com.baidu.input.pub.AppState.cloudState = 2;
                }
            } else {
                shouldRetry = true;
            }
            // Retries only when the reply failed and the text changed meanwhile. The newest text
            // is then sent at once, without the delay, and host.postQuery is skipped.
            if (!(!shouldRetry || !textChanged)) {
                textChanged = false;
                lastText = pendingText;
                queryWorker.requestCandidates(lastText);
                return;
            }
            host.postQuery();
            SystemInfo.checkDailyReport((byte) 1, (short) 1848);
        }
    }
}
