/*
 * Forwards each BITMAP_FETCHED message to the owning adapter's onImageLoaded with the view, arg1
 * and arg2. It uses the no-argument Handler constructor, so it runs on the Looper of the thread
 * that creates it.
 */
package com.baidu.input.theme;

import android.os.Handler;
import android.os.Message;
import android.view.View;

class ItemHandler extends Handler {

	final AbstractThemeAdapter owner;
	
	ItemHandler(AbstractThemeAdapter chain) {
		super();
		owner = chain;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case AbstractThemeAdapter.BITMAP_FETCHED:
			owner.onImageLoaded((View) msg.obj, msg.arg1, msg.arg2);
			break;
		}
		super.handleMessage(msg);
	}

}
