/*
 * Configures a keyboard by input type on init and, on a secondary touch, resets keySender when its
 * pending code points at an inactive candidate item.
 */
package com.baidu.input.ime.keymap;

import com.baidu.input.ime.ImeSettings;

public final class KeyboardStateHandler extends KeymapTouchHandler {

    public KeyboardStateHandler(byte keyboardId) {
        super(keyboardId);
    }

    @Override
    protected final void onInit() {
        switch(settings.inputType) {
            case 16:
                // Type 16 registers key maps only in layout mode 0 with predictions; otherwise
                // its letters cycle on a key as the T9 setting says.
                if (keyboardLayout.subKeyCount == 0 && settings.enLayout == 1) {
                    registerKeyMaps();
                    break;
                } else {
                    settings.multiTap = ImeSettings.t9;
                }
                break;

            case 32:
                if (keyboardLayout.subKeyCount == 0) {
                    registerKeyMaps();
                }
                break;

            default:
                break;
        }

        // List items are cleared for every input type; a candidate layoutKind of 0 turns on
        // upper-case mode.
        setListItems(null);

        if (candidateData.layoutKind == 0) {
            upperCaseMode = true;
        }
    }

    @Override
    protected final void onSecondaryTouch(int code, int len) {
        if (!keySender.locked) {
            int k = keySender.code;
            // Codes whose bits 16 to 23 equal 8 (524288) carry an item index in the low byte,
            // offset by 65; for example, low byte 67 means item 2.
            if ((k & 0xff0000) == 524288) {
                k &= 0xff;
                k -= 65;
                if (!candidateView.isItemActive(k)) {
                    keySender.reset();
                }
            }
        }
    }
}
