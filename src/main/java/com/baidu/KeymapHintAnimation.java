/*
 * Plays a one-time guide over the keyboard that dims the input area except a target, then animates
 * a highlight, an approaching finger, a tap ripple, an arrow and a hint bubble around it. hintType
 * selects the target: 0 is a key found by code, 1 is a digit key, 2 is part of the candidate bar.
 * onDraw recomputes the target each frame, runs the phases by the frame counter and reschedules
 * itself every 60 ms. When the counter passes totalFrames for the first time, or no target is
 * found, it posts itself so run dismisses the popup. The drawing helpers share the canvas, paint,
 * anchor and finger fields set during the same frame.
 */
package com.baidu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.baidu.input.ime.PlayerState;
import com.baidu.input.ime.editor.KeymapPopupView;
import com.baidu.input.ime.keymap.KeymapTouchHandler;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.AssetFiles;
import com.baidu.input_baidutv.R;

public final class KeymapHintAnimation extends PopupOverlay implements Runnable {

    /**
     * A quarter of the smaller screen side, computed once at class load; the finger moves this far
     * upward (leftward for type 0) in moveStep equal jumps after the tap.
     */
    public static final int popupSize = Math.min(AppState.screenHeight, AppState.screenWidth) >> 2;

    /**
     * Hint strings are static, so they load once and stay shared; type 2 uses two entries, at
     * index 2 and 3.
     */
    private static String[] hints;

    /**
     * Static and never cleared by onHidden, so both arrow bitmaps are decoded at most once per
     * process.
     */
    private static Bitmap arrowBitmap1;

    private static Bitmap arrowBitmap2;

    /**
     * Per instance, cleared on hide and decoded again by setup.
     */
    private Bitmap fingerBitmap;

    private NinePatch bubbleBackground;

    /**
     * Set at the start of each onDraw so the private helpers draw on the frame's canvas.
     */
    private Canvas canvas;

    /**
     * Reassigned by several helpers; drawArrow only changes its alpha, so it uses whatever paint
     * the last helper created in the same frame.
     */
    private Paint paint;

    private int candidateHeight;

    private Rect targetRect;

    /**
     * Time of the latest touch-down; the one-second guard for type 0 compares it with startTime.
     */
    private long lastTouchTime;

    private long startTime;

    /**
     * Screen height not covered by the canvas clip, subtracted from the screen-based coordinates
     * below.
     */
    private int hiddenHeight;

    /**
     * Top of the candidate area in screen terms; the type 2 arrow and the type 1 key label are
     * placed from it.
     */
    private int baseY;

    /**
     * Arrow top-left, also read by drawHintText for type 2 text placement.
     */
    private int arrowX2;
    private int arrowY;
    private int tapSize;
    /**
     * Frame thresholds: frames before pauseFrames show the border, the next showFrames frames
     * slide the finger in, and after totalFrames the loop ends.
     */
    private int showFrames;
    private int totalFrames;
    private int pauseFrames;
    private int moveStep;

    /**
     * Passed to the popup controller's markSeen on every drawn frame.
     */
    private byte tipMode;
    private char keyLabel;

    private int fingerX;
    private int fingerY;

    /**
     * Point the finger slides toward; it also positions the arrow after the slide ends.
     */
    private int anchorX;
    private int anchorY;

    /**
     * Animation frame counter, advanced once per onDraw and reset to 0 at the end of a loop.
     */
    private int frame;
    private int strokeAlpha;
    private int arrowAlpha;
    private Bitmap arrowImage;

    /**
     * Completed loops since shown; reaching 1 ends the guide.
     */
    private int loopCount;
    /**
     * Chooses target, arrow image, texts and layout; only 0, 1 and 2 are handled.
     */
    private byte hintType;

    /**
     * @param view popup view
     */
    public KeymapHintAnimation(KeymapPopupView view) {
        super(view);
    }

