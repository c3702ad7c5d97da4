/*
 * Turns a click on one of the activity's mode boxes into a mode index and applies it through
 * setMode.
 */
package com.baidu.input_baidutv;

import android.view.View;

class UserExperienceChoiceListener implements View.OnClickListener {
  final ImeUserExperienceActivity activity;

  UserExperienceChoiceListener(ImeUserExperienceActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    // While modeBoxes is null, clicks are ignored.
    if (activity.modeBoxes != null) {
      int modeRes;
      if (v == activity.modeBoxes[0]) {
        modeRes = 0;
      } else if (v == activity.modeBoxes[1]) {
        modeRes = 1;
      } else {
        // Any view other than box 0 or box 1 maps to mode 2, including views that are not boxes at
        // all.
        modeRes = 2;
      }
      activity.setMode(modeRes, true);
    }
  }
}
