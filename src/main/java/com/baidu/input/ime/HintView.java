/*
 * Shows a non-touchable popup that paints either a one-line hint over a key or a row of selectable
 * characters, as chosen by barMode. init caches frame sizes, padding and colours from
 * AppState.imeSkin. setHintStr or setBarChars then picks the mode, sizes the window and sets
 * anchors; updateWin shows and resizes the popup, and draw paints from the cached fields. In bar
 * mode lockonCell turns a touch x into selectedIndex and getChosenStr returns that cell's text.
 * updateWin uses the popup without a null check, so one of the two setters, which create it, must
 * run first; setBarChars also needs init to have found the candidate frame.
 */
package com.baidu.input.ime;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.baidu.BinaryEntry;
import com.baidu.ColorScheme;
import com.baidu.SkinConfig;
import com.baidu.ThemeRenderer;
import com.baidu.input.ime.keymap.KeymapTouchHandler;
import com.baidu.input.pub.AppState;

/**
 * Fields fall into a hint group and a bar group; windowWidth, windowHeight and anchorY are written
 * by both modes and read by updateWin and draw.
 */
public final class HintView extends View {
    /**
     * Popup width in pixels: at least minWidth in hint mode, padding plus cells in bar mode,
     * capped at the screen width.
     */
    public int windowWidth;
    /**
     * Popup height: lane in hint mode, barLeftA in bar mode.
     */
    public int windowHeight;
    private PopupWindow popup;
    private SkinConfig skin;
    private Paint paint;
    /**
     * True when init found a key hint frame; loadHintImages then keeps the images chosen in init
     * instead of picking them from the key state mode.
     */
    private boolean hasKeyHint;
    /**
     * When set, backgrounds are rounded boxes in backgroundColor and text uses theme colours; skin
     * cell and border frames are skipped.
     */
    private boolean useCustomStyle;
    // hint view parameters
    private int hintTextSize;
    private int hintColor;
    /**
     * anchorX is set only by setHintStr; anchorY is set by both setters.
     */
    public int anchorX;
    public int anchorY;
/** hint string to show */
    private String hintText;
    /**
     * X position of the primary hint frame (intervals[0]); also the base that offsetX is measured
     * from.
     */
    private int hintAnchorX;
    private int hintAnchorY;
    /**
     * Horizontal shift of the secondary frame from the primary one; drawHintText adds it to the
     * window centre.
     */
    public int offsetX;
    /**
     * Height spanning both stacked hint frames; setHintStr copies it to windowHeight.
     */
    private int lane;
    private BinaryEntry primaryImage;
    private BinaryEntry secondaryImage;
    /**
     * Primary frame width; a hint window is never narrower than this.
     */
    private int minWidth;
    private Rect hintRect;
    /**
     * Frame padding: entries 0 and 2 widen the window, entries 1 and 3 shrink the text area
     * vertically.
     */
    private int[] hintPadding;
    /**
     * Top of the secondary frame in window coordinates; it keeps its previous value when there is
     * no secondary frame.
     */
    private int row2Top;
    // bar view parameters
    private boolean barMode;
    /**
     * Height of the bar popup, from the higher top to the lower bottom of the candidate and border
     * frames; copied to windowHeight.
     */
    private int barLeftA;
    /**
     * Lower of the candidate and border frame bottoms; copied to anchorY.
     */
    private int barBottomA;
    /**
     * Vertical extent comes from init, horizontal extent from setBarChars.
     */
    private Rect barRect;
    /**
     * Candidate frame padding: entries 0 and 2 add to the bar width, entry 1 is the cell top, and
     * entries 1 and 3 shrink the cell height.
     */
    private int[] cellPadding;
    /**
     * One rect per character, cellWidth wide, laid left to right in a single row.
     */
    private Rect[] cellRects;
    private int primaryTextSize;
    private int normalColor;
    private int selectedColor;
    private int rowTop;
    /**
     * -1 means no selection; otherwise an index into cellTexts and cellRects.
     */
    private int selectedIndex;
    private int cellHeight;
    private int charCount;
    private String[] cellTexts;
    private int cellWidth;
    /**
     * Horizontal span that lockonCell maps touch x onto; the first setBarChars creates it.
     */
    private Rect lockonBounds;
    private int backgroundColor;