    /**
     * Lazily loads images and texts; static members load once, the finger and bubble reload after
     * each hide.
     */
    @Override
    protected void setup() {
        if (hints == null)
            hints = AssetFiles.readAssetStrings(imeService, "hints");

        if (arrowBitmap1 == null) {
            arrowBitmap1 = BitmapFactory.decodeResource(
                imeService.getResources(), R.drawable.ophint_arrow1);
        }
        if (arrowBitmap2 == null) {
            arrowBitmap2 = BitmapFactory.decodeResource(
                imeService.getResources(), R.drawable.ophint_arrow2);
        }
        // load finger image
        if (fingerBitmap == null) {
            fingerBitmap = BitmapFactory.decodeResource(
                imeService.getResources(), R.drawable.ophint_finger);
        }
        // load bubble background image
        if (bubbleBackground == null) {
            // get nine-patch
            Bitmap b = BitmapFactory.decodeResource(
                imeService.getResources(), R.drawable.mod_key3);
            // The bubble is built from the alpha channel only, so it takes the paint's color when
            // drawn, which drawHintText sets to white.
            bubbleBackground = new
                NinePatch(b.extractAlpha(), b.getNinePatchChunk(), null);
        }
    }

    @Override
    protected void prepareLayout() {
    }

    @Override
    protected int measureHeight(int available) {
        return 0;
    }

    /**
     * Drops per-instance bitmaps; the static arrows and hints are kept for the next showing.
     */
    @Override
    protected void onHidden() {
        arrowImage = null;
        fingerBitmap = null;
        bubbleBackground = null;
    }

    /**
     * Types 0 and 1 use arrow 1 and type 2 arrow 2; for type 0 a rotated copy is made, leaving the
     * shared static bitmap unrotated.
     */
    @Override
    protected void onShown() {
        switch (hintType) {
        case 0:
        case 1:
            arrowImage = arrowBitmap1;
            break;
        case 2:
            arrowImage = arrowBitmap2;
            break;
        }

        Matrix matrix = new Matrix();
        if (hintType == 0 && arrowImage != null) {
            matrix.postRotate(-90.0f);
            // Rotate the bitmap
            arrowImage = Bitmap.createBitmap(arrowImage, 0, 0,
                    arrowImage.getWidth(), arrowImage.getHeight(), matrix,
                    true);
        }
        // Starts the one-second touch guard and the loop count for this showing.
        startTime = System.currentTimeMillis();
        loopCount = 0;
    }

    /**
     * A touch closes the guide, but for type 0 only once more than 1000 ms have passed since it
     * was shown.
     */
    @Override
    protected final void onTouchDown(int x, int y) {
        if (hintType == 0) {
            lastTouchTime = System.currentTimeMillis();
            // Ignore touches in the first second
            if ((lastTouchTime - startTime) > 1000) {
                AppState.keymapPopup.dismiss();
            }
        } else {
            AppState.keymapPopup.dismiss();
        }
    }

    @Override
    protected final void onTouchUp(int x, int y) {
    }

    @Override
    protected final void onTouchMove(int x, int y) {
    }

    @Override
    protected final void onDraw(Canvas c) {
        // The clip set by clipOutTarget applies only to the backdrop and is dropped by the restore
        // after it, so the border, finger, arrow and text are drawn over the target too.
        c.save();

        canvas = c;
        // A canvas clip of 1600 on a 1920-pixel screen gives hiddenHeight 320.
        hiddenHeight = AppState.screenHeight - c.getClipBounds().height();

        // Cut out target area
        if (clipOutTarget()) {

            // Set tip mode when a tip controller is present
            if (imeService.imeController.popupController != null) {
                imeService.imeController.popupController.markSeen(tipMode);
            }
            // Draw translucent backdrop
            drawBackdrop();
            // restore canvas before hint arrow drawing
            canvas.restore();

            // Draw target border
            if (frame < pauseFrames) {
                // Frame equal to pauseFrames draws neither border nor finger.
                drawTargetBorder();
            } else if (frame > pauseFrames) {
                // Draw finger
                drawFingerAnimation();
            }

            // Draw arrow image
            drawArrow();

            // draw hint text
            drawHintText();

            // increase frame
            if (frame <= totalFrames) {
                // Frames stop advancing once past totalFrames, which also stops the redraw
                // requests.
                frame++;
                // Restart the animation after a pause
                if (frame == (totalFrames + 1)) {
                    try {
                        // Holds the last frame for 480 ms on the drawing thread before restarting.
                        Thread.sleep(480);
                    } catch (InterruptedException e) {
                    }
                    frame = 0;
                    arrowAlpha = 0;
                    loopCount++;
                    // The first completed loop ends the guide; posting run lets this draw return
                    // before the popup is dismissed.
                    if (loopCount == 1) {
                        popupView.post(this);
                        return;
                    }
                }
                // About 16 frames per second while the animation runs.
                popupView.postInvalidateDelayed(60);
            }
        } else {
            // No target area, close the dialog
            popupView.post(this);
        }
    }

