/*
 * Layout record that starts as a copy of ThemeRenderer.current.panel, when present, and is then
 * overwritten by parseField, which maps numeric keys to fields via BaseConfig's readInt and
 * readInts; unknown keys are ignored.
 */
package com.baidu;

import android.graphics.Rect;

public final class ImeStatePacket extends BaseConfig {
  public int backgroundStyleId, keyFocusStyleId, x, y;
  public int candFocusStyleId;
  public short subKeyCount, keyCount;
  public int[] pairValues = new int[2];
  public byte flagByte;
  public Rect bounds = new Rect();

  public ImeStatePacket() {
    ImeStatePacket layout;
    if (ThemeRenderer.current != null
      && (layout=ThemeRenderer.current.panel) != null) {
      backgroundStyleId=layout.backgroundStyleId;
      keyFocusStyleId=layout.keyFocusStyleId;
      x=layout.x;
      y=layout.y;
      keyCount=layout.keyCount;
      subKeyCount=layout.subKeyCount;
      bounds.set(layout.bounds);
      candFocusStyleId=layout.candFocusStyleId;
      // pairValues is copied element by element so this instance keeps its own array.
      pairValues[0]=layout.pairValues[0];
      pairValues[1]=layout.pairValues[1];
      flagByte=layout.flagByte;
    }
  }

  public final void parseField(int key, byte[] data, int fieldPos) {
    switch (key) {
      case 6:
        backgroundStyleId = readInt(data,fieldPos);
        break;
      case 7:
        keyFocusStyleId = readInt(data,fieldPos);
        break;
      case 12:
        keyCount = (short)readInt(data,fieldPos);
        break;
      case 41:
        y = readInt(data,fieldPos);
        break;
      case 94:
        x = readInt(data,fieldPos);
        break;
      case 69:
        // Key 69 replaces the array reference instead.
        pairValues = readInts(data,fieldPos, 2);
        break;
      case 5:
        // Key 5 gives a width and height anchored at the origin: 480, 320 yields bounds (0, 0,
        // 480, 320).
        int[] xy = readInts(data,fieldPos, 2);
        bounds.top = 0;
        bounds.left = 0;
        bounds.right = xy[0];
        bounds.bottom = xy[1];
        break;
      case 75:
        candFocusStyleId = readInt(data,fieldPos);
        break;
      case 44:
        subKeyCount = (short) readInt(data,fieldPos);
        break;
      case 57:
        // Only the low 8 bits of the value are kept.
        flagByte = (byte) readInt(data,fieldPos);
        break;
    }
  }
}
