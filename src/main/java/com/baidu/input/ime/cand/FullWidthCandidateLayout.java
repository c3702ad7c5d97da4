/*
 * Full-width strip with a quarter-gap margin and no end zones: any touch inside viewRect reports
 * code 4 and nothing extra is drawn.
 */
package com.baidu.input.ime.cand;

import android.graphics.Canvas;

public final class FullWidthCandidateLayout extends AbstractCandidateLayout {

	
	public FullWidthCandidateLayout() {
		fullSpan = true;
	}

	
	@Override
	protected final void layoutRects() {
		fullSpan = true;
		int space = com.baidu.input.pub.AppState.candGap >> 2;
		candRect.set(space, viewRect.top + space,
				com.baidu.input.pub.AppState.screenWidth - space, viewRect.bottom - space);
		hasSidePanel = false;
	}

	
	@Override
	protected final byte hitTest(int x, int y) {
		if (viewRect.contains(x, y)) {
			return 4;
		} else {
			return 0;
		}
	}

	
	@Override
	protected final void drawExtra(Canvas g) {
	}
}