    /**
     * During the slide the finger is scaled and moved by computeFingerPosition; after it, with
     * moveStep above 0, each frame moves the finger a jump and draws ripple and finger.
     */
    private void drawFingerAnimation() {
        if ((frame - pauseFrames) < showFrames) {
            // On the last slide frame drawTapRipple(false) draws only when moveStep is 0, because
            // its frame test fails there.
            if (frame == (showFrames + pauseFrames - 1)) {
                drawTapRipple(false);
            }
            // Position the finger
            computeFingerPosition();
        } else {
            if (moveStep > 0) {
                // Draw tap animation ripple
                drawTapRipple(true);
                // Draw finger image
                drawFinger();
            }
        }
    }

    /**
     * Draws the unscaled finger at the position left by the slide and the jumps.
     */
    private void drawFinger() {
        // Draw finger image
        canvas.drawBitmap(fingerBitmap, fingerX, fingerY, null);
        if (hintType == 1) {
            // pop-up key label above key
            drawKeyLabel();
        }
    }

    /**
     * Pops up the digit key for type 1, using the current skin's key frame for size and background
     * and a second skin entry for text size and color; skipped on the final frame.
     */
    private void drawKeyLabel() {
        if ((hintType != 1) || (frame == totalFrames) || (targetRect == null))
            return;
        // get skin resources
        SkinConfig skinConfig = AppState.imeSkin;
        SkinResources skinLoader = ThemeRenderer.skinLoader;
        if (skinConfig != null && skinLoader != null) {
            // key background
            ColorScheme base;
            BinaryEntry binaryFile;
            // find current skin layout
            binaryFile =
                skinConfig.subConfig.getFrame(imeService.inputState.frameIndex);
            if (binaryFile != null) {
                base = skinLoader.getEntry(binaryFile.position);
                if (base != null) {
                    int left;
                    // key width
                    int keyWidth = binaryFile.offsets[0];
                    // key height
                    int keyHeight = binaryFile.offsets[1];
                    // Key background coordinates, rising with each frame.
                    left = targetRect.centerX() - (keyWidth >> 1);
                    // The key box starts one key height above baseY and rises 16 px per frame
                    // after the slide, e.g. 48 px three frames later.
                    Rect bounds = new Rect(left, baseY - keyHeight -
                            ((frame - showFrames - pauseFrames) << 4),
                            left + keyWidth,
                            baseY - keyHeight -
                            ((frame - showFrames - pauseFrames) << 4) +
                            keyHeight);
                    // Pins the box to the top edge while keeping its height, since bottom grows by
                    // the same amount top is raised.
                    if (bounds.top < 0) {
                        bounds.bottom += (0 - bounds.top);
                        bounds.top = 0;
                    }
                    paint = new Paint();
                    // Draw key
                    base.draw(canvas, paint, bounds, false, (byte) 0);
                    // Text style
                    base = ThemeRenderer.skinLoader.getEntry(binaryFile.count);
                    if (base != null) {
                        // text color
                        int textColor;
                        // text size
                        short textSize;
                        // The label baseline is the box center plus half the text size, less
                        // smallGap.
                        textSize = base.size;
                        textColor = base.layerColor;
                        // Define alignment
                        paint.setTextAlign(Paint.Align.CENTER);
                        paint.setStyle(Paint.Style.FILL);
                        paint.setAntiAlias(true);
                        paint.setTextSize(textSize);
                        paint.setColor(textColor);
                        // draw key label
                        canvas.drawText(String.valueOf(keyLabel),
                                bounds.centerX(), bounds.centerY() +
                                (textSize >> 1) - AppState.smallGap, paint);
                    }
                }
            }
        }
    }

