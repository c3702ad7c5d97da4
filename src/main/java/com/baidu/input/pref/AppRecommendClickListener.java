/*
 * Opens a stored URL once a mode dialog is confirmed: onModeSelected launches it through
 * ImeLauncher with code 30 on the owning preference's context, whatever byte is passed. Cancelling
 * does nothing.
 */
package com.baidu.input.pref;

import com.baidu.input.pub.ImeLauncher;
import com.baidu.input_baidutv.ModeListener;

class AppRecommendClickListener implements ModeListener
{

    final String url;
    final AppRecommendPref appRecommendPref;

    AppRecommendClickListener(AppRecommendPref appRecommendPref, String s)
    {
        super();
        this.appRecommendPref = appRecommendPref;
        url = s;
    }

    public void onModeSelected(byte byte0)
    {
        ImeLauncher.launchActivity(appRecommendPref.getContext(), (byte)30, url);
    }

    public void onModeCanceled(byte byte0)
    {
    }
}
