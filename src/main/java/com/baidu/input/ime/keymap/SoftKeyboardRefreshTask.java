/*
 * Deletes the data files handled by AssetFiles for the keyboard view's context and extracts them
 * again, in that order. It then calls markHover on the key map popup's handler when that handler
 * is a PopupTypeEightHandler.
 */
package com.baidu.input.ime.keymap;

import com.baidu.PopupTypeEightHandler;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.AssetFiles;

class SoftKeyboardRefreshTask implements Runnable {
    final SoftKeyboardView keyboardView;
    SoftKeyboardRefreshTask(SoftKeyboardView keyboardView) {
        this.keyboardView = keyboardView;
    }

    @Override
    public void run() {
        AssetFiles.deleteDataFiles(keyboardView.getContext());
        AssetFiles.extractDataFiles(keyboardView.getContext());
        if (AppState.keymapPopup.handler != null) {
            if (AppState.keymapPopup.handler instanceof PopupTypeEightHandler) {
                ((PopupTypeEightHandler)AppState.keymapPopup.handler).markHover();
            }
        }
    }
}