    /**
     * Places the arrow from the anchor for types 0 and 1 and left of the target at baseY plus 12
     * dp for type 2.
     */
    private void drawArrow() {
        // Target and bitmap are ready
        if ((targetRect != null) && (arrowImage != null)) {
            switch (hintType) {
            case 0:
                arrowX2 = anchorX - arrowImage.getWidth();
                arrowY = (int) (anchorY - 2 * AppState.density);
                break;
            case 1:
                arrowX2 = anchorX - (arrowImage.getWidth() >> 1);
                arrowY = anchorY - arrowImage.getHeight();
                break;
            case 2:
                arrowX2 = (int) (targetRect.left - arrowImage.getWidth() -
                        12 * AppState.density);
                arrowY = (int) (baseY + 12 * AppState.density);
                break;
            }

            // The type 2 arrow is always fully opaque; the others appear only after the slide.
            if (hintType == 2) {
                canvas.drawBitmap(arrowImage, arrowX2, arrowY, null);
            } else {
                // Draw image after finger animation completed
                if (frame >= (showFrames + pauseFrames)) {
                    // Alpha grows by 60 a frame, 60, 120, 180, 240, then capped at 255, so the
                    // fade-in takes five frames; onDraw resets it at loop end.
                    if (arrowAlpha <= 0) {
                        arrowAlpha = 0;
                    }
                    // increase alpha
                    arrowAlpha += 60;
                    // max alpha 255
                    if (arrowAlpha > 255) {
                        arrowAlpha = 255;
                    }
                    // paint here is the one created earlier in this frame by another helper.
                    paint.setAlpha(arrowAlpha);
                    // Draw bitmap
                    canvas.drawBitmap(arrowImage, arrowX2, arrowY, paint);
                }
            }
        }
    }

    /**
     * @param index hint index
     * @return the hint text at the index, or null
     */
    private String getHint(int index) {
        // Return string from list
        return (hints != null && index < hints.length)
               ? hints[index]
               : null;
    }

    /**
     * @return the current hint text
     */
    private String getCurrentHint() {
        // Return string from list
        return (hints != null) ? hints[hintType] : null;
    }

