/*
 * Draws the composing-text bar of the input method and turns taps on it into cursor moves. In
 * single-line form the bar shows the composing text at the bottom, trimmed with '..' marks when it
 * is too wide. A tap on the bar sets AppState.stateFlags[45], and updateHeight then wraps the text
 * into rows kept in candidates; drawCandidates paints those rows with the current segment
 * highlighted, a blinking cursor and two step buttons. init must run first to load sizes, colors
 * and bitmaps, and updateHeight sets AppState.barHeight, which drawBar and drawCandidates read
 * back to count rows. The view is also its own Runnable, which either resizes the popup window or,
 * on a 600 ms tick, blinks the cursor and repeats held step buttons.
 */
package com.baidu.input.ime;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.AuxData;
import com.baidu.ColorScheme;
import com.baidu.TvKeyNavigator;
import com.baidu.ThemeRenderer;
import com.baidu.input.pub.AppState;
import com.baidu.input_baidutv.ImeService;
import com.baidu.input_baidutv.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Bar that shows the composing text and its multi-line editing view.
 */
public final class InputBarView extends View implements Runnable {
    /**
     * Input handler.
     */
    private InputHandler imeController;

    /**
     * State.
     */
    private ImeInputSession keyState;

    // last cursor position
    private int lastCursorPos;

    /**
     * Paint.
     */
    private Paint paint;

    /**
     * Skin data for the bar.
     */
    private AuxData auxData;
    /**
     * Skin entry for the bar background; drawBar uses it only when fillColor is 0, otherwise it
     * paints a plain fill and border itself.
     */
    private ColorScheme colorScheme;
    /**
     * Which touch target is held: 0 none or ignored, 1 the text area, 2 the collapse icon, 3 the
     * right-hand step column, 4 the column left of it, 5 the highlighted segment. Set on
     * ACTION_DOWN, read and reset on ACTION_UP, and read by the draw methods to show the pressed
     * state.
     */
    private byte pressedButton;
    /**
     * Whether the cursor is shown in the current blink phase; run flips it, and drawCursorMarker
     * forces it back to true whenever the cursor position changes, so a moved cursor shows at
     * once.
     */
    private boolean cursorBlink;
    // scrolling - offset
    private int scrollOffset;

    // cursor rect.
    private Rect cursorBounds;

    /**
     * Nine-patch background drawn under the highlighted segment in the multi-line view.
     */
    private NinePatch cursorPatch;
    /**
     * Area of the highlighted segment from the last multi-line draw, or null; a tap inside it
     * selects pressedButton 5, which undoes the segment.
     */
    private Rect cursorRect;

    /** width of ".." sign. */
    private byte ellipsisWidth;

    /**
     * Use for long click.
     */
    private long pressTime;
    /**
     * Nine-patches for the step buttons; drawModeButtons stretches one over both halves and clips
     * it, so each half can show its own pressed state.
     */
    private NinePatch arrowNormal;
    private NinePatch arrowPressed;

    /**
     * Text sizes and line height.
     */
    private int baseTextSize;
    /**
     * Current text size; equals baseTextSize in single-line mode and starts at 1.3 times it in the
     * multi-line view, where updateHeight may lower it step by step until the text fits.
     */
    private int textSize;
    /**
     * Height of one row: text plus padding, or while composing also room for the arrow icon above
     * the text.
     */
    private int lineHeight;

    /**
     * Cached color.
     */
    private int textColor;
    /**
     * Color of text after the split point in single-line mode and of most multi-line text; init
     * sets it to 0 when there is no text style entry, and drawBar then skips drawing text.
     */
    private int accentColor;
    /**
     * Color of the highlighted segment text; init sets it to opaque white.
     */
    private int highlightColor;
    /**
     * Optional fill behind runs drawn by drawSegment; init sets it to 0, which turns that fill
     * off.
     */
    private int backgroundColor;
    /**
     * Bar fill; 0 means the background comes from colorScheme. When its alpha is below fully
     * opaque, drawSegment also draws an opaque halo in this color around text.
     */
    private int fillColor;
    private int borderColor;

    /**
     * Tint for the mode icon in single-line mode; 0 hides the icon and removes the room kept for
     * it.
     */
    private int modeColor;

    /**
     * Image.
     */
    private Bitmap arrowIcon;
    /**
     * Skin bitmaps loaded by init while composing; expandIcon also sets the minimum size of the
     * header strip above the rows.
     */
    private Bitmap expandIcon;
    private Bitmap shadowIcon;
    private Bitmap collapseIcon;
    private Bitmap modeIcon;

    /**
     * Buttons shown in full-height, multi-line view.
     */
    private Bitmap leftIcon;
    /**
     * Icon in rightRect, dimmed when the cursor cannot move back past the committed part; leftIcon
     * is dimmed when the cursor is at the end.
     */
    private Bitmap rightIcon;

    // wrapped lines of the composing text.
    private List candidates;

    /**
     * True when computeMaxLines found room for the header strip above the rows; the height, rows,
     * buttons and tap mapping are then all shifted down by getExpandedHeight.
     */
    private boolean expanded;
    /**
     * Tells run that its next call must resize the popup window instead of blinking the cursor.
     */
    private boolean pendingUpdate;

    /**
     * Whether the composing text fit at the last draw; set by drawBar and read by the text drawing
     * and tap mapping to choose the plain or the trimmed path.
     */
    private boolean fitsWidth;

    /**
     * Drawn halves of the step buttons, rebuilt on each multi-line draw: rightRect is the left
     * half and shows rightIcon, leftRect the right half and shows leftIcon.
     */
    private Rect rightRect;
    private Rect leftRect;

    // arrow rect for long click.

    private Rect rightHoldRect;
    /**
     * Larger touch areas for the step buttons, spanning from the header strip to the bar bottom;
     * rightHoldRect covers the right-hand column up to the bar edge, leftHoldRect the column left
     * of it.
     */
    private Rect leftHoldRect;

    /**
     * Takes the controller from the service and the shared key state, and starts with the
     * multi-line flag cleared, no hold in progress and the cursor visible; init must still run
     * before the first draw.
     */
    public InputBarView(ImeService service) {
        super(service);

        imeController = service.imeController;
        keyState = ImeService.keyState;

        paint = new Paint();
        AppState.stateFlags[45] = false;
        pressTime = 0;
        fitsWidth = true;
        cursorBlink = true;
        // set initial values
        scrollOffset = 0;
        lastCursorPos = 0;
        pressedButton = 0;
        cursorBounds = null;
        setAnimation(null);
    }

    /**
     * Draw text segment.
     */
    private final int drawSegment(Canvas canvas, String text, int x, int y, int baseline) {
        // Returns the run's width so callers can advance x. Example: a fillColor of 0x80112233 has
        // an alpha below 0xff, so the text is first drawn four times, one pixel off in each
        // direction, in 0xff112233 to form a halo, then once in textColor on top.
        int segmentWidth = (int) paint.measureText(text);

        // A zero backgroundColor skips the fill; when set, the fill is one row high, starting at
        // y.
        if (backgroundColor != 0) {
            paint.setColor(backgroundColor);
            canvas.drawRect(x, y, x + segmentWidth, lineHeight + y, paint);
        }

        if ((fillColor & 0xff000000) != 0xff000000) {
            paint.setColor(fillColor | 0xff000000);

            canvas.drawText(text, x + 1, baseline, paint);
            canvas.drawText(text, x - 1, baseline, paint);
            canvas.drawText(text, x, baseline + 1, paint);
            canvas.drawText(text, x, baseline - 1, paint);
        }

        paint.setColor(textColor);
        canvas.drawText(text, x, baseline, paint);
        paint.setColor(accentColor);

        return segmentWidth;
    }