    public HintView(Context context) {
        super(context);
        primaryImage = secondaryImage = null;
        paint = new Paint();
        // Centred alignment lets drawText take the cell or window centre as its x.
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
    }

    /**
     * Paints the bar background, then in skin style the border frame, then each cell's background
     * (flagged when selected) and its text. Returns at once when init left primaryTextSize at 0,
     * which happens when no colour scheme matches the candidate frame.
     */
    private final void drawBarChars(Canvas canvas) {
        if (primaryTextSize == 0) {
            return;
        }

        Rect rect = new Rect();
        // The background is drawn only when both the frame and its scheme exist.
        BinaryEntry ref = skin.subConfig.getFrame(skin.subConfig.originX);
        ColorScheme sub;
        if (ref != null && (sub = ThemeRenderer.skinLoader.getEntry(ref.position)) != null) {
            rect.set(barRect);
            if (useCustomStyle) {
                drawRoundedBox(canvas, paint, rect);
            } else {
                sub.draw(canvas, paint, rect, false, (byte) 0);
            }
        }

        if (!useCustomStyle) {
            // update border
            ref = skin.subConfig.getFrame(skin.subConfig.extentX);
            if (ref != null) {
                sub = ThemeRenderer.skinLoader.getEntry(ref.position);
                if (sub != null) {
                    // The border is centred on the clip rect: centre 540 and width 200 give
                    // 440..640.
                    rect.left = AppState.clipRect.centerX() - (ref.offsets[0] >> 1);
                    rect.right = rect.left + ref.offsets[0];
                    rect.top = rowTop;
                    rect.bottom = rowTop + ref.offsets[1];
                    sub.draw(canvas, paint, rect, false, (byte) 0);
                }
            }
        }

        paint.setTextSize(primaryTextSize);
        // Every cell shares top and bottom, so one baseline serves all cells. Half the text size
        // below the centre, less AppState.padding, approximates vertical centring.
        int textY = cellRects[0].centerY() + (primaryTextSize >> 1) - AppState.padding;
        // The cell background scheme is looked up directly by originY, not through getFrame.
        sub = ThemeRenderer.skinLoader.getEntry(skin.subConfig.originY);
        for (int i = 0; i < charCount; i++) {
            if (sub != null && !useCustomStyle) {
                rect.set(cellRects[i]);
                // Each cell background is inset by padding on both sides, which leaves a gap
                // between neighbours.
                rect.left += AppState.padding;
                rect.right -= AppState.padding;
                sub.draw(canvas, paint, rect, i == selectedIndex, (byte) 0);
            } // cell text color
            int color;
            if (useCustomStyle) {
                color = ThemeRenderer.themeImage.textColor;
                if (i != selectedIndex) {
                    // Example: 0xFF112233 becomes 0x88112233, keeping the RGB and dimming
                    // unselected cells.
                    color &= 0x88ffffff; // lower the alpha bits
                }
            } else {
                color = (i == selectedIndex) ? selectedColor : normalColor;
            } // set color and then draw
            paint.setColor(color);
            canvas.drawText(cellTexts[i], cellRects[i].centerX(), textY, paint);
        }
    }

    /**
     * Fills and then strokes the same rounded rect, so the border lies over the fill. Leaves the
     * shared paint in fill style with the border colour.
     */
    private final void drawRoundedBox(Canvas v, Paint p, Rect rect) {
        int radius = AppState.cornerSize >> 1;
        RectF rectf = new RectF(rect);
        p.setColor(backgroundColor); // fill with the bg color
        p.setStyle(Paint.Style.FILL);
        v.drawRoundRect(rectf, radius, radius, p);
        // draw border then
        p.setColor(ThemeRenderer.themeImage.inputBorderColor);
        p.setStyle(Paint.Style.STROKE);
        v.drawRoundRect(rectf, radius, radius, p);
        p.setStyle(Paint.Style.FILL);
    }

