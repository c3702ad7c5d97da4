/*
 * Keeps newline-separated text lists per one-byte key in one binary file under the app data path,
 * with the raw file bytes cached in memory. Each record is a key byte, a two-byte big-endian
 * length, then that many UTF-8 bytes. load reads the file on its first call and returns the lines
 * of the first record with the key. save rebuilds the whole byte image with the new record placed
 * before the other keys' records, then rewrites the file.
 */
package com.baidu.input.ime.editor;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input.pub.AssetFiles;

public final class EditorDataStore
{
  private static boolean loaded = false;
  private static byte[] cachedBytes;

  /** 每条记录：类型(1字节) + 长度(2字节，大端) + UTF-8 文本 */
  public static final void save(byte key, String label)
  {
    // A null or empty label leaves len at 0, so no new record is written and save only removes any
    // existing record for the key.
    int len = 0;
    byte[] dat = null;
    if ((label != null) && (label.length() > 0)) {
      try {
        dat = label.getBytes("UTF-8");
        len = dat.length;
      }
      catch (Exception e) {
      }
    }
    int oldLen = 0;
    if (cachedBytes != null) oldLen = cachedBytes.length;
    // Upper bound of the new record plus every old record; the result is trimmed to offset once
    // the copy is done.
    int bufLen = len + 3 + oldLen;
    byte[] buffer = new byte[bufLen];
    int offset = 0;

    if (len > 0) {
      buffer[0] = key;
      // Example: the two-byte label "ab" under key 3 is stored as 03 00 02 61 62.
      buffer[1] = (byte)(len >> 8);
      buffer[2] = (byte)len;
      System.arraycopy(dat, 0, buffer, 3, len);
      offset += 3 + len;
    }

    int i = 0;
    while (i < oldLen) {
      byte thisKey = cachedBytes[(i++)];
      int thisLen = (cachedBytes[(i)] << 8 | cachedBytes[(i + 1)] & 0xFF);

      // Every old record with the same key is skipped, so after a save the key has at most one
      // record, the one just written.
      if (key != thisKey) {
        buffer[(offset++)] = thisKey;
        buffer[(offset++)] = cachedBytes[(i)];
        buffer[(offset++)] = cachedBytes[(++i)];
        System.arraycopy(cachedBytes, i + 1, buffer, offset, thisLen);
        offset += thisLen;
        // i is on the low length byte here, so moving past it and the text lands on the next
        // record's key.
        i += thisLen + 1;
      } else {
        i += thisLen + 2;
      }
    }
    cachedBytes = new byte[offset];
    System.arraycopy(buffer, 0, cachedBytes, 0, offset);
    AssetFiles.writeFile(AppState.dataPath + ResourceCache.dirs[30], cachedBytes);
  }

  public static final String[] load(byte key)
  {
    if (!loaded) {
      loaded = true;
      cachedBytes = AssetFiles.readFileBytes(AppState.dataPath + ResourceCache.dirs[30], false);
    }
    String result = null;
    if ((cachedBytes != null) && (cachedBytes.length != 0)) {
      int i = 0;
      while (i < cachedBytes.length) {
        byte thiskey = cachedBytes[(i++)];
        // The second length byte is read with ++i, and the following increment leaves i on the
        // first text byte.
        int len = cachedBytes[(i)] << 8 | cachedBytes[(++i)] & 0xFF;
        i++;
        if (key == thiskey) {
          try {
            result = new String(cachedBytes, i, len, "UTF-8");
          } catch (Exception e) {
          }
          break;
        }
        i += len;
      }
    }
    // Returns one entry per stored line, or null when the key is absent, the file is empty or
    // decoding failed.
    return (result == null) ? null : result.split("\n");
  }
}