    /**
     * Draw cursor.
     */
    private final void drawCursorMarker(Canvas canvas, int x, int y, Paint basePaint) {
        // Only the multi-line composing view shows a cursor.
        if (!AppState.stateFlags[45] || !keyState.composing) {
            return;
        }

        // A new cursor position restarts the blink phase as visible.
        if (lastCursorPos != keyState.cursorPos) {
            cursorBlink = true;
            lastCursorPos = keyState.cursorPos;
        }

        if (!cursorBlink) {
            return;
        }

        // Line width scales with AppState.scale; cursorBounds is kept so run can invalidate just
        // this area on each blink.
        int cursorWidth = (int) (2 * AppState.scale);

        if (cursorBounds == null) {
            cursorBounds = new Rect(x - cursorWidth, y, x + cursorWidth, y + textSize + (AppState.padding << 1));
        } else {
            cursorBounds.set(x - cursorWidth, y, x + cursorWidth, y + textSize + (AppState.padding << 1));
        }

        // A copy keeps the stroke width and anti-alias changes out of the shared paint.
        Paint markerPaint = new Paint(basePaint);

        markerPaint.setStrokeWidth(cursorWidth);
        markerPaint.setAntiAlias(false);

        canvas.drawLine(x, y, x, cursorBounds.bottom, markerPaint);
    }

    /**
     * Draw the composing text on a single line.
     */
    private final void drawTextLine(Canvas main, Rect bounds, String text) {
        // Single-line drawing only; the multi-line view is drawn by drawCandidates.
        if (keyState.composing && AppState.stateFlags[45]) {
            return;
        }

        // The segment width from keyState is used as a character index: text before it is drawn in
        // textColor, the rest in accentColor.
        final int index = keyState.getLastSegmentWidth();

        final String left = text.substring(0, index);
        final String right = text.substring(index);

        final int leftWidth = (int) paint.measureText(left);
        final int rightWidth = (int) paint.measureText(right);

        // The baseline sits a third of the text size below the vertical center of the bounds,
        // which roughly centers the glyphs.
        final int baseline = bounds.centerY() + (textSize / 3);

        // drawBar set fitsWidth for this same text, so both parts can be drawn whole.
        if (fitsWidth) {
            final byte padding = AppState.padding;
            paint.setColor(textColor);
            main.drawText(left, bounds.left + padding, baseline, paint);

            final int rightX = (int) (padding + paint.measureText(left));
            paint.setColor(accentColor);

            main.drawText(right, rightX + bounds.left, baseline, paint);
        } else {
            // measure left and right and draw text
            final StringBuilder builderRight = new StringBuilder();
            final StringBuilder builderLeft = new StringBuilder();
            boolean showLeft = false;
            boolean showRight = false;

            // With nothing to undo only the end of the text is kept: a '..' mark shows the cut,
            // and characters are added from the last one backward while they fit, so the newest
            // input stays visible.
            if (keyState.isUndoEmpty()) {
                // simply draw right
                paint.setColor(accentColor);
                main.drawText("..", bounds.left, baseline, paint);
                bounds.left += ellipsisWidth;

                final int width = bounds.width();
                int total = 0;

                for (int i = text.length() - 1; i >= 0; i--) {
                    final char c = text.charAt(i);
                    total = (int) (total + paint.measureText(String.valueOf(c)));

                    if (total > width) {
                        break;
                    }

                    builderRight.insert(0, c);
                }

                // Count of hidden leading characters; onTouchEvent uses it to map taps onto the
                // visible part.
                scrollOffset = text.length() - builderRight.length();
            } else {
                // Otherwise each side may use half the width; a side longer than that gets a '..'
                // mark and is trimmed, the left part from its start and the right part from its
                // end.
                builderLeft.append(left);
                builderRight.append(right);

                int realLeftWidth = leftWidth;
                int realRightWidth = rightWidth;
                final int widthLimit = bounds.width() >> 1;

                showLeft = leftWidth > widthLimit;
                showRight = rightWidth > widthLimit;

                if (showLeft) {
                    paint.setColor(textColor);
                    main.drawText("..", bounds.left, baseline, paint);
                    paint.setColor(accentColor);
                    bounds.left += ellipsisWidth;
                    realLeftWidth += ellipsisWidth;
                }

                if (showRight) {
                    main.drawText("..", bounds.right - ellipsisWidth, baseline, paint);
                    realRightWidth += ellipsisWidth;
                }

                // if left or right is so long that they can't be shown,
                // then shorten the string before drawing

                while (((realLeftWidth + realRightWidth) >> 1) > widthLimit) {
                    // The loop runs while the halved sum of both widths exceeds the half width.
                    // Example: width 400 gives a limit of 200; with a left width of 300 plus a 13
                    // pixel mark and a right width of 150, left characters are removed until the
                    // left width is at most 251, where the sum of 401 halves to 200.
                    if (showLeft) {
                        final char c = builderLeft.charAt(0);
                        builderLeft.deleteCharAt(0);

                        realLeftWidth -= paint.measureText(String.valueOf(c));
                        // Each removed leading character counts as one more hidden character.
                        scrollOffset++;

                        if (realLeftWidth <= widthLimit) {
                            showLeft = false;
                        }
                    }

                    if (showRight) {
                        final int chunk = builderRight.length() - 1;
                        final char c = builderRight.charAt(chunk);

                        builderRight.deleteCharAt(chunk);

                        realRightWidth -= paint.measureText(String.valueOf(c));

                        if (realRightWidth <= widthLimit) {
                            showRight = false;
                        }
                    }

                    // Stop once neither side is still marked for trimming, even if the pair is
                    // still too wide.
                    if (!showLeft && !showRight) {
                        break;
                    }
                }
            }

            // draw left and right string
            int x = bounds.left;

            // bounds.left has already been moved past a leading '..' mark.
            if (builderLeft.length() > 0) {
                paint.setColor(textColor);
                main.drawText(builderLeft.toString(), x, baseline, paint);
                paint.setColor(accentColor);
                x += paint.measureText(builderLeft.toString());
            }

            if (builderRight.length() > 0) {
                main.drawText(builderRight.toString(), x, baseline, paint);
            }
        }
    }

