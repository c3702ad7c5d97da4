/*
 * Routes dialog button presses to an AbsThemeView. The positive button starts the install, the
 * neutral button drops the pending install target and theme loader, and any other button does
 * nothing.
 */
package com.baidu.input.theme;

import android.content.DialogInterface;

class ThemeDialogClickListener2 implements DialogInterface.OnClickListener {
	final AbsThemeView themeView;
	
	ThemeDialogClickListener2(AbsThemeView themeview) {
		themeView = themeview;
	}
	
	public void onClick(DialogInterface dialog, int which) {
        switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			themeView.startInstall();
			break;
			
		case DialogInterface.BUTTON_NEUTRAL:
			themeView.installTarget = null;
			themeView.themeLoader = null;
			break;
			
		default:
				break;
		}
	}
}
