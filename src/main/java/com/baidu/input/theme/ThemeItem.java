/*
 * Record of a bitmap, a path and a ready flag (true at first) for its owning ThemeScrollView.
 */
package com.baidu.input.theme;

import android.graphics.Bitmap;

class ThemeItem {

	public boolean ready;
	public Bitmap bitmap;
	public String path;

	final ThemeScrollView owner;
	ThemeItem(ThemeScrollView chain) {
		owner = chain;
		ready = true;
	}
}