    /**
     * Draw the wrapped lines of the multi-line view.
     */
    private final void drawCandidates(Canvas bar, Rect bounds, String text, int height) {
        // Only the multi-line composing view is drawn here.
        if (!keyState.composing || !AppState.stateFlags[45]) {
            return;
        }

        // updateHeight sets the bar height to one lineHeight per entry in candidates, plus the
        // header strip when expanded, so this division gives the number of wrapped rows.
        int rowsToPaint = AppState.barHeight / lineHeight;

        if (expanded) {
            rowsToPaint = (AppState.barHeight - getExpandedHeight()) / lineHeight;
        }

        // With nothing to undo there is no highlighted segment, so rows are drawn plainly and no
        // segment area can be tapped.
        if (keyState.isUndoEmpty()) {
            cursorRect = null;

            for (int i = 0; i < rowsToPaint; i++) {
                // Text is centered in the part of the row below the arrow icon, at the midpoint of
                // the arrow height and lineHeight, plus a third of the text size for the baseline.
                final int rowOffset = i * lineHeight + height + ((lineHeight + arrowIcon.getHeight()) >> 1);
                final int baseline = rowOffset + (textSize / 3);

                // just render the row
                bar.drawText((String) candidates.get(i), bounds.left, baseline, paint);
            }
        } else {
            // These four offsets count characters from the start of the text; after each row they
            // drop by the row length, so inside the loop they are relative to the current row and
            // go negative once passed.
            int commitedWords = keyState.getCommittedLength();
            int currentWordOffset = keyState.getPrevSegmentWidth();
            final int realIndex = keyState.getLastTextWidth();
            int index = keyState.getLastSegmentWidth();

            for (int i = 0; i < rowsToPaint; i++) {
                final int rowOffset = i * lineHeight + height + ((lineHeight + arrowIcon.getHeight()) >> 1);
                final int baseline = rowOffset + (textSize / 3);

                final String row = (String) candidates.get(i);
                final int rowlen = row.length();

                // The highlighted run lies wholly in this row. Example: row 'abcdef' with offset 2
                // and length 3 highlights 'cde', with 'ab' before it and 'f' after it.
                if ((currentWordOffset >= 0) && (currentWordOffset < rowlen)
                        && (currentWordOffset + realIndex <= rowlen)) {

                    final String cur = row.substring(currentWordOffset, currentWordOffset + realIndex);
                    String tail = row.substring(0, currentWordOffset);
                    int left = bounds.left;

                    // A committed prefix is drawn in accentColor: all text before the run when the
                    // committed count ends exactly at the run's end, or just its first part when
                    // it ends at or before the run's start.
                    if (commitedWords > 0) {
                        // composition is partially commited
                        if (commitedWords == (currentWordOffset + realIndex)) {
                            paint.setColor(accentColor);
                            bar.drawText(tail, left, baseline, paint);
                            left += paint.measureText(tail);
                            tail = null;
                        } else if (commitedWords <= currentWordOffset) {
                            paint.setColor(accentColor);

                            final String commitedText = tail.substring(0, commitedWords);
                            bar.drawText(commitedText, left, baseline, paint);

                            left += paint.measureText(commitedText);
                            tail = tail.substring(commitedWords);
                        }
                    }

                    // Uncommitted text before the run goes through drawSegment, which adds the
                    // optional fill and halo.
                    if ((tail != null) && (tail.length() > 0)) {
                        final int tailWidth = drawSegment(bar, tail, left, lineHeight * i + height, baseline);

                        paint.setColor(accentColor);
                        left += tailWidth;
                    }

                    int targetWidth = 0;
                    int alpha = paint.getAlpha();

                    // In night mode the run's patch, arrow and text are drawn at half alpha, and
                    // the saved alpha is restored afterwards.
                    if (ImeSettings.nightMode) {
                        paint.setAlpha(127);
                    }

                    targetWidth = (int) paint.measureText(cur);
                    // The run's area spans the whole row height and is kept for the undo tap.
                    cursorRect = new Rect(left, lineHeight * i + height, left + targetWidth, (i + 1) * lineHeight + height);

                    if (cur.length() > 1) {
                        // A leading apostrophe is drawn as ordinary text, and the patch, arrow and
                        // highlighted text begin after it.
                        if (cur.charAt(0) == 39) { // leading `'`
                            final int realLeft = (int) paint.measureText(String.valueOf('\''));

                            cursorRect.left += realLeft;
                            cursorPatch.draw(bar, cursorRect);
                            cursorRect.left -= realLeft;

                            drawSegment(bar, String.valueOf('\''), left, lineHeight * i + height, baseline);
                            paint.setColor(accentColor);

                            left += realLeft;
                            targetWidth -= realLeft;
                            tail = cur.substring(1);
                        } else {
                            cursorPatch.draw(bar, cursorRect);
                            tail = cur;
                        }
                    } else {
                        cursorPatch.draw(bar, cursorRect);
                        tail = cur;
                    }

                    paint.setColor(highlightColor);
                    // The arrow icon is centered horizontally over the run, one padding below the
                    // row top.
                    bar.drawBitmap(arrowIcon, left + ((targetWidth - arrowIcon.getWidth()) >> 1),
                            lineHeight * i + height + AppState.padding, paint);
                    bar.drawText(tail, left, baseline, paint);

                    paint.setColor(accentColor);

                    left += targetWidth;

                    if (ImeSettings.nightMode) {
                        paint.setAlpha(alpha);
                    }

                    // alpha is reused here as the end of the composed part in this row, capped at
                    // the row length; text between the run and that end goes through drawSegment,
                    // and whatever follows is drawn in accentColor.
                    alpha = Math.min(index, rowlen);

                    if (alpha > (currentWordOffset + realIndex)) {
                        left += drawSegment(bar, row.substring(currentWordOffset + realIndex, alpha), left,
                                lineHeight * i + height, baseline);

                        paint.setColor(accentColor);
                    }

                    tail = row.substring(alpha);

                    if (tail.length() > 0) {
                        bar.drawText(tail, left, baseline, paint);
                    }
                } else {
                    // The run is not in this row: a positive committed count draws that many
                    // leading characters in accentColor and the rest with drawSegment; otherwise a
                    // positive end index draws up to that many characters with drawSegment.
                    if (commitedWords > 0) {
                        int left = bounds.left;
                        paint.setColor(accentColor);

                        if (commitedWords >= rowlen) {
                            bar.drawText(row, bounds.left, baseline, paint);
                        } else {
                            final String commitedText = row.substring(0, commitedWords);
                            bar.drawText(commitedText, left, baseline, paint);
                            left += paint.measureText(commitedText);

                            left += drawSegment(bar, row.substring(commitedWords), left, lineHeight * i + height,
                                    baseline);
                            paint.setColor(accentColor);
                        }
                    } else if (index > 0) {
                        int left = bounds.left;

                        if (index >= rowlen) {
                            drawSegment(bar, row, left, lineHeight * i + height, baseline);
                            paint.setColor(accentColor);
                        } else {
                            String cur = row.substring(0, index);
                            String tail = row.substring(index);
                            final int tailWidth = drawSegment(bar, cur, left, lineHeight * i + height, baseline);

                            paint.setColor(accentColor);
                            bar.drawText(tail, left + tailWidth, baseline, paint);
                        }
                    } else {
                        bar.drawText(row, bounds.left, baseline, paint);
                    }
                }

                // Shift all offsets by this row's length so they refer to the next row.
                index -= rowlen;
                currentWordOffset -= rowlen;
                commitedWords -= rowlen;
            }
        }

        // The cursor is placed by measuring the text before it as if on one line; while that would
        // pass the available width, the first row's characters are removed and the cursor moves
        // down one row. Example: rows of 10 and 8 characters and a 13 character prefix end up
        // measuring 3 characters on the second row.
        String curString = keyState.getPrefixText(keyState.cursorPos);
        int cursorX = bounds.left + (int) paint.measureText(curString);
        // The top starts one padding above the text area of the row.
        int cursorY = ((lineHeight + arrowIcon.getHeight()) - textSize) >> 1;
        cursorY += height - AppState.padding;

        final int availableWidth = getAvailableWidth();

        int index = 0;

        while (cursorX > availableWidth - AppState.padding) {
            final int slen = ((String) candidates.get(index)).length();

            curString = curString.substring(slen);
            cursorX = bounds.left + (int) paint.measureText(curString);
            cursorY += lineHeight;
            index++;
        }

        drawCursorMarker(bar, cursorX, cursorY, paint);
    }

