/*
 * Handles upload-result messages on the activity's thread. For what code 2 it closes the progress
 * dialog, then either starts a new login or shows an error dialog, and in both cases marks the
 * upload as finished. Messages with any other what code are ignored.
 */
package com.baidu.input_baidutv;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.baidu.input.pub.AppState;

class MediaHandler extends Handler {
  final ImeMultiMediaActivity activity;

  MediaHandler(ImeMultiMediaActivity activity) {
    this.activity = activity;
  }

  @Override
  public void handleMessage(Message message) {
    switch (message.what) {
    case 2:
      // An arg1 of 0 or less leaves the progress dialog open; any positive value dismisses it.
      if (message.arg1 > 0) {
        activity.dismissDialog(ImeMultiMediaActivity.DLG_PROGRESS);
      }
      if (message.arg1 == 2) {
        // relogin
        Toast.makeText(activity, activity.getString(R.string.mm_relogin), Toast.LENGTH_LONG).show();
        activity.loginActionPending = true;
        activity.handleLogin();
      } else {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(ImeMultiMediaActivity.stringTable[69]);
        // When obj is set it must be a String, or the cast fails; without it a fixed link-error
        // text is shown.
        if (message.obj != null) {
          builder.setMessage((String) message.obj);
        } else {
          builder.setMessage(R.string.mm_err_link);
        }
        builder.setNeutralButton(R.string.bt_confirm, null);
        // The dialog is kept in the shared AppState field, which replaces any dialog stored there
        // before.
        AppState.alertDialog = builder.create();
        AppState.alertDialog.show();
      }
      // Runs after both the login and the error-dialog branches.
      activity.setUploadFinish();
      return;
    }
  }
}
