/*
 * Shows the handwriting popup in the view's mode and refreshes the switch, unless rotating or
 * level is 1 or lower.
 */
package com.baidu.input.ime;

class PopupCheckRunnable implements Runnable {
	final HandWritingView view;

	PopupCheckRunnable(HandWritingView view) {
		this.view = view;
	}

	@Override
	public final void run() {
		if (view.imeService != null && !view.imeService.inputState.isRotating()
				&& view.imeService.inputState.level > 1) {
			view.showPopWin(view.mode, false);
			view.imeService.refreshSwitchWithHW(false);
		}
	}
}
