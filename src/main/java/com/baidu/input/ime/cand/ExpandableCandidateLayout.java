/*
 * Multi-row candidate layout of up to sixteen items. hitTestRows tells the side panel (1) from an
 * item (16) and sets highlightFlag for panel hits. Slide-select starts on touch down. Moves while
 * held cancel the action instead of dragging. On release with a selection it flushes the English
 * word before requesting the pick.
 */
package com.baidu.input.ime.cand;

import android.graphics.Canvas;

public final class ExpandableCandidateLayout extends CandidateRenderer {

	
	public ExpandableCandidateLayout(boolean expandable) {
	}

	
	// 1: side panel, 16: candidate item, 0: nothing
	private byte hitTestRows(int x, int y) {
		// The side panel counts only when shown and non-empty.
		if (hasSidePanel && candidateCount > 0 && sideRect.contains(x, y)) {
			return 1;
		} else {
			if (hitTestItem(x, y)) {
				// With locking on, only the item at lockIndex picks a segment; other items clear
				// pressedIndex but still report 16.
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
		int lastPos, x, index;

		lastPos = x = 0;

		for (index = 0; index < 16; ++index) {
			if (candidates[index] == null
					|| !candidates[index].isOccupted()) {
				noNextPage = true;
				break;
			} else {
				lastPos = layoutItem(x, lastPos, candidates[index],
						0, 0);
				if (lastPos < 0) {
					break;
				}
				x += 5;
			}
		}
	}

	
	@Override
	public final boolean onTouchEvent(int x, int y, int which) {
		highlightFlag = false;
		if (touchHeld) {
			
			// A move during a held slide cancels any pending action.
			pendingAction = 0;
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
		animTimes[1] = System.currentTimeMillis();
		pressedIndex = -1;
		highlightFlag = false;
		touchHeld = false;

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

		
		if (pendingAction != 0) {
			resetState(false, true);
		} else if (selectedIndex >= 0) {
			resetState(true, false);
			// The English word is flushed before the pick is requested.
			textState.flushEnglishWord();
			selectRequested = true;
		} else {
			pendingAction = hitTestRows(x, y);
			resetState(false, true);
		}
		return true;
	}
}
