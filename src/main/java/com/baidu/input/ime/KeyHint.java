/*
 * Plain holder pairing a rectangle with a text label and an index.
 */
package com.baidu.input.ime;

import android.graphics.Rect;

final class KeyHint {
    Rect rect;
    String label;
    int index;
}