    /**
     * Only the multi-line composing view has step buttons.
     */
    private final void drawModeButtons(Canvas bar, String totalText) {
        if (!AppState.stateFlags[45] || !keyState.composing) {
            return;
        }

        // Buttons are centered vertically in the space below the header strip, when there is one.
        final int height = expanded ? getExpandedHeight() : 0;

        final int buttonWidth = getButtonWidth();
        final int buttonHeight = getButtonHeight();

        if (leftRect == null) {
            // Example at density 1.5 with padding 6 and bar width 1280: rightRect spans 1182 to
            // 1228 and leftRect 1228 to 1274, while the hold rects cover 1228 to 1280 and 1176 to
            // 1228.
            leftRect = new Rect(AppState.barWidth - (buttonWidth >> 1) - AppState.padding, (AppState.barHeight + height - buttonHeight) >> 1,
                    AppState.barWidth - AppState.padding, (AppState.barHeight + height + buttonHeight) >> 1);
            rightRect = new Rect(AppState.barWidth - buttonWidth - AppState.padding, (AppState.barHeight + height - buttonHeight) >> 1,
                    AppState.barWidth - (buttonWidth >> 1) - AppState.padding, (AppState.barHeight + height + buttonHeight) >> 1);
            // The hold rects reach the bar edge and one extra padding to the left, from the header
            // strip to the bar bottom, giving larger targets than the drawn halves.
            rightHoldRect = new Rect(AppState.barWidth - (buttonWidth >> 1) - AppState.padding, height, AppState.barWidth, AppState.barHeight);
            leftHoldRect = new Rect(AppState.barWidth - buttonWidth - (AppState.padding << 1), height, AppState.barWidth - (buttonWidth >> 1)
                    - AppState.padding, AppState.barHeight);
        } else {
            leftRect.set(AppState.barWidth - (buttonWidth >> 1) - AppState.padding, (AppState.barHeight + height - buttonHeight) >> 1,
                    AppState.barWidth - AppState.padding, (AppState.barHeight + height + buttonHeight) >> 1);
            rightRect.set(AppState.barWidth - buttonWidth - AppState.padding, (AppState.barHeight + height - buttonHeight) >> 1,
                    AppState.barWidth - (buttonWidth >> 1) - AppState.padding, (AppState.barHeight + height + buttonHeight) >> 1);
            rightHoldRect.set(AppState.barWidth - (buttonWidth >> 1) - AppState.padding, height, AppState.barWidth, AppState.barHeight);
            leftHoldRect.set(AppState.barWidth - buttonWidth - (AppState.padding << 1), height, AppState.barWidth - (buttonWidth >> 1)
                    - AppState.padding, AppState.barHeight);
        }

        // draw buttons
        final int alpha = paint.getAlpha();

        // Night mode draws the buttons at half alpha.
        final int buttonAlpha = ImeSettings.nightMode ? 127 : 255;
        paint.setAlpha(buttonAlpha);

        // One nine-patch is laid over both halves and each half is drawn through a clip, so the
        // pair looks like one control while either half can show pressed; pressedButton 4 comes
        // from leftHoldRect over rightRect's column, and 3 from rightHoldRect over leftRect's
        // column.
        final Rect arrowRect = new Rect(rightRect);
        arrowRect.right = leftRect.right;

        bar.save();
        bar.clipRect(rightRect);

        if (pressedButton == 4) {
            arrowPressed.draw(bar, arrowRect, paint);
        } else {
            arrowNormal.draw(bar, arrowRect, paint);
        }

        bar.restore();
        bar.save();
        bar.clipRect(leftRect);

        if (pressedButton == 3) {
            arrowPressed.draw(bar, arrowRect, paint);
        } else {
            arrowNormal.draw(bar, arrowRect, paint);
        }

        bar.restore();

        // End of the text as a character index; the icon in leftRect is dimmed when the cursor is
        // already there, where handleRightArrow would not move it.
        int displayed = keyState.countNonSpace(totalText, totalText.length());
        int displayedTrue = 0;

        displayedTrue = keyState.toCharIndex(displayed);

        if (keyState.cursorPos >= displayedTrue) {
            paint.setAlpha(63);
        }

        bar.drawBitmap(leftIcon, leftRect.centerX() - (leftIcon.getWidth() >> 1),
                leftRect.centerY() - (leftIcon.getHeight() >> 1), paint);
        paint.setAlpha(buttonAlpha);

        // Same floor as handleLeftArrow: the icon in rightRect is dimmed when the cursor cannot
        // move back past the committed part.
        int committed = keyState.isUndoEmpty() ? 0 : keyState.getCursorCharIndex();

        if (keyState.cursorPos <= committed) {
            paint.setAlpha(63);
        }

        bar.drawBitmap(rightIcon, rightRect.centerX() - (rightIcon.getWidth() >> 1),
                rightRect.centerY() - (rightIcon.getHeight() >> 1), paint);
        paint.setAlpha(alpha);
    }

    /**
     * Lays out and paints the whole bar: background, icons and buttons first, then the text
     * through drawTextLine or drawCandidates. bounds is a fresh rect that is narrowed step by step
     * into the text area.
     */
    private final void drawBar(Canvas main, String totalText) {
        final Rect bounds = new Rect(0, 0, AppState.barWidth, AppState.barHeight);
        int textWidth = (int) (paint.measureText(totalText) + (AppState.padding << 1));
        final int height = expanded ? getExpandedHeight() : 0;

        // Multi-line view: the background spans the full bar width below the header strip, and
        // text wider than the area left of the buttons is marked as not fitting.
        if (keyState.composing && AppState.stateFlags[45]) {
            final int realWidth = getAvailableWidth();

            if (textWidth > realWidth) {
                fitsWidth = false;
                textWidth = realWidth;
            } else {
                fitsWidth = true;
            }

            bounds.top = height;
        } else {
            // Single-line view: a strip one text row plus padding high at the bottom of the bar,
            // as wide as the text plus room for the mode icon, capped at the bar span; when
            // capped, the right edge stays at the full bar width.
            bounds.top = bounds.bottom - textSize - (AppState.padding << 1);

            int width = 0;

            if (keyState.composing && (modeColor != 0)) {
                width = textWidth + modeIcon.getWidth() + AppState.padding;
            } else {
                width = textWidth;
            }

            if (width > (AppState.barRight - AppState.barLeft)) {
                width = AppState.barRight - AppState.barLeft;
                fitsWidth = false;
            } else {
                bounds.right = width;
                fitsWidth = true;
            }

            if (keyState.composing && (modeColor != 0)) {
                bounds.right -= getIconMargin() + AppState.padding;
            }
        }

        // The background reaches a further 10 density-scaled pixels to the right.
        bounds.right += AppState.density * 5.0f * 2.0f;

        // A zero fillColor lets the skin entry paint the background; otherwise a plain fill gets a
        // one pixel border, drawn on a rect shrunk by one so the stroke stays inside, then
        // restored.
        if (fillColor == 0) {
            if (colorScheme != null) {
                colorScheme.draw(main, paint, bounds, false, (byte) 0);
            }
        } else {
            paint.setColor(fillColor);
            paint.setStyle(Paint.Style.FILL);
            main.drawRect(bounds, paint);

            bounds.right -= 1;
            bounds.bottom -= 1;
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(borderColor);
            main.drawRect(bounds, paint);
            paint.setStyle(Paint.Style.FILL);
            bounds.right += 1;
            bounds.bottom += 1;
        }

        if (keyState.composing) {
            if (!AppState.stateFlags[45]) {
                if (modeColor != 0) {
                    // The mode icon sits getIconTop above the strip's top, over its shadow bitmap,
                    // and is drawn at half alpha while pressed.
                    final int modeTop = bounds.top - getIconTop();
                    final int modeLeft = bounds.right + getIconMargin() - modeIcon.getWidth();

                    paint.setColor(fillColor);
                    main.drawBitmap(shadowIcon, modeLeft, modeTop, paint);

                    paint.setColor(modeColor);

                    final int paintAlpha = paint.getAlpha();

                    if (pressedButton == 1) {
                        paint.setAlpha(127);
                    }

                    main.drawBitmap(modeIcon, modeLeft, modeTop, paint);

                    if (pressedButton == 1) {
                        paint.setAlpha(paintAlpha);
                    }
                }
            } else {
                // The collapse icon sits in the header strip at the right edge, over expandIcon,
                // and dims while pressed.
                if (expanded) {
                    paint.setColor(fillColor);
                    main.drawBitmap(expandIcon, AppState.barWidth - expandIcon.getWidth(), height - expandIcon.getHeight(), paint);

                    paint.setColor(accentColor);

                    int alpha = 255;
                    alpha = paint.getAlpha();

                    if (pressedButton == 2) {
                        paint.setAlpha(127);
                    }

                    main.drawBitmap(collapseIcon, AppState.barWidth - expandIcon.getWidth() + getIconGap(), height - expandIcon
                            .getHeight(), paint);

                    if (pressedButton == 2) {
                        paint.setAlpha(alpha);
                    }
                }

                drawModeButtons(main, totalText);
            }
        }

        // Text is drawn only when init found a text color; each branch narrows the rect to the
        // text area: below the arrow row in the multi-line view, left of the mode icon, or inside
        // the padding.
        if (accentColor != 0) {
            if (keyState.composing && AppState.stateFlags[45]) {
                bounds.top = height + arrowIcon.getHeight();
                bounds.right = textWidth - AppState.padding;
            } else if (keyState.composing && (modeColor != 0)) {
                bounds.right += getIconMargin() - modeIcon.getWidth();
            } else {
                bounds.right -= AppState.padding;
            }

            bounds.left += AppState.density * 5.0f;

            paint.setAntiAlias(true);
            paint.setColor(accentColor);
            paint.setTextAlign(Paint.Align.LEFT);

            // Both are rebuilt by the drawing below, scrollOffset by drawTextLine and cursorRect
            // by drawCandidates, so values from an earlier layout do not reach touch handling.
            scrollOffset = 0;
            cursorRect = null;

            if (keyState.composing && AppState.stateFlags[45]) {
                drawCandidates(main, bounds, totalText, height);
            } else {
                drawTextLine(main, bounds, totalText);
            }
        }
    }

