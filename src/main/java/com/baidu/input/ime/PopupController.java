/*
 * Decides when hint popups may appear and shows or dismisses the shared AppState.keymapPopup. Two
 * counters run side by side: tick counts consecutive calls while AppState.stateFlags[4] is set and
 * hints are allowed, and advanceSecond counts calls made while the static armed flag is set. Three
 * in a row set ready or activated, and any failing call resets that counter. Bits 0 and 1 of
 * setting byte 2110 record which hint modes have been shown.
 */
package com.baidu.input.ime;

import com.baidu.ThemeRenderer;
import com.baidu.TvHintView;
import com.baidu.TvHintView2;
import com.baidu.input.pub.AppState;
import com.baidu.input_baidutv.ImeService;

public class PopupController {
    public static boolean suppressed;
    public static boolean armed = false;

    private ImeService service;
    public boolean ready;
    private int count;
    public boolean activated;
    private int secondCount;
    private boolean[] savedFlags;

    public PopupController(final ImeService service) {
        this.resetCount();
        this.resetSecond();
        this.loadFlags();
        this.service = service;
    }

    /**
     * Reads bit n into savedFlags[n]; e.g. a stored byte of 2 gives {false, true}.
     */
    private final void loadFlags() {
        this.savedFlags = new boolean[2];
        byte shift = AppState.settings.getByte(2110);
        for (int n = 0; n < 2; n++) {
            this.savedFlags[n] = ((1 << n & shift) >> n == 1);
        }
    }

    public final void tick() {
        if (AppState.stateFlags[4] && this.isAllowed((byte) 0)) {
            this.count++;
            if (this.count >= 3) {
                this.ready = true;
            }
        } else {
            this.resetCount();
        }
    }

    public final void resetCount() {
        this.ready = false;
        this.count = 0;
    }

    /**
     * Allowed only with showHint on and skinMode 0, and only for kinds 0 and 1.
     */
    public final boolean isAllowed(byte b) {
        boolean b2 = true;
        if (!ImeSettings.showHint || ThemeRenderer.skinMode != 0) {
            b2 = false;
        }
        else {
            switch (b) {
                case 0:
                case 1: {
                    b2 = true;
                    break;
                }
                default: {
                    b2 = false;
                    break;
                }
            }
        }
        return b2;
    }

    /**
     * Sets bit i in the stored byte only the first time, so each mode is written once; i must be 0
     * or 1 to fit savedFlags.
     */
    public void markSeen(byte i) {
        if (!this.savedFlags[i]) {
            this.savedFlags[i] = true;
            AppState.settings.setByte(2110, AppState.settings.getByte(2110) | 1 << i);
        }
    }

    /**
     * Toggles: a visible popup is only dismissed. Otherwise b2 true shows handler 9 with mode b
     * and marks b seen, and false shows handler 10 with state b; suppressed blocks only the b2
     * true case.
     */
    public final void showPopup(final byte b, final boolean b2) {
        if (!suppressed || !b2) {
            if (AppState.keymapPopup != null && AppState.keymapPopup.isShowing()) {
                AppState.keymapPopup.dismiss();
            }
            else {
                if (b2) {
                    AppState.keymapPopup.setPopupHandler((byte) 9);
                    ((TvHintView) AppState.keymapPopup.handler).setMode(b);
                    this.markSeen(b);
                }
                else {
                    AppState.keymapPopup.setPopupHandler((byte) 10);
                    ((TvHintView2) AppState.keymapPopup.handler).setState(b);
                }
                AppState.keymapPopup.show(this.service.softKeyboard, true);
            }
        }
    }

    public final void advanceSecond() {
        // armed is consumed by each counted call, so every step needs a fresh arming.
        if (armed && this.isAllowed((byte) 1)) {
            this.secondCount++;
            armed = false;
            if (this.secondCount >= 3) {
                this.activated = true;
            }
        } else {
            resetSecond();
        }
    }

    public final void resetSecond() {
        this.activated = false;
        this.secondCount = 0;
    }

    /**
     * The popup is closed first, so the showPopup call that follows opens handler 10 with state 10
     * instead of toggling it shut.
     */
    public final void suppressPopup() {
        if (AppState.keymapPopup.isShowing()) {
            AppState.keymapPopup.dismiss();
        }
        suppressed = true;
        this.showPopup((byte) 10, false);
    }

    public final void resumePopup() {
        suppressed = false;
        AppState.keymapPopup.dismiss();
    }
}
