/*
 * Handles the privacy dialog's buttons. The positive button saves the chosen setting; the neutral
 * button resets the flag from the stored ImeSettings value and rechecks the matching radio button;
 * the negative button does nothing.
 */
package com.baidu.input_baidutv;

import android.content.DialogInterface;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.baidu.input.ime.ImeSettings;

class PrivateConfirmListener implements DialogInterface.OnClickListener {
  final ImeMultiMediaActivity activity;
  final RadioGroup radioGroup;

  PrivateConfirmListener(ImeMultiMediaActivity activity, RadioGroup radioGroup) {
    this.activity = activity;
    this.radioGroup = radioGroup;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    if (which == DialogInterface.BUTTON_POSITIVE) {
      activity.savePrivateSetting();
    } else if (which == DialogInterface.BUTTON_NEUTRAL) {
      // The flag also serves as the radio group child index: true gives 1 (the second button) and
      // false gives 0 (the first). The group must therefore hold RadioButtons at both indices, in
      // that order.
      activity.privateFlag = ImeSettings.mmPrivate ? (byte) 1 : (byte) 0;
      ((RadioButton) radioGroup.getChildAt(activity.privateFlag)).setChecked(true);
    }
  }
}
