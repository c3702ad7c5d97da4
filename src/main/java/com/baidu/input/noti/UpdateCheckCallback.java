/*
 * Compares the size reported by a remote check with the size saved beside an item's earlier
 * download, and fetches the zip again when they differ. The item folder and the zip path must both
 * canonicalise to locations inside the download directory, so names with path parts cannot reach
 * elsewhere.
 */
package com.baidu.input.noti;

import com.baidu.DownloadTask;
import com.baidu.TaskHost2;
import com.baidu.input.pub.AssetFiles;
import com.baidu.input.pub.ResourceCache;

import java.io.File;
import java.io.IOException;

class UpdateCheckCallback implements TaskHost2 {
  final DownloadHandler handler;
  final NotiItem item;

  UpdateCheckCallback(DownloadHandler parent, NotiItem info) {
    handler = parent;
    item = info;
  }

  private static boolean isInDownloadDir(String path) {
    try {
      String base = new File(NotiManager.downloadDir).getCanonicalPath() + File.separator;
      return new File(path).getCanonicalPath().startsWith(base);
    } catch (IOException e) {
      return false;
    }
  }

  public void toUI(int id, String[] params) {
    if (id != 101 || params == null || params.length == 0)
      return;
    if (!isInDownloadDir(NotiManager.downloadDir + item.name + "_"
        + item.version + "_" + item.timestamp))
      return;
    String path = item.name + "_" + item.version + "_" + item.timestamp + ".zip";
    path = NotiManager.downloadDir + path;
    if (!isInDownloadDir(path))
      return;
    // params[0] must be an integer string; otherwise parseInt throws.
    int size = Integer.parseInt(params[0]);
    String sizeFilePath = NotiManager.downloadDir + item.name + "_"
        + item.version + "_" + item.timestamp
        + ResourceCache.exts[6];
    byte[] sizes = AssetFiles.readFileBytes(sizeFilePath, false);
    // A missing size file counts as 0, so any nonzero reported size starts a download.
    int storeSizes = sizes == null ? 0 : Integer.parseInt(new String(sizes));
    if (size != storeSizes) {
      new DownloadTask(NotiManager.unzipCallback,
          (byte) 103, item.url, path, false, false)
          .connect();
    }
  }
}
