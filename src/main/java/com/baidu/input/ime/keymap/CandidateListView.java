/*
 * Draws and drives a paged, scrollable grid of input candidates inside the bounds of one keyboard
 * key, the key with hint code 55, whose rows and columns come from keyboardTables. Two
 * CandidateBuffer objects hold the page at the top of the view and the page just below it.
 * scrollBy swaps them and refills one through loadPage, which fetches candidates from
 * ImeService.keyState, measures their widths into a shared KeyMapTable and records where each page
 * starts in pageStarts. loadLayoutConfig, called from onInit, has to size the buffers and grid
 * before resetSize loads pages 0 and 1. Drawing, hit-testing and touch selection all convert
 * between bounds-local coordinates and the scroll offset within the current page, and a touched
 * candidate is reported through keySender and AppState.
 */
package com.baidu.input.ime.keymap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;

import com.baidu.ColorScheme;
import com.baidu.ThemeRenderer;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.CoreString;
import com.baidu.input_baidutv.ImeService;

import java.util.ArrayList;

public final class CandidateListView extends KeymapTouchHandler {

    /**
     * Page-relative index of the item last drawn or hit-tested; drawItem reads it to show the
     * grammar hint badge only on item 0 of a page.
     */
    private int currentIndex;

    // grid size of one page
    private int columns = 1;
    /**
     * Defaults only; loadLayoutConfig overwrites rows from dictIds[0] and columns from dictIds[1]
     * once the grid key is found.
     */
    private int rows = 2;
    /**
     * Cell size is the key bounds divided by columns and rows with integer division, so a
     * remainder is trimmed off the bounds.
     */
    private int cellWidth;
    private int cellHeight;

    // configurable colors
    private ColorScheme background;
    private ColorScheme leftLine;
    private ColorScheme topLine;
    private short textSize;

    /**
     * Same Rect object as the grid key's bounds, so trimming it in loadLayoutConfig also changes
     * that key's bounds.
     */
    private Rect bounds;
    private Paint textPaint = new Paint();
    private Paint linePaint = new Paint();
    private Rect lineRect = new Rect();
    /**
     * rows times columns, stored through a byte cast; also the length of each page's rects array.
     */
    private int itemsPerPage;
    private int textColor, selectedTextColor;

    /**
     * Picks the branch taken in onInit; only mode 1 reacts to onGestureKey.
     */
    private byte mode;
    private boolean selected;
    // flags used for the checked mode
    private static boolean checkedFlags[];
    /**
     * Cleared when flag 47 forces all panels checked, so that forced state is never written to
     * settings.
     */
    private boolean useCheckedFlags;

    // scrollable offset
    private static byte thumbWidth;
    /**
     * Pixels scrolled into the current page, always the remainder of -scrollY by the bounds
     * height, so it lies in [0, height).
     */
    private int scrollOffset;
    /**
     * Largest allowed value of -scrollY, or -1 while the last page has not been loaded and the end
     * is unknown.
     */
    private int scrollLimit;
    /**
     * Zero at the top and negative as the list scrolls down; scrollBy clamps it to [-scrollLimit,
     * 0] when the limit is known.
     */
    private int scrollY;

    /**
     * Thumb edges in pixels from bounds.top; the prev fields keep the last drawn position so
     * updateThumb can stop the thumb from moving backwards.
     */
    private float thumbTop;
    private float thumbBottom;

    private float prevThumbTop;
    private float prevThumbBottom;

    /**
     * thumbLength is the thumb size and thumbBase the offset added to its top; computeThumb resets
     * both.
     */
    private float thumbLength;
    private float thumbBase;

    /**
     * scrollY before the latest scrollBy; lastScrollY greater than scrollY means the last move
     * went down the list.
     */
    private int lastScrollY;

    /**
     * Static, so the thumb is built once with the text color of the first view that runs onInit.
     */
    public static NinePatch scrollThumb;
    private boolean showThumb = false;

    private Rect thumbRect = new Rect();

    public final void setShowThumb(boolean showThumb) {
        this.showThumb = showThumb;
    }

    /**
     * Holds the encoded width of each measured candidate; copyCodes turns one grid row of it into
     * cell spans in rowCounts.
     */
    private KeyMapTable layout;
    private byte[] rowCounts = new byte[8];
    /**
     * Estimated count of rows not yet loaded, used by updateThumb to guess the total content
     * height.
     */
    private int extraRows;
    /**
     * Highest absolute candidate index already encoded into layout, so a candidate's width is
     * encoded only once even when its page reloads; resetSize sets it to -100.
     */
    private int maxWidth;
    private int[] touchPoint = new int[2];

    private int pageIndex = 0;
    /**
     * Entry k is the absolute index of the first candidate on page k; entry k+1 is appended when
     * page k is first loaded, so pages can only be opened in order.
     */
    private ArrayList pageStarts = new ArrayList<>();

    /**
     * Static bitmap of one unpressed cell background, blitted by drawCell instead of redrawing the
     * skin for every cell.
     */
    private static Bitmap cacheBitmap = null;
    private static Canvas cacheCanvas = null;
    private boolean cacheValid = false;

    private CandidateBuffer currentPage = new CandidateBuffer();
    private CandidateBuffer nextPage = new CandidateBuffer();

    /**
     * False until loadLayoutConfig has found the grid key and set bounds.
     */
    @Override
    public final boolean isFlickAt(int x, int y) {
        return bounds == null ? false : bounds.contains(x, y);
    }

