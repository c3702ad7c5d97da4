/*
 * Keeps, lays out and draws a scrolling strip of candidate labels, vertical or horizontal, and
 * tracks the touch, selection and scroll state behind it. setStyle must run first: it sizes the
 * item slots, origins and clip and view rectangles, and loads colors. setCandidates and setLabels
 * then fill the label array and decide whether the strip can scroll. Touch handlers record a
 * pending index and pressed rectangle, the scroll methods move scrollOffset, and drawWithOffset
 * places labels into reused slots whose rectangles later hit tests read. A static bitmap caches
 * one item background for all instances, keyed by style and item size.
 */
package com.baidu.input.ime;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.baidu.CandidateLayout;
import com.baidu.ColorScheme;
import com.baidu.TvKeyNavigator;
import com.baidu.ThemeRenderer;
import com.baidu.input.pub.AppState;
import com.baidu.input_baidutv.ImeService;

public final class CandidateView2 {
	
	/**
	 * Static and built once, from the label color of whichever instance first reaches the end of
	 * setStyle while it is null.
	 */
	public static NinePatch   ninePatch;
	private static byte       ninePatchFlags;

    /**
     * Set by setCandidates to 0, 2, 3 or 5; handleSelection switches on it and isKeyAllowed checks
     * it against zero.
     */
    public int                state;
    public CandidateLayout    style;
    public ColorScheme        backgroundDrawable;
    public ColorScheme        itemDrawable;
    public ColorScheme        selectedDrawable;
    public static boolean     tipShown = false;

    private int               upX, upY;
    private int               contentWidth, contentHeight;
    private int               visibleCount;
    private int               labelCount;
    private int               itemWidth, itemHeight;
    private int               textSize;
    private int               labelColor;
    private int               gravity;
    private int               selectedLabelColor;
    private int               selectedBackgroundColor;
    private int               orientation; // 0: vertical, 1: horizontal
    private int               originX, originY;
    private int               contentLength;
    private double            scrollVelocity;
    private Paint             paint;
    private String[]          labels;
    private String[]          tags;
    /**
     * Four margins, in left, top, right, bottom order, that widen clipRect beyond the content
     * area; the array is the layout's own, so writes here change the layout too.
     */
    private int[]             bounds;
    /**
     * Holds visibleCount + 1 slots, so one item cut off at the edge while scrolling can be drawn
     * next to a full page.
     */
    private KeyHint[]         items;
    /**
     * Zero shows the first page, negative values bring later labels into view, and positive values
     * mean the strip is dragged past its start.
     */
    private int               scrollOffset = 0; // The draw offset when scrolling
    private int               offsetY;
    private int               itemStepY;
    private int               baselineY;
    /**
     * Set from the slot hit on touch-down and compared with selectedIndex before a choice is
     * committed.
     */
    private int               pendingIndex = -1; // when touched, tmp highlight this index
    private int               selectedIndex = -1;
    private boolean           scrolling = false;
    private boolean           wasScrolling = false;
    private boolean           scrollable;
    /**
     * Smallest fling velocity that keeps the strip moving, one sixteenth of the item size along
     * the scroll axis.
     */
    private int               scrollThreshold;
    /**
     * Pixel length of all labels along the scroll axis, or zero when there are none;
     * handleSelection's default branch needs it above zero.
     */
    private int               totalLength;
    private Rect              viewBounds;
    private Rect              clipRect;
    private float             scrollSpeed;
    private float             scrollSpeedCopy;
    private float             scrollBase;
    private float             scrollOffsetF;
    private int               scrollStep;
    private boolean           scrollRequested = false;
    /**
     * Recomputed on every draw: forward means dragged past the start, backward means dragged past
     * the end; scrollBack eases back from either.
     */
    private boolean           scrollingForward;
    private boolean           scrollingBackward;
    private boolean           stickScrollBarFlag = false;
    private int               separatorColor;
    private int               itemStepX;
    private int               scrollDelta;
    private int               curX, curY;
    private int               prevX, prevY;
    private Rect              pressedRect;
    /**
     * Item size along the scroll axis, since one of itemStepX and itemStepY is always zero after
     * setStyle.
     */
    private int               itemStep;
    private Rect              tmpRect = new Rect();
    
    // Cached item background shared by all instances
    private static Bitmap     cacheBitmap;
    /**
     * Zero means no background is cached, so drawItem skips the bitmap.
     */
    private static short      cacheStyle;
    private static int        cacheWidth, cacheHeight;

    /**
     * Slot 0 must already be placed; each later slot copies the previous rectangle and moves one
     * step, showing label offset + i. With offset 4 and size 3, slots 1 and 2 show labels 5 and 6.
     */
    private void drawItems (Canvas canvas, Paint paint, int size, int offset) {
        for (int i = 1; i < size; ++i) {
            items[i].rect.set(items[i - 1].rect);
            items[i].rect.offset(itemStepX, itemStepY);
            drawItem(canvas, paint, items[i], offset + i);
        }
    }
    
    /**
     * Returns false for a null array. Tags shorter than two characters are skipped, and an 'F' tag
     * whose rest does not parse keeps index 0 and counts as plain. So {"F117", "ab"} gives true,
     * while {"F3"} or a tag starting "Z+" gives false.
     */
    public static final boolean hasOnlyPlainLabels (String[] tags) {
        boolean b = tags != null;
        if (tags != null)
            for (String label : tags) {
                if (label == null || label.length() < 2)
                    continue;
                char c = label.charAt(0);
                if (c == 'F') {
                    int index = 0;
                    try {
                        index = Integer.parseInt(label.substring(1));
                    } catch (Exception e) {
                        // do nothing
                    }
                    if (index != 117 && index != 0) {
                        b = false;
                        break;
                    }
                } else if (c == 'Z' && label.charAt(1) == '+') {
                    b = false;
                    break;
                }
            }

        return b;
    }

