/*
 * On a mode selection, hides the soft keyboard if it is shown, then launches activity code 33
 * whatever the index was. Cancelling does nothing.
 */
package com.baidu;

import com.baidu.input.pub.ImeLauncher;
import com.baidu.input_baidutv.ModeListener;

class KeyboardListener implements ModeListener {
	final PopupTypeTwoHandler owner;

	KeyboardListener(PopupTypeTwoHandler owner) {
		this.owner = owner;
	}

	@Override
	public void onModeSelected(byte modIndex) {
		if (owner.imeService != null && owner.imeService.softKeyboard != null) {
			owner.imeService.hideSoft();
		}
		ImeLauncher.launchActivity(owner.imeService, (byte)33, null);
	}

	@Override
	public void onModeCanceled(byte modIndex) {
	}
}
