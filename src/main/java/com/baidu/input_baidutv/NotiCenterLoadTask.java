/*
 * Closes the progress indicator and then fills the notification list from the shared notification
 * manager, unless the activity has been destroyed.
 */
package com.baidu.input_baidutv;

import com.baidu.input.pub.AppState;

class NotiCenterLoadTask implements Runnable {
  final ImeNotiCenterActivity activity;

  NotiCenterLoadTask(ImeNotiCenterActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    activity.dismissProgress();
    // Progress is dismissed even after destruction; only the list load is skipped.
    if (!activity.destroyed) {
      activity.notiList.load(AppState.notiManager);
    }
  }
}