    /**
     * Draws the hint in white inside the bubble near the target; type 2 draws two lines, uses the
     * second line's width and places them under the arrow.
     */
    private void drawHintText() {
        // No target rect
        if ((targetRect == null) || (targetRect.width() == 0)) {
            return;
        }
        // Create a paint
        paint = new Paint();
        // text width
        int width;
        // text block height
        int height;
        // text baseline
        int textY = 0;
        // text start
        int textX = 0;
        // row height
        int rowHeight;
        String hintLine1;
        String hintLine2;
        hintLine1 = getCurrentHint();
        paint.setTextSize(18 * AppState.density);
        // Get font metrics
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Font height
        rowHeight = (int) (2 + Math.ceil(fm.descent - fm.ascent));
        paint.setAntiAlias(true);
        // Rows are the font's ascent-to-descent height rounded up plus 2 px.
        if (hintType != 2) {
            // Get text width
            width = (int) paint.measureText(hintLine1);
            height = rowHeight;
        } else {
            // second line
            hintLine2 = getHint(hintType + 1);
            // Get text width
            width = (int) paint.measureText(hintLine2);
            // Two rows with 4 dp between them.
            height = (int) ((rowHeight << 1) + 4 * AppState.density);
        }
        // Position the text relative to the target
        switch (hintType) {
        // In portrait the text sits two target heights below the target bottom; animated keyboard
        // kinds put it half a target height above the top.
        case 0:
            if (!AppState.isPortrait) {
                textX = (int) (targetRect.right -
                               16 * AppState.density -
                               width);
                textY = (int) (targetRect.bottom +
                        targetRect.height() + AppState.smallGap * AppState.density);
                if (PlayerState.isAnimatedType(imeService.inputState.kind)) {
                    textY = targetRect.top - (targetRect.height() >> 1);
                }
            } else {
                textX = (int) (targetRect.right -
                               16 * AppState.density -
                               width);
                textY = targetRect.bottom + (targetRect.height() << 1);
                if (PlayerState.isAnimatedType(imeService.inputState.kind)) {
                    textY = targetRect.top - (targetRect.height() >> 1);
                }
            }
            break;
        case 1:
            if (!AppState.isPortrait) {
                textX = (int) (targetRect.right -
                               30 * AppState.density -
                               width);
                textY = targetRect.bottom + targetRect.height();
                if (PlayerState.isAnimatedType(imeService.inputState.kind)) {
                    textX = targetRect.left - width;
                }
            } else {
                textX = (int) (targetRect.right -
                               30 * AppState.density -
                               width);
                textY = targetRect.bottom + targetRect.height();
                if (PlayerState.isAnimatedType(imeService.inputState.kind)) {
                    textX = targetRect.left - width;
                }
            }
            break;
        case 2:
            if (!AppState.isPortrait) {
                textX = (int) (targetRect.right - width +
                        20 * AppState.density);
                // Relies on arrowY, which drawArrow set earlier in the same frame.
                textY = (int) (arrowY +
                        (arrowImage.getHeight() << 1) +
                        10 * AppState.density);
            } else {
                textX = (int) (targetRect.right - width -
                               30 * AppState.density);
                textY = (int) (arrowY +
                        (arrowImage.getHeight() << 1) +
                        10 * AppState.density);
            }
            break;
        }
        // Keep the text off the left edge
        if ((textX < (AppState.leftPadding + 8 * AppState.density))) {
            // Keeps the text at least 8 dp right of the left padding.
            textX = (int) (AppState.leftPadding + 8 * AppState.density);
        }
        // Draw the background
        if (bubbleBackground != null) {
            // Bounds of background.
            int gap = AppState.smallGap << 2;
            Rect bounds = new Rect();
            // With gap g = smallGap*4, the bubble spans g either side of the text, e.g. textX 100,
            // width 200, smallGap 2 gives left 92 and right 308; vertically it runs from one row
            // above the baseline to height minus g below.
            bounds.set(textX - gap,
                       textY - rowHeight,
                       width + (textX - gap) + (gap << 1), height + textY - gap);
            paint.setColor(0xffffffff);
            bubbleBackground.draw(canvas, bounds, paint);
        }
        // Draw the text in white
        paint.setColor(0xffffffff);
        // Draw on top
        canvas.drawText(getCurrentHint(), textX, textY, paint);
        // The second line sits one row plus 4 dp under the first.
        if (hintType == 2) {
            // second line
            hintLine2 = getHint(hintType + 1);
            canvas.drawText(hintLine2, textX,
                            rowHeight + (textY + 4 * AppState.density),
                            paint);
        }
    }

    /**
     * Sets the anchor for the current type and orientation, then draws the finger offset from it
     * by the frames left in the slide, shrinking as it arrives.
     */
    private void computeFingerPosition() {
        switch (hintType) {
        case 0:
            if (!AppState.isPortrait) {
                this.anchorX =
                    (int) (targetRect.right - 30 * AppState.density);
                this.anchorY =
                    (int) (targetRect.top +
                            24 * AppState.density +
                            (arrowImage.getHeight() >> 1));
            } else {
                this.anchorX =
                    (int) (targetRect.left +
                            19 * AppState.density +
                            arrowImage.getWidth());
                this.anchorY = targetRect.bottom - (arrowImage.getHeight() >> 1);
            }
            break;
        case 1:
            if (!AppState.isPortrait) {
                this.anchorX =
                    (int) (targetRect.right -
                                    4 * AppState.density -
                                    (arrowImage.getWidth() >> 1));
                this.anchorY =
                    (int) (targetRect.bottom - 9 * AppState.density);

                if (PlayerState.isAnimatedType(imeService.inputState.kind)) {
                    this.anchorX = targetRect.right -
                                   (arrowImage.getWidth() >> 2);
                }
            } else {
                this.anchorX =
                    (int) (targetRect.right -
                                    16 * AppState.density -
                                    (arrowImage.getWidth() >> 1));
                this.anchorY = (int) (targetRect.bottom - 3 * AppState.density);

                if (PlayerState.isAnimatedType(imeService.inputState.kind)) {
                    this.anchorX = targetRect.right -
                                   (arrowImage.getWidth() >> 1);
                }
            }
            break;
        case 2:
            if (!AppState.isPortrait) {
                this.anchorX =
                    (int) (targetRect.right -
                            1 * AppState.density - tapSize);
                this.anchorY =
                    (int) (targetRect.top + 11 * AppState.density);
            } else {
                this.anchorX =
                    (int) (targetRect.right -
                            1 * AppState.density - tapSize);
                this.anchorY =
                    (int) (targetRect.top + 8 * AppState.density);
            }

            // Moves the type 2 anchor a quarter tap size right and down.
            this.anchorX += tapSize >> 2;
            this.anchorY += tapSize >> 2;
            break;
        }

        int fingerStartX = anchorX;
        int fingerStartY = anchorY;
        // Position the finger
        fingerX = fingerStartX + ((showFrames - (frame - pauseFrames)) << 2);
        // Type 0 moves horizontally at half speed: 2 px per remaining frame instead of 4.
        if (hintType == 0) {
            fingerX = fingerStartX + ((showFrames - (frame - pauseFrames)) << 1);
        }
        fingerY = fingerStartY + ((showFrames - (frame - pauseFrames)) << 1);
        // Scale step
        float scalex = 0.03f * (showFrames - (frame - pauseFrames) - 1) + 1;
        // With showFrames 10 and 8 frames left, the offset is 32 px across and 16 down at scale
        // 1.21; the last slide frame gives scale 1.0.
        float scaley = scalex;
        // Bitmap matrix
        Matrix matrix = new Matrix();
        // Scale bitmap
        matrix.setScale(scalex, scaley);
        // A fresh scaled bitmap is created on every slide frame.
        Bitmap b = Bitmap.createBitmap(fingerBitmap, 0, 0,
                                       fingerBitmap.getWidth(),
                                       fingerBitmap.getHeight(),
                                       matrix, true);
        // Draw on canvas.
        canvas.drawBitmap(b, fingerX, fingerY, null);
    }