    /**
     * Clears each slot so indexes and labels from the last frame cannot be hit-tested or
     * highlighted; drawItem refills the slots it uses.
     */
    private final void clearItems () {
        for (KeyHint item : items) {
            item.index = -1;
            item.rect.setEmpty();
            item.label = null;
        }
    }

    /**
     * Must run before labels are set or drawn. It derives every size, rectangle and step the
     * scroll and draw code uses from the layout, and rebuilds the slot array.
     */
    public final void setStyle (CandidateLayout layout) {
        offsetY = 0;
        this.style = layout;
        visibleCount = layout.columns;
        bounds = layout.bounds;
        itemWidth = layout.padding[0];
        itemHeight = layout.padding[1];
        // Runs after itemWidth is set, because layout mode 2 derives the text size from it.
        loadResources();

        // Kinds below 2 take orientation and origin from the layout; other kinds are always a
        // horizontal strip laid across the content width.
        if (layout.kind < 2) {
            orientation = layout.rows;
            originX = layout.margin[0];
            originY = layout.margin[1];
        } else {
            // landscape candy
            if (AppState.extraWidth != 0) {
                // Spreads twice the extra width over the items, rounded up by one. With extraWidth
                // 10 and 6 items, 20 / 6 + 1 = 4 px comes off each item.
                int var = (AppState.extraWidth << 1) / visibleCount + 1;
                itemWidth -= var;
            }
            orientation = 1;
            originX = AppState.contentLeft;
            originY = bounds[1];
            bounds[0] = 0;
            // The right margin takes whatever width the items leave, so the clip spans the whole
            // content width.
            bounds[2] = AppState.contentWidth - itemWidth * visibleCount;
            height = itemHeight + bounds[1] + bounds[3];
        }

        if (orientation == 0) {
            contentWidth = itemWidth;
            contentHeight = itemHeight * visibleCount;
            contentLength = contentHeight;
            gravity = layout.version == 0 ? 3 : 2;
            itemStepX = 0;
            itemStepY = itemHeight;
        } else {
            contentWidth = itemWidth * visibleCount;
            contentHeight = itemHeight;
            contentLength = contentWidth;
            gravity = layout.version == 0 ? 1 : 0;
            itemStepX = itemWidth;
            itemStepY = 0;
        }
        // Only one of the two steps is nonzero, so the sum is the step along the scroll axis.
        itemStep = itemStepX + itemStepY;

        items = new KeyHint[visibleCount + 1];
        for (int i = 0; i < visibleCount + 1; ++i) {
            items[i] = new KeyHint();
            items[i].rect = new Rect();
        }

        // Added to each item's center y to get the text baseline.
        baselineY = (textSize >> 1) - AppState.padPx;
        if (orientation == 0) {
            viewBounds = new Rect(originX, originY, originX + itemWidth,
                    originY + contentLength);
            // With an item height of 64 the threshold is 64 >> 4 = 4 px per second of fling.
            scrollThreshold = itemHeight >> 4;
        } else {
            viewBounds = new Rect(originX, originY,
                    originX + (contentLength), originY + itemHeight);
            scrollThreshold = itemWidth >> 4;
        }

        paint = new Paint();

        /* Use the skin's separator color when it provides one, else cache the item background */
        if (ThemeRenderer.skinMode > 1 &&
                ThemeRenderer.themeImage.hasFlag(65536)) {
            separatorColor = ThemeRenderer.themeImage.listLineColor;
        } else {
            separatorColor = 0;
            if (this.itemDrawable != null) {
                int width = 0;
                int height = 0;
                if (cacheBitmap != null) {
                    width = cacheBitmap.getWidth();
                    height = cacheBitmap.getHeight();
                }
                // The shared bitmap only grows, never shrinks, so it fits the largest item seen; a
                // new bitmap zeroes cacheStyle to force a redraw below.
                if (height < itemHeight || width < itemWidth) {
                    if (height <= itemHeight)
                        height = itemHeight;
                    if (width <= itemWidth)
                        width = itemWidth;
                    cacheBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    cacheStyle = 0;
                }
                // Redraws only when the style or item size differs from what the cache was last
                // drawn for.
                if (cacheStyle != style.styleB || cacheWidth != itemWidth ||
                        cacheHeight != itemHeight) {
                    cacheBitmap.eraseColor(0);
                    Canvas canvas = new Canvas();
                    canvas.setBitmap(cacheBitmap);
                    cacheWidth = itemWidth;
                    cacheHeight = itemHeight;
                    cacheStyle = style.styleB;
                    itemDrawable.draw(canvas, paint, new Rect(0, 0, itemWidth, itemHeight), false,
                            ThemeRenderer.skinMode != 0 ? (byte) 1 : (byte) 0);
                }
            } else {
                cacheStyle = 0;
            }
        }

        // Spans the content area widened by the four bound margins; drawWithOffset clips the
        // background to it.
        clipRect = new Rect(originX - bounds[0], originY - bounds[1],
                originX + contentWidth + bounds[2],
                originY + contentHeight + bounds[3]);

        if (ninePatch == null) {
            ninePatch = ThemeRenderer.makeNinePatch(labelColor); 
            ninePatchFlags = ThemeRenderer.getDensityLevel();
        }
    }
    
