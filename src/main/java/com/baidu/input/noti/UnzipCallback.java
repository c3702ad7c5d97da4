/*
 * Handles a finished zip download. It writes the zip's byte length to a sibling size file,
 * extracts the zip into a folder named after it without the extension, then deletes it. name[1]
 * must hold the zip path.
 */
package com.baidu.input.noti;

import com.baidu.TaskHost2;
import com.baidu.input.pub.AssetFiles;
import com.baidu.input.pub.ResourceCache;

import java.io.File;

final class UnzipCallback implements TaskHost2 {

  public void toUI(int id, String[] name) {
    if (id != 103 || name == null || name.length == 0
        || !name[0].equals("true"))
      return;
    String zipPath = name[1];
    String sizeFilePath = zipPath.substring(0, zipPath.lastIndexOf(".")) + ResourceCache.exts[6];
    AssetFiles.writeFile(sizeFilePath, Integer.toString((int) new File(zipPath).length()).getBytes());
    AssetFiles.unzipFile(zipPath, zipPath.substring(0, zipPath.lastIndexOf('.')));
    new File(zipPath).delete();
    System.gc();
  }
}
