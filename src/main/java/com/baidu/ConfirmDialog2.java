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
  public ConfirmDialog2(Context paramContext, int paramInt)
  {
    super(paramContext);

    NotificationTask.sendMessage(paramInt, this);
    if (!this.dialogShown)
      finish();
  }

  /**
   * The same listener handles both buttons and tells them apart by the button argument. Dismissal
   * is reported to this object.
   */
  public void showConfirm(String paramString, DialogInterface.OnClickListener paramOnClickListener)
  {
    AlertDialog.Builder localBuilder = new AlertDialog.Builder(this.context);
    localBuilder.setTitle(this.context.getString(R.string.app_name));
    localBuilder.setMessage(paramString);
    localBuilder.setPositiveButton(R.string.bt_yes, paramOnClickListener);
    localBuilder.setNegativeButton(R.string.bt_no, paramOnClickListener);
    AlertDialog localAlertDialog = localBuilder.create();
    localAlertDialog.setOnDismissListener(this);
    localAlertDialog.show();
    this.dialogShown = true;
  }
}
