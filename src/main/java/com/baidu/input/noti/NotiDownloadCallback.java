/*
 * Handles a download task's result: when the result array is non-empty and its first entry equals
 * "true", the engine installs the cell file at AppState.dataPath plus dirs[20]; null, empty or
 * other results are ignored.
 */
package com.baidu.input.noti;

import com.baidu.TaskHost2;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceCache;

final class NotiDownloadCallback
  implements TaskHost2
{
  @Override
  public void toUI(int what, String[] results)
  {
    int isEmpty = 0;
    boolean isTrue = false;

    if ((results != null) && (results.length != 0))
      isEmpty = 0;
    else
    {
      isEmpty = 1;
    }
    StringBuilder builder=null;
    if (isEmpty == 0) {
      isTrue = results[0].equals("true");
      if (isTrue) {
        builder= new StringBuilder();
		String path=builder.append(AppState.dataPath).append(ResourceCache.dirs[20]).toString();
        AppState.imeEngine.installCell(path);
      }
    }
  }
}