    /**
     * state 5 while the symbol lists show (a choice opens its list), 3 is for key code 16, 0 for key types 36 and 37 (which also build
     * tags), and 2 otherwise; handleSelection switches on these values.
     */
    public final void setCandidates (ImeKeyState keyState, String[] labels) {
        if (keyState.editMode || keyState.symbolMode) {
            state = 5;
        } else {
			if (keyState.inputType == 16) {
	            state = 3;
	        } else if(keyState.mode == 36 || keyState.mode == 37) {
	            state = 0;
	            prepareTags(labels);
	        } else {
	        	 state = 2;
	        }
        }
        // Passes false, so no "+" item is appended to the labels here; in state 0 only the tags
        // may get one, through prepareTags.
        setLabels(labels, false);
    }

    /**
     * Copies labels into tags and, while flag 41 is set, adds virCand at the end: 3 labels become
     * 4 tags. A null list clears the tags.
     */
    public final void prepareTags (String[] labels) {
        boolean b = AppState.stateFlags[41];
        if (labels == null) {
            this.tags = null;
            return;
        }
        int len = labels.length;
        if (b) ++len;
        tags = new String[len];
        int size = b ? len - 1 : len;
        int i = 0;
        for (; i < size; ++i) {
            tags[i] = labels[i];
        }
        if (b) tags[i] = virCand;
    }

    /**
     * flag ends up true only when the new label list differs from the old one by length, nullness
     * or content; only then is the view scrolled back to the selection. While flag 41 is set, b
     * ends the labels with the "+" item (virCand), as prepareTags ends the tags.
     */
    public final void setLabels (String[] labels, boolean b) {
        if (!AppState.stateFlags[41]) b = false;
        if (b && labels != null) {
            // Works on a copy one longer, so the caller's array is left unchanged.
            labels = java.util.Arrays.copyOf(labels, labels.length + 1);
            labels[labels.length - 1] = virCand;
        }
        // Two null lists count as unchanged; one null and one not counts as changed.
        boolean flag = labels != null || this.labels != null;
        if (labels != null && this.labels != null) {
            if (labels.length != this.labels.length) flag = true;
            else {
                boolean breaked = false;
                for (int i = 0; i < labels.length; ++i) {
                    String label = labels[i];
                    String oldLabel = this.labels[i];
                    if (label != null || oldLabel != null) {
                        if (label == null || oldLabel == null) {
                            breaked = true;
                            break;
                        }
                        if (!label.equals(oldLabel)) {
                            breaked = true;
                            break;
                        }
                    }
                }
                if (!breaked) flag = false;
            }
        }
        if (labels == null) {
            // A null list still leaves visibleCount empty entries, so drawing can index every slot
            // of the first page.
            this.labels = new String[visibleCount];
            labelCount = 0;
            scrollable = false;
            totalLength = 0;
        } else {
            labelCount = labels.length;
            int len = labelCount;
            // The array is padded with nulls up to visibleCount; drawItem skips null entries.
            if (len < visibleCount) len = visibleCount;
            this.labels = new String[len];
            int i = 0;
            for (; i < labelCount; ++i) {
                this.labels[i] = labels[i];
            }
            scrollable = (labelCount > visibleCount);
            totalLength = (orientation == 0) ?
                    (labelCount) * itemHeight : (labelCount) * itemWidth;
        }
        if ( scrollable && ninePatch != null ) {
            scrollOffsetF = 0.0f ;
            scrollBase    = 0.0f ;
            // Viewport length scaled by the visible share of the labels: 600 px, 6 visible and 12
            // labels give 300.
            scrollSpeed = scrollSpeedCopy = contentLength * 1.0f * visibleCount / labelCount; 
        }
        if (!scrollable) {
            wasScrolling = false;
            scrolling = false;
        }
        if (flag)
            scrollToSelected();

        // Tells the key navigator whether the list content changed.
        TvKeyNavigator.getInstance(AppState.imeService).updatePager(flag);
    }

    public void setSelectedIndexLoose (int index) {
        selectedIndex = index;
    }

    public final void setSelectedIndex (int index) {
        selectedIndex = index;
    }

    public final boolean isValidIndex (int index) {
        return labelCount > index && index > -1;
    }

    /**
     * Stops at either end without wrapping and returns false there. From -1 a positive delta moves
     * to 0. The view follows only when the selection moved.
     */
    public final boolean moveSelection (int delta) {
        boolean moved = true;
        if (delta < 0) {
            if (selectedIndex > 0) {
                --selectedIndex;
            } else {
                moved = false;
            }
        } else if (selectedIndex + 1 < labelCount) {
            ++selectedIndex;
        } else {
            moved = false;
        }
        if (moved) scrollToSelected();
        return moved;
    }
    
    public final void setPendingIndex (int index) {
        pendingIndex = index;
    }

    /**
     * Divides by the item step along the scroll axis; scrollOffset is zero or negative, so
     * scrolled-off items give a smaller slot index.
     */
    public final Rect getItemRect (int index) {
        int i = (scrollOffset / itemStep) + index;
        return (i < 0 || i >= visibleCount) ? null : items[i].rect;
    }

    public final boolean isItemVisible (int index) {
        if (isValidIndex(index)) {
            // With itemStep 100 and scrollOffset -200, index 2 maps to slot 0 and so counts as
            // visible.
            int i = (scrollOffset / itemStep) + index;
            if (i >= 0 && i < visibleCount)
                return true;
        }
        return false;
    }