    /**
     * Places the span so the selected cell sits under keyX: left = keyX - selectedIndex*cellWidth
     * - cellWidth/2, width charCount*cellWidth. Example: keyX 500, index 2, width 100, five cells
     * give 250..750. Needs cellRects filled and charCount of at least 1.
     */
    private final void updateLockonBounds(int keyX) {
        if (lockonBounds == null) {
            lockonBounds = new Rect();
        }
        lockonBounds.left = keyX - selectedIndex*cellWidth - (cellWidth>>1);
        lockonBounds.right = lockonBounds.left + charCount*cellWidth;
        // clip the bounds among clip rect
        int leftLimit;
        // The left edge may not go below the lesser of the first cell's left and one eighth of the
        // screen; on a 1080 screen that limit is at most 135.
        if (cellRects[0].left < (AppState.screenWidth>>3)) {
            leftLimit = cellRects[0].left;
        } else {
            leftLimit = AppState.screenWidth>>3;
        }
        if (lockonBounds.left < leftLimit) {
            lockonBounds.left = leftLimit;
        }
        int rightLimit;
        // The right edge may not go past the greater of the last cell's right and seven eighths of
        // the screen (945 on a 1080 screen).
        if (cellRects[charCount-1].right > AppState.screenWidth - (AppState.screenWidth>>3)) {
            rightLimit = cellRects[charCount-1].right;
        } else {
            rightLimit = AppState.screenWidth - (AppState.screenWidth>>3);
        }
        if (lockonBounds.right > rightLimit) {
            lockonBounds.right = rightLimit;
        } // update vertical position there!
        // lockonCell reads only the horizontal extent, so these values do not affect selection.
        lockonBounds.top = 0;
        lockonBounds.bottom = 20;
    }

    private final void ensurePopup() {
        if (popup == null) {
            // Animation style 0 turns off show and hide animations; a non-touchable popup takes no
            // touch input.
            popup = new PopupWindow(this);
            popup.setAnimationStyle(0);
            popup.setBackgroundDrawable(null);
            popup.setTouchable(false);
        }
    }

    /**
     * With a key hint from init, the images from init stay. Otherwise both images are cleared and
     * re-picked by KeymapTouchHandler.keyState.mode.
     */
    private final void loadHintImages() {
        if (hasKeyHint == true)
            return;
        primaryImage = secondaryImage = null;

        // Modes 0 to 4 go on to the lookup (cases 1 to 4 fall out of the switch); any other mode
        // leaves both images null.
        switch(KeymapTouchHandler.keyState.mode) {
        case 0:
            break;
        default:
            return;
        case 1:
        case 2:
        case 3:
        case 4:
        }
        if (skin.subConfig.keyX == null) {
            return;
        }

        // The same mode index selects the primary frame from keyX and the secondary frame from
        // keyY.
        primaryImage = skin.subConfig.getFrame(
                skin.subConfig.keyX[KeymapTouchHandler.keyState.mode]);
        secondaryImage = skin.subConfig.getFrame(
                skin.subConfig.keyY[KeymapTouchHandler.keyState.mode]);

        // With no primary frame the layout fields keep their previous values; drawHintText then
        // skips the primary background.
        if (primaryImage != null) {
            computeHintLayout();
        }
    }

