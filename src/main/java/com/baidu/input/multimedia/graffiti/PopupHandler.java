package com.baidu.input.multimedia.graffiti;

import android.os.Handler;
import android.os.Message;

import com.baidu.input_baidutv.ImeMultiMediaActivity;

/**
 * Runs after a background task: marks it done, closes the progress dialog, then what=0 shows
 * activity dialog 8 (the blessing could not be fetched) with the screen enabled again, and what=1
 * shows the popup.
 */
class PopupHandler extends Handler {
	final GraffitiDialogHost host;

	PopupHandler(GraffitiDialogHost dialoghost) {
		host = dialoghost;
	}

	@Override
	public void handleMessage(Message message) {
		host.taskDone = true;

		if (host.progressDialog != null && host.progressDialog.isShowing())
			host.progressDialog.dismiss();

				switch (message.what) {
				default: break;
					case 0 :
						host.enabled = true;
						((ImeMultiMediaActivity)host.view.mContext).showDialog(8);
						break;
					case 1 :
						// The popup is anchored at the bottom-left gravity, offset upward by the
						// bottom bar height so it sits above the bar.
						host.helpPopup.showAtLocation(host.view, 83, 0, host.bottomBar.getHeight());
						break;
				}
	}
}
