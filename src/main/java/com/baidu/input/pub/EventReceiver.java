/*
 * Routes broadcasts for the input service. "com.baidu.input.mm" results become AppState's pending
 * result. Package added and changed events append the intent's data string to the install log. Any
 * other action asks the service to save to the core, but only when the receiver was built with a
 * service.
 */
package com.baidu.input.pub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.baidu.DownloadInstallDialog;
import com.baidu.input_baidutv.ImeService;

public final class EventReceiver extends BroadcastReceiver {
	private ImeService imeService;
	
	public EventReceiver() {
		super();
	}

	public EventReceiver(ImeService imeService) {
		super();
		this.imeService = imeService;
	}

	private final void handleResultIntent(Intent intent) {
		byte type = intent.getExtras().getByte("result",(byte)0);
		// oriChanged is updated for every result type, including types the switch ignores.
		AppState.oriChanged = intent.getExtras().getBoolean("oriChanged",false);
		switch (type) {
		case 0:
			// Type 0 stores the text "false", so takePendingText later returns "false".
			AppState.setPendingResult(type, "false", null, null, null, null);
			break;
		case 1:
			String url = intent.getExtras().getString("url");
			// A type 1 result without a url extra leaves the earlier pending state unchanged.
			// "ttl_notie" becomes pendingArg3 only when "til_str" is non-empty.
			if (url != null) {
				AppState.setPendingResult(type, 
										  intent.getStringExtra("url"),
										  intent.getStringExtra("verify_code"),
										  intent.getStringExtra("til_str"),
										  intent.getStringExtra("ttl_notie"), 
										  null);
			}
			break;
		case 2:
			// A missing pic_path makes setPendingResult clear hasPending instead of storing a type
			// 2 result.
			AppState.setPendingResult(type, null, null, null, null, 
									  intent.getStringExtra("pic_path"));
			break;
		}
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (intent != null) {
			if (intent.getAction().equals("com.baidu.input.mm")) {
				handleResultIntent(intent);
			} else if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")
					|| intent.getAction().equals("android.intent.action.PACKAGE_CHANGED")) {
				DownloadInstallDialog.appendToLogFile(intent.getDataString());
			} else if (imeService != null)
				imeService.save2Core(true);
		}
	}
}
