/*
 * Keeps the guide screen in step with the system's default-input-method setting: on every content
 * change it checks whether this input method is the default, updates the activity's state bits and
 * buttons to match, then redraws the buttons.
 */
package com.baidu.input_baidutv;

import android.database.ContentObserver;
import android.os.Handler;

class GuiderSettingsObserver extends ContentObserver {
  final ImeGuiderActivity activity;

  GuiderSettingsObserver(ImeGuiderActivity activity, Handler handler) {
    super(handler);
    this.activity = activity;
  }

  @Override
  public void onChange(boolean selfChange) {
    super.onChange(selfChange);
    if (activity.isDefaultIme()) {
      activity.imeState |= 0x10;
      activity.setDefaultButton.setEnabled(false);
      activity.enableButton.setEnabled(false);
    } else {
      activity.setDefaultButton.setEnabled(true);
      // Keeps only bit 0, so the 0x10 bit set in the other branch is cleared; for example 0x11
      // becomes 0x01.
      activity.imeState &= 1;
    }
    activity.refreshButtons();
  }
}