	/**
	 * Takes the motion along the scroll axis and adds it to scrollOffset only while scrollable. It
	 * shifts the remembered point into prevX and prevY so a fling can measure its distance later.
	 */
	public final void onScrollStart (int uX, int uY, int curX, int curY) {
        int offset = 0;
        if (orientation == 0)
            offset = curY - uY;
        else
            offset = curX - uX;
        if (scrollable) {
            scrollRequested = true;
            wasScrolling = scrolling;
            scrolling = true;
            scrollOffset += offset;
            prevX = this.curX;
            prevY = this.curY;
            this.curX = curX;
            this.curY = curY;
        }
    }

    /**
     * Chooses the next scrollStep. Past the start or the end it snaps back an eighth of the
     * overshoot at a time; otherwise it may start a fling from the last gesture. An overshoot of
     * 40 gives steps of 5; an overshoot under 8 is taken in one step.
     */
    public final void onScrollTick (long ms) {
        if (labels == null) {
            scrolling = false;
        } else if (scrollOffset > 0) {
            scrollStep = scrollOffset >> 3;
            if (scrollStep == 0)
                scrollStep = scrollOffset;
            wasScrolling = scrolling;
            scrolling = true;
        } else if (scrollOffset + itemStep * ((labels.length - visibleCount < 0) ?
                0 : (labels.length - visibleCount)) < 0) {
            wasScrolling = scrolling;
            scrolling = true;
            scrollStep = (-(scrollOffset + itemStep * ((labels.length - visibleCount <= 0) ?
                    0 : (labels.length - visibleCount)))) >> 3;
            if (scrollStep == 0)
                scrollStep = -(scrollOffset + itemStep * ((labels.length - visibleCount <= 0) ?
                        0 : (labels.length - visibleCount)));
        } else if (scrollable) {
            // A zero duration, or curX still at -1 from touch-down (no drag seen), gives no fling.
            // Scrolling stays on only while an overshoot flag from the last draw remains.
            if (ms == 0) {
                wasScrolling = scrolling;
                if (!scrollingForward && !scrollingBackward)
                    scrolling = false;
                else
                    scrolling = true;
            } else if (curX == -1) {
                wasScrolling = scrolling;
                if (!scrollingForward && !scrollingBackward)
                    scrolling = false;
                else
                    scrolling = true;
            } else {
                // Gestures longer than 0.1 s do not fling.
                double durationSec = ms / 1000.0;
                if (durationSec > 0.1) {
                    wasScrolling = scrolling;
                    if (!scrollingForward && !scrollingBackward)
                        scrolling = false;
                    else
                        scrolling = true;
                } else {
                    if (orientation == 0) {
                        if (prevY == -1) {
                            scrollDelta = upY - curY;
                        } else {
                            scrollDelta = upY - prevY;
                        }
                    } else {
                        if (prevX == -1) {
                            scrollDelta = upX - curX;
                        } else {
                            scrollDelta = upX - prevX;
                        }
                    }
                    // Velocity is 0.4 times the distance over the duration, capped at the viewport
                    // length: 30 px in 0.05 s gives 240.
                    scrollVelocity = 0.4 * Math.abs(scrollDelta) / durationSec;
                    if (scrollVelocity > contentLength) scrollVelocity = contentLength;
                    if (scrollVelocity >= scrollThreshold) {
                        if (scrollDelta > 0) {
                            // A forward fling may not carry the offset more than one viewport past
                            // the start.
                            if (scrollOffset + scrollVelocity > contentLength) {
                                scrollVelocity = contentLength - scrollOffset;
                            }
                        } else {
                            // A backward fling may not carry the offset more than one viewport
                            // past the lowest allowed offset.
                            int var = (labels.length - visibleCount < 0) ? 0 :
                                    (labels.length - visibleCount);
                            if (scrollVelocity -
                                    (itemStep * var + scrollOffset) > contentLength) {
                                scrollVelocity = contentLength +
                                        (itemStep * var + scrollOffset);
                            }
                        }
                        if (scrollVelocity < 0.0) scrollVelocity = scrollThreshold;
                        // The fling covers its velocity in steps of an eighth, or in one step when
                        // an eighth rounds to zero.
                        scrollStep = (int)(scrollVelocity / 8.0);
                        if (scrollStep == 0)
                            scrollStep = (int)(scrollVelocity);
                    }
                    if (scrollVelocity < scrollThreshold) {
                        wasScrolling = scrolling;
                        if (!scrollingForward && !scrollingBackward)
                            scrolling = false;
                        else
                            scrolling = true;
                    } else {
                        wasScrolling = scrolling;
                        scrolling = true;
                    }
                }
            }
        }
    }

    public final boolean isScrolling () {
        return scrolling;
    }

    public final int getPendingIndex () {
        return pendingIndex;
    }

    public final void commitPendingIndex () {
        pendingIndex = selectedIndex;
    }

    public final int getSelectedIndex () {
        return selectedIndex;
    }

    public final void clearSelectedIndex () {
        selectedIndex = -1;
    }

    public final void clearPendingIndex () {
        pendingIndex = -1;
    }

    /**
     * Matches scrollable after setLabels, because the array is padded only up to visibleCount.
     */
    public final boolean canScroll () {
        return labels != null && labels.length > visibleCount;
    }

    public final String getSelectedTag () {
        return (tags != null && selectedIndex > -1 && selectedIndex < tags.length) ?
                tags[selectedIndex] : null;
    }

