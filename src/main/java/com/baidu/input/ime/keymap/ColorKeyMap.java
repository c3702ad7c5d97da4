/*
 * Picks the hot-letter highlight color for special layouts. On first init it allocates the
 * 27-entry hot-letter state, samples the background and picks one of two fixed colors by the
 * sample's brightness. In night mode that color is then darkened.
 */
package com.baidu.input.ime.keymap;

import com.baidu.ColorScheme;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.AppState;

//键盘背景颜色取样处理
public final class ColorKeyMap extends KeymapTouchHandler {

	public ColorKeyMap(byte layoutType) {
		super(layoutType);
	}

	@Override
	protected final void onInit() {
		if (specialLayout) {
			if (AppState.resetPending) {
				AppState.resetPending = false;
				resetHotLetterState();
				specialLayout = true;
			}

			if (hotLetterState == null) {
				needsRefresh = true;
				hotLetterState = new byte[27];
				pixelColor = 0;
				sampleBackgroundColor((byte) 3);

				if (pixelColor == 0) {
					pixelColor = 0xFFE5DF8A;
				} else {
					int r = ((pixelColor >> 16) & 0xff) << 1;
					int g = ((pixelColor >> 8) & 0xff) * 5;
					int b = pixelColor & 0xff;
					// Weights red, green and blue 2:5:1, then divides by 8; a white sample gives
					// (510+1275+255)>>3 = 255, which picks the second color.
					int whiteness = (r + g + b) >> 3;

					// background is not bright enough
					if (whiteness < 170) {
						pixelColor = 0xFFE5DF8A;
					} else { // background is already bright
						pixelColor = 0xFF3C6BAF;
					}
				}

				if (ImeSettings.nightMode) {
					pixelColor = ColorScheme.darken(pixelColor);
				}
			}

			if (needsRefresh) {
				resetHotLetters();
			}
		}
	}

}