    /**
     * Compute max lines for full-height, multi-line view.
     */
    private final int computeMaxLines() {
        // Starts at 3 rows on tall layouts and 2 otherwise, and drops rows until the bar offset,
        // the header strip and one row more than the count fit on screen, stopping at 1. Example:
        // offset 400, lineHeight 60, header 29, screen 600, tall layout: 669 and 609 are too high,
        // so the result is 1.
        int maxLines = AppState.tallLayout ? 3 : 2;
        final int baseHeight = imeController.getBarOffset();
        int decLines = getExpandedHeight();

        while (maxLines > 1) {
            final int requiredHeight = baseHeight + (lineHeight * (maxLines + 1)) + decLines;

            if (requiredHeight <= AppState.screenHeight) {
                break;
            }

            maxLines--;
        }

        // Records whether the chosen count fits along with the header strip; in the example above
        // 549 fits, so expanded is true.
        expanded = (baseHeight + (lineHeight * (maxLines + 1)) + decLines) <= AppState.screenHeight;

        return maxLines;
    }

    /**
     * Margin beside the mode icon in pixels, by density bucket.
     */
    private final int getIconMargin() {
        if (AppState.density >= 2.0f) {
            return 11;
        } else if (AppState.density >= 1.5f) {
            return 7;
        } else if (AppState.density >= 1.0f) {
            return 5;
        } else {
            return 3;
        }
    }

    /**
     * Offset of the mode icon above the strip, by density.
     */
    private final int getIconTop() {
        if (AppState.density >= 2.0f) {
            return 8;
        } else if (AppState.density >= 1.5f) {
            return 5;
        } else if (AppState.density >= 1.0f) {
            return 3;
        } else {
            return 3;
        }
    }

    /**
     * Horizontal offset of the collapse icon within the header area, by density.
     */
    private final int getIconGap() {
        if (AppState.density >= 2.0f) {
            return 23;
        } else if (AppState.density >= 1.5f) {
            return 17;
        } else if (AppState.density >= 1.0f) {
            return 11;
        } else {
            return 9;
        }
    }

    /**
     * Height of the header strip by density, never less than expandIcon's height, so init must
     * have loaded expandIcon first.
     */
    private final int getExpandedHeight() {
        int height = 0;

        if (AppState.density >= 2.0f) {
            height = 57;
        } else if (AppState.density >= 1.5f) {
            height = 44;
        } else if (AppState.density >= 1.0f) {
            height = 29;
        } else {
            height = 22;
        }

        return Math.max(height, expandIcon.getHeight());
    }

    /**
     * Width of the collapse tap area by density, at least expandIcon's width.
     */
    private final int getExpandButtonWidth() {
        int width = 0;

        if (AppState.density >= 2.0f) {
            width = 122;
        } else if (AppState.density >= 1.5f) {
            width = 92;
        } else if (AppState.density >= 1.0f) {
            width = 62;
        } else {
            width = 46;
        }

        return Math.max(width, expandIcon.getWidth());
    }

    /**
     * Counts rows the same way drawCandidates does; one row gets a shorter button, more rows a
     * taller one, and no rows gives 0.
     */
    private final int getButtonHeight() {
        int rows = expanded ? ((AppState.barHeight - getExpandedHeight()) / lineHeight) : (AppState.barHeight / lineHeight);

        if (rows > 0) {
            if (AppState.density >= 2.0f) {
                return rows == 1 ? 57 : 81;
            } else if (AppState.density >= 1.5f) {
                return rows == 1 ? 44 : 62;
            } else if (AppState.density >= 1.0f) {
                return rows == 1 ? 29 : 41;
            } else {
                return rows == 1 ? 22 : 31;
            }
        } else {
            return 0;
        }
    }

    /**
     * Width of the whole step button pair by density; each half gets half of it.
     */
    private final int getButtonWidth() {
        if (AppState.density >= 2.0f) {
            return 122;
        } else if (AppState.density >= 1.5f) {
            return 92;
        } else if (AppState.density >= 1.0f) {
            return 62;
        } else {
            return 46;
        }
    }

    /**
     * Text width left in the multi-line view: bar span minus the buttons and padding on both
     * sides. Example: span 1280, density 1.5 and padding 6 give 1280 - 92 - 12 = 1176.
     */
    private final int getAvailableWidth() {
        return AppState.barRight - AppState.barLeft - getButtonWidth() - (AppState.padding << 1);
    }

    /**
     * Passes a cursor change to the controller only while the editor has composing text, then
     * refreshes it.
     */
    private final void syncCursor() {
        if (imeController.editorState.hasComposing()) {
            imeController.handleAction(4);
            imeController.update();
        }
    }

    /**
     * Schedule a window update on the main queue.
     */
    private final void scheduleRedraw() {
        // run checks pendingUpdate first, so this posted call resizes the popup window to the new
        // bar size instead of blinking.
        pendingUpdate = true;
        post(this);
    }

    private final void startRepeat() {
        // Holding a step button starts a repeat: run fires 600 ms later and turns the hold into
        // repeated steps once more than 600 ms have passed since pressTime.
        if (keyState.composing && AppState.stateFlags[45]) {
            pressTime = System.currentTimeMillis();

            postDelayed(this, 600);
        }
    }

    /**
     * Paints the bar for the current composing text, leaves the multi-line view when there is no
     * text or the skin bitmaps were never loaded, and keeps the blink tick going.
     */
    @Override
    public final void draw(Canvas canvas) {
        keyState.needsRefresh = false;

        String text = keyState.getComposingText(true);

        // No text, or composing without the bitmaps from init, forces single-line mode and draws
        // nothing.
        if ((text == null) || (text.length() == 0)) {
            AppState.stateFlags[45] = false;
        } else {
            if ((keyState.composing) && (null == modeIcon)) {
                AppState.stateFlags[45] = false;
            } else {
                drawBar(canvas, text);
                // Under the TV key navigator's event mode 1, showing the multi-line view also
                // enters its help mode unless its mode is already 2.
                if (TvKeyNavigator.getInstance(imeController.imeService).getEventMode() == 1
                        && AppState.stateFlags[45]
                        && TvKeyNavigator.getInstance(imeController.imeService).getMode() != 2) {
                    TvKeyNavigator.getInstance(imeController.imeService).enterHelpMode();
                }
                // Repeated posts collapse into one, since run removes pending posts of this view
                // before it reposts.
                if (AppState.stateFlags[45] && keyState.composing && pressTime == 0) {
                    postDelayed(this, 600);
                }
            }
        }
    }

    /**
     * Collapse and exit multiple-candidates view.
     */
    public final void exit() {
        // The text is read before the mode changes, since updateHeight then recomputes the
        // single-line height.
        final String prevText = keyState.getComposingText(true);
        AppState.stateFlags[45] = false;

        updateHeight();

        // The cursor goes to the end of the text: the non-space count turned back into a character
        // index.
        keyState.cursorPos = keyState.countNonSpace(prevText, prevText.length());
        keyState.cursorPos = keyState.toCharIndex(keyState.cursorPos);

        invalidate();
        // Both redraw the view and resize the popup to the smaller height.
        scheduleRedraw();
        AppState.sendByteEvent((byte) 18, (byte) 9, (byte) 4);
    }