    /**
     * Moves scrollOffset by scrollStep toward whichever bound was overshot and clears that flag
     * once it is reached. From 12 with step 5 it goes 7, 2, then 0. wasScrolling is set so
     * needStickScrollBar reports once the strip stops.
     */
    public final void scrollBack() {
        wasScrolling = true;
        scrolling = true;
        int var = 0;
        if (scrollingForward) {
            scrollOffset -= scrollStep;
            if (scrollOffset <= 0) {
                scrollOffset = 0;
                scrollingForward = false;
            }
        }
        if (scrollingBackward) {
            var = labels.length - visibleCount;
            if (var < 0)
                var = 0;
            scrollOffset += scrollStep;
            if (scrollOffset < 0) {
                if (scrollOffset + itemStep * var >= 0) {
                    scrollOffset = -var * itemStep;
                    scrollingBackward = false;
                }
            } else {
                scrollOffset = -var * itemStep;
                scrollingBackward = false;
            }
        }
        if (scrollingBackward || scrollingForward) {

        } else {
            scrolling = false;
        }
    }

    /**
     * Moves the offset by one step in the fling direction and reduces the remaining velocity. With
     * velocity 240 and step 30 it runs 8 steps. When the velocity falls below the threshold it
     * sets up the snap-back step, as onScrollTick does.
     */
    public final void stepFling() {
        if (scrollDelta > 0)
            scrollOffset += scrollStep;
        else
            scrollOffset -= scrollStep;
        scrollVelocity -= scrollStep;
        wasScrolling = scrolling;
        scrolling = scrollVelocity >= scrollThreshold;
        if (scrollVelocity < scrollThreshold) {
            if (scrollOffset > 0) {
                scrollStep = scrollOffset >> 3;
                if (scrollStep == 0)
                    scrollStep = scrollOffset;
            } else {
                int var = (labels.length - visibleCount);
                var = (var < 0) ? 0 : var;
                var = itemStep * var + scrollOffset;
                if (var < 0) {
                    scrollStep = (-var) >> 3;
                    if (scrollStep == 0)
                        scrollStep = -var;
                }
            }
        }
    }

    /**
     * Puts a selection beyond the first page in the last visible slot. With 5 visible, selection 7
     * and step 100, the offset becomes -300, so labels 3 to 7 show.
     */
    public final void scrollToSelected() {
        if (selectedIndex != -1 && scrollable) {
            if (selectedIndex >= visibleCount)
                scrollOffset = -(selectedIndex - visibleCount + 1) * itemStep;
            else
                scrollOffset = 0;
        } else {
            scrollOffset = 0;
        }
    }

    public boolean hasScrollRequest () {
        return scrollRequested;
    }

    /**
     * Needs style and itemWidth already set. Layout mode 2 sets the text size to a quarter of the
     * item width, so 200 px gives 50. Without a label entry the text size keeps its previous
     * value.
     */
    protected final void loadResources () {
    	backgroundDrawable = ThemeRenderer.skinLoader.getEntry(style.styleA);
		itemDrawable = ThemeRenderer.skinLoader.getEntry(style.styleB);
		selectedDrawable = ThemeRenderer.skinLoader.getEntry(style.styleC);
        
		ColorScheme labelDrawable = ThemeRenderer.skinLoader.getEntry(style.extraFlags);

        if ( AppState.layoutMode == 2 ) {
            textSize = itemWidth >> 2 ;
        } else if (labelDrawable != null) {
            textSize = labelDrawable.size;
		}
        /* use the skin's candidate colors when it provides them */
        if (ThemeRenderer.skinMode > 1 &&
                ThemeRenderer.themeImage.hasFlag(131072)) {
            selectedLabelColor = ThemeRenderer.themeImage.listSelectedLabelColor;
            labelColor = ThemeRenderer.themeImage.listLabelColor;
            selectedBackgroundColor = ThemeRenderer.themeImage.listSelectedBgColor;
            if (ImeSettings.nightMode) {
                selectedLabelColor = ColorScheme.darken(selectedLabelColor);
                labelColor = ColorScheme.darken(labelColor);
                selectedBackgroundColor = ColorScheme.darken(selectedBackgroundColor);
            }
        } else {
	        // A zero label color makes drawLabel skip the text; a zero selected background makes
	        // the highlight fall back to a drawable.
	        if (labelDrawable == null) {
	            selectedLabelColor = 0;
	            labelColor = 0;
	        } else {
	            selectedLabelColor = labelDrawable.layerColor_bg2;
	            labelColor = labelDrawable.layerColor;
	        }
	        if (itemDrawable == null)
	            selectedBackgroundColor = 0;
	        else
	            selectedBackgroundColor = itemDrawable.layerColor_bg2;
        }
	}

    public int                height;

    /**
     * Jumps the selection by one page and wraps to 0 past the end. With 12 labels and 5 visible, 9
     * becomes 14 and then 0, and -1 becomes 4.
     */
    public final boolean selectNext () { // move to next page
        boolean floating = false;
        if (labelCount > 0 && canScroll()) {
            selectedIndex += visibleCount;
            if (selectedIndex >= labelCount)
                selectedIndex = 0;
            scrollToSelected();
            floating = true;
        }
        return floating;
    }

