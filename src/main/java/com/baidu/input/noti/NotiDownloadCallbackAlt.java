/*
 * Does the same as NotiDownloadCallback: a non-empty result starting with "true" makes the engine
 * install the cell at AppState.dataPath plus dirs[20]; anything else, including null, is ignored.
 */
package com.baidu.input.noti;

import com.baidu.TaskHost2;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceCache;

final class NotiDownloadCallbackAlt
  implements TaskHost2
{
  @Override
  public void toUI(int what, String[] results)
  {
	int isEmpty ;
	if ((results != null) && (results.length != 0))
	isEmpty = 0;
	else
	isEmpty = 1;
    boolean isTrue = false;
    if (isEmpty == 0) {
      isTrue = results[0].equals("true");
      if (isTrue) {
        StringBuilder builder= new StringBuilder();
		String path= builder.append(AppState.dataPath ).append(ResourceCache.dirs[20]).toString();
		AppState.imeEngine.installCell(path);
      }
    }
    return;
  }
}