    /**
     * Rebuilds the pages from the top: clearPages must run before loadPage because page 1 can only
     * load after loading page 0 has appended its start to pageStarts.
     */
    public final void resetSize() {
        if (keyboardTables == null) {
            return;
        }
        layout = KeyMapTable.obtain((byte) keyboardTables.dictIds[1], cellWidth, (byte) 0);
        maxWidth = -100;
        clearPages();
        loadPage(currentPage, pageIndex);
        loadPage(nextPage, pageIndex + 1);
        updateScrollLimit();

        // Flag 8 is set when page 0 is already the last page, which loadPage marks with dirty.
        AppState.stateFlags[7] = true; // scroll at top
        if (currentPage.dirty) {
            AppState.stateFlags[8] = true; // scroll at the end
        } else {
            AppState.stateFlags[8] = false; // not scroll at the end
        }

        computeThumb();
    }

    /**
     * Returns to page 0 with an unknown scroll limit; emptying pageStarts makes the next loadPage
     * measure candidates again.
     */
    private final void clearPages() {
        pageStarts.clear();
        scrollY = 0;
        scrollOffset = 0;
        scrollLimit = -1;
        pageIndex = 0;
    }

    /**
     * Fills page with the candidates of page pageIndex and builds their cell rects; it records
     * pageIndex in selectedIndex, which notifyItemChosen later uses to find the page start.
     */
    private final void loadPage(CandidateBuffer page, int pageIndex) {
        if (pageIndex < 0) {
            return;
        }
        page.clear();
        page.selectedIndex = pageIndex;

        int offset = 0;
        // Page 0 always starts at candidate 0; a later page can load only if its start was
        // recorded, otherwise the buffer stays as clear() left it.
        if (pageIndex == 0) {
            if (pageStarts.size() == 0) {
                pageStarts.add(Integer.valueOf(0));
            }
        } else if (pageStarts.size() > pageIndex) {
            offset = ((Integer) pageStarts.get(pageIndex)).intValue();
        } else {
            return;
        }

        ImeService.keyState.fillCandidates(page.texts, AppState.candidateType,
                offset);

        // Widths are measured only when this page is the newest one recorded, that is, on its
        // first visit.
        if (pageStarts.size() == pageIndex + 1) {
            textPaint.setTextSize(textSize);
            for (int i = 0; i < itemsPerPage; i++) {
                if (isItemEmpty(page.texts[i])) {
                    break;
                }
                // Text width is the measured label plus twice the width of the badge drawItem will
                // place beside it, so the badge fits in the cell span; these conditions must stay
                // in step with drawItem.
                int itemWidth = 1;
                if (page.texts[i].isEmoji()) {
                    itemWidth = AppState.emojiTable.getItemWidth();
                } else if (page.texts[i].index == -14) {
                    itemWidth = ImeService.keyState.getSymbolWidth(false);
                } else if (page.texts[i].isAvailable()) {
                    String label = page.texts[i].value;
                    itemWidth = (int) textPaint.measureText(label);
                    if (page.texts[i].hasFlag((short) 1)
                            || page.texts[i].index == -10) {
                        itemWidth += ThemeRenderer
                                .getAlphaBitmap((byte) 7).getWidth() << 1;
                    } else if (page.texts[i].index == -18) {
                        itemWidth += ThemeRenderer.getAlphaBitmap((byte) 0)
                                .getWidth() << 1;
                    } else if (i == 0 && AppState.gramHintEnabled
                            && page.texts[i].isGramCJ()) {
                        itemWidth += ThemeRenderer
                                .getAlphaBitmap((byte) 8).getWidth() << 1;
                    } else if (page.texts[i].isTopPred()) {
                        itemWidth += ThemeRenderer
                                .getAlphaBitmap((byte) 8).getWidth() << 1;
                    }
                }

                // Encoding is skipped for indexes already stored; the stop test ends measurement
                // once the layout's node count reaches (pageIndex + 1) * rows + 1, for example 3
                // nodes for page 0 of a 2-row grid.
                if (maxWidth < offset + i) {
                    maxWidth = offset + i;
                    layout.encode(itemWidth);
                }
                if (layout.getNodeCount() == (pageIndex + 1) * rows + 1) {
                    break;
                }
            }
        }

        // For each grid row, copyCodes gives the cell spans of global row dictIds[0] * pageIndex +
        // i, capped at the column count.
        for (int i = 0; i < keyboardTables.dictIds[0]; i++) {
            int rowCount = layout.copyCodes(
                    keyboardTables.dictIds[0] * pageIndex + i, rowCounts);
            if (rowCount > keyboardTables.dictIds[1]) {
                rowCount = keyboardTables.dictIds[1];
            }

            // Rects are laid left to right in page-local coordinates; for example spans {1, 2}
            // with cellWidth 100 on row 1 with cellHeight 50 give [0,50,100,100] and
            // [100,50,300,100].
            int left = 0;
            for (int m = 0; m < rowCount; m++) {
                Rect itemRect = new Rect();
                itemRect.left = left;
                itemRect.top = i * cellHeight;
                int codes = rowCounts[m];
                itemRect.right = itemRect.left + cellWidth * codes;
                itemRect.bottom = itemRect.top + cellHeight;
                left = itemRect.right;
                // count never grows past the rects array, so at most itemsPerPage items appear on
                // a page.
                if (page.count < page.rects.length) {
                    page.rects[page.count++] = itemRect;
                }
            }
        }

        // texts has one slot beyond the page, so texts[count] is the first candidate after this
        // page; dirty is set only when no available candidate follows, meaning this is the last
        // page.
        if (page.texts[page.count] != null
                && page.texts[page.count].isAvailable()) {
            page.dirty = false;
        } else {
            page.dirty = true;
        }

        // Records where the following page starts, once per page.
        if (pageStarts.size() == pageIndex + 1) {
            pageStarts.add(
                    Integer.valueOf(((Integer) pageStarts.get(pageIndex)).intValue() + page.count));
        }
    }