    /**
     * Returns 2 only in state 5 for a non-negative index, else 0. state.code carries the action
     * code in its high bits and, in states 3 and default, the index in the low bits.
     */
    public final byte handleSelection (int index, boolean flag, ImeInputState state, boolean floating) {
        switch (this.state) {
        case 2:
            // Commits only when the selection matches the pending index, which onTouchUp ensures
            // for a release inside the pressed item.
            if (selectedIndex == pendingIndex && isValidIndex(index)) {
                clearPendingIndex();
                if (flag) {
                    String label = getSelectedLabel();
                    if (ImeService.keyState.inputMode == 1) {
                    	// Labels starting with the character compared here skip reset(), so the
                    	// selection survives the commit.
                    	if(label != null && label.charAt(0) == '\u82f1'){
                        	// choosing the same candidate again clears the remembered one
                        	if (AppState.listIndex == index + 1 && floating) {
                                state.code = 458752;
                                AppState.listIndex = 0;
                            } else {
                                state.code = 458752;
                                AppState.commitString.value = label;
                                AppState.listIndex = index + 1;
                            }							
                        	
                        }else{	
                            state.code = 458752;
                            AppState.commitString.value = label;
                            AppState.listIndex = index + 1;
                            reset();
                        }
                    } else {
                        if (AppState.listIndex == index + 1 && floating) {
                            state.code = 458752;
                            AppState.listIndex = 0;
                        } else {
                            state.code = 458752;
                            AppState.commitString.value = label;
                            AppState.listIndex = index + 1;
                        }
                    }
                }
            }
            clearPendingIndex();
            break;
        case 3:
            if (index >= 0) {
                // Commits the label at selectedIndex in lower case, while the action code carries
                // the index argument.
                AppState.commitString.value = getSelectedLabel().toLowerCase();
                state.code = 0x90000 | index;
            }
            reset();
            break;
        case 5:
            if (index >= 0) {
                if (selectedIndex != pendingIndex) clearPendingIndex();
                return 2;
            }
            break;
        default:
            // A non-negative index on a non-empty list emits the action code and copies the
            // pressed rectangle for highlighting; anything else resets the view.
            if (index >= 0 && totalLength > 0) {
                state.reset();
                state.code = 0xa0000 | index;
                if (pressedRect != null)
                    AppState.highlightRect = new Rect(pressedRect);
            } else {
                reset();
            }
            break;
        }
        return 0;
    }

    public final String getSelectedLabel () {
        return (labels != null && selectedIndex > -1 && selectedIndex < labels.length) ?
                labels[selectedIndex] : null;
    }

    /**
     * Intersects a copy, so the caller's rectangle is left unchanged.
     */
    public final boolean intersect (Rect rect) {
        return rect != null && viewBounds != null ?
                new Rect(rect).intersect(viewBounds) : false;
    }

    public final void onTouchDown (int x, int y) {
        // 1. hit test
        // 2. update pending index
        // 3. update pressedRect
        scrollRequested = false;
        scrollVelocity = 0;
        // Setting the -1 markers here lets onScrollTick tell a plain tap from a drag.
        prevX = -1;
        prevY = -1;
        curX = -1;
        curY = -1;
        // Tests the slot rectangles from the last draw. When no slot is hit, pendingIndex and
        // pressedRect keep their previous values.
        for (int i = 0; i < items.length; ++i) {
            if (items[i].rect.contains(x, y)) {
                pendingIndex = items[i].index;
                pressedRect = new Rect(items[i].rect);
                break;
            }
        }
    }
    
    /**
     * Stores the release point as the fling origin, and selects only when the release falls inside
     * the pressed item.
     */
    public final void onTouchUp (int x, int y) {
        if (pressedRect != null) {
            upX = x;
            upY = y;
            if (pressedRect.contains(x, y) && pendingIndex < labelCount)
                selectedIndex = pendingIndex;
        }
    }

    public final boolean needScroll () {
        return scrollable && scrollVelocity >= scrollThreshold;
    }

    public final boolean needScrollBack () {
        return scrollingForward || scrollingBackward;
    }

    /**
     * Returns true once, on the first check after scrolling stops, and clears wasScrolling so
     * later checks return false.
     */
    public final boolean needStickScrollBar () {
        stickScrollBarFlag = !scrolling && wasScrolling;
        if (stickScrollBarFlag) wasScrolling = false;
        return stickScrollBarFlag;
    }

    public final void reset () {
        pendingIndex = -1;
        selectedIndex = -1;
        scrolling = false;
        tipShown = false;
        updateScrollFlags();
    }

    public final boolean containsPoint (int x, int y) {
        return viewBounds.contains(x, y);
    }

    public final void setNeedStickScrollBar (boolean needed) {
        stickScrollBarFlag = needed;
        if (!scrollable)
            stickScrollBarFlag = false;
    }

	/**
	 * Kind 0 allows only key type 1 and kind 2 only type 2. Kinds 1 and 3 allow type 1 or type 2
	 * only when state is nonzero. Every other kind refuses all keys.
	 */
	public final boolean isKeyAllowed (byte keyType) {
        boolean allowed = true;
        switch (style.kind) {
        case 0:
            if (keyType != 1)
                allowed = false;
            break;
        case 1:
            if (keyType == 1) {
                if (state != 0)
                    break;
                allowed = false;
            } else {
                allowed = false;
            }
            break;
        case 2:
            if (keyType != 2)
                allowed = false;
            break;
        case 3:
            if (keyType == 2) {
                if (state != 0) break;
                allowed = false;
            } else {
                allowed = false;
            }
            break;
        default:
            allowed = false;
            break;
        }
        return allowed;
    }

