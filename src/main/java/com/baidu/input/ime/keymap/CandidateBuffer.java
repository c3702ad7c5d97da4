package com.baidu.input.ime.keymap;

import android.graphics.Rect;

import com.baidu.input.pub.CoreString;

class CandidateBuffer {

	Rect[] rects;

	int selectedIndex;

	CoreString[] texts;

	// how many candidates are ready to be shown
	int count;

	boolean dirty;

	/**
	 * Requires rects and texts to be non-null. Selection goes to -1 and count to 0; the arrays
	 * keep their length with null entries.
	 */
	public void clear() {
		// 将选中结果置为无选中
		selectedIndex = -1;
		for (int i = 0; i < rects.length; i++) {
			rects[i] = null;
		}
		count = 0;
		for (int i = 0; i < texts.length; i++) {
			texts[i] = null;
		}

		dirty = false;
	}

}
