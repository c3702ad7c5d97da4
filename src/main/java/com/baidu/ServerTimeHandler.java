package com.baidu;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceCache;

public final class ServerTimeHandler extends NetworkTask
{
  public ServerTimeHandler()
  {
    super(null);
    this.url = ResourceCache.uris[9];
  }

  @Override
  protected final void onResponse(byte[] data) throws UnsupportedEncodingException, JSONException
  {
    // The JSON constructor throws on malformed text rather than returning null.
    JSONObject json = new JSONObject(new String(data, "utf-8"));
    if (json != null)
    {
      AppState.settings.setFlag(23, true);
      String str = json.optString("actime");
      long l = 0L;
      // the server sends seconds; fall back to local time when missing or invalid
      if (str != null)
        try
        {
          l = 1000L * Long.parseLong(str);
        }
        catch (Exception e)
        {
        }
      if (l == 0L)
        l = System.currentTimeMillis();
      AppState.settings.setLong((short)44, l);
      AppState.settings.save(true);
    }
  }
}