    /**
     * Returns the X coordinate to click for the given target.
     *
     * @param which
     *            of the buttons
     * @return X
     */
    public final int getClickX(byte which) {
        // Only target 0 is known and any other returns 0; in the multi-line view it lies just left
        // of the button area, otherwise past the text by two mode icon widths.
        int rc = 0;
        switch (which) {
            case 0:
                String composingText = keyState.getComposingText(true);
                final int width = (int) paint.measureText(composingText);

                rc = AppState.stateFlags[45] ? getAvailableWidth() - AppState.padding : width
                        + (2 * modeIcon.getWidth());
                break;
        }

        return rc;
    }

    /**
     * Returns the Y coordinate to click for the given target.
     *
     * @param which
     *            of the buttons
     * @return Y
     */
    public final int getClickY(byte which) {
        // Middle of the bar for target 0, else 0.
        int rc = 0;
        switch (which) {
            case 0:
                rc = AppState.barHeight >> 1;
                break;
        }
        return rc;
    }

    /**
     * Moves the cursor one step back unless it is at the floor: 0, or the committed character
     * index when there is undo history. Returns whether it moved, which run uses to speed up
     * repeats.
     */
    public final boolean handleLeftArrow() {
        boolean result = false;
        int committed = keyState.isUndoEmpty() ? 0 : keyState.getCursorCharIndex();

        result = keyState.cursorPos > committed;

        if (result) {
            keyState.cursorPos--;
            syncCursor();
            invalidate();
            AppState.sendByteEvent((byte) 18, (byte) 12, (byte) keyState.cursorPos);
        }

        return result;
    }

    /**
     * Moves the cursor one step forward unless it is at the end of the text, found as the
     * non-space count converted back to a character index; returns whether it moved.
     */
    public final boolean handleRightArrow() {
        String text = keyState.getComposingText(true);
        int displayed = keyState.countNonSpace(text, text.length());
        int displayedTrue = keyState.toCharIndex(displayed);
        boolean result = false;

        result = keyState.cursorPos < displayedTrue;

        if (result) {
            keyState.cursorPos++;
            syncCursor();
            invalidate();
            AppState.sendByteEvent((byte) 18, (byte) 13, (byte) keyState.cursorPos);
        }

        return result;
    }

    /**
     * Loads sizes, colors and bitmaps from the current skin; with no panel data it returns and
     * leaves everything as it was.
     */
    public final void init() {
        auxData = AppState.imePanels;
        if (auxData == null) {
            return;
        }
        // mark for invalidation
        keyState.needsRefresh = true;
        keyState.disableComposing();
        // thouching is true when the skin mode is above 1 and the theme image has flag 256; it
        // takes accent, fill and border colors from the theme image and drops colorScheme.
        boolean thouching = ThemeRenderer.skinMode > 1 && ThemeRenderer.themeImage.hasFlag(256) ? true
                : false;
        ColorScheme cs = ThemeRenderer.skinLoader.getEntry(auxData.textStyleId);
        if (cs != null) {
            baseTextSize = cs.size;
            textSize = baseTextSize;
            // Default row height is the text size plus padding on both sides.
            lineHeight = baseTextSize + (AppState.padding << 1);

            if (keyState.composing) {
                // Bitmaps are reloaded only when the skin returns a different arrow bitmap,
                // compared by identity, so repeated init calls on the same skin keep the decoded
                // nine-patches.
                if ((arrowIcon == null) || (arrowIcon != ThemeRenderer.getAlphaBitmap((byte) 24))) {
                    arrowIcon = ThemeRenderer.getAlphaBitmap((byte) 24);
                    expandIcon = ThemeRenderer.getAlphaBitmap((byte) 22);
                    shadowIcon = ThemeRenderer.getAlphaBitmap((byte) 21);
                    collapseIcon = ThemeRenderer.getAlphaBitmap((byte) 20);
                    modeIcon = ThemeRenderer.getAlphaBitmap((byte) 19);
                    final Bitmap cursor = BitmapFactory.decodeResource(getResources(),
                            R.drawable.inputbar_rollback_back);
                    final byte[] chunk = cursor.getNinePatchChunk();
                    cursorPatch = new NinePatch(cursor, chunk, null);
                    rightIcon = ThemeRenderer.getAlphaBitmap((byte) 5);
                    leftIcon = ThemeRenderer.getAlphaBitmap((byte) 6);
                    // nine-patches
                    Bitmap normalArrow = BitmapFactory.decodeResource(getResources(),
                            R.drawable.inputbar_arrow_normal);
                    arrowNormal = new NinePatch(normalArrow, normalArrow.getNinePatchChunk(), null);
                    Bitmap pressedArrow = BitmapFactory.decodeResource(getResources(),
                            R.drawable.inputbar_arrow_pressed);
                    arrowPressed = new NinePatch(pressedArrow, pressedArrow.getNinePatchChunk(), null);
                }

                if (arrowIcon != null) {
                    // Composing rows hold 1.3 times the text, the arrow icon above it and three
                    // paddings. Example: text 20, arrow 12 and padding 4 give 26 + 12 + 12 = 50.
                    lineHeight = (int) (baseTextSize * 1.3f) + arrowIcon.getHeight() + (AppState.padding * 3);
                }
            }

            if (thouching) {
                accentColor = ThemeRenderer.themeImage.inputAccentColor;
                fillColor = ThemeRenderer.themeImage.inputFillColor;
                borderColor = ThemeRenderer.themeImage.inputBorderColor;

                if (ImeSettings.nightMode) {
                    accentColor = ColorScheme.darken(accentColor);
                    fillColor = ColorScheme.darken(fillColor);
                    borderColor = ColorScheme.darken(borderColor);
                }
            } else {
                accentColor = cs.layerColor;
            }

            paint.setTextSize(textSize);
            // width of the ellipsis plus one pixel
            ellipsisWidth = (byte) (1 + paint.measureText(".."));
        } else {
            // Without a text style entry accentColor is 0, which makes drawBar skip all text.
            accentColor = 0;
        }

        // With thouching the background is drawn from fillColor alone; otherwise the background
        // skin entry gives fill and border, or both become 0 when it is missing.
        if (thouching) {
            colorScheme = null;
        } else {
            colorScheme = ThemeRenderer.skinLoader.getEntry(auxData.backgroundStyleId);

            if (colorScheme != null) {
                fillColor = colorScheme.layerColor;
                borderColor = colorScheme.layerColor_shadow;
            } else {
                fillColor = 0;
                borderColor = 0;
            }
        }

        // Text before the split point gets a color derived from the fill color.
        textColor = ThemeRenderer.toColorIndex(fillColor);
        highlightColor = 0xffffffff;
        backgroundColor = 0;

        // Mode icon tint: none without an entry or with a zero layer color, accentColor when the
        // entry is the text style itself or thouching holds, else the entry's own layer color.
        ColorScheme modeColorScheme = ThemeRenderer.skinLoader.getEntry(auxData.cachedValue);
        if (modeColorScheme == null) {
            modeColor = 0;
        } else if (auxData.cachedValue == auxData.textStyleId) {
            modeColor = accentColor;
        } else if (modeColorScheme.layerColor == 0) {
            modeColor = 0;
        } else if (thouching) {
            modeColor = accentColor;
        } else {
            modeColor = modeColorScheme.layerColor;
        }

        // Height is rebuilt later by updateHeight; width spans the bar limits.
        AppState.barHeight = 0;
        AppState.barWidth = (short) (AppState.barRight - AppState.barLeft);
    }

