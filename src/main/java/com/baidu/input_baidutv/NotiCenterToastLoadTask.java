/*
 * Closes the progress indicator, shows a short toast only when the result code is 0, and then
 * reloads the notification list from the shared manager for every code.
 */
package com.baidu.input_baidutv;

import android.widget.Toast;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceCache;

class NotiCenterToastLoadTask implements Runnable {
  final ImeNotiCenterActivity activity;
  final int resultCode;

  NotiCenterToastLoadTask(ImeNotiCenterActivity activity, int resultCode) {
    this.activity = activity;
    this.resultCode = resultCode;
  }

  @Override
  public void run() {
    activity.dismissProgress();
    if (resultCode == 0) {
      Toast.makeText(activity, ResourceCache.extraFiles[10], Toast.LENGTH_SHORT).show();
    }
    // Runs for every result code, including failures, so the list always reflects the manager's
    // current contents.
    activity.notiList.load(AppState.notiManager);
  }
}
