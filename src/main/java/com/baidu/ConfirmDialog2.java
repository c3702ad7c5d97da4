package com.baidu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.baidu.input_baidutv.R;

public class ConfirmDialog2 extends InstallDialogBase
{
  boolean dialogShown = false;

  /**
   * dialogShown is always false at this point, so finish runs unless showConfirm was called during
   * register.
   */
  public ConfirmDialog2(Context context, int taskKey)
  {
    super(context);

    NotificationTask.sendMessage(taskKey, this);
    if (!this.dialogShown)
      finish();
  }

  /**
   * The same listener handles both buttons and tells them apart by the button argument. Dismissal
   * is reported to this object.
   */
  public void showConfirm(String message, DialogInterface.OnClickListener listener)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
    builder.setTitle(this.context.getString(R.string.app_name));
    builder.setMessage(message);
    builder.setPositiveButton(R.string.bt_yes, listener);
    builder.setNegativeButton(R.string.bt_no, listener);
    AlertDialog dialog = builder.create();
    dialog.setOnDismissListener(this);
    dialog.show();
    this.dialogShown = true;
  }
}
