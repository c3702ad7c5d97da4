/*
 * Row that opens a recommended page named in its XML entry, either directly or after a
 * confirmation screen when keyboard mode is active.
 */
package com.baidu.input.pref;

import android.content.Context;
import android.util.AttributeSet;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ImeLauncher;
import com.baidu.input_baidutv.ImeUserExperienceActivity;

/**
 * Recommended-application row: opens the page named by the "url" attribute of its XML entry in
 * the browser (ImeLauncher key 30), after the traffic-warning confirmation when that is still due.
 */
public final class AppRecommendPref extends android.preference.Preference {
    private final String url;

    public AppRecommendPref(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read without a namespace; a missing attribute leaves url null and the row does nothing.
        url = attrs != null ? attrs.getAttributeValue(null, "url") : null;
    }

    @Override
    protected void onClick() {
        if (url == null) {
            return;
        }
        if (AppState.isKeyboardModeActive()) {
            ImeLauncher.launchActivity(getContext(), (byte) 37, "17");
            // The confirmation screen continues through this static listener, which carries the
            // url so that the page can still be opened from there.
            ImeUserExperienceActivity.listener = new AppRecommendClickListener(this, url);
        } else {
            ImeLauncher.launchActivity(getContext(), (byte) 30, url);
        }
    }
}