    /**
     * ACTION_DOWN picks pressedButton from the touch point and ACTION_UP acts on it. Touches are
     * ignored unless composing, and other actions pass through with the superclass result.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        boolean rc = super.onTouchEvent(event);

        if (!keyState.composing) {
            return rc;
        }

        String text = keyState.getComposingText(true);
        int index = 0;

        final int x = (int) event.getX();
        final int y = (int) event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // In the multi-line view the step columns, the highlighted segment and the
                // collapse area are checked in that order; a step column also starts the hold
                // repeat.
                if (AppState.stateFlags[45]) {
                    // arrow, cursor and collapse buttons
                    if ((rightHoldRect != null) && rightHoldRect.contains(x, y)) {
                        pressedButton = 3;
                        invalidate();
                        startRepeat();
                        break;
                    } else if ((leftHoldRect != null) && leftHoldRect.contains(x, y)) {
                        pressedButton = 4;
                        invalidate();
                        startRepeat();
                        break;
                    } else if ((cursorRect != null) && cursorRect.contains(x, y)) {
                        pressedButton = 5;
                        invalidate();
                        break;
                    } else if (expanded && (x >= (AppState.barWidth - getExpandButtonWidth()) && (x <= AppState.barWidth) && (y >= 0) && (y <= getExpandedHeight()))) {
                        pressedButton = 2;
                        invalidate();
                        break;
                    }
                }

                // A tap past the text and mode icon area, or in the button column, sets
                // pressedButton 0 so ACTION_UP does nothing.
                if (fitsWidth) {
                    final int width = (int) paint.measureText(text);

                    if (x >= (AppState.stateFlags[45] ? getAvailableWidth() - AppState.padding : width + (modeIcon.getWidth() * 3))) {
                        pressedButton = 0;
                        break;
                    }
                } else if (AppState.stateFlags[45]) {
                    // Row under the tap, counted from 1 below the header strip and at least 1; a
                    // row beyond candidates is ignored. Example: lineHeight 50, no header and y
                    // 120 give row 3.
                    index = (int) Math.ceil((double) (y - (expanded ? getExpandedHeight() : 0)) / lineHeight);
                    index = index <= 0 ? 1 : index;

                    if ((candidates == null) || (candidates.size() < index)) {
                        pressedButton = 0;
                        break;
                    }

                    final int realWidth = (int) paint.measureText((String) candidates.get(index - 1));
                    if (x >= getAvailableWidth() - AppState.padding) {
                        pressedButton = 0;
                        break;
                    }
                } else if (scrollOffset > 0) {
                    // When leading text is hidden, a tap on the '..' mark is ignored.
                    final Rect leftButton = new Rect(0, 0, (int) paint.measureText(".."), AppState.barHeight);

                    if (leftButton.contains(x, y)) {
                        pressedButton = 0;
                        break;
                    }
                }

                // Any other tap counts as a tap on the text.
                pressedButton = 1;
                invalidate();

                break;
            case MotionEvent.ACTION_UP:
                // pressTime of -1 means run already repeated the step during the hold, so the
                // single step on release is skipped.
                final byte temp = pressedButton;
                pressedButton = 0;
                final boolean longTap = (pressTime == -1);
                pressTime = 0;

                switch (temp) {
                    case 1:
                        // move the cursor and open the full-height view
                        final int oldCursor = keyState.cursorPos;
                        final int committed = keyState.isUndoEmpty() ? 0
                                : keyState.getCursorCharIndex();

                        if (fitsWidth) {
                            int width = (int) paint.measureText(text);

                            if (x >= (AppState.stateFlags[45] ? getAvailableWidth() - AppState.padding
                                    : width + (modeIcon.getWidth() * 3))) {
                                invalidate();
                                break;
                            }

                            // Characters are scanned from the end, taking each width off the text
                            // width until the running left edge is at or left of the tap, and the
                            // cursor goes before that character. Example: 'abc' at 10 pixels each
                            // with x 14: after 'c' the edge is 20, after 'b' 10, so the cursor
                            // lands before 'b'.
                            if (x < width) {
                                // find cursor
                                for (index = 0; index < text.length(); index++) {
                                    final int counter = text.length() - 1 - index;
                                    final char c = text.charAt(counter);

                                    width -= paint.measureText(String.valueOf(c));

                                    if ((x >= width) || (index == (text.length() - 1))) {
                                        keyState.cursorPos = keyState.countNonSpace(text, counter);
                                        keyState.cursorPos = keyState.toCharIndex(keyState.cursorPos);
                                        break;
                                    }
                                }
                            } else {
                                // A tap right of the text puts the cursor at the end.
                                keyState.cursorPos = keyState.countNonSpace(text, text.length());
                                keyState.cursorPos = keyState.toCharIndex(keyState.cursorPos);
                            }
                        } else if (AppState.stateFlags[45]) {
                            int realIndex;
                            int counter = 0;
                            int j = 0;

                            // Same row lookup as on ACTION_DOWN, clamped to the rows that exist;
                            // counter becomes the non-space count of all earlier rows.
                            index = (int) Math.ceil((double) (y - (expanded ? getExpandedHeight() : 0))
                                    / lineHeight);

                            if (index <= 0) {
                                index = 1;
                            } else if (index > candidates.size()) {
                                index = candidates.size();
                            }

                            for (j = 0; j < (index - 1); j++) {
                                counter += keyState.countNonSpace((String) candidates.get(j),
                                        ((String) candidates.get(j)).length());
                            }

                            int width = 0;
                            realIndex = 0;
                            width = (int) paint.measureText((String) candidates.get(index - 1));

                            if (x >= (getAvailableWidth() - AppState.padding)) {
                                invalidate();
                                break;
                            }

                            // Same backward scan inside the tapped row; when no character matches,
                            // the cursor goes to the row start, and a tap past the row end puts it
                            // at the row end.
                            if (x < width) {
                                // find cursor position
                                for (j = 0; j < ((String) candidates.get(index - 1)).length(); j++) {
                                    final int temper = ((String) candidates.get(index - 1)).length() - 1 - j;
                                    final char cell = ((String) candidates.get(index - 1))
                                            .charAt(temper);
                                    width -= paint.measureText(String.valueOf(cell));

                                    if (x >= width) {
                                        realIndex = keyState
                                                .countNonSpace((String) candidates.get(index - 1), temper);
                                        break;
                                    }
                                }

                                int realIndexTrue = counter + realIndex;
                                realIndexTrue = keyState.toCharIndex(realIndexTrue);
                                keyState.cursorPos = realIndexTrue;
                            } else {
                                keyState.cursorPos = keyState.toCharIndex(counter
                                        + keyState.countNonSpace((String) candidates.get(index - 1),
                                                ((String) candidates.get(index - 1)).length()));
                            }
                        } else {
                            // Trimmed single line: the '..' mark is skipped and the visible part
                            // starts at character scrollOffset.
                            final Rect button = new Rect(0, 0, (int) paint.measureText(".."), AppState.barHeight);

                            if ((scrollOffset > 0) && button.contains(x, y)) {
                                invalidate();
                                break;
                            }

                            int i = 0;
                            // Characters are walked forward from the mark's width; the cursor goes
                            // before the first character whose right edge passes the tap, or to
                            // the end when none does.
                            int start = scrollOffset > 0 ? (int) paint.measureText("..") : 0;
                            String toMeasure = scrollOffset > 0 ? text.substring(scrollOffset) : text;

                            keyState.cursorPos = (scrollOffset > 0) ? keyState.countNonSpace(text,
                                    scrollOffset) : 0;

                            while (i < toMeasure.length()) {
                                final char c = toMeasure.charAt(i);

                                start += paint.measureText(String.valueOf(c));

                                if (x < start) {
                                    keyState.cursorPos += keyState.countNonSpace(toMeasure, i);
                                    break;
                                }

                                i++;
                            }

                            if (i == toMeasure.length()) {
                                keyState.cursorPos += keyState.countNonSpace(toMeasure,
                                        toMeasure.length());
                            }

                            keyState.cursorPos = keyState.toCharIndex(keyState.cursorPos);
                        }

                        // Clamp to the committed part, as handleLeftArrow does.
                        if (keyState.cursorPos < committed) {
                            keyState.cursorPos = committed;
                        }

                        if (oldCursor != keyState.cursorPos) {
                            AppState.sendByteEvent((byte) 18, (byte) 14, (byte) keyState.cursorPos);
                            syncCursor();
                        }

                        // A tap on the bar in single-line mode opens the multi-line view and
                        // recomputes its height.
                        if (!AppState.stateFlags[45]) {
                            AppState.stateFlags[45] = true;
                            updateHeight();
                            invalidate();
                            scheduleRedraw();
                            AppState.sendByteEvent((byte) 18, (byte) 9, (byte) 2);
                            syncCursor();
                        } else {
                            invalidate();
                        }

                        break;
                    case 2:
                        exit();
                        break;
                    case 3: // right
                        if (!longTap) {
                            handleRightArrow();
                        }

                        invalidate();
                        break;
                    case 4: // left
                        if (!longTap) {
                            handleLeftArrow();
                        }

                        invalidate();
                        break;
                    // Tapping the highlighted segment undoes it, clears the candidate selection,
                    // feeds an empty key to the controller and rebuilds the height and window.
                    case 5: // cursor
                        // UNDO
                        keyState.undoSegment();
                        AppState.sendByteEvent((byte) 18, (byte) 9, (byte) 1);
                        AppState.selectedCandidate = 0;
                        imeController.inputKey((ImeInputState) null);
                        imeController.update();
                        syncCursor();
                        updateHeight();
                        invalidate();
                        scheduleRedraw();
                        break;
                }
                break;
            default:
                return rc;
        }

        // Down and up events are consumed whenever composing.
        return true;
    }

    /**
     * After scheduleRedraw it resizes the popup window to the bar bounds in AppState; otherwise it
     * is the blink and hold-repeat tick of the multi-line view.
     */
    @Override
    public final void run() {
        if (pendingUpdate) {
            if ((imeController != null) && (imeController.popupWindow != null)) {
                imeController.popupWindow.update(AppState.barLeft, imeController.getBarOffset(), AppState.barWidth,
                        AppState.barHeight);
            }

            pendingUpdate = false;
        } else {
            // Drops any other pending posts so only one tick stays queued.
            removeCallbacks(this);

            // cursor blink
            if (AppState.stateFlags[45] && keyState.composing) {
                cursorBlink = !cursorBlink;

                // long press simulation
                boolean movedCursor = false;

                // A hold turns into a repeat once more than 600 ms have passed since pressTime; -1
                // then marks the repeat for later ticks and for ACTION_UP.
                if ((pressTime == -1)
                        || ((pressTime > 0) && (System.currentTimeMillis() - pressTime > 600))) {
                    pressTime = -1;

                    if (pressedButton == 3) {
                        movedCursor = handleRightArrow();
                    } else if (pressedButton == 4) {
                        movedCursor = handleLeftArrow();
                    }
                }

                int rate = 600;

                // When a step moved the cursor the arrow handler already invalidated and the next
                // tick comes after 200 ms; otherwise only the cursor area is redrawn, or the whole
                // view before the first cursor draw.
                if (!movedCursor) {
                    if (cursorBounds != null) {
                        invalidate(cursorBounds);
                    } else {
                        invalidate();
                    }
                } else {
                    rate = 200;
                }

                // Ticks stop once the multi-line view closes or composing ends, since nothing
                // reposts them.
                postDelayed(this, rate);
            }
        }
    }

