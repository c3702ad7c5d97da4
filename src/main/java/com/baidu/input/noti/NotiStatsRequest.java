/*
 * A network task of type 102 that reports notification state and loads the server's reply. The
 * constructor builds the URL from baseUrl plus sp (platform code), pm3 (computed client code) and
 * ptime. buildBody sends notiManager.exportParam(forceUpdate) as UTF-8. onResponse passes the
 * decoded reply to notiManager.loadFrom and reports "success" with the returned count to the
 * callback.
 */
package com.baidu.input.noti;

import com.baidu.NetworkTask;
import com.baidu.TaskHost2;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.SystemInfo;

import java.io.UnsupportedEncodingException;

public final class NotiStatsRequest extends NetworkTask
{
  private boolean forceUpdate;

  public NotiStatsRequest(TaskHost2 host, String baseUrl, boolean forceUpdate)
  {
    super(host);
    this.taskType = 102;
    this.forceUpdate = forceUpdate;
    // "sp=" is appended straight after baseUrl, so baseUrl must already end with the query
    // separator.
    StringBuilder builder = new StringBuilder().append(baseUrl);
    builder.append("sp=").append(AppState.platformCode);
    builder.append('&').append("pm3=").append(computeClientCode());
    // Elapsed seconds since the base time, or -1 when it is unset.
    // the base time is the activation time ServerTimeHandler keeps in setting 44 (ms)
    long baseTime = AppState.settings.getLong((short) 44);
    long l =(baseTime == 0L) ? -1L : (System.currentTimeMillis() - baseTime) / 1000L;
    builder.append('&').append("ptime=").append(l);
    this.url = builder.toString();
    setCheckHtml(false);
  }

  // packs seven setting flags into the low bits and adds a device-derived hex value
  private int computeClientCode()
  {
    // Seven flags are shifted in, with setting 1911 ending up as bit 6 and 1908 as bit 0; all set
    // gives 127, so the & 255 leaves the value as is. The first five hex digits of the device
    // parameter's MD5 (0 to 0xFFFFF) are then added, e.g. 127 + 0x00010 = 143.
    int i = ((AppState.settings.getByte(1911) & 255) >= 1) ? 1 : 0;
    int value1906 = AppState.settings.getShort(1906);
    int value1907 = AppState.settings.getShort(1907);
    i = appendBit( i, (value1907 >= 1));
    i = appendBit( i, (value1906 >= 1));
    i = appendBit( i, ((AppState.settings.getByte(1910) & 255) >1));
    i = appendBit( i, ((AppState.settings.getByte(1912) & 255) > 1));
    i = appendBit( i, AppState.settings.isFlagSet(1909));
    i = appendBit( i, ((AppState.settings.getByte(1908) & 255) > 3));
    i &= 255;

    char[] str = SystemInfo.md5String(SystemInfo.deviceParams[1]);
    int j = Integer.parseInt(new String(str, 0, 5), 16);
    return i + j;
  }

  /**
   * Shifts left one place and sets the new low bit when true, e.g. appendBit(1, true) gives 3.
   */
  private int appendBit(int bits, boolean set) {
    int result = bits << 1;
    if (set) {
      ++result;
    }
    return result;
   }

  @Override
  protected final byte[] buildBody() {
    // A null export leaves the body null.
    String str = AppState.notiManager.exportParam(this.forceUpdate);
    byte[] body = null;
    if (str != null)
      try {
        body = str.getBytes("UTF-8");
      } catch (UnsupportedEncodingException e) {
      }
    return body;
  }

  @Override
  protected final void onResponse(byte[] response) throws UnsupportedEncodingException {
    int i = 0;
    // The reply is decoded as UTF-8, and the count returned by loadFrom becomes the second result
    // string.
    i = AppState.notiManager.loadFrom(new String(response, "UTF-8"));
    if (this.callback != null) {
      this.callback.toUI(this.taskType, new String[] { "success", Integer.toString(i) });
    }
    System.gc();
  }
}
