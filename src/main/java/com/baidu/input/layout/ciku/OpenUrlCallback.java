/*
 * Opens a stored URL once the launched screen reports a selection, using the same activity code 30
 * and childActivityOpen flag that onItemClick uses directly; a cancel does nothing.
 */
package com.baidu.input.layout.ciku;

import com.baidu.input.pub.ImeLauncher;
import com.baidu.input_baidutv.ImeCellManActivity;
import com.baidu.input_baidutv.ModeListener;

class OpenUrlCallback implements ModeListener {
	final FreshWordsLayout layout;
	final String url;
	
	OpenUrlCallback(FreshWordsLayout layout, String u) {
		this.layout = layout;
		url = u;
	}
	
    @Override
    public void onModeSelected(byte mode) {
        ImeLauncher.launchActivity(layout.mContext, (byte) 30, url);
        ImeCellManActivity.childActivityOpen = true;
    }

    @Override
    public void onModeCanceled(byte mode) {
    }
}
