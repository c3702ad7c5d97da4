/*
 * Keeps a static reference to the ImeKeyState given to init. On each reset it reads the chooser
 * byte for the current mode's row and sets either the key layout or the handwriting mode, then
 * calls applyMode. init must run first; until then reset does nothing.
 */
package com.baidu.input.ime;

import com.baidu.input.pub.AppState;

/**
 * Applies the keymap choices of the input chooser to the keyboard state. The chooser keeps one
 * byte per keymap row (128 to 132 in portrait, 134 to 138 in landscape) whose bit 1, when
 * clear, turns the row's switch on: the full keyboard instead of the nine keys.
 */
public final class LayoutConfig {
    private static ImeKeyState keyState;

    public static void init(ImeKeyState state) {
        keyState = state;
        reset();
    }

    /** Reads the key layout of the current mode again, e.g. after the settings changed. */
    public static void reset() {
        // Nothing changes when keyboardMode is 2 or when settings are missing.
        if (keyState == null || AppState.settings == null || AppState.keyboardMode == 2) {
            return;
        }
        int row;
        switch (keyState.mode) {
            case 17:
                row = 1;
                break;
            case 36:
            case 37:
                row = 2;
                break;
            case 34:
                row = 3;
                break;
            case 35:
                row = 4;
                break;
            default:
                row = 0;
                break;
        }
        // Example: landscape wubi reads byte 138 (134 + 4); a value of 2 has its lowest bit clear,
        // giving inputMode 1.
        int value = AppState.settings.getByte((AppState.isPortrait ? 128 : 134) + row);
        if (row == 2) {
            // For handwriting the bit selects the mode, not the layout: set gives 36, clear gives
            // 37.
            keyState.mode = ImeKeyState.modeForKey(row, (value & 1) == 1);
        } else {
            keyState.inputMode = (byte) ((value & 1) == 0 ? 1 : 2);
        }
        keyState.applyMode();
    }
}
