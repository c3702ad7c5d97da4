/*
 * A dialog button listener whose click just dismisses the dialog that fired it.
 */
package com.baidu.input.multimedia.graffiti;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {

	final GraffitiBase owner;

	DismissListener(GraffitiBase graffiti) {
		owner = graffiti;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
