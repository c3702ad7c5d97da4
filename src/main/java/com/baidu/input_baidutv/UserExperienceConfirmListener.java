/*
 * When the dialog is confirmed, saves the key-hand mode the activity currently holds. Any other
 * button leaves the saved value unchanged.
 */
package com.baidu.input_baidutv;

import android.content.DialogInterface;

class UserExperienceConfirmListener implements DialogInterface.OnClickListener {
  final ImeUserExperienceActivity activity;

  UserExperienceConfirmListener(
      ImeUserExperienceActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    if (which == DialogInterface.BUTTON_POSITIVE) {
      activity.saveKeyHandMode(activity.keyHandMode);
    }
  }
}
