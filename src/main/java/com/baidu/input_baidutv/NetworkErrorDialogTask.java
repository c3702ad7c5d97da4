/*
 * Closes the notification center's progress indicator and, only for error codes -2 and -3, shows a
 * network error dialog that has a single confirm button. Any other code just closes the progress
 * indicator.
 */
package com.baidu.input_baidutv;

import android.app.AlertDialog;

class NetworkErrorDialogTask implements Runnable {
  final ImeNotiCenterActivity activity;
  final int errorCode;

  NetworkErrorDialogTask(ImeNotiCenterActivity activity, int errorCode) {
    this.activity = activity;
    this.errorCode = errorCode;
  }

  @Override
  public void run() {
    activity.dismissProgress();
    if (errorCode == -2
        || errorCode == -3) {
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setMessage(activity.getString(R.string.network_err));
      builder.setNeutralButton(R.string.bt_confirm, null);
      // Not cancelable, so the confirm button is the only way to close the dialog.
      builder.setCancelable(false);
      // The activity keeps the dialog in its own field, replacing any earlier one.
      activity.alertDialog = builder.create();
      activity.alertDialog.show();
    }
  }
}
