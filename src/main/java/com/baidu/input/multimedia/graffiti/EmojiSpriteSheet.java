/*
 * Loads sixteen emoji strings and one bitmap that stacks their pictures as sixteen equal
 * horizontal strips, and hands out both along with each strip's rectangle. The constructor loads
 * them at once. release recycles the bitmap and drops the strings, after which both getters return
 * null.
 */
package com.baidu.input.multimedia.graffiti;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.AssetFiles;
import com.baidu.input.pub.ResourceCache;

import java.io.IOException;
import java.io.InputStream;

public class EmojiSpriteSheet {

	private Context mContext = null;
	private Bitmap sheet = null;
	private String[] emojis = null;
	private int sheetWidth = 0;
	private int cellHeight = 0;

	public EmojiSpriteSheet(Context context) {
		mContext = context;

		loadEmojis();
		loadSheet();
	}

	/**
	 * Strip i spans rows i*cellHeight to (i+1)*cellHeight across the full width. For a 64x1024
	 * sheet, cellHeight is 64 and index 3 gives (0, 192, 64, 256); indices of 16 or more return
	 * null.
	 */
	public final Rect getCellRect(int index) {
		if (index >= 16) {
			return null;
		}
		Rect rect = new Rect();
		rect.set(0, index * cellHeight, sheetWidth, (index + 1)
				* cellHeight);
		return rect;
	}

	public final String[] getEmojis() {
		return emojis;
	}

	public final Bitmap getSheet() {
		return sheet;
	}

	public final void release() {
		if (sheet != null && !sheet.isRecycled()) {
			sheet.recycle();
			sheet = null;
		}
		if (emojis != null) {
			emojis = null;
		}
	}

	/**
	 * Thresholds are checked from the highest down, so a scale of 1.75 lands in "480/" and
	 * anything below 1.0 in "240/".
	 */
	private final String getDensityFolder() {
		String string = "240";

		if (AppState.scale >= 2.0f) {
			string = "720";
		} else if (AppState.scale >= 1.5f) {
			string = "480";
		} else if (AppState.scale >= 1.0f) {
			string = "320";
		}

		return (string + '/');
	}

	private void loadEmojis() {
		// The asset list must hold at least 32 entries for the copy below to succeed.
		String[] srcEmojis = AssetFiles.readAssetStrings(mContext, "emoji");
		// the sheet holds entries 16..31 of the emoji list
		emojis = new String[16];
		for (int i = 16; i < 32; i++) {
			emojis[i - 16] = srcEmojis[i];
		}
	}

	private void loadSheet() {
		InputStream stream = null;
		String fullPath = getDensityFolder() + "34"
				+ ResourceCache.exts[4];
		try {
			stream = mContext.getAssets().open(fullPath);
			sheet = BitmapFactory.decodeStream(stream);
			sheetWidth = sheet.getWidth();
			// sixteen cells stacked vertically
			cellHeight = (sheet.getHeight() / 16);
		} catch (IOException e) {

		}
	}
}
