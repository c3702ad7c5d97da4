/*
 * Dialog button handler that unticks the given check box preference and sets the static
 * ImeSettings.ziShiYing to 3, whichever button was pressed.
 */
package com.baidu.input.pref;

import android.content.DialogInterface;
import android.preference.CheckBoxPreference;

import com.baidu.input.ime.ImeSettings;

class CheckBoxDisableListener implements android.content.DialogInterface.OnClickListener {
    final CheckBoxPreference checkBoxPreference;
    final SettingsPreferenceHelper settingsPref;

    CheckBoxDisableListener(SettingsPreferenceHelper settingspreferencehelper, CheckBoxPreference checkboxpreference) {
        super();
        settingsPref = settingspreferencehelper;
        checkBoxPreference = checkboxpreference;
    }

    public void onClick(DialogInterface dialoginterface, int i) {
        checkBoxPreference.setChecked(false);
        // CheckBoxEnableListener writes 1 to this same static field, so whichever dialog button
        // runs last decides its value for the whole process.
        ImeSettings.ziShiYing = 3;
    }
}
