/*
 * Toggles the keymap popup used for recognition sessions. A RecognitionController is created only
 * when a network is available, and a full wake lock is held once the popup opens. release tears
 * down the session and wake lock and redraws the candidate view. The other methods forward to the
 * current session and do nothing when there is none.
 */
package com.baidu;

import android.content.Context;
import android.os.PowerManager;

import com.baidu.input.ime.editor.KeymapPopupView;
import com.baidu.input_baidutv.R;

public class SessionController {

    private RecognitionController session;

    private PowerManager.WakeLock wakeLock;

    private com.baidu.input.ime.InputHandler host;

    public KeymapPopupView popup;

    public SessionController(com.baidu.input.ime.InputHandler controller) {
        host = controller;
        popup = com.baidu.input.pub.AppState.keymapPopup;
    }

    /**
     * reset runs in both cases. Only isDestroy also destroys the session and drops it, so after
     * that a new one must be created by show.
     */
    public void releaseSession(boolean isDestroy) {
        if (session != null) {
            session.reset();
            if (isDestroy) {
                session.destroy();
                session = null;
            }
        }
    }

    public void applySession(boolean needScene) {
        if (null != session) {
            session.restartWithWait(needScene);
        }
    }

    public final void release() {
        releaseSession(true);
        // 释放 wakeLock
        if (null != wakeLock) {
            wakeLock.release();
            wakeLock = null;
        }
        // 在后面最后执行
        if (null != host.imeService.candidateView && null != host.imeService.candidateView.candler) {
            host.imeService.candidateView.candler.clearPressed();
            com.baidu.input.ime.cand.CandidateRenderer.needRedraw = true;
            host.imeService.candidateView.postInvalidate();
        }
    }

    public void show() {
        // A call while the popup is showing only dismisses it; the session and wake lock are left
        // for release.
        if (popup.isShowing()) {
            popup.dismiss();
        } else {
            // After handler type 6 is set, the popup's handler is cast to CandidateOwner, so the
            // two must stay in step.
            popup.setPopupHandler((byte) 6);
            CandidateOwner owner = (CandidateOwner) popup.handler;
            owner.controller = this;
            owner.setState((byte) 1, R.string.waiting);
            com.baidu.input.pub.SystemInfo.updateNetworkProxy(host.imeService);
            // With no network the session is never created, and the owner is put in state 0 with
            // code -17.
            if (com.baidu.input.pub.AppState.networkType > 0) {
                session = new RecognitionController(host.imeService, host);
                startSession();
                host.imeService.inputState.mode = 1;
            } else {
                owner.setState((byte) 0, -17);
            }
            try {
                Thread.sleep(35);
            } catch (InterruptedException e) {
            }
            PowerManager pm = (PowerManager) host.imeService
                    .getSystemService(Context.POWER_SERVICE);
            // A full wake lock keeps the screen on while the popup is open; release must be called
            // to let it go.
            wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK,
                    "lzk");
            wakeLock.acquire();
            // Keyboard mode 2 anchors the popup on the candidate view; any other mode anchors it
            // on the soft keyboard.
            if (com.baidu.input.pub.AppState.keyboardMode == 2) {
                popup.show(host.imeService.candidateView);
            } else {
                popup.show(host.imeService.softKeyboard);
            }
        }
    }

    public final void startSession() {
        if (null != session) {
            host.imeService.inputState.mode = 1;
            session.start();
        }
    }

    /**
     * Calls resumeWorker on the current session, if there is one.
     */
    public void stopSession() {
        if (null != session) {
            session.resumeWorker();
        }
    }
}
