package com.baidu.input.ime.cand;

import android.graphics.Canvas;

public final class ListCandidateLayout extends CandidateRenderer {

	
	@Override
	public final byte getTouchAction(int action) {
		return handleKey(action);
	}

	
	@Override
	public final boolean selectAt(int x) {
		
		// The incoming coordinate is halved and scaled by the item width plus 8 before comparing
		// with the stored left and right bounds.
		x = (x >> 1) * imeContext.keyboard.getConfig().itemWidth + 8;

		int pos = 0;
		int relX;

		for (int index = 0; index < candidateCount; ++index) {
			// layoutData holds five ints per item; the first two are the left and right edges used
			// for the hit test.
			relX = layoutData[pos];
			if (relX < x && x < layoutData[pos + 1]
					&& index < candidateCount) {
				needRedraw = true;
				com.baidu.input.pub.AppState.candidateString.copy(candidates[index]);
				return true;
			}
			pos += 5;
		}

		return false;
	}

	
	@Override
	protected final void layoutRects() {
		candRect.set(viewRect);
		hasSidePanel = false;
	}

	
	@Override
	protected final void fillCandidates() {
		short itemWidth;
		int pos, x;
		int index;

		itemWidth = imeContext.keyboard.getConfig().itemWidth;
		pos = x = 0;
		// Up to sixteen items, each laid out at the keyboard's fixed item width.
		for (index = 0; index < 16; ++index) {
			if (candidates[index] == null
					|| !candidates[index].isOccupted()) {
				noNextPage = true;
				break;
			} else {
				pos = layoutItem(x, pos, candidates[index], 0,
						itemWidth);
				if (pos < 0) {
					break;
				}
				x += 5;
			}
		}
	}

	
	/**
	 * Moves on the strip are the strip's own; returning true keeps them from the keys below.
	 */
	@Override
	public final boolean onTouchEvent(int x, int y, int which) {
		return true;
	}

	
	@Override
	protected final void drawExtra(Canvas g) {
	}

	
	/**
	 * A touch on the strip picks the candidate under it, or presses the bar's icon (the candbar
	 * file's ICO items) where no candidate is; the keys below get none of it.
	 */
	@Override
	public final boolean onTouchDown(int x, int y) {
		super.selectAt(x);
		if (selectedIndex < 0 && hitTestItem(x, y)) {
			pressItem();
		}
		return true;
	}

	
	@Override
	public final boolean onTouchUp(int x, int y) {
		if (hoverIndex > 0) {
			// A pressed icon acts on release over it (pendingAction 16, run by CandidateView.update).
			pendingAction = hitTestItem(x, y) ? (byte) 16 : (byte) 18;
			return true;
		}
		if (viewRect.contains(x, y)) {
			super.selectAt(x);
			selectRequested = selectedIndex >= 0;
		}
		return selectRequested;
	}
}
