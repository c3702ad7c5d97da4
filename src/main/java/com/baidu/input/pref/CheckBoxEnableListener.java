/*
 * Dialog button handler that ticks the given check box preference and sets the static
 * ImeSettings.ziShiYing to 1, whichever button was pressed.
 */
package com.baidu.input.pref;

import android.content.DialogInterface;
import android.preference.CheckBoxPreference;

import com.baidu.input.ime.ImeSettings;

class CheckBoxEnableListener implements android.content.DialogInterface.OnClickListener {
    final CheckBoxPreference checkBoxPreference;
    final SettingsPreferenceHelper settingsPref;

    CheckBoxEnableListener(SettingsPreferenceHelper settingspreferencehelper, CheckBoxPreference checkboxpreference) {
        super();
        settingsPref = settingspreferencehelper;
        checkBoxPreference = checkboxpreference;
    }

    public void onClick(DialogInterface dialoginterface, int i) {
        checkBoxPreference.setChecked(true);
        // Counterpart of CheckBoxDisableListener, which writes 3 to the same field, so the last
        // handler to run decides it.
        ImeSettings.ziShiYing = 1;
    }
}