    /**
     * Recompute the bar height; returns whether it changed.
     */
    public final boolean updateHeight() {
        // The old height is kept to report whether it changed.
        final int oldHeight = AppState.barHeight;
        final String text = keyState.getComposingText(true);
        boolean changed = false;

        // No text means zero height and no rows.
        if ((text == null) || (text.length() == 0)) {
            AppState.barHeight = 0;

            if (candidates != null) {
                candidates.clear();
            }
        } else {
            // The multi-line view starts at 1.3 times the base text size.
            textSize = (AppState.stateFlags[45] && keyState.composing) ? (int) (baseTextSize * 1.3f)
                    : baseTextSize;

            paint.setTextSize(textSize);

            if (keyState.composing && AppState.stateFlags[45]) {
                boolean shorter = false;
                // maxLines and expanded are fixed once here; the loop below only lowers the text
                // size.
                int maxLines = computeMaxLines();
                final int width = getAvailableWidth();

                if (candidates == null) {
                    candidates = new ArrayList();
                }

                shrink:
                do {
                    // Each shrinking pass takes off a tenth of the base size, at least 1. Example:
                    // base 20 starts at 26 and tries 24, 22 and so on; base 8 steps by 1.
                    if (shorter) {
                        // shrink text size
                        final int decrease = Math.max(1, (int) (baseTextSize * 0.1f));

                        textSize -= decrease;

                        // When the size runs out the view falls back to single-line mode, one row
                        // high with the cursor at the end, and returns early.
                        if (textSize <= 0) {
                            AppState.stateFlags[45] = false;
                            AppState.barHeight = (short) lineHeight;
                            textSize = baseTextSize;
                            paint.setTextSize(textSize);
                            keyState.cursorPos = keyState.countNonSpace(text, text
                                    .length());
                            keyState.cursorPos = keyState.toCharIndex(keyState.cursorPos);
                            changed = oldHeight != lineHeight;

                            if (changed && (imeController.editorState.inputMode == 4)
                                    && (imeController.imeService != null)
                                    && (imeController.imeService.softKeyboard != null)) {
                                imeController.imeService.softKeyboard.resizeHandView();
                            }

                            return changed;
                        }

                        paint.setTextSize(textSize);
                        shorter = false;
                    }

                    int real = (int) paint.measureText(text);
                    // If the whole text is wider than maxLines full rows, shrink without wrapping.
                    if (real > (width * maxLines)) {
                        shorter = true;
                        continue;
                    }

                    candidates.clear();
                    AppState.barHeight = 0;

                    final StringBuffer buffer = new StringBuffer(text);
                    // Wrapping tracks the current segment's start, which counts down as characters
                    // move into rows.
                    int currentWordOffset = keyState.getPrevSegmentWidth();
                    final int realIndex = keyState.getLastTextWidth();

                    // Rows are cut while the rest, plus padding, is wider than the available
                    // width.
                    while (((int) paint.measureText(buffer.toString()) + (AppState.padding << 1)) > width) {
                        final StringBuffer result = new StringBuffer();

                        // padding on both sides
                        int measured = AppState.padding << 1;

                        while (buffer.length() > 0) {
                            // When the segment starts at the head of the buffer it moves as a
                            // whole so it never breaks across rows, starting a new row if it does
                            // not fit on this one; if it cannot fit even alone, the text size is
                            // shrunk.
                            if (currentWordOffset == 0) {
                                String tempString = buffer.substring(currentWordOffset,
                                        realIndex);
                                int tempWidth = (int) paint.measureText(tempString);

                                if (tempWidth + (AppState.padding << 1) > width) {
                                    shorter = true;
                                    continue shrink;
                                }

                                measured += tempWidth;

                                if (measured > width) {
                                    break;
                                }

                                result.append(tempString);
                                buffer.delete(currentWordOffset, realIndex);
                            }

                            // Otherwise characters move one by one until the next one would
                            // overflow.
                            final char c = buffer.charAt(0);

                            measured += (int) paint.measureText(String.valueOf(c));

                            if (measured > width) {
                                break;
                            }

                            result.append(c);
                            buffer.deleteCharAt(0);
                            currentWordOffset -= 1;
                        }

                        candidates.add(result.toString());
                        AppState.barHeight += lineHeight;
                    }

                    // The remainder becomes the last row.
                    if (buffer.length() >= 0) {
                        candidates.add(buffer.toString());
                        AppState.barHeight += lineHeight;
                    }

                    // Too many rows shrinks the text and wraps again.
                    if (candidates.size() > maxLines) {
                        shorter = true;
                    }
                } while (shorter);

                // The header strip adds to the height when there is room for it.
                if (expanded) {
                    AppState.barHeight += getExpandedHeight();
                }
            } else {
                // The single-line view is one row high.
                AppState.barHeight = (short) lineHeight;
            }
        }

        changed = oldHeight != AppState.barHeight;

        // A height change also resizes the soft keyboard's hand view while the input mode is 4.
        if (changed && (imeController.editorState.inputMode == 4)
                && (imeController.imeService != null) && (imeController.imeService.softKeyboard != null)) {
            imeController.imeService.softKeyboard.resizeHandView();
        }

        return changed;
    }
}
