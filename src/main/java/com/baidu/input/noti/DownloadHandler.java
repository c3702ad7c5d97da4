/*
 * Sends the item's url to a remote check, with UpdateCheckCallback acting on the reply; returns
 * false on every path.
 */
package com.baidu.input.noti;

import com.baidu.TaskHost2;
import com.baidu.TextPopup;

class DownloadHandler implements NotiHandler {
  final NotiManager manager;

  DownloadHandler(NotiManager parent) {
    manager = parent;
  }

  public boolean handle(NotiItem item) {
    if (item.url == null || item.url.equals(""))
      return false;
    TaskHost2 result = new UpdateCheckCallback(this, item);
    new TextPopup(result, item.url).connect();
    return false;
  }
}
