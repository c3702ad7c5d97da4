/*
 * Tracks key sequences and hold counts that can fire one of four combo slots, gated by AppState
 * flags and the skin mode. enabledSlots holds one bit per slot from settings entry 2100, and
 * markSlotUsed sets a bit and writes it back. advanceHold counts calls while stateFlags[4] holds
 * and slot 0 may trigger, raising comboReady at five. handleKey arms on key 6 and fires slot 1 on
 * key 4; keys 36, 38 and 39 keep it armed.
 */
package com.baidu.input.ime;

import com.baidu.ThemeRenderer;
import com.baidu.input.ime.keymap.KeymapTouchHandler;
import com.baidu.input.pub.AppState;
import com.baidu.input_baidutv.ImeService;

public final class KeyComboTracker {
    private boolean[] enabledSlots;
    private int holdCount;
    private int activeKey;
    public boolean pending;
/** set once the hold count reaches the threshold, cleared by resetHold */
    public boolean comboReady;

    private ImeService imeService;

    public KeyComboTracker(ImeService parent) {
        resetHold();
        activeKey = -1;
        // With false, this returns before canTrigger; that matters because imeService is only
        // assigned below.
        triggerIfAllowed(false);
        loadSlots();
        imeService = parent;
    }

    private final void loadSlots() {
        enabledSlots = new boolean[4];
        byte flags = AppState.settings.getByte(2100);
        for (int i = 0; i < 4; ++i) {
            // Example: flags 0b0101 enable slots 0 and 2.
            enabledSlots[i] = (((1<<i)&flags)>>i) == 1;
        }
    }

    public final void advanceHold() {
        if (AppState.stateFlags[4]
                && canTrigger((byte) 0)) {
            ++holdCount;
            if (holdCount >= 5) {
                comboReady = true;
            }
        } else {
            resetHold();
        }
    }

    public final void resetHold() {
        comboReady = false;
        holdCount = 0;
    }

    public final boolean canTrigger(byte combo) {
        // Slot 0 is always allowed; slot 1 needs key id 55 or 51 in the key map, depending on the
        // UI kind; slots 2 and 3 need the candidate view shown and an input kind other than 12 or
        // 13; any other slot is refused.
        if (!AppState.featureEnabled || ThemeRenderer.skinMode != 0) {
            return false;
        }
        switch (combo) {
        case 0: return true;
        case 1: {
            int id = PlayerState.isAnimatedType(KeymapTouchHandler.imeUi.kind) ?
                    55 : 51;
            return imeService.softKeyboard.keyMap.findKeyIndex((byte) 0, id) != -1;
        }
        case 2:
        case 3: {
            return imeService.candidateView != null
                    && imeService.candidateView.candler != null
                    && imeService.candidateView.candViewShown
                    && imeService.inputState.kind!=13
                    && imeService.inputState.kind!=12;
        }
        }
        return false;
    }

    public final void onSlotFired(byte combo) {
    }

    public final void markSlotUsed(byte combo) {
        if (!enabledSlots[combo]) {
            enabledSlots[combo] = true;
            // save setting
            int flags = AppState.settings.getByte(2100);
            // Example: slot 2 turns flags 0b0001 into 0b0101.
            flags |= (1<<combo);
            AppState.settings.setShort(2100, flags);
        }
    }

    public final void triggerIfAllowed(boolean flag) {
        if (flag && canTrigger((byte) 2)) {
            onSlotFired((byte) 2);
        }
    }

    /**
     * Works only while stateFlags[4] is off. Pressing the armed key again disarms it, and any key
     * other than 4, 36, 38 or 39 clears activeKey.
     */
    public final void handleKey(int key) {
        if (!AppState.stateFlags[4]) {
            if (activeKey == key) {
                activeKey = -1;
            }
            if (activeKey == -1 && key == 6 && canTrigger((byte) 1)) {
                activeKey = key;
                return;
            }
            if (activeKey != -1) {
                switch (key) {
                case 4:
                    activeKey = -1;
                    onSlotFired((byte)1);
                    return;
                case 36:
                case 38:
                case 39:
                    // keep the active key
                    return;
                default:
                    break;
                }
            }
        }
        activeKey = -1;
    }
}
