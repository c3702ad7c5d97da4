/*
 * Draws a horizontally scrolling grid of theme thumbnails and reports scroll-end, click and
 * long-click events to a ClipEventListener. The grid has one row on phones and two on tablets, and
 * item indices run down each column first. update() computes cell geometry from screen density and
 * rebuilds the item list from ThemeManager. onDraw() then walks only the visible index range,
 * decoding thumbnails lazily and recycling those preloadCount items away. Drags call scrollBy,
 * releases start a Scroller fling stepped in computeScroll, and every path ends in the overridden
 * scrollTo, which clamps through clampScroll; pointToIndex divides by the cell sizes, which stay
 * zero until update() runs.
 */
package com.baidu.input.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Scroller;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.SystemInfo;
import com.baidu.input_baidutv.ImeThemeActivity;
import com.baidu.input_baidutv.R;

import java.util.ArrayList;
import java.util.List;

public class ThemeScrollView extends View implements View.OnClickListener, View.OnLongClickListener,
        View.OnTouchListener {

    // Listener
    private ClipEventListener listener;

    // Static
    private static final int clickSlop = (int) (6.0f * AppState.density);
    /**
     * Fling speed in pixels per second (160 dp). A release below it ends a drag without a fling,
     * and onDraw treats scrolls above 6 or 8 times it as fast.
     */
    private static final int flingThreshold = (int) (160.0f * AppState.density);

    // State
    private boolean fastScrolling = false;
    /**
     * Filled by getDrawingRect, so it is in content coordinates and its left edge equals the
     * current scroll x.
     */
    private Rect visibleRect = new Rect();

    private int selection; // Index of the selected item
    private List items; // A list of ThemeItem objects
    /**
     * Rows per column: 2 on tablets and 1 otherwise.
     */
    private int rowCount;
    /**
     * How far, in items, from the item being loaded a bitmap may stay decoded before recycleBitmap
     * frees it.
     */
    private int preloadCount;

    private int lastX; // The last event position X when onTouch() gets called
    private int lastY; // The last event position Y when onTouch() gets called
    private int downX; // The event position X when onTouch() gets called with
                       // MotionEvent.ACTION_DOWN
    private int downY; // The event position Y when onTouch() gets called with
                       // MotionEvent.ACTION_DOWN

    // Layout: page size
    private int viewWidth;
    // Layout: scroller, touch, and fling
    private Scroller scroller;
    private VelocityTracker velocityTracker;
    // Layout: content
    private int cellWidth;
    private int cellHeight;
    private int totalHeight;
    private int totalWidth;
    /**
     * These are cell-relative rectangles, and update() moves each one down by one cell margin.
     * cellRect is the hit-test origin, contentRect is the background and valid tap area, and
     * imageRect is the thumbnail box.
     */
    private Rect cellRect;
    private Rect contentRect;
    private Rect imageRect;

    /**
     * Placeholder box centred in a cell, used while an item has no bitmap.
     */
    private Rect placeholderRect;
    private Bitmap placeholderBitmap;

    /**
     * Bottom-right corner of imageRect, sized to the check-mark bitmap.
     */
    private Rect selectedMarkRect;
    private Bitmap selectedBitmap;
    private NinePatch backgroundPatch;

    /**
     * Scratch rectangle reused for every cell piece drawn in onDraw.
     */
    private Rect drawRect;

    public ThemeScrollView(Context context) {
        super(context);
        scroller = new Scroller(context);
        cellRect = new Rect();
        imageRect = new Rect();
        contentRect = new Rect();
        placeholderRect = new Rect();
        selectedMarkRect = new Rect();
        drawRect = new Rect();
        items = new ArrayList();

        // Indices 0 and 1 always hold these two resource-bitmap markers. Their ready flag is
        // false, so loadBitmap never decodes them and recycleBitmap never frees them, and update()
        // starts its sync at index 2.
        ThemeItem addMarkerItem = new ThemeItem(this);
        addMarkerItem.ready = false;
        addMarkerItem.bitmap = BitmapFactory.decodeResource(getContext()
                        .getResources(), R.drawable.theme_tc);
        items.add(addMarkerItem);
        addMarkerItem = new ThemeItem(this);
        addMarkerItem.ready = false;
        addMarkerItem.bitmap = BitmapFactory.decodeResource(getContext()
                        .getResources(), R.drawable.theme_add);
        items.add(addMarkerItem);

        if (placeholderBitmap == null)
            placeholderBitmap = BitmapFactory.decodeResource(getContext()
                            .getResources(), R.drawable.pic_rot_f_sel);
        if (selectedBitmap == null)
            selectedBitmap = BitmapFactory.decodeResource(getContext()
                            .getResources(), R.drawable.noti_checkbox_true);
        if (backgroundPatch == null) {
            Bitmap src = BitmapFactory.decodeResource(getContext()
                            .getResources(), R.drawable.theme_item_background);
            backgroundPatch = new NinePatch(src, src.getNinePatchChunk(), null);
        }

        setOnTouchListener(this);
        setOnClickListener(this);
        setOnLongClickListener(this);
    }

    /**
     * Limits a scroll to [0, totalWidth - viewWidth] and reports the result: 0 in range, 1 at the
     * left, 2 at the right, 3 when all content fits. Example: totalWidth 1000 and viewWidth 400
     * give maxRight 600, so 700 becomes 600 with state 2 and -50 becomes 0 with state 1.
     */
    private int clampScroll(int desiredScroll) {
        int state = -1;
        int maxRight = totalWidth - viewWidth;
        if (maxRight <= 0) {
            desiredScroll = 0;
            state = 3;
        } else if (desiredScroll >= maxRight) {
            desiredScroll = maxRight;
            state = 2;
        } else if (desiredScroll <= 0) {
            desiredScroll = 0;
            state = 1;
        } else {
            state = 0;
        }

        // Stops a fling once it reaches either end, so computeScroll stops pushing against the
        // bound.
        if (desiredScroll == 0 || desiredScroll == maxRight)
            scroller.abortAnimation();
        // The listener hears the state on every scroll, not only when an edge is first reached.
        if (listener != null)
            listener.onScrollToEnd(state);
        return desiredScroll;
    }

    // Rendering
    private Bitmap loadBitmap(int itemIndex) {
        // To reduce the memory usage, just keep a limited number of bitmaps
        recycleBitmap(itemIndex + preloadCount);
        // Frees the bitmaps exactly preloadCount items before and after the requested one. As
        // drawing moves along the list, thumbnails left that far behind or ahead are released.
        recycleBitmap(itemIndex - preloadCount);

        int count = items.size();
        Bitmap clip = null;
        if (itemIndex >= 0 && itemIndex < count) {
            ThemeItem item = (ThemeItem) items.get(itemIndex);
            // Only ready items decode from item.path. Non-ready items, including the markers,
            // return whatever bitmap they already hold, possibly null.
            if (item.ready) {
                // Load the thumbnail
                if (item.bitmap == null && fastScrolling == false) {
                    // Decoding is skipped while fastScrolling, so those cells show the placeholder
                    // until the scroll slows. This first pass reads only the image size into opt.
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inJustDecodeBounds = true;

                    Bitmap bitmap = null;
                    BitmapFactory.decodeFile(item.path, opt);

                    // inSampleSize is the smaller whole-number ratio of file size to thumbnail
                    // box. Example: a 512×384 file into a 96×96 box gives ratios 5 and 4, so a
                    // sample size of 4 and a 128×96 bitmap. Ratios below 1 give 0, which
                    // BitmapFactory treats as 1.
                    int xscale = opt.outWidth / imageRect.width();
                    int yscale = opt.outHeight / imageRect.height();
                    opt.inSampleSize = (xscale < yscale) ? xscale : yscale;
                    opt.inJustDecodeBounds = false;

                    // A failed decode leaves null, so onDraw shows the placeholder and the next
                    // draw tries again.
                    bitmap = BitmapFactory.decodeFile(item.path, opt);
                    item.bitmap = bitmap;
                }
            }

            clip = item.bitmap;
        }
        return clip;
    }

    private void recycleBitmap(int itemIndex) {
        // Do nothing if the itemIndex is invalid
        int count = items.size();
        if (itemIndex < 0 || itemIndex >= count)
            return;
        ThemeItem themeItem = (ThemeItem) items.get(itemIndex);
        // Non-ready items, such as the two markers, keep their bitmaps.
        if (themeItem.ready == false || themeItem.bitmap == null)
            return;
        themeItem.bitmap.recycle();
        // Clearing the field lets loadBitmap decode the thumbnail again when the item comes back
        // into range.
        themeItem.bitmap = null;
    }

    /**
     * Maps a content-space point to an item index: x picks the column (held in row) and y the row
     * within it (held in column). Example with rowCount 2, cellWidth 124, cellHeight 158 and
     * cellRect.top 24: point (300, 200) gives 300 / 124 = 2 and 176 / 158 = 1, so index 2 * 2 + 1
     * = 5.
     */
    private int pointToIndex(int x, int y, boolean validate) {
        x -= cellRect.left;
        y -= cellRect.top;

        int row = x / cellWidth;
        int column = y / cellHeight;
        // The remainders are the point's position inside its cell; with validate set, taps on the
        // cell margin outside contentRect return -1.
        x -= cellWidth * row;
        y -= cellHeight * column;

        return (validate && !contentRect.contains(x, y)) ? -1
                        :
                        rowCount
                        * row + column;
    }

    /**
     * Returns the index under the last touch only if no fling is running and the finger stayed
     * within clickSlop of where it went down; otherwise it returns -1.
     */
    private int getTouchedIndex() {
        if (scroller.isFinished() == false)
            return -1;
        if (Math.abs(lastX - downX) > clickSlop
                        || Math.abs(lastY - downY) > clickSlop)
            return -1;

        // Adding the scroll offset turns view coordinates into content coordinates; y needs no
        // offset because scrolling is horizontal only.
        int x = lastX + getScrollX();
        int y = lastY;
        int index = pointToIndex(x, y, true);
        // An index at or past ThemeManager's count, such as an empty slot in the last column, also
        // gives -1.
        return (index < ThemeManager.getTotalCount()) ? index : -1;
    }

    // -- Public methods --
    public void clean() {
        // Frees every decoded thumbnail; marker bitmaps stay because recycleBitmap skips non-ready
        // items.
        int count = items.size();
        for (int i = 0; i < count; i++)
            recycleBitmap(i);
    }

    // Layout
    @Override
    public void computeScroll() {
        // Advances a running fling; the overridden scrollTo clamps each step.
        if (scroller.computeScrollOffset())
            scrollTo(scroller.getCurrX(), 0);
    }

    public int getSelection() {
        return selection;
    }

    public int getTotalHeight() {
        return totalHeight;
    }

    public int getTotalWidth() {
        return totalWidth;
    }

    /**
     * Reached through super.onTouchEvent in onTouch. The listener gets -1 for taps that were
     * drags, landed during a fling or hit no item.
     */
    public void onClick(View v) {
        if (listener != null)
            listener.onClipClicked(getTouchedIndex());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean selected;
        super.onDraw(canvas);
        getDrawingRect(this.visibleRect);

        // Calculate the range of the items to be draw
        int total = items.size();
        // The first visible index is the top row of the leftmost visible column. Out-of-range
        // results fall back to index 0 here and to the last index for end.
        int begin = pointToIndex(visibleRect.left, imageRect.top, false);
        if (begin < 0 || begin >= total)
            begin = 0;
        // A y inside the last row makes end the bottom item of the rightmost visible column.
        int end = pointToIndex(visibleRect.right, imageRect.top + cellHeight
                        * (rowCount - 1), false);
        if (end < 0 || end >= total)
            end = total - 1;

        // Thumbnails are not loaded while scrolling fast
        int threshold = fastScrolling ? 6 : 8;
        // The threshold gives hysteresis: a scroll turns fast above 8 times flingThreshold and
        // stays fast until it drops below 6 times. Scroller.getCurrVelocity exists only from API
        // 14, so on older platforms any running scroll counts as fast.
        if (AppState.sdkVersion >= 14)
            fastScrolling = (scroller.isFinished() == false && Math
                            .abs(scroller.getCurrVelocity()) > threshold
                            *
                            flingThreshold);
        else
            fastScrolling = (scroller.isFinished()) ? false : true;

        // Draw items
        int x = (begin / rowCount) * cellWidth;
        // x starts at begin's column. Because begin is always the top row of its column, y
        // restarts at 0 for each column.
        for (int index = begin; index <= end;) {
            int y = 0;
            for (int r = 0; r < rowCount && index <= end; r++, index++) {
                drawRect.set(contentRect);
                drawRect.offset(x, y);

                // Cells outside the visible area are skipped, so their thumbnails are never
                // decoded.
                if (Rect.intersects(visibleRect, drawRect)) {
                    // Draw thumbnail background
                    backgroundPatch.draw(canvas, drawRect);

                    // Draw thumbnail
                    Bitmap bitmap = loadBitmap(index);
                    if (bitmap != null) {
                        drawRect.set(imageRect);
                        drawRect.offset(x, y);

                        // Scales the bitmap to fill imageRect whatever its decoded size.
                        canvas.drawBitmap(bitmap, null, drawRect, null);
                    } else {
                        drawRect.set(placeholderRect);
                        drawRect.offset(x, y);
                        canvas.drawBitmap(placeholderBitmap, null, drawRect,
                                        null);
                    }

                    // Draw selection
                    selected = (index == selection);
                    if (selected) {
                        drawRect.set(selectedMarkRect);
                        drawRect.offset(x, y);
                        canvas.drawBitmap(selectedBitmap, null, drawRect, null);
                    }
                }

                y += cellHeight;
            }

            x += cellWidth;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                    int bottom) {
        // Storing the new width and re-applying the current scroll lets clampScroll fit the
        // position to it.
        if (changed) {
            viewWidth = right - left;
            scrollTo((int) getScrollX(), 0);
        }
    }

    public boolean onLongClick(View v) {
        if (listener != null)
            listener.onClipLongClicked(getTouchedIndex());
        // Returning false leaves the long press unhandled, so the click listener can also fire on
        // release.
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // With no width limit the view asks for its full content width; otherwise it takes the
        // width it is given.
        widthSize = (widthMode == MeasureSpec.UNSPECIFIED) ?
                        totalWidth
                        : widthSize;

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Height is the content height when unconstrained or when AT_MOST allows more; otherwise
        // it is the given size.
        heightSize =
                        (heightMode == MeasureSpec.UNSPECIFIED) ?
                                        totalHeight
                                        :
                                        (heightMode ==
                                        MeasureSpec.AT_MOST && heightSize >
                                        totalHeight) ?
                                        totalHeight
                                        : heightSize;

        setMeasuredDimension(widthSize, heightSize);
    }

    public boolean onTouch(View v, MotionEvent event) {
        // Passing the event to the view's own handler lets it detect clicks and long presses,
        // which then reach onClick and onLongClick.
        super.onTouchEvent(event);
        if (velocityTracker == null)
            velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);

        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Start dragging
                downX = x;
                downY = y;
                // A touch stops any fling so the content can be grabbed.
                if (scroller.isFinished() == false)
                    scroller.abortAnimation();
                break;
            case MotionEvent.ACTION_MOVE:
                // Handle dragging
                scrollBy(lastX - x, 0);
                break;
            case MotionEvent.ACTION_UP:
                // fling event.
                velocityTracker.computeCurrentVelocity(1000);
                // Velocity is in pixels per second and is negated because a leftward swipe must
                // increase scroll x.
                float xVelocity = -velocityTracker.getXVelocity();
                if (Math.abs(xVelocity) > flingThreshold) {
                    // The fling bounds of -viewWidth to totalWidth are wider than the scroll
                    // range. The overridden scrollTo clamps every step, and clampScroll stops the
                    // fling at either end.
                    scroller.fling(getScrollX(), 0, (int) xVelocity, 0, 0
                            - viewWidth,
                                    totalWidth, 0, 0);
                    postInvalidate();
                }

                // Release the resource
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }

                break;
            default:
        }
        // Recorded for every action, including DOWN, so the first MOVE measures from the
        // touch-down point and getTouchedIndex can compare lift-off against it.
        lastX = x;
        lastY = y;

        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }

    /**
     * Moves by whole view widths: offset 1 goes one page right and -1 one page left, clamped at
     * the ends.
     */
    public void scrollPage(int offset) {
        scrollBy(viewWidth * offset, 0);
    }

    @Override
    public void scrollTo(int x, int y) {
        // Every scroll, including scrollBy and fling steps, passes through the clamp, and the
        // vertical scroll is always forced to 0.
        super.scrollTo(clampScroll(x), 0);
    }

    // -- Accessor --
    public void setListener(ClipEventListener listener) {
        this.listener = listener;
    }

    /**
     * Marks the index drawn with the check mark; the redraw is posted, so it may be called off the
     * UI thread.
     */
    public void setSelection(int selection) {
        this.selection = selection;
        postInvalidate();
    }

    // Initialization and Update

    /**
     * Update internal states of the compound view as well as the layout
     * parameters.
     */
    public final void update() {
        // Every branch of the expression yields AppState.density, so scale equals it on phones and
        // tablets alike.
        double scale =
                        SystemInfo.isTablet() ? AppState.density : (AppState.density <
                        AppState.density ? AppState.density : AppState.density);

        // Scaled layout parameters
        int imageSize = (int) (48.0 * scale); // Size of thumbnail
        int pWidth = (int) (3.0 * scale); // Image width padding
        int pTop = (int) (3.0 * scale); // Image top padding
        int pBtm = (int) (4.0 * scale); // Image bottom padding

        int mWidth = (int) (4.0 * scale); // Cell width padding
        int mHeight = (int) (scale * (SystemInfo.isTablet() ? 12 : 4)); // Cell height
                                                                 // padding

        // Calculate layout parameters according to the above dimensions
        cellWidth = imageSize + mWidth * 2 + pWidth * 2; // Width of thumbnail
                                                         // cell
        cellHeight = imageSize + mHeight * 2 + pTop + pBtm; // Height of
                                                            // thumbnail cell
        cellRect.set(0, 0, cellWidth, cellHeight);
        // Example at density 2 on a phone: imageSize 96, pWidth 6, pTop 6, pBtm 8, mWidth 8 and
        // mHeight 8 give a 124×126 cell. That yields contentRect (8, 8, 116, 118) and imageRect
        // (14, 14, 110, 110), a 96×96 box.
        contentRect.set(mWidth, mHeight, cellWidth - mWidth, cellHeight
                        - mHeight);
        imageRect.set(mWidth + pWidth, mHeight + pTop, cellWidth - pWidth
                        - mWidth,
                        cellHeight - pBtm - mHeight);

        // All three rectangles move down by one cell margin, matching the top margin that
        // totalHeight includes.
        cellRect.offset(0, mHeight);
        contentRect.offset(0, mHeight);
        imageRect.offset(0, mHeight);

        // The check mark sits in the bottom-right corner of the thumbnail box.
        selectedMarkRect.set(imageRect);
        selectedMarkRect.left = selectedMarkRect.right
                        - selectedBitmap.getWidth();
        selectedMarkRect.top = selectedMarkRect.bottom
                        - selectedBitmap.getHeight();
        // Centres the placeholder in the cell before applying the same margin shift.
        placeholderRect.set(
                        cellWidth / 2 - placeholderBitmap.getWidth() / 2,
                        cellHeight / 2 - placeholderBitmap.getHeight() / 2,
                        cellWidth / 2 + placeholderBitmap.getWidth() / 2,
                        cellHeight / 2 + placeholderBitmap.getHeight() / 2);
        placeholderRect.offset(0, mHeight);

        // Calculate properties of the compound view
        rowCount = SystemInfo.isTablet() ? 2 : 1;
        final int keepThreshold = 2;
        // Example: screenWidth 1920 and cellWidth 124 give (15 + 2) * 1 = 17 items on a phone.
        preloadCount = (ImeThemeActivity.screenWidth / cellWidth +
                        keepThreshold) * rowCount;
        // Example: a 126-pixel phone cell with an 8-pixel margin gives 126 + 16 = 142.
        totalHeight = cellHeight * rowCount + mHeight * 2;

        int count = items.size();
        int videoTotalCount = ThemeManager.getTotalCount();

        // The column count is the item count divided by rowCount, rounded up. Example: 7 items in
        // 2 rows need 4 columns, so totalWidth is 4 × cellWidth.
        totalWidth = cellWidth *
                        (videoTotalCount / rowCount + (videoTotalCount %
                                        rowCount == 0 ? 0 : 1));

        // Update the list of items
        int indexEndOfList =
                        (videoTotalCount > count) ? videoTotalCount : count;

        String name; // the thumbnail path of the theme

        // Indices 0 and 1 are the marker items and are never synced from ThemeManager.
        final int offset = 2;
        // Walking down from the larger count keeps end removals from shifting indices still to be
        // visited. It leaves exactly videoTotalCount entries when that count is at least 2.
        for (int index = indexEndOfList - 1; index >= offset; index--) {
            SkinInfo skin;
            if (index >= videoTotalCount) {
                items.remove(index);
                continue;
            }
            skin = ThemeManager.getSkin(index);
            name = skin.thumbnailPath;

            if (index >= count) {
                ThemeItem item = new ThemeItem(this);
                item.path = name;
                // Inserting each new item at the old size while walking downward leaves the items
                // in ascending order. Example: count 2 and total 5 insert 4, then 3, then 2 at
                // position 2, giving 2, 3, 4.
                items.add(count, item);
            } else {
                ThemeItem item = (ThemeItem) items.get(index);
                // An unchanged or null path keeps the item and its decoded bitmap.
                if (name == null || name.equals(item.path))
                    continue;
                item.path = name;

                // Recycle the existing bitmap since the item is updated
                if (item.bitmap != null) {
                    // A changed path drops the old thumbnail so it can be decoded again from the
                    // new file.
                    item.bitmap.recycle();
                    item.bitmap = null;
                }
            }
        }
        // Initialize scroll position
        getDrawingRect(visibleRect);
        // Re-clamps against the new totalWidth. If the list shrank past the right edge, the view
        // is aligned to the end; otherwise the current position is re-applied so clampScroll can
        // adjust it and notify the listener.
        if (visibleRect.right > this.totalWidth)
            scrollTo(this.totalWidth - visibleRect.width(), 0);
        else
            scrollTo(visibleRect.left, 0);
    }
}