    /**
     * Reads skin entries for background, grid lines and text, locates the grid key and sizes the
     * buffers and cell cache; it must run before any page is loaded.
     */
    private final void loadLayoutConfig() {
        background = ThemeRenderer.skinLoader
                .getEntry(keyboardTables.columnCount);

        topLine = ThemeRenderer.skinLoader
                .getEntry(keyboardTables.rowCount);
        leftLine = ThemeRenderer.skinLoader
                .getEntry(keyboardTables.flags);

        ColorScheme scheme = ThemeRenderer.skinLoader
                .getEntry(keyboardTables.mode);
        if (scheme != null) {
            textSize = scheme.size;
            textColor = scheme.layerColor;
            selectedTextColor = scheme.layerColor_bg2;
        } else {
            textSize = 0;
        }

        // A theme with skinMode above 1 and this flag bit replaces the skin text colors.
        if (ThemeRenderer.skinMode > 1
                && ThemeRenderer.themeImage.hasFlag(33554432)) {
            textColor = ThemeRenderer.themeImage.moreTextColor;
            selectedTextColor = ThemeRenderer.themeImage.moreSelectedTextColor;
        }

        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);

        // Only keys whose hint code has 0x0f in its third byte are inspected, and code 55 marks
        // the candidate grid.
        for (byte i = 1; i <= keyCount; i++) {
            if (keys[i] != null) {
                int code = keys[i].hintCode & 0xffff;
                if ((keys[i].hintCode & 0xff0000) != 0xf0000) {
                    continue;
                }
                if (code == 55) {
                    bounds = keys[i].bounds;

                    rows = keyboardTables.dictIds[0];
                    columns = keyboardTables.dictIds[1];
                    itemsPerPage = (byte) (rows * columns);

                    // Example: a 305 by 130 key with 3 columns and 2 rows gives 101 by 65 cells,
                    // and the bounds shrink to 303 by 130.
                    cellWidth = bounds.width() / columns;
                    cellHeight = bounds.height() / rows;

                    bounds.right = bounds.left + cellWidth * columns;
                    bounds.bottom = bounds.top + cellHeight * rows;
                }
            }
        }

        upperCaseMode = true;
        // texts gets one extra slot for the lookahead item that loadPage uses to decide dirty.
        currentPage.rects = new Rect[itemsPerPage];
        currentPage.texts = new CoreString[itemsPerPage + 1];
        nextPage.rects = new Rect[itemsPerPage];
        nextPage.texts = new CoreString[itemsPerPage + 1];