    /**
     * The view and clip rectangles move by offset from where they are, while offsetY stores the
     * offset itself for drawWithOffset.
     */
    public final void setOffset (int offset) {
        if (viewBounds != null)
            viewBounds.offset(0, offset);
        if (clipRect != null)
            clipRect.offset(0, offset);
        offsetY = offset;
    }
    
    /**
     * Flag 51 marks the first label as off-strip and flag 52 the last. With no labels, both are
     * set, since neither index is valid.
     */
    public final void updateScrollFlags () {
        AppState.stateFlags[52] = false;
        AppState.stateFlags[51] = false;
        if (!isItemVisible(0)) {
            AppState.stateFlags[51] = true;
        }
        if (!isItemVisible(labelCount - 1)) {
            AppState.stateFlags[52] = true;
        }
    }
    
    /**
     * An offset of -250 with item height 100 gives 2.
     */
    public int             getItemIndexAtOffset () {
        return -(scrollOffset / itemHeight);
    }
    
    public final int       getItemHeight () {
        return itemHeight;
    }
    
    public final void      stopScrolling () {
        scrolling = false;
    }

    public final boolean usesFixedTags () {
        return state == 0 && AppState.stateFlags[41] && labels != null ?
                hasOnlyPlainLabels(tags) : false;
    }

    private static final String virCand = "F117";

    /*************** The draw method ***********************/
    public final void drawWithOffset (Canvas canvas, int offset) {
        clipRect.offset(offset, 0);
        canvas.clipRect(clipRect, Region.Op.REPLACE);
        if (style.kind == 1 && backgroundDrawable != null) {
            backgroundDrawable.draw(canvas, paint, clipRect, false,
                    ThemeRenderer.skinMode != 0 ? (byte) 1 : (byte) 0);
        }
        clipRect.offset(-offset, 0);
        if (labelCount == 0 && style.kind >= 2) {
            return;
        }
        scrollingForward = scrollOffset > 0;
        scrollingBackward = isScrollingBeyondEnd(canvas, paint);
        Rect getRect = new Rect();
        if ( scrollingForward ) {
            if ( orientation == 0 ) {
                getRect.set( originX + offset, originY + scrollOffset, originX + offset + itemWidth,
                        originY + contentLength);
            } else {
                getRect.set( originX + offset + scrollOffset, originY, originX + offset +
                        contentLength, originY + itemHeight);
            }
        } else if (scrollingBackward) {
            if (orientation == 0) {
                getRect.set(originX + offset, originY, originX + offset + itemWidth,
                        originY + (labels.length) * itemHeight + scrollOffset);
            } else {
                getRect.set(originX + offset, originY, originX +
                        offset + (labels.length) * itemWidth + scrollOffset,
                        originY + itemHeight);
            }
        } else {
            if (orientation == 0) {
                getRect.set( originX + offset,originY,originX + offset + itemWidth, originY + contentLength);
            } else {
                getRect.set(originX + offset,originY,originX + offset + contentLength,originY + itemHeight);
            }
        }
        if (offsetY != 0 && (style.kind > 1)) {
            getRect.offset(0, offsetY);
        }
        // Only an unshifted draw clips the items to the bare content area.
        if (offset == 0)
            canvas.clipRect(originX, originY + offsetY, originX + contentWidth,
                    originY + contentHeight + offsetY, Region.Op.REPLACE);

        drawCandidates(canvas, paint, getRect);
        if (offset != 0)
            wasScrolling = false;
    }

    /**
     * Draws the cached background or, for kinds below 2, a separator above every item after the
     * first. It then records the label and index in the slot for hit testing and highlighting.
     */
    private void drawItem(Canvas canvas, Paint paint, KeyHint item, int index) {

        if (separatorColor == 0) // using drawable
        {
            if (cacheStyle != 0)
                canvas.drawBitmap(cacheBitmap, item.rect.left, item.rect.top, null);
        } else {
            if (style.kind < 2) {
                if (index > 0) {
                    paint.setColor(separatorColor);
                    canvas.drawLine(item.rect.left + AppState.padPx, item.rect.top,
                            item.rect.right - AppState.padPx, item.rect.top, paint);
                }
            }
        }
        item.label = labels[index];
        item.index = index;
        if (labels[index] != null)
            drawLabel(canvas, item, labelColor);
    }
    
    private void drawLabel(Canvas canvas, KeyHint key, int color) {
        if (color == 0) {
            return;
        }
        paint.setColor(color);

        String label = key.label;
        // The virCand item is drawn as a plus sign made of two bars of thickness textSize / 3 - 1:
        // a text size of 30 gives two 9 px bars, each 30 px long, crossing at the center.
        if (label.equals("F117")) {
            int fitSize = textSize / 3 - 1;
            int left = key.rect.centerX() - (fitSize >> 1);
            int top = key.rect.centerY() - (textSize >> 1);
            canvas.drawRect(left, top, left + fitSize, top + textSize, paint);
            left = key.rect.centerX() - (textSize >> 1);
            top = key.rect.centerY() - (fitSize >> 1);
            canvas.drawRect(left, top, left + textSize, top + fitSize, paint);
        } else {
			int centerY = key.rect.centerY() + baselineY;
			int labelLen = label.length();
			byte isEng = 0;
			// Labels found in the emoji table are drawn by the table in the item rectangle instead
			// of as text.
			if (AppState.emojiTable != null && (isEng = AppState.emojiTable.indexOf(key.label)) > -1) {
				AppState.emojiTable.draw(isEng, canvas, paint, key.rect);
			} else {
				float measureText = paint.measureText(key.label);
				if (measureText > itemWidth)// add ellipsis
				{
					// Guesses how many characters to drop from the overflow ratio, then drops more
					// until text plus "..." fits. A 10-character label 300 px wide in 240 px
					// starts by dropping 2.
					int eStart = (int) (labelLen * (measureText - itemWidth) / measureText);
					while(paint.measureText(key.label.substring(0, labelLen - eStart) + "...") > itemWidth)	++eStart;
					label = key.label.substring(0, labelLen - eStart) + "...";
				}
				canvas.drawText(label, key.rect.centerX(), centerY, paint);
	        }
        }
    }

