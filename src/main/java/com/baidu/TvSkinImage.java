/*
 * Holds one skin image: a bitmap or nine-patch, a source rectangle and an optional hint rectangle
 * parsed from config fields. It also holds a dim alpha that setDimmed sets and getAlpha reports.
 */
package com.baidu;

import android.graphics.Bitmap;
import android.graphics.NinePatch;
import android.graphics.Rect;

import com.baidu.input.pub.AppState;

public final class TvSkinImage extends BaseConfig {

	public Rect bounds = new Rect();
	public Rect hintRect;
	public Bitmap image;
	public NinePatch ninePatch = null;
	private short alphaValue = 0;
	public int tintColor = 0;

	/**
	 * The bitmap is recycled before its reference is dropped. bounds becomes null here, so
	 * getScaledSize must be called before clean.
	 */
	public final void clean() {
		bounds = null;
		hintRect = null;
		if (image != null) {
			image.recycle();
			image = null;
		}
		ninePatch = null;
	}

	public final int getAlpha() {
		// 0 means not dimmed and is reported as fully opaque 255.
		return this.alphaValue == 0 ? 255 : this.alphaValue;
	}

	public final int[] getScaledSize() {
		int[] size = new int[2];
		size[0] = bounds.width();
		size[1] = bounds.height();
		if (AppState.scale != 1) {
			// Example: 100x50 bounds at scale 1.5 give 150x75, with fractions truncated.
			size[0] = (int) (size[0] * AppState.scale);
			size[1] = (int) (size[1] * AppState.scale);
		}
		return size;
	}

	public final void applyField(int field, byte[] chars, int offset) {
		int[] source;
		switch (field) {
		case 3:
			source = parseInts(chars, offset, 4);
			// The four values are x, y, width and height: 10, 20, 30, 40 give left 10, top 20,
			// right 40 and bottom 60.
			bounds.left = source[0];
			bounds.top = source[1];
			bounds.right = source[0] + source[2];
			bounds.bottom = source[1] + source[3];
			break;

		case 0x19:
			source = parseInts(chars, offset, 4);
			this.hintRect = new Rect();
			this.hintRect.left = source[0];
			this.hintRect.top = source[1];
			this.hintRect.right = source[0] + source[2];
			this.hintRect.bottom = source[1] + source[3];
			break;
		}
	}

	public final void setDimmed(boolean enabled) {
		if (enabled) {
			// An image that is already dimmed keeps its current alpha.
			if (this.alphaValue != 0) {
				return;
			}
			if (this.ninePatch != null) {
				// scale the tint's own alpha down to at most 136/256
				int alpha = this.tintColor >> 24 & 0xff;
				// Example: a tint alpha of 200 gives 136*200 >> 8 = 106. A tint alpha of 136 or
				// less leaves 0, so getAlpha stays 255.
				if (alpha > 136) {
					alpha = 136;
					alpha *= (this.tintColor >> 24 & 0xff);
					alpha >>= 8;
					this.alphaValue = (short) alpha;
				} else {
					this.alphaValue = 0;
				}
			} else if (this.image != null) {
				// A plain bitmap dims to a fixed 136.
				this.alphaValue = 136;
			}
		} else {
			this.alphaValue = 0;
		}
	}
}