        int bw = 0, bh = 0;
        if (cacheBitmap != null) {
            bw = cacheBitmap.getWidth();
            bh = cacheBitmap.getHeight();
        }
        // The cache is rebuilt only when the cell size changed and is positive, then painted once
        // with the unpressed background.
        if ((bw != cellWidth || bh != cellHeight)
                && cellWidth > 0 && cellHeight > 0) {
            cacheBitmap = Bitmap.createBitmap(cellWidth, cellHeight,
                    Bitmap.Config.ARGB_8888);
            cacheCanvas = new Canvas(cacheBitmap);
            cacheValid = false;
        }
        if (cacheValid == false && cacheBitmap != null) {
            // If the size is still 0, cacheBitmap may be null, and the cache stays invalid.
            cacheBitmap.eraseColor(0x00000000);
            drawCellBackground(cacheCanvas,
                    new Rect(0, 0, cellWidth, cellHeight), false);
            cacheValid = true;
        }
    }

    /**
     * Paints a cell either with the skin background and 1-pixel edge lines or, for flagged themes,
     * as a pressed fill or an outline; it changes textPaint's style and color, so callers set the
     * text color afterwards.
     */
    private final void drawCellBackground(Canvas canvas, Rect r,
            boolean pressed) {
        if (ThemeRenderer.skinMode <= 1
                || !ThemeRenderer.themeImage
                .hasFlag(16777216)) {
            if (background != null) {
                // The last argument chooses layer 0 when pressed or when skinMode is 0, and layer
                // 1 otherwise.
                background.draw(
                        canvas, textPaint, r, pressed,
                        pressed ? (byte) 0
                                : (byte) (ThemeRenderer.skinMode == 0
                                        ? 0
                                        : 1));
            }

            // leftLine colors both vertical edges and topLine both horizontal edges.
            if (leftLine != null) {
                linePaint.setColor(leftLine.layerColor);
                lineRect.set(r.left, r.top, r.left + 1, r.bottom);
                canvas.drawRect(lineRect, linePaint);
                lineRect.set(r.right - 1, r.top, r.right, r.bottom);
                canvas.drawRect(lineRect, linePaint);
            }

            if (topLine != null) {
                linePaint.setColor(topLine.layerColor);
                lineRect.set(r.left, r.top, r.right, r.top + 1);
                canvas.drawRect(lineRect, linePaint);
                lineRect.set(r.left, r.bottom - 1, r.right, r.bottom);
                canvas.drawRect(lineRect, linePaint);
            }
        } else {
            if (pressed) {
                textPaint.setStyle(Paint.Style.FILL);
                textPaint.setColor(ThemeRenderer.themeImage.moreCellPressedColor);
                // Pressed fill is drawn at alpha 204 out of 255.
                textPaint.setAlpha(204);
            } else {
                textPaint.setStyle(Paint.Style.STROKE);
                textPaint.setColor(ThemeRenderer.themeImage.moreCellBorderColor);
            }
            canvas.drawRect(r, textPaint);
        }
    }

    @Override
    public final void onGestureKey(int gval) {
        switch (mode) {
            case (byte) 1:
                AppState.panelIndex = gval;
                ImeService.keyState.loadCandidateList();
                if (AppState.panelSelectedFlags != null) {
                    selected = checkedFlags[gval];
                }
                AppState.stateFlags[6] = selected;
                resetSize();
                break;
            default:
                break;
        }
    }

    /**
     * Converts a change of the vertical scroll position into a delta; moving top from 0 to 30
     * gives scrollBy(-30), further down the list.
     */
    public final void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        this.scrollBy(oldTop - top);
    }

    /**
     * The cache is repainted on the next loadLayoutConfig; until then drawCell skips backgrounds
     * of standard cells.
     */
    public final void invalidateCache() {
        cacheValid = false;
    }

    /**
     * Initial thumb length is the visible rows over the total rows times the bounds height;
     * example: height 200, 2 rows, 20 candidates in 2 columns gives 10 rows and a 40-pixel thumb,
     * raised to twice thumbWidth if smaller.
     */
    public final void computeThumb() {
        extraRows = ImeService.keyState.candidateTotal / columns;
        thumbTop = thumbBase = 0.0f;
        float total = 1.0f * bounds.height() * rows
                / (ImeService.keyState.candidateTotal / columns);
        if (total < thumbWidth * 2) {
            total = thumbWidth * 2;
        }
        thumbBottom = thumbLength = total;
    }

    /**
     * Recomputes the thumb position from scrollY; the content height is exact once scrollLimit is
     * known and estimated from the unloaded rows otherwise.
     */
    private final void updateThumb() {
        int extraOffset = 0;
        if (scrollLimit != -1) {
            // Known end: content height is scrollLimit plus one view, and its row count is that
            // divided by cellHeight.
            extraOffset = scrollLimit + bounds.height();
            float total = 1.0f * bounds.height() * rows / (extraOffset / cellHeight);
            if (total < thumbWidth * 2) {
                total = thumbWidth * 2;
            }
            thumbLength = total;
        } else {
            extraOffset = 0;
            if (nextPage != null) {
                extraOffset = nextPage.count;
            }
            // Unknown end: rows left after the current page start, the current page and the next
            // page, added to the height of the pages up to the next one.
            extraRows = (ImeService.keyState.candidateTotal
                    - ((Integer) pageStarts.get(pageIndex)).intValue()
                    - currentPage.count - extraOffset)
                    / columns;

            extraOffset = (pageIndex + 1) * bounds.height() + extraRows
                    * cellHeight;
        }

        // Thumb offset is the scrolled fraction of the content times the view height; example:
        // scrollY -100 over 1000 pixels of content in a 200-pixel view moves it 20 pixels.
        float add = -1.0f * scrollY;
        add = add / extraOffset * bounds.height();
        prevThumbTop = thumbTop;
        prevThumbBottom = thumbBottom;
        thumbTop = thumbBase + add;
        thumbBottom = add + thumbLength;
        // At the bottom the thumb is pinned to the view's end; while scrolling down it may not
        // move up, which can happen when the estimate grows.
        if (thumbBottom >= bounds.height()) {
            thumbBottom = bounds.height();
            thumbTop = thumbBottom - (thumbLength - thumbBase);
        } else if (lastScrollY > scrollY) {
            if (thumbTop < prevThumbTop) {
                thumbTop = prevThumbTop;
                thumbBottom = prevThumbBottom;
            }
        }
    }

    /**
     * The thumb sits at the right edge of the bounds, thumbWidth pixels wide.
     */
    private final void drawScrollThumb(Canvas canvas) {
        thumbRect.set(bounds.right - thumbWidth, bounds.top + (int) thumbTop,
                bounds.right, bounds.top + (int) thumbBottom);
        scrollThumb.draw(canvas, thumbRect);
    }

    public boolean isThumbAtEnd() {
        // Exact float comparisons work because updateThumb assigns these values directly at the
        // extremes.
        return thumbTop == 0 || thumbBottom == bounds.height();
    }

    /**
     * With an offset, the current page is shifted up by scrollOffset and the next page is placed
     * one view height below it; example: height 200 and offset 50 draw row 0 of the next page at
     * bounds.top + 150.
     */
    private final void drawItems(Canvas canvas) {
        Rect itemRect = new Rect();
        if (scrollOffset > 0) {
            for (int i = 0; i < currentPage.count; i++) {
                itemRect.set(currentPage.rects[i]);
                itemRect.offset(bounds.left, bounds.top - scrollOffset);

                // Cells that have scrolled fully above the bounds are skipped; the rest are
                // clipped by drawOverlay.
                if (itemRect.bottom > bounds.top) {
                    drawCell(canvas, itemRect, false);
                    textPaint.setColor(textColor);
                    currentIndex = i;
                    drawItem(canvas, itemRect, currentPage.texts[i]);
                }
            }

            for (int i = 0; i < nextPage.count; i++) {
                itemRect.set(nextPage.rects[i]);

                itemRect.offset(bounds.left,
                        bounds.top + bounds.height() - scrollOffset);

                // Next-page rects run in row order, so the first one starting below the bounds
                // ends the loop.
                if (itemRect.top >= bounds.bottom) {
                    break;
                }

                drawCell(canvas, itemRect, false);
                textPaint.setColor(textColor);
                currentIndex = i;
                drawItem(canvas, itemRect, nextPage.texts[i]);
            }

            // On the last page, empty cells after the final item are filled with blank backgrounds
            // until nextCellRect runs out.
            if (nextPage.dirty) {
                Rect r;
                if (nextPage.count > 0) {
                    r = nextCellRect(
                            nextPage.rects[nextPage.count - 1]);
                } else {
                    r = new Rect(bounds.left, bounds.top,
                            bounds.left + cellWidth, bounds.top + cellHeight);
                }
                while (r != null) {
                    itemRect.set(r);
                    itemRect.offset(bounds.left, bounds.top + bounds.height()
                            - scrollOffset);
                    if (itemRect.top >= bounds.bottom) {
                        break;
                    }
                    drawCell(canvas, itemRect, false);
                    r = nextCellRect(r);
                }
            }
        } else {
            for (int i = 0; i < currentPage.count; i++) {
                itemRect.set(currentPage.rects[i]);
                itemRect.offset(bounds.left, bounds.top);

                drawCell(canvas, itemRect, false);
                textPaint.setColor(textColor);
                currentIndex = i;
                drawItem(canvas, itemRect, currentPage.texts[i]);
            }

            if (currentPage.dirty) {
                Rect r;
                if (currentPage.count > 0) {
                    r = nextCellRect(
                            currentPage.rects[currentPage.count - 1]);
                } else {
                    r = new Rect(0, 0, cellWidth, cellHeight);
                }
                while (r != null) {
                    itemRect.set(r);
                    itemRect.offset(bounds.left, bounds.top);

                    drawCell(canvas, itemRect, false);
                    r = nextCellRect(r);
                }
            }
        }
    }

    /**
     * Returns the cell to the right of r, else the first cell of the next row, else null when r is
     * in the last row; columns and rows act as a small slack in the comparisons.
     */
    private final Rect nextCellRect(Rect r) {
        Rect itemRect = null;
        if (r.right + columns < bounds.width()) {
            itemRect = new Rect(r.right, r.top, r.right + cellWidth, r.bottom);
        } else if (r.bottom + rows < bounds.height()) {
            itemRect = new Rect(0, r.bottom, cellWidth, r.bottom + cellHeight);
        }
        return itemRect;
    }

    @Override
    protected final void drawOverlay(Canvas canvas, int clipHeight) {
        canvas.clipRect(bounds);
        drawItems(canvas);
        if (ImeSettings.showPress) {
            drawPressedItem(canvas);
        }

        if (showThumb && (currentPage.dirty == false
                || currentPage.selectedIndex != 0)) {
            updateThumb();
            drawScrollThumb(canvas);
        }
    }

    /**
     * Probes the center of the top-left visible cell, in current-page coordinates shifted by
     * scrollOffset; returns null when no item covers that point.
     */
    public final CoreString getCenterItem() {
        int x = cellWidth / 2, y = cellHeight / 2 + scrollOffset;
        for (int i = 0; i < currentPage.count; i++) {
            if (currentPage.rects[i] != null
                    && currentPage.rects[i].contains(x, y)) {
                return currentPage.texts[i];
            }
        }
        return null;
    }

    /**
     * Hit-tests the touch point against the visible pages and sets currentIndex; example: height
     * 200, offset 50 and touch y 170 test y 220 on the current page and y 20 on the next.
     */
    public CoreString getPressedItem() {
        if (scrollOffset == 0) {
            for (int i = 0; i < currentPage.count; i++) {
                if (currentPage.rects[i] != null
                        && currentPage.rects[i].contains(touchPoint[0],
                                touchPoint[1])) {
                    currentIndex = i;
                    return currentPage.texts[i];
                }
            }
        } else {
            int itemX = touchPoint[0];
            int itemY = touchPoint[1] + scrollOffset;
            for (int i = 0; i < currentPage.count; i++) {
                if (currentPage.rects[i] != null
                        && currentPage.rects[i].contains(itemX, itemY)) {
                    currentIndex = i;
                    return currentPage.texts[i];
                }
            }

            itemY = touchPoint[1] - bounds.height() + scrollOffset;
            for (int i = 0; i < nextPage.count; i++) {
                if (nextPage.rects[i] != null
                        && nextPage.rects[i].contains(itemX, itemY)) {
                    currentIndex = i;
                    return nextPage.texts[i];
                }
            }
        }

        return null;
    }

    /**
     * An item counts as empty when it is null or not occupied; loadPage stops measuring at the
     * first empty one.
     */
    protected final boolean isItemEmpty(CoreString item) {
        return item == null || item.isOccupted() == false;
    }

    /**
     * Pressed or odd-sized cells are painted directly; standard cells use the cached bitmap, and
     * nothing is drawn for them while the cache is invalid.
     */
    private final void drawCell(Canvas canvas, Rect itemRect,
            boolean pressed) {
        if (pressed || itemRect.width() != cellWidth
                || itemRect.height() != cellHeight) {
            drawCellBackground(canvas, itemRect, pressed);
        } else {
            if (cacheValid) {
                canvas.drawBitmap(cacheBitmap, null, itemRect, null);
            }
        }
    }

    /**
     * Draws one candidate centered in rect with the color already set on textPaint; alpha is reset
     * first because earlier items may have lowered it.
     */
    private final void drawItem(Canvas canvas, Rect rect, CoreString text) {
        if (text != null) {
            textPaint.setAlpha(0xff);
            if (text.isAvailable()) {
                if (text.isEmoji()) {
                    AppState.emojiTable.draw(text.emojiIndex,
                            canvas, textPaint, rect);
                } else {
                    textPaint.setTextSize(textSize);
                    int itemX = rect.centerX();
                    // Baseline sits half the text size below the center, raised by AppState.padPx.
                    int itemY = rect.centerY()
                            + (textSize >> 1)
                            - AppState.padPx;
                    String value = text.value;
                    value = ellipsize(value,
                            text.index == -18);
                    canvas.drawText(value, itemX, itemY, textPaint);

                    // Later checks override earlier ones, so the flag 1 or index -10 badge wins
                    // over the top-prediction, grammar-hint and push badges.
                    Bitmap dyz = null;
                    if (text.index == -18) {
                        dyz = ThemeRenderer
                                .getAlphaBitmap((byte) 0);
                    }

                    if (currentIndex == 0 && AppState.gramHintEnabled
                            && text.isGramCJ()) {
                        dyz = ThemeRenderer
                                .getAlphaBitmap((byte) 8);
                    }

                    if (text.isTopPred()) {
                        dyz = ThemeRenderer
                                .getAlphaBitmap((byte) 8);
                    }

                    if (text.hasFlag((short) 1)
                            || text.index == -10) {
                        dyz = ThemeRenderer
                                .getAlphaBitmap((byte) 7);
                    }

                    if (dyz != null) {
                        // The badge starts at the right end of the centered text, is pulled back
                        // inside rect with a 2-pixel margin, and sits above the text but not above
                        // rect.top.
                        int x = (int) textPaint.measureText(value) >> 1;
                        int bx = itemX + x;
                        if (bx + dyz.getWidth() > rect.right) {
                            bx = rect.right - dyz.getWidth() - 2;
                        }
                        int by = itemY - (textSize + dyz.getHeight());
                        if (by < rect.top) {
                            by = rect.top;
                        }
                        canvas.drawBitmap(dyz, bx, by, textPaint);
                    }

                    // Index -16 adds a fixed single character at alpha 0x66 in the cell's
                    // top-right corner, sized 10 density-scaled pixels with a 5-pixel padding.
                    if (text.index == -16) {
                        textPaint.setAlpha(0x66);

                        int mixedTextFontSize = (int) (10.0f * AppState.density);
                        textPaint.setTextSize(mixedTextFontSize);
                        String mix = String.valueOf('\u82f1');
                        int padding = (int) (5.0f * AppState.density);
                        canvas.drawText(mix, rect.right - padding
                                - (mixedTextFontSize >> 1),
                                mixedTextFontSize + rect.top + padding
                                        - AppState.padPx,
                                textPaint);
                    }
                }
            } else if (text.index == -17 ||
            text.index == -12) {
                // Unavailable items -17 and -12 show the same centered icon, -12 dimmed to alpha
                // 0x88, and raise state flag 44.
                if (text.index == -12) {
                    textPaint.setAlpha(0x88);
                }

                AppState.stateFlags[44] = true;
                Bitmap bitmap = ThemeRenderer
                        .getAlphaBitmap((byte) 1);
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, rect.centerX()
                            - (bitmap.getWidth() >> 1),
                            rect.centerY() - (bitmap.getHeight() >> 1),
                            textPaint);
                }
            } else if (text.index == -14) {
                // Index -14 shows the icon of the next symbol mode when getModeCmd gives one other
                // than -1.
                byte imgIndex = ImeService.keyState.getModeCmd(
                        ImeService.keyState.nextSymbol, false);
                if (imgIndex != -1) {
                    Bitmap bitmap = ThemeRenderer
                            .getAlphaBitmap(imgIndex);
                    if (bitmap != null) {
                        canvas.drawBitmap(bitmap,
                                rect.centerX()
                                        - (bitmap.getWidth() >> 1),
                                rect.centerY()
                                        - (bitmap.getHeight() >> 1),
                                textPaint);
                    }
                }
            }
        }
    }

    /**
     * Redraws the touched cell pressed, with the selected text color, over the normal grid.
     */
    private final void drawPressedItem(Canvas canvas) {
        if (getPressedItem() != null) {
            Rect itemRect = getPressedRect();
            drawCell(canvas, itemRect, true);
            textPaint.setColor(selectedTextColor);
            drawItem(canvas, itemRect, getPressedItem());
        }
    }

    /**
     * Mirrors getPressedItem's hit-test but returns the cell rect in view coordinates;
     * bounds.bottom - scrollOffset equals the next-page offset used in drawItems.
     */
    private Rect getPressedRect() {
        if (scrollOffset == 0) {
            for (int i = 0; i < currentPage.count; i++) {
                if (currentPage.rects[i] == null) {
                    continue;
                }
                if (currentPage.rects[i].contains(touchPoint[0], touchPoint[1])) {
                    Rect rect = new Rect(currentPage.rects[i]);
                    rect.offset(bounds.left, bounds.top);
                    return rect;
                }
            }
        } else {
            int itemX = touchPoint[0];
            int itemY = touchPoint[1] + scrollOffset;
            for (int i = 0; i < currentPage.count; i++) {
                if (currentPage.rects[i] == null) {
                    continue;
                }
                if (currentPage.rects[i].contains(itemX, itemY)) {
                    Rect rect = new Rect(currentPage.rects[i]);
                    rect.offset(bounds.left, bounds.top - scrollOffset);
                    return rect;
                }
            }

            itemY = touchPoint[1] - bounds.height() + scrollOffset;
            for (int i = 0; i < nextPage.count; i++) {
                if (nextPage.rects[i] == null) {
                    continue;
                }
                if (nextPage.rects[i].contains(itemX, itemY)) {
                    Rect rect = new Rect(nextPage.rects[i]);
                    rect.offset(bounds.left, bounds.bottom - scrollOffset);
                    return rect;
                }
            }
        }
        return null;
    }

    /**
     * When s is wider than the bounds, less twice the push icon width if that icon is shown, it
     * keeps up to 3 leading chars and as many trailing chars as fit around " ... ".
     */
    private final String ellipsize(String s, boolean hasPushIcon) {
        float oriWidth = s == null ? 0 : textPaint.measureText(s);
        int screenWidth = bounds.width();
        if (hasPushIcon) {
            screenWidth -= ThemeRenderer
                    .getAlphaBitmap((byte) 0).getWidth() << 1;
        }
        if (oriWidth > screenWidth) {
            String elli = " ... ";
            StringBuilder sb = new StringBuilder();
            sb.append(elli);
            int tmpWidth = (int) textPaint.measureText(sb.toString());
            int fistCount = 0;
            int nowPos = s.length() - 1;
            // Front and back chars are added in turns and the loop ends before they meet; example:
            // "abcdefgh" with room for five chars adds a, h, b, g, c, fails on f and returns "abc
            // ... gh".
            while (fistCount < nowPos) {
                if (fistCount < 3) {
                    char charAt = s.charAt(fistCount);
                    int charWidth = (int) textPaint.measureText(String
                            .valueOf(charAt));
                    if (tmpWidth + charWidth < screenWidth) {
                        sb.insert(fistCount, charAt);
                        tmpWidth += charWidth;
                        fistCount++;
                    } else {
                        break;
                    }
                }
                char charAt = s.charAt(nowPos);
                int charWidth = (int) textPaint.measureText(String
                        .valueOf(charAt));
                if (tmpWidth + charWidth < screenWidth) {
                    // Inserting each trailing char right after the ellipsis builds the tail in its
                    // original order.
                    sb.insert(elli.length() + fistCount, charAt);
                    nowPos--;
                    tmpWidth += charWidth;
                } else {
                    break;
                }
            }
            return sb.toString();
        }
        return s;
    }

    /**
     * Stores the touch in bounds-local coordinates, the space the page rects use.
     */
    public final void setTouchPosition(int x, int y) {
        touchPoint[0] = x - bounds.left;
        touchPoint[1] = y - bounds.top;
    }

    public void resetTouch() {
        // (-1, -1) lies outside every cell rect, whose coordinates start at 0, so no item reads as
        // pressed.
        touchPoint[0] = touchPoint[1] = -1;
    }

    /**
     * If the current page is last the view cannot scroll past its top; if the next page is last
     * the limit lines its final row up with the bounds bottom; example: height 200, page 0, last
     * row bottom 100 gives 100.
     */
    private final void updateScrollLimit() {
        if (currentPage.dirty) {
            scrollLimit = currentPage.selectedIndex * bounds.height();
        } else if (!currentPage.dirty && nextPage.dirty
                && nextPage.count > 0) {
            scrollLimit = (currentPage.selectedIndex + 1)
                    * bounds.height()
                    - (bounds.height()
                            - nextPage.rects[nextPage.count - 1].bottom);
        } else {
            scrollLimit = -1;
        }
    }

    /**
     * The delta is clamped to one view height so pageIndex changes by at most one, the only case
     * the buffer swap below handles.
     */
    public final void scrollBy(int delta) {
        if (delta > 0 && delta > bounds.height()) {
            delta = bounds.height();
        } else if (delta < 0 && -delta > bounds.height()) {
            delta = -bounds.height();
        }

        showThumb = true;
        lastScrollY = scrollY;
        scrollY += delta;
        // At the known end scrollY is pinned and flag 8 is set; flag 7 marks the top.
        if (-scrollY >= scrollLimit && scrollLimit != -1) {
            scrollY = -scrollLimit;
            AppState.stateFlags[8] = true;
        }
        if (scrollY > 0) {
            scrollY = 0;
        }

        if (scrollY == 0) {
            // in top
            AppState.stateFlags[7] = true;
        }
        if (scrollY < 0) {
            // not in top
            AppState.stateFlags[7] = false;
        }

        if (scrollLimit == -1 || scrollLimit != -1 && -scrollY < scrollLimit) {
            // not scroll at the end
            AppState.stateFlags[8] = false;
        }

        int oldPageIndex = pageIndex;
        // Example: height 200 and scrollY -250 give page 1 with an offset of 50.
        pageIndex = -scrollY / bounds.height();
        scrollOffset = -scrollY % bounds.height();

        if (oldPageIndex != pageIndex) {
            // Moving down reuses the old current buffer for the new next page; moving up reuses
            // the old next buffer for the new current page, whose start is already in pageStarts.
            if (oldPageIndex < pageIndex) {
                CandidateBuffer tmp = currentPage;
                currentPage = nextPage;
                nextPage = tmp;
                loadPage(nextPage, pageIndex + 1);
            } else {
                CandidateBuffer tmp = nextPage;
                nextPage = currentPage;
                currentPage = tmp;
                loadPage(currentPage, pageIndex);
            }

            updateScrollLimit();
        }
    }

    /**
     * Returns true when the current page is the last one, per loadPage's lookahead.
     */
    public final boolean hasMorePages() {
        return currentPage.dirty;
    }

    public int getCellHeight() {
        return cellHeight;
    }

    /**
     * Returns 0 before the grid key has been found.
     */
    public final int getHeight() {
        return bounds == null ? 0 : bounds.height();
    }

    public int getScrollLimit() {
        return scrollLimit;
    }

    public int getScrollY() {
        return scrollY;
    }

    @Override
    protected final void onInit() {
        loadLayoutConfig();
        setListItems(ImeService.keyState.candidates);
        resetTouch();

        switch (mode) {
            // Mode 1 restores stored panel flags and reuses onGestureKey to load the chosen panel;
            // modes 2 and 4 invert flag 9 and mode 3 always selects.
            case 1:
                loadCheckedFlags();
                subList.setSelectedIndex(AppState.panelIndex);
                onGestureKey(AppState.panelIndex);
                break;
            case 2:
                selected = !AppState.stateFlags[9];
                AppState.stateFlags[6] = selected;
                resetSize();
                subList.setSelectedIndex(AppState.panelIndex - 1);
                break;
            case 3:
                selected = true;
                AppState.stateFlags[6] = selected;
                resetSize();
                break;
            case 4:
                subList.setSelectedIndex(AppState.panelIndex);
                selected = !AppState.stateFlags[9];
                AppState.stateFlags[6] = selected;
                resetSize();
                break;
            default:
                break;
        }

        if (scrollThumb == null) {
            scrollThumb = ThemeRenderer.makeNinePatch(textColor);
            thumbWidth = ThemeRenderer.getDensityLevel();
        }
    }

    /**
     * Does nothing unless all is true; it flips the selection, stores it for the current panel,
     * persists it and publishes it in flag 6.
     */
    public final void toggleSelected(boolean all) {
        if (all) {
            selected = !selected;
            if (checkedFlags != null) {
                checkedFlags[AppState.panelIndex] = selected;
            }
            saveCheckedFlags();
            AppState.stateFlags[6] = selected;
        }
    }

    /**
     * Flag 47 forces every panel checked and blocks saving, then is cleared; otherwise a zero in
     * settings byte 180 stores the count and current flags, else flags are read from bytes from
     * 181 on.
     */
    private final void loadCheckedFlags() {
        useCheckedFlags = true;
        if (AppState.panelSelectedFlags != null) {
            checkedFlags = AppState.panelSelectedFlags;
            int flagsCount = AppState.panelSelectedFlags.length;
            if (AppState.stateFlags[47]) {
                useCheckedFlags = false;
                for (int i = 0; i < flagsCount; i++) {
                    checkedFlags[i] = true;
                }
            } else {
                if (AppState.settings.getByte(180) == 0) {
                    AppState.settings.setByte(180, flagsCount);
                    saveCheckedFlags();
                    return;
                }
                // two flags per stored byte: even index in the low bits, odd index in the high nibble
                for (int i = 0; i < flagsCount; i++) {
                    // Example: a stored byte of 0x11 makes both flags of its pair true.
                    byte offset = AppState.settings.getByte(181 + (i >> 1));
                    byte theValue;
                    if ((i & 1) == 1) {
                        theValue = (byte) ((byte) (offset & 0x30) >> 4);
                    } else {
                        theValue = (byte) (offset & 0x03);
                    }
                    checkedFlags[i] = theValue == 1;
                }
            }

            AppState.stateFlags[47] = false;
        }
    }

    /**
     * Writes at most 32 flags into settings bytes 181 to 196 and keeps the other flag of each
     * byte; example: flag 3 true with byte 0x01 stored gives (0x01 & 0x03) | 0x10 = 0x11.
     */
    private void saveCheckedFlags() {
        if (checkedFlags == null || !useCheckedFlags) {
            return;
        }

        int flagsCount = Math.min(checkedFlags.length, 32);
        for (int i = 0; i < flagsCount; i++) {
            int index = 181 + (i >> 1);
            byte theValue;
            byte offset = AppState.settings.getByte(index);
            if (checkedFlags[i]) {
                theValue = 1;
            } else {
                theValue = 0;
            }
            if ((i & 1) == 1) {
                theValue = (byte) ((offset & 0x03) | (theValue << 4));
            } else {
                theValue = (byte) ((offset & 0x30) | (theValue));
            }
            AppState.settings.setByte(index,
                    theValue);
        }
    }

    public final void setMode(byte mode) {
        this.mode = mode;
    }

    @Override
    protected final void onSecondaryTouch(int x,
            int y) {
        if (bounds.contains(x, y)) {
            x = x - bounds.left;
            if (scrollOffset == 0) {
                y = y - bounds.top;
                int press = -1;
                for (int i = 0; i < currentPage.count; i++) {
                    if (currentPage.rects[i] != null
                            && currentPage.rects[i].contains(x, y)) {
                        press = i;
                        break;
                    }
                }
                if (press != -1) {
                    keySender.code = press + 65 | 0xe0000;
                    AppState.candidateString.copy(currentPage.texts[press]);
                    keySender.closeAfter = !selected;
                    notifyItemChosen(currentPage.texts[press],
                            currentPage.selectedIndex, press);
                }
            } else {
                int itemY = y - bounds.top + scrollOffset;
                int press = -1;
                for (int i = 0; i < currentPage.count; i++) {
                    if (currentPage.rects[i] != null
                            && currentPage.rects[i].contains(x, itemY)) {
                        press = i;
                        break;
                    }
                }
                if (press != -1) {
                    keySender.code = press + 65 | 0xe0000;
                    AppState.candidateString.copy(currentPage.texts[press]);
                    keySender.closeAfter = !selected;
                    notifyItemChosen(currentPage.texts[press],
                            currentPage.selectedIndex, press);
                    return;
                }

                // Next-page cells sit one view height below bounds.top, which is bounds.bottom.
                itemY = y - bounds.bottom + scrollOffset;
                press = -1;
                for (int i = 0; i < nextPage.count; i++) {
                    if (nextPage.rects[i] != null
                            && nextPage.rects[i].contains(x, itemY)) {
                        press = i;
                        break;
                    }
                }
                if (press != -1) {
                    keySender.code = press + 65 | 0xe0000;
                    AppState.candidateString.copy(nextPage.texts[press]);
                    keySender.closeAfter = !selected;
                    notifyItemChosen(nextPage.texts[press],
                            nextPage.selectedIndex, press);
                }
            }
        }
    }

    /**
     * Sends event 10/1 with a message index: 33 for index -18; otherwise the absolute candidate
     * number plus 49 capped at 64 for index -13, or plus 1 capped at 17; example: page start 6 and
     * item 3 send 10.
     */
    private final void notifyItemChosen(CoreString text, int pageIndex,
            int index) {
        int msgIndex;
        if (text.index == -18) {
            msgIndex = 33;
        } else {
            msgIndex = ((Integer) pageStarts.get(pageIndex))
                    .intValue() + index;
            if (text.index == -13) {
                msgIndex += 49;
                if (msgIndex > 64) {
                    msgIndex = 64;
                }
            } else {
                msgIndex++;
                if (msgIndex > 16) {
                    msgIndex = 17;
                }
            }
        }

        AppState.sendByteEvent(
                (byte) 10,
                (byte) 1,
                (byte) msgIndex);
    }
}