    /**
     * When jump is set and frames remain, moves the finger one step of popupSize/moveStep up, or
     * left for type 0, then draws the ripple after the slide or whenever moveStep is 0.
     */
    private void drawTapRipple(boolean jump) {
        // Move to next position
        if (frame < totalFrames && moveStep > 0 && jump) {
            if (hintType == 0) {
                this.fingerX -= (popupSize / moveStep);
            } else {
                this.fingerY -= (popupSize / moveStep);
            }
        }
        // Two circles centered smallGap below the finger: a translucent one of half the tap size
        // and an opaque one of a quarter.
        if (frame > (showFrames + pauseFrames) || moveStep == 0) {
            int centerX = this.fingerX;
            int centerY = fingerY + AppState.smallGap;
            // Tap ripple circle

            // Create a paint
            paint = new Paint();
            // Set color
            paint.setColor(Color.parseColor("#4392DB"));
            // Set translucent
            paint.setAlpha(0x55);
            // Draw circle
            canvas.drawCircle(centerX, centerY, tapSize >> 1, paint);
            // Set opaque
            paint.setAlpha(0xff);
            // Draw circle
            canvas.drawCircle(centerX, centerY, tapSize >> 2, paint);
        }
    }

    /**
     * Draws a 5 px stroked box just outside the target, fading in for the first half of the pause
     * and out for the second.
     */
    private void drawTargetBorder() {
        if ((targetRect != null) && (frame < (showFrames + pauseFrames))) {
            if (strokeAlpha <= 0) {
                strokeAlpha = 0;
            }

            paint = new Paint();
            // Set color
            paint.setColor(Color.parseColor("#4392DB"));
            // Alpha is applied before it changes, e.g. pauseFrames 10 gives steps of 51: frames 0
            // to 4 draw 0 to 204, frames 5 to 9 draw 255 down to 51.
            paint.setAlpha(strokeAlpha);
            // Set stroke style
            paint.setStyle(Paint.Style.STROKE);
            // Set stroke width
            paint.setStrokeWidth(5);
            // Draw border rectangle
            Rect rect = new Rect(targetRect.left - 5,
                                 targetRect.top - 5,
                                 targetRect.right + 4,
                                 targetRect.bottom + 4);
            // Draw rectangle
            canvas.drawRect(rect, paint);
            // Fade in during the first half, then fade out
            if (frame < (pauseFrames >> 1)) {
                // Integer division; pauseFrames below 2 would divide by zero.
                strokeAlpha += 255 / (pauseFrames >> 1);
            } else {
                strokeAlpha -= 255 / (pauseFrames >> 1);
            }
        }
    }

