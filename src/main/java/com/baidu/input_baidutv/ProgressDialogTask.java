/*
 * Shows the notification center's progress dialog, titled with the app name and carrying the
 * initialising message.
 */
package com.baidu.input_baidutv;

class ProgressDialogTask implements Runnable {
  final ImeNotiCenterActivity activity;

  ProgressDialogTask(final ImeNotiCenterActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    activity.buildProgress(activity.getString(R.string.app_name),
        activity.getString(R.string.multimedia_init));
  }
}