    /**
     * Stacks the primary image and an optional secondary image in one window that spans from the
     * higher top to the lower bottom. Example: bottoms 100 and 120 with heights 60 and 30 give
     * tops 40 and 90, minSlip 40, lane 80, hintRect 0..60 and row2Top 50.
     */
    private void computeHintLayout() {
        // prepare text painting parameters
        ColorScheme sub = ThemeRenderer.skinLoader.getEntry(primaryImage.count);
        // A text size of 0 turns off both hint text drawing and text-based window sizing in
        // setHintStr.
        if (sub == null) {
            hintTextSize = 0;
        } else {
            hintTextSize = sub.size;
            hintColor = sub.layerColor;
        } // new a rect and top is 0
        hintRect = new Rect();
        // The padding shares the frame's values array.
        hintPadding = primaryImage.values;
        hintRect.right = primaryImage.offsets[0];
        int primaryHeight = primaryImage.offsets[1];
        minWidth = primaryImage.offsets[0];
        // Frames store position in intervals (x, bottom) and size in offsets (width, height).
        hintAnchorX = primaryImage.intervals[0];
        int primaryBottom = primaryImage.intervals[1];
        int primaryTop = primaryBottom - primaryHeight;

        int secondaryBottom, secondaryTop, secondaryHeight;
        if (secondaryImage != null) {
            // Example: a secondary x of 130 against a primary x of 100 gives offsetX 30.
            offsetX = secondaryImage.intervals[0] - hintAnchorX;
            secondaryHeight = secondaryImage.offsets[1];
            secondaryBottom = secondaryImage.intervals[1];
            secondaryTop = secondaryBottom - secondaryHeight;
        } else {
            secondaryHeight = 0;
            secondaryBottom = primaryBottom;
            secondaryTop = primaryBottom;
        }

        int minSlip = (secondaryTop < primaryTop ? secondaryTop : primaryTop);
        if (secondaryBottom > primaryBottom) {
            lane = secondaryBottom - minSlip;
            hintAnchorY = secondaryBottom;
        } else {
            lane = primaryBottom - minSlip;
            hintAnchorY = primaryBottom;
        }
        hintRect.top = primaryTop - minSlip;
        hintRect.bottom = hintRect.top + primaryHeight;
        if (secondaryHeight > 0) {
            row2Top = secondaryTop - minSlip;
        }
    }

    /**
     * Draws the primary background across the full window width, the secondary frame (skin style
     * only), then the text centred in the padded primary area. Returns when there is no text or
     * the text size is 0.
     */
    private final void drawHintText(Canvas canvas) {
        if (hintText == null || hintTextSize == 0) {
            return;
        } // draw the primary background
        Rect rect = new Rect();
        ColorScheme cs;
        if (primaryImage != null
                && (cs = ThemeRenderer.skinLoader.getEntry(primaryImage.position)) != null) {
            rect.set(hintRect);
            rect.right = windowWidth;
            if (useCustomStyle) {
                drawRoundedBox(canvas, paint, rect);
            } else {
                cs.draw(canvas, paint, rect, false, (byte) 0);
            }
        } // draw the secondary background
        if (secondaryImage != null && !useCustomStyle
                && (cs = ThemeRenderer.skinLoader.getEntry(secondaryImage.position)) != null) {
            // Example: windowWidth 200, offsetX 30 and secondary width 40 give left 110 and right
            // 150.
            rect.left = (windowWidth >> 1) + offsetX - (secondaryImage.offsets[0] >> 1);
            rect.right = rect.left + secondaryImage.offsets[0];
            rect.top = row2Top;
            rect.bottom = rect.top + secondaryImage.offsets[1];
            cs.draw(canvas, paint, rect, false, (byte) 0);
        } // display hint text in the center X

        rect.set(hintRect);
        // Only vertical padding applies here; horizontal centring uses the window centre.
        rect.top += hintPadding[1];
        rect.bottom -= hintPadding[3];
        if (useCustomStyle) {
            paint.setColor(ThemeRenderer.themeImage.textColor);
        } else {
            paint.setColor(hintColor);
        }
        // Example: a rect of 0..60 with size 24 and padding 2 gives a baseline of 30 + 12 - 2 =
        // 40.
        int textY = rect.centerY() + (hintTextSize>>1)
                - AppState.padding;
        canvas.drawText(hintText, windowWidth >> 1, textY, paint);
    }