    /**
     * Recomputes the target and clips it out of the canvas so the backdrop leaves it visible;
     * false means no target, and onDraw then closes the guide.
     */
    private boolean clipOutTarget() {
        // Find target key
        computeTarget();
        // An available target, clip it
        if (targetRect != null) {
            canvas.clipRect(targetRect, Region.Op.DIFFERENCE);
            return true;
        }
        return false;
    }

    /**
     * Covers the input area from the bottom inset to the screen bottom in black at alpha 204,
     * about 80 percent.
     */
    private void drawBackdrop() {
        Rect r = new Rect(0,
                AppState.screenHeight - AppState.navBarHeight - AppState.bottomInset - hiddenHeight,
                AppState.screenWidth,
                AppState.screenHeight);
        paint = new Paint();
        // Set color black, 80% opaque
        paint.setColor(0xff000000);
        paint.setAlpha(204);
        canvas.drawRect(r, paint);
    }

    /**
     * Finds the target bounds for hintType and shifts them down by the distance from the screen
     * top to the bottom of the visible area, less the candidate height for type 2.
     */
    private void computeTarget() {
        if (imeService == null) {
            targetRect = null;
            return;
        }

        targetRect = new Rect();

        candidateHeight = 0;
        if (imeService.candidateView != null) {
            candidateHeight = imeService.candidateView.getHeight();
        }
        // Top of the candidate bar: screen height less navigation bar, hidden part and candidate
        // height.
        baseY = AppState.screenHeight -
        AppState.navBarHeight -
        hiddenHeight - (candidateHeight);

        int marginBottom = AppState.screenHeight - AppState.navBarHeight - hiddenHeight;
        switch (hintType) {
        case 0:
            // Target key index
            int idx;

            // A missing key leaves targetRect null, so the frame ends the guide.
            idx = imeService.softKeyboard.keyMap.findKeyIndex((byte) 2, 983076);
            if (idx != -1) {
                // Get bounds.
                targetRect.set(imeService.softKeyboard.keyMap.keys[idx].bounds);
            } else {
                // Not find target
                targetRect = null;
            }
            break;
        case 1:
            // Key label depends on the keyboard kind
            keyLabel = '3';
            // The digit key is '3', or '7' on animated keyboard kinds; keyLabel is also what
            // drawKeyLabel shows.
            if (PlayerState.isAnimatedType(
                    KeymapTouchHandler.imeUi.kind)) {
                keyLabel = '7';
            }
            // Find index
            idx = imeService.softKeyboard.keyMap.findKeyIndex(
                    (byte) 0, keyLabel);
            if (idx != -1) {
                // Get bounds.
                targetRect.set(imeService.softKeyboard.
                        keyMap.keys[idx].bounds);
            } else {
                // Not find target
                targetRect = null;
            }
            break;
        case 2:
            // No candidate view, or keyboard kind 13
            if ((imeService.candidateView == null) ||
                    (imeService.candidateView.candler == null) ||
                    (KeymapTouchHandler.imeUi.kind == 13)) {
                // Not find target
                targetRect = null;
                return;
            }
            // Get whole candidate view rect
            Rect rect = imeService.candidateView.candler.viewRect;
            if ((rect == null) || (rect.width() <= 0)) {
                // Not find target
                targetRect = null;
                return;
            }

            // Takes the bar from a bit before its first quarter to past its third, then keeps the
            // left half; a 400 px bar gives 90 to 320, then 90 to 205.
            int itemWidth = rect.width() / 4;
            targetRect.set(rect.left + itemWidth - (itemWidth / 10),
                           rect.top,
                           rect.left + (itemWidth * 3) + (itemWidth / 5),
                           rect.top + rect.height());
            targetRect.set(targetRect.left, targetRect.top,
                    targetRect.left + (targetRect.width() >> 1),
                    targetRect.bottom);
            marginBottom -= candidateHeight;
            break;
        }

        if (targetRect != null) {
            // Offset the bounds.
            targetRect.offset(0, marginBottom);
        }
    }

    /**
     * Posted from onDraw to close the popup after the current frame.
     */
    @Override
    public final void run() {
        // Close
        AppState.keymapPopup.dismiss(); // the popup it is drawn in
    }
}
