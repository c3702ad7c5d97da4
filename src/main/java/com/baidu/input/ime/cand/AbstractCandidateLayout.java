/*
 * Base for single-row candidate strips, where subclasses supply the rectangles, the hit codes and
 * the extra drawing. layoutWindow places the strip and setContext derives the text size and
 * padding from a fresh copy of the context. fillCandidates lays out up to ten items. A touch runs
 * onTouchDown, then onTouchEvent for each move, then onTouchUp. Each step sets pendingAction from
 * hitTest or from the drag helpers, and the step after it reads that value. hitRegion holds the
 * last hit code that was neither 0 nor 16, so subclasses can draw that region pressed.
 */
package com.baidu.input.ime.cand;

import android.graphics.Rect;

import com.baidu.CandidateData;
import com.baidu.ThemeRenderer;

public abstract class AbstractCandidateLayout extends CandidateRenderer {

	/**
	 * Hit code of the non-item region under the finger, or 0; cleared at the start of each touch
	 * step and on reset.
	 */
	protected byte hitRegion;
	protected boolean fullSpan;
	/**
	 * Width taken from each end of candRect; only ArrowCandidateLayout sets it, to candRect's
	 * height.
	 */
	protected int edgeInset;

	
	protected AbstractCandidateLayout() {
		layoutReady = false;
	}

	
	@Override
	public final boolean layoutWindow(int start) {
		com.baidu.input.pub.AppState.candMode = 2;
		com.baidu.input.pub.AppState.candModeChanged = true;

		// With textSize 30, candGap 12 and start 100, viewRect runs from (0,100) to
		// (screenWidth,142).
		int height = textSize + com.baidu.input.pub.AppState.candGap;
		viewRect.left = 0;
		viewRect.top = start;
		viewRect.right = com.baidu.input.pub.AppState.screenWidth;
		viewRect.bottom = start + height;
		return true;
	}

	
	@Override
	public final byte getTouchAction(int action) {
		// Touch actions go through the same handleKey path as key actions.
		return handleKey(action);
	}

	
	protected abstract byte hitTest(int x, int y);

	
	@Override
	public final void setContext(CandidateData context) {
		// A fresh CandidateData on every call, with bounds copied by Rect.set, so later edits here
		// never reach the caller's object.
		imeContext = new CandidateData();
		imeContext.layoutKind = 4;
		imeContext.bounds = new Rect();
		// Skin id 0 is used when no context is given.
		short skinId = 0;

		if (context != null) {
			imeContext.bounds.set(context.bounds);
			imeContext.keyboard = context.keyboard;
			imeContext.layout = context.layout; // the renderer's colours and entries read layout
			// A non-null context must also carry a keyboard, or getConfig throws.
			skinId = context.keyboard.getConfig().candSchemeId;
		}

		backgroundImage = ThemeRenderer.skinLoader.getEntry(skinId);
		// Truncated to short, so candSize 20 at scale 1.5 gives 30.
		textSize = (short) (com.baidu.input.ime.ImeSettings.candSize * com.baidu.input.pub.AppState.scale);

		if (context != null) {
			// Skipped for a null context, since keyboard and layout are then unset.
			loadColors();
		}

		itemPadding = (short) (textSize + com.baidu.input.pub.AppState.candGap);
	}

	
	@Override
	protected final void fillCandidates() {
		int index;
		int x;
		int pos;

		x = pos = 0;
		// Each item takes five layoutData slots. An empty slot sets noNextPage, but a negative
		// layoutItem result stops without setting it.
		for (index = 0; index < 10; ++index) {
			if (candidates[index] == null || !candidates[index].isOccupted()) {
				noNextPage = true;
				break;
			} else {
				pos = layoutItem(x, pos, candidates[index], 0, 0);
				if (pos < 0) {
					break;
				}
				x += 5;
			}
		}
	}

	
	@Override
	public final boolean onTouchEvent(int x, int y, int which) {
		hitRegion = 0;

		if (touchHeld) {
			pendingAction = dragBy(x - which);
		} else {
			pendingAction = hitTest(x, y);
			if (pendingAction != 0) {
				// Code 16 is a candidate item and is released here. Any other code only marks
				// hitRegion for drawing, and pendingAction is zeroed so no action fires.
				if (pendingAction == 16) {
					releaseItem();
				} else {
					hitRegion = pendingAction;
					pendingAction = 0;
				}
				selectedIndex = -1;
			}
		}

		return true;
	}

	
	@Override
	public final void resetState(boolean keepSelection, boolean keepHover) {
		super.resetState(keepSelection, keepHover);
		hitRegion = 0;
	}

	
	@Override
	public final boolean onTouchDown(int x, int y) {
		// lastWidth keeps the down x for later drag maths.
		lastWidth = x;
		animTimes[1] = System.currentTimeMillis();
		hitRegion = 0;
		touchHeld = false;

		// With slide-select inside candRect the touch is held even if no valid item lies under x.
		if (com.baidu.input.pub.AppState.slideSelect && candRect.contains(x, y)) {
			
			selectAt(x);
			if (selectedIndex >= 0 && selectedIndex < candidateCount) {
				markSelection();
			} else {
				pendingAction = 0;
			}
			touchHeld = true;
		} else {
			pendingAction = hitTest(x, y);

			if (pendingAction == 0) {
				// Returning false lets a touch that hit nothing pass on.
				return false;
			} else if (pendingAction == 16) {
				pressItem();
			} else {
				hitRegion = pendingAction;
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

		// Release has three outcomes: a pending action resets with (false,true), a selection
		// resets with (true,false) and requests the pick, and otherwise the hit is re-tested at
		// the release point.
		if (pendingAction != 0) {
			resetState(false, true);
		} else if (selectedIndex >= 0) {
			resetState(true, false);
			selectRequested = true;
		} else {
			pendingAction = hitTest(x, y);
			resetState(false, true);
		}

		return true;
	}
}
