/*
 * Loads the emoji strings from an asset and maps them to byte indexes, so a candidate can carry an
 * emoji as one byte. fillCandidates turns a page of the list into CoreString candidates, and draw
 * renders one index. The constructor calls reset, so the list is loaded before any lookup.
 */
package com.baidu.input.ime;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.AssetFiles;
import com.baidu.input.pub.CoreString;

/**
 * The emoji list of the "emoji" asset; candidates keep an emoji as its index (emojiIndex), and
 * an emoji is drawn as its text centred in the candidate's cell.
 */
public final class EmojiTable {
	private final Context context;
	private String[] emojis;

	public EmojiTable(Context context) {
		this.context = context;
		reset();
	}

	/**
	 * reads the list again
	 */
	public final void reset() {
		String[] list = AssetFiles.readAssetStrings(context, "emoji");
		// A missing asset leaves an empty list, so lookups return null or -1 instead of failing.
		emojis = (list != null) ? list : new String[0];
	}

	public final int getCount() {
		return emojis.length;
	}

	public final String getEmoji(byte index) {
		// Negative bytes, such as the -1 from indexOf, fall through to null.
		return (index >= 0 && index < emojis.length) ? emojis[index] : null;
	}

	/**
	 * @return the index of the emoji equal to text, or -1 (indexes past 127 are not kept)
	 */
	public final byte indexOf(String text) {
		if (text != null) {
			// Only the first 128 entries fit in a non-negative byte, so later ones are never
			// found.
			int count = Math.min(emojis.length, Byte.MAX_VALUE + 1);
			for (int i = 0; i < count; i++) {
				if (text.equals(emojis[i])) {
					return (byte) i;
				}
			}
		}
		return -1;
	}

	/**
	 * width of one emoji cell in the candidate bar
	 */
	public final int getItemWidth() {
		return (int) (40 * AppState.density);
	}

	/**
	 * draws the emoji centred in rect with the paint's size and colour
	 */
	public final void draw(byte index, Canvas canvas, Paint paint, Rect rect) {
		String emoji = getEmoji(index);
		if (emoji == null) {
			return;
		}
		Paint.Align align = paint.getTextAlign();
		paint.setTextAlign(Paint.Align.CENTER);
		Paint.FontMetrics fm = paint.getFontMetrics();
		// Shifting the baseline by half of ascent plus descent centres the glyphs vertically: with
		// ascent -30 and descent 10 the baseline sits 10 px below the centre.
		float baseline = rect.exactCenterY() - (fm.ascent + fm.descent) / 2;
		canvas.drawText(emoji, rect.exactCenterX(), baseline, paint);
		// Restores the alignment so the caller's paint is left as it was.
		paint.setTextAlign(align);
	}

	/**
	 * Fills candidates with the emojis from startIdx on; slots past the end become null.
	 */
	public final void fillCandidates(CoreString[] candidates, int startIdx) {
		for (int i = 0; i < candidates.length; i++) {
			int index = startIdx + i;
			// Example: with 200 emojis, startIdx 120 and 10 slots, slots 0 to 7 get indexes 120 to
			// 127, while slots 8 and 9 become null because larger indexes do not fit in
			// emojiIndex.
			if (index >= 0 && index < emojis.length && index <= Byte.MAX_VALUE) {
				candidates[i] = new CoreString();
				candidates[i].value = emojis[index];
				candidates[i].index = index;
				candidates[i].emojiIndex = (byte) index;
			} else {
				candidates[i] = null;
			}
		}
	}
}
