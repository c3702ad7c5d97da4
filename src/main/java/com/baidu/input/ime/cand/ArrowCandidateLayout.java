/*
 * Strip with a tap zone at each end, drawn as an arrow. layoutRects narrows candRect by its own
 * height on both sides. hitTest maps x to the left zone (2), the right zone (3) or the middle (4).
 * drawExtra colours each arrow as pressed when hitRegion matches it, or at half alpha when there
 * is no page that way.
 */
package com.baidu.input.ime.cand;

import android.graphics.Canvas;

import com.baidu.ColorScheme;
import com.baidu.ThemeRenderer;

public final class ArrowCandidateLayout extends AbstractCandidateLayout {

	
	public ArrowCandidateLayout() {
		fullSpan = false;
	}

	
	@Override
	protected final void layoutRects() {
		int sideSpace;

		// candGap 12 gives a 3 px margin; a 42 px tall viewRect then makes candRect 36 px tall,
		// and 36 px is cut from each side.
		sideSpace = com.baidu.input.pub.AppState.candGap >> 2;
		candRect.set(sideSpace, viewRect.top + sideSpace,
				com.baidu.input.pub.AppState.screenWidth - sideSpace, viewRect.bottom - sideSpace);

		edgeInset = candRect.height();
		candRect.left += edgeInset;
		candRect.right -= edgeInset;
		hasSidePanel = false;
	}

	
	// 2: left arrow, 3: right arrow, 4: candidate area, 0: outside
	@Override
	protected final byte hitTest(int x, int y) {
		// While showIndices is false every touch returns 0, so the zones are inert.
		if (showIndices && viewRect.contains(x, y)) {
			if (x < candRect.left) {
				return 2;
			} else if (candRect.right < x) {
				return 3;
			} else {
				return 4;
			}
		} else {
			return 0;
		}
	}

	
	// Draws the arrow as a vertical line that grows by one pixel each way per column.
	private void drawArrow(Canvas g, int step, int x, int y) {
		// Ten columns, the first spanning y to y+1, each one step further and one pixel longer at
		// both ends, so the last spans y-9 to y+10. A step of +1 puts the tip on the left and -1
		// on the right.
		int i;
		int endY = y + 1;

		for (i = 0; i < 10; ++i) {
			g.drawLine(x, y, x, endY, paint);
			x += step;
			--y;
			++endY;
		}
	}

	
	@Override
	protected final void drawExtra(Canvas g) {
		int y;
		short skinId;
		ColorScheme scheme;

		if (showIndices) {
			tempRect.set(candRect);
			y = tempRect.centerY();
			skinId = imeContext.keyboard.getConfig().arrowSchemeId;
			scheme = ThemeRenderer.skinLoader.getEntry(skinId);

			if (hitRegion == 2) {
				paint.setColor(scheme.layerColor_bg2);
			} else {
				paint.setColor(scheme.layerColor);

				if (noPrevPage) {
					
					// setAlpha comes after setColor because setColor replaces the alpha too.
					paint.setAlpha(128);
				}
			}
			// Offset (height-10)/2 centres the ten columns in a square end zone: height 36 gives
			// 13.
			drawArrow(g, 1, viewRect.left
					+ ((tempRect.height() - 10) >> 1), y);

			if (hitRegion == 3) {
				paint.setColor(scheme.layerColor_bg2);
			} else {
				paint.setColor(scheme.layerColor);

				if (noNextPage) {
					
					paint.setAlpha(128);
				}
			}
			drawArrow(g, -1, viewRect.right
					- ((tempRect.height() - 10) >> 1), y);
		}
	}
}
