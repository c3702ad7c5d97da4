/*
 * Measures how long each app index stays in front. onAppStarted ignores a repeat of the current
 * index; on a real change it reports the minutes spent in the previous app and starts the clock
 * for the new one.
 */
package com.baidu.input.ime;

import com.baidu.input_baidutv.ImeService;

/**
 * Follows the app the keyboard is used in (its PhraseCache index): when the app changes it logs how
 * long the last one was used (event 21/13, minutes capped at 127) if the field is editable.
 */
public final class AppTracker {

    private final ImeService service;
    private int appIndex = -1;
    private long since;

    public AppTracker(ImeService service) {
        this.service = service;
    }

    public final void onAppStarted(int index) {
        long now = System.currentTimeMillis();
        if (index == appIndex) {
            return;
        }
        if (appIndex >= 0 && service.editorState != null && service.editorState.editable) {
            // Whole minutes with the remainder dropped: 150000 ms gives 2. Capping at 127 keeps
            // the value a positive byte.
            long minutes = (now - since) / 60000;
            com.baidu.input.pub.AppState.sendByteEvent((byte) 21, (byte) 13, (byte) Math.min(minutes, 127));
        }
        // Index and start time are updated even when nothing was reported.
        appIndex = index;
        since = now;
    }

    /** Forgets the current app, so the next start counts as a new one. */
    public final void reset() {
        appIndex = -1;
        since = 0;
    }
}
