/*
 * Waits for a mode dialog to be confirmed before starting an activity: onModeSelected passes the
 * stored Intent to SettingsPreferenceHelper.startActivityWithLogo, and cancelling starts nothing.
 */
package com.baidu.input.pref;

import android.content.Intent;

import com.baidu.input_baidutv.ModeListener;

class IntentConfirmListener implements ModeListener {
    final Intent intent;
    final SettingsPreferenceHelper settingsPref;

    IntentConfirmListener(SettingsPreferenceHelper settingspreferencehelper, Intent intent1) {
        super();
        settingsPref = settingspreferencehelper;
        intent = intent1;
    }

    public void onModeSelected(byte byte0) {
        settingsPref.startActivityWithLogo(intent);
    }

    public void onModeCanceled(byte byte0) {
    }
}