    /**
     * True when the offset is below its lowest allowed value: 6 labels, 4 visible, step 50 and
     * offset -130 give -130 + 100 = -30.
     */
    private final boolean isScrollingBeyondEnd (Canvas canvas, Paint paint) {
        if (scrollOffset < 0) {
            int canScrollPossible = labels.length - visibleCount;
            if (canScrollPossible < 0)
                canScrollPossible = 0;
            int delta = scrollOffset + (itemStep) * canScrollPossible;
            return delta < 0;
        }
        return false;
    }

    /**
     * Fills slots for one frame in one of three ways: from label 0 when dragged past the start,
     * ending at the last label when dragged past the end, or from the label at the scroll offset.
     * A partly shown item uses the extra slot.
     */
    private void drawCandidates(Canvas canvas, Paint paint, Rect rect) {
        clearItems();
        int left = rect.left, top = rect.top;
        int contentLength = orientation == 0 ? rect.height(): rect.width();
        // Full items that fit in the area, plus the leftover pixels where a partial item shows.
        int fullItemCount = contentLength / itemStep;
        int offset = contentLength % itemStep;
        if (textSize > 0) {
            this.paint.setTextSize(textSize);
            this.paint.setAntiAlias(true);
            this.paint.setTextAlign(Paint.Align.CENTER);
        }
        fitTextSize();
        if (scrollingForward) {
            items[0].rect.set(left, top, left + itemWidth, top + itemHeight);
            drawItem(canvas, paint, items[0], 0);
            drawItems(canvas, paint, fullItemCount + 1, 0);
        } else if (scrollingBackward) {
            // The leftover pixels show part of the item before the full ones, so the run ends
            // exactly at the last label.
            if (offset > 0) {
                if (orientation == 0) {
                    items[0].rect.set(left, top - itemHeight + offset, left + itemWidth,
                            top + offset);
                } else {
                    items[0].rect.set(left - itemWidth + offset, top, left + offset,
                            top + itemHeight);
                }

                drawItem(canvas, paint, items[0], labels.length - fullItemCount - 1);
                drawItems(canvas, paint, fullItemCount + 1,
                        labels.length - fullItemCount - 1);
            } else {
                if (fullItemCount > 0) {
                    items[0].rect.set(left, top, left + itemWidth, top + itemHeight);
                    drawItem(canvas, paint, items[0], labels.length - fullItemCount);
                    drawItems(canvas, paint, fullItemCount, labels.length - fullItemCount);
                }
            }
        } else {
            // With scrollOffset -250 and step 100, drawing starts at label 2 and the first slot is
            // moved 50 px back, so one more slot is needed.
            int startIndex = -scrollOffset / itemStep, vari = -scrollOffset % itemStep;
            if (vari > 0) {
                if (orientation == 0) {
                    items[0].rect.set(left, top - vari, left + itemWidth,
                            top + itemHeight - vari);
                } else {
                    items[0].rect.set(left - vari, top, left + itemWidth - vari, top + itemHeight);
                }
                drawItem(canvas, paint, items[0], startIndex);
                drawItems(canvas, paint, visibleCount + 1, startIndex);
            } else {
                items[0].rect.set(left, top, left + itemWidth, top + itemHeight);
                drawItem(canvas, paint, items[0], startIndex);
                drawItems(canvas, paint, visibleCount, startIndex);
            }
        }

        // Drawn after every item so the highlight and its relabelled text sit on top; empty slots
        // are skipped.
        if (ImeSettings.showPress) {
            for (int i = 0; i < items.length; ++i) {
                if (items[i] == null) continue;
                if (items[i].label == null) continue;
                if (items[i].index == selectedIndex || items[i].index == pendingIndex) {
                    if (selectedBackgroundColor == 0) {
                        ColorScheme colorScheme = itemDrawable;
                        if (tipShown && selectedDrawable != null)
                            colorScheme = selectedDrawable;
                        if (colorScheme != null)
                            colorScheme.draw(canvas, paint, items[i].rect, true, (byte) 0);
                    } else {
                        paint.setColor(selectedBackgroundColor);
                        canvas.drawRect(items[i].rect, paint);
                    }
                    drawLabel(canvas, items[i], selectedLabelColor);
                }
            }
        }
    }

    /**
     * Measures only the first label and lowers the paint's text size one point at a time until it
     * fits the item width.
     */
    private void fitTextSize() {
        if (labels != null && labels.length > 0) {
            String label = labels[0];
            if (label != null && label.length() > 0) {
                float textWidth = paint.measureText(label);
                int fitSize = textSize;
                while (textWidth > itemWidth) {
                    paint.setTextSize(--fitSize);
                    textWidth = paint.measureText(label);
                }
            }
        }
    }

    /**
     * Zeroing the key forces the next setStyle with an item drawable to redraw the shared bitmap.
     */
    public static final void resetCache() {
        cacheWidth = cacheHeight = 0;
        cacheStyle = 0;
    }
}