    public final void dismiss() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }

    @Override
    public final void draw(Canvas canvas) {
        // Bar mode with no characters draws nothing.
        if (barMode) {
            if (charCount > 0) {
                drawBarChars(canvas);
            }
        } else {
            drawHintText(canvas);
        }
    }

    public final String getChosenStr() {
        // Returns null both for no selection (-1) and for an index at or past charCount.
        if (selectedIndex < 0 || selectedIndex >= charCount) {
            return null;
        }
        return cellTexts[selectedIndex];
    }

    /**
     * Caches layout from AppState.imeSkin, so later skin changes take effect only on the next
     * call.
     */
    public final void init() {
        BinaryEntry image;
        skin = AppState.imeSkin;

        // find the key hint parameters
        hasKeyHint = false;
        image = null;
        // image stays null when there is no skin or subConfig, so both sections below are skipped.
        if (skin != null && skin.subConfig != null) {
            image = skin.subConfig.getFrame(skin.subConfig.offsetX);
        } if (image != null) { // we have KeyHint then
            // A key hint frame fixes the primary and secondary hint images, and their layout is
            // computed once here.
            hasKeyHint = true;
            primaryImage = skin.subConfig.getFrame(skin.subConfig.offsetX);
            secondaryImage = skin.subConfig.getFrame(skin.subConfig.extentY);
            computeHintLayout();
        }

        if (skin != null && skin.subConfig != null) {
            image = skin.subConfig.getFrame(skin.subConfig.originX);
        } // find the candidate parameters
        if (image != null) {
            ColorScheme sub = ThemeRenderer.skinLoader.getEntry(image.count);
            if (sub == null) {
                primaryTextSize = 0;
            } else {
                primaryTextSize = sub.size;
                normalColor = sub.layerColor;
                selectedColor = sub.layerColor_bg2;
            }
            // 1/10 of width is cell width
            cellWidth = AppState.baseWidth / 10;
            cellPadding = image.values;
            barRect = new Rect();
            int primaryHeight = image.offsets[1];
            // Example: frame height 80 with top and bottom padding 10 gives cell height 60.
            cellHeight = primaryHeight - cellPadding[1] - cellPadding[3];
            int primaryBottom = image.intervals[1];
            int primaryTop = primaryBottom - primaryHeight;

            // find the border parameters
            image = skin.subConfig.getFrame(skin.subConfig.extentX);
            int secondaryHeight, secondaryBottom, secondaryTop;
            if (image != null) {
                secondaryHeight = image.offsets[1];
                secondaryBottom = image.intervals[1];
                secondaryTop = secondaryBottom - secondaryHeight;
            } else {
                secondaryHeight = 0;
                secondaryBottom = primaryBottom;
                secondaryTop = primaryBottom;
            }

            // Same stacking as computeHintLayout, applied to the candidate frame and the border
            // frame.
            int minSlip = (secondaryTop < primaryTop ? secondaryTop : primaryTop);
            if (secondaryBottom > primaryBottom) {
                barLeftA = secondaryBottom - minSlip;
                barBottomA = secondaryBottom;
            } else {
                barLeftA = primaryBottom - minSlip;
                barBottomA = primaryBottom;
            }
            barRect.top = primaryTop - minSlip;
            barRect.bottom = barRect.top + primaryHeight;
            // rowTop keeps its previous value when there is no border frame.
            if (secondaryHeight > 0) {
                rowTop = secondaryTop - minSlip;
            }
        }
        // decide whether to draw the custom rounded style
        useCustomStyle = (ThemeRenderer.skinMode > 1)
                && ThemeRenderer.themeImage.hasFlag(0x300020);
        if (useCustomStyle) {
            backgroundColor = ThemeRenderer.barColor;
            // Night mode darkens the bar colour.
            if (ImeSettings.nightMode) {
                backgroundColor = ColorScheme.darken(backgroundColor);
            }
        }
    }

    public final boolean isOn() {
        // False until a setter has created the popup.
        return popup != null ? popup.isShowing() : false;
    }

    /**
     * Maps x linearly onto cells: (x - left) * charCount / width. Example: bounds 250..750, five
     * cells and x 430 give 180*5/500 = 1. At or beyond an edge it picks the first or last cell and
     * re-centres the bounds on x, so the bar follows a finger past its edge.
     */
    public final void lockonCell(int x) {
        int newIndex = -1;
        if (x <= lockonBounds.left) {
            newIndex = 0;
        } else if (x >= lockonBounds.right) {
            newIndex = charCount-1;
        } else {
            newIndex = (x - lockonBounds.left) * charCount / lockonBounds.width();
        }
        if (newIndex != selectedIndex) {
            selectedIndex = newIndex;
            // Redraws only when the selection changes; postInvalidate may be called off the UI
            // thread.
            postInvalidate(); // trigger redraw
        }
        if (x <= lockonBounds.left || x >= lockonBounds.right) {
            updateLockonBounds(x);
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
      // dismiss on a touch outside the popup
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            dismiss();
        }
        // Returning false leaves the event unconsumed.
        return false;
    }

    /**
     * Non-latin input shows each char in order. Latin input is packed: entries 0-4, 5-9 and 10-14
     * hold characters, and entries 15-18 hold counts, with charCount = arrayChar[15] +
     * arrayChar[17]. A null array only switches back to hint mode.
     */
    public final void setBarChars(char[] arrayChar, boolean latin) {
        ensurePopup();
        if (arrayChar == null) {
            barMode = false;
            return;
        } else {
            barMode = true;
        } // 0 means centered, -1 means left, 1 means right
        byte exceed = 0;
        if (latin) {
            charCount = arrayChar[15] + arrayChar[17];
        } else {
            charCount = arrayChar.length;
        }

        // Example: padding 10+10 and five cells of 108 give 560; centre 540 then puts left at 260.
        windowWidth = cellPadding[0] + cellPadding[2] + charCount*cellWidth;
        if (windowWidth > AppState.screenWidth) {
            windowWidth = AppState.screenWidth;
        }
        int center = AppState.clipRect.centerX();
        int left = center - (windowWidth>>1);
        anchorY = barBottomA;
        windowHeight = barLeftA;

        int LowerStart = 0, UpperStart = 0;
        int SymbolStart = 0, NumberStart = 0;
        cellTexts = new String[charCount];
        // layout the logic first, where is lower/upper/symbol/number
        // and should we LEFT/RIGHT/LOCKON if not latin
        if (left < 0 - cellPadding[0]) {
            // union left shift
            exceed = -1;
            left = 0 - cellPadding[0];
            if (latin) {
                SymbolStart = 0;
                LowerStart = arrayChar[16];
                UpperStart = arrayChar[18] + LowerStart;
                NumberStart = arrayChar[17] + UpperStart;
            }
        } else if (center + (windowWidth>>1) > AppState.screenWidth + cellPadding[2]) {
            // union right shift
            exceed = 1;
            left = AppState.screenWidth + cellPadding[2] - windowWidth;
            if (latin) {
                UpperStart = 0;
                NumberStart = arrayChar[17];
                LowerStart = arrayChar[17] + NumberStart;
                SymbolStart = arrayChar[18] + LowerStart;
            }
        } else {
            // union lock on center
            left = center - (windowWidth>>1);
            if (latin) {
                UpperStart = 0;
                SymbolStart = arrayChar[17];
                LowerStart = arrayChar[16] + SymbolStart;
                NumberStart = arrayChar[18] + LowerStart;
            }
        }
        barRect.left = left;
        barRect.right = windowWidth + left;
        // rows
        int centerX = AppState.clipRect.centerX();
        cellRects = new Rect[charCount];
        // Cells start after the left padding, sit at the top padding and share one row.
        left = barRect.left + cellPadding[0];
        int top = cellPadding[1];
        int right = left + cellWidth;
        int bottom = top + cellHeight;
        for (int i = 0; i < charCount; ++i) {
            cellRects[i] = new Rect(left, top, right, bottom);
            left += cellWidth;
            right += cellWidth;
        } // check border condition, left or right boundary
        // Latin selection starts at the symbol group if entry 16 is non-zero, else at the lower
        // group if entry 18 is non-zero, else in the middle. Non-latin selection follows the edge:
        // first, middle ((5-1)>>1 = 2) or last.
        selectedIndex = -1;
        boolean lockShift = false;
        if (latin) {
            if (arrayChar[16] > 0) {
                selectedIndex = SymbolStart;
            } else if (arrayChar[18] > 0) {
                selectedIndex = LowerStart;
            } else {
                lockShift = true;
                selectedIndex = (charCount-1)>>1;
            }
        } else {
            lockShift = true;
            switch (exceed) {
            case -1: // left boundary, select the first character
                selectedIndex = 0;
                break;
            case 0: // lock center, might call lockonCell later
                selectedIndex = (charCount-1)>>1;
                break;
            case 1: // right boundary, select the last, automatically lock
                selectedIndex = charCount-1;
                break;
            } // update lockon bounds no-matter, if not lock, dont worry hurt
        }
        // Bounds are placed around the clip-rect centre. When lockShift is set, lockonCell then
        // reselects the cell under that centre and may re-centre the bounds if it falls at an
        // edge.
        updateLockonBounds(AppState.clipRect.centerX());
        if (lockShift) {
            lockonCell(centerX);
        }

        // punctuation fill procedure
        if (latin) {
            for (int i = 0; i < 5; i++) {
                // Zero entries are skipped, so each group cursor advances only for real
                // characters.
                if (arrayChar[i] != 0) {
                    cellTexts[SymbolStart] = String.valueOf(arrayChar[i]);
                    ++SymbolStart;
                }
                if (arrayChar[i+5] != 0) {
                    cellTexts[NumberStart] = String.valueOf((char)arrayChar[i+5]);
                    ++NumberStart;
                    // Subtracting 32 gives the ASCII upper case: 'a' (97) becomes 'A' (65).
                    cellTexts[UpperStart] = String.valueOf((char)(arrayChar[i+5]-32));
                    ++UpperStart;
                }
                if (arrayChar[i+10] != 0) {
                    cellTexts[LowerStart] = String.valueOf(arrayChar[i+10]);
                    ++LowerStart;
                }
            }
        } else { // non-latin input, direct fill chars
            for (int i = 0; i < charCount; i++) {
                cellTexts[i] = String.valueOf(arrayChar[i]);
            }
        }
    }

    /**
     * Stays in hint mode. The width is the larger of text plus horizontal padding and minWidth:
     * text 150 with padding 12+12 gives 174, over a minWidth of 120. Anchors are copied even when
     * res is null.
     */
    public final void setHintStr(String res) {
        ensurePopup();
        hintText = res;
        barMode = false;
        if (skin != null) {
            loadHintImages();
        } // paint to get the string bound
        if (res != null && hintTextSize > 0) {
            paint.setTextSize(hintTextSize);
            int textW = (int) paint.measureText(res);
            if (hintPadding[0] + textW + hintPadding[2] > minWidth) {
                windowWidth = textW + hintPadding[0] + hintPadding[2];
            } else {
                windowWidth = minWidth;
            }
        }
        // set popup size and position
        if (res != null) {
            windowHeight = lane;
        }
        anchorX = hintAnchorX;
        anchorY = hintAnchorY;
    }

    public final void updateWin(View v, int x, int y) {
        // Shows the popup only when it is hidden and the anchor view is attached and visible, with
        // x and y measured from the bottom-left. It is then always resized, and only the window
        // area is invalidated.
        if (!popup.isShowing() && v != null
                && v.getWindowToken() != null && v.isShown()) {
            popup.showAtLocation(v, Gravity.BOTTOM | Gravity.LEFT, x, y);
        }
        popup.update(x, y, windowWidth, windowHeight);
        postInvalidate(0, 0, windowWidth, windowHeight);
    }
}
