/*
 * Shows the handwriting view's popup window in its current mode, without any checks.
 */
package com.baidu.input.ime;

class PopupShowRunnable implements Runnable {
    final HandWritingView view;

    PopupShowRunnable(HandWritingView view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.showPopWin(view.mode, false);
    }
}
