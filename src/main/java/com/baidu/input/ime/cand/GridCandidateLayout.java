/*
 * Multi-row candidate layout like the expandable one, except that item padding shrinks with the
 * index, noNextPage is copied into stateFlags[50], moves while held drag the strip, and
 * onTouchEvent returns false when nothing is hit.
 */
package com.baidu.input.ime.cand;

import android.graphics.Canvas;

public final class GridCandidateLayout extends CandidateRenderer {

	
	// 1: side panel, 16: candidate item, 0: nothing
	private byte hitTestRows(int x, int y) {
		if (hasSidePanel && candidateCount > 0 && sideRect.contains(x, y)) {
			return 1;
		} else {
			if (hitTestItem(x, y)) {
				if (lockEnabled) {
					if (hoverIndex == lockIndex) {
						pickSegment(x);
					} else {
						pressedIndex = -1;
					}
				} else {
					showHoverHint();
				}
				return 16;
			} else {
				pressedIndex = -1;
				return 0;
			}
		}
	}

	
	@Override
	public final byte getTouchAction(int action) {
		return handleKey(action);
	}

	
	@Override
	protected final void fillCandidates() {
		int lastPos;
		byte index;
		int x = lastPos = 0;
		for (index = 0; index < 16; ++index) {
			if (candidates[index] == null
					|| !candidates[index].isOccupted()) {
				noNextPage = true;
				break;
			} else {
				
				// The icon width, shifted down by the item's index, is added to this item's
				// padding.
				int extraPadding = iconWidth >> index;
				// iconWidth 40 gives 40, 20, 10, 5, 2, 1, then 0 from the seventh item on.
				lastPos = layoutItem(x, lastPos, candidates[index],
						extraPadding, 0);
				if (lastPos < 0) {
					break;
				}
				x += 5;
			}
		}
		// noNextPage is only ever set true here, so after a loop that ends another way the flag
		// keeps its earlier value.
		com.baidu.input.pub.AppState.stateFlags[50] = noNextPage;
	}

	
	@Override
	public final boolean onTouchEvent(int x, int y, int which) {
		highlightFlag = false;
		if (touchHeld) {
			pendingAction = dragBy(x - which);
		} else {
			pendingAction = hitTestRows(x, y);
			if (pendingAction != 0) {
				if (pendingAction == 16) {
					releaseItem();
				} else {
					highlightFlag = (pendingAction == 1);
					pendingAction = 0;
				}
				selectedIndex = -1;
			} else {
				// Unlike the other layouts, a move over nothing is not consumed.
				return false;
			}
		}

		return true;
	}

	
	@Override
	protected final void drawExtra(Canvas g) {
		if (hasSidePanel) {
			drawLockIndicator(g);
		}
	}

	
	@Override
	public final boolean onTouchDown(int x, int y) {
		lastWidth = x;
		pressedIndex = -1;
		animTimes[1] = System.currentTimeMillis();
		touchHeld = false;
		highlightFlag = false;

		if (com.baidu.input.pub.AppState.slideSelect && candRect.contains(x, y)) {
			selectAt(x);
			
			if (selectedIndex >= 0 && selectedIndex < candidateCount) {
				markSelection();
			} else {
				pendingAction = 0;
			}
			touchHeld = true;
		} else {
			pendingAction = hitTestRows(x, y);
			if (pendingAction == 0) {
				return false;
			} else if (pendingAction == 16) {
				pressItem();
			} else {
				highlightFlag = (pendingAction == 1);
				pendingAction = 0;
			}
			selectedIndex = -1;
		}

		return true;
	}

	
	@Override
	public final boolean onTouchUp(int x, int y) {
		if (touchHeld) {
			pendingAction = finishDrag(x);
		}

		// Same three release outcomes as AbstractCandidateLayout.onTouchUp, without the word
		// flush.
		if (pendingAction != 0) {
			resetState(false, true);
		} else if (selectedIndex >= 0) {
			resetState(true, false);
			selectRequested = true;
		} else {
			pendingAction = hitTestRows(x, y);
			resetState(false, true);
		}

		return true;
	}
}
