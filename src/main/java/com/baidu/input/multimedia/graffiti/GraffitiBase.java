/*
 * Implements a touch drawing surface whose shared state, including bitmaps, paints, rectangles and
 * flags, all lives on a GrafView. Concrete modes fill in the abstract hooks, and init must run
 * after construction to build paints, the path and dirty rectangle, then call the mode's layout,
 * menu, option, listener and panel setup in a fixed order. Drawing goes to off-screen bitmaps: a
 * bottom toolbar, a floating option popup above it, a saved-work hint bubble and side labels,
 * which drawLayers, drawHint and drawSideLabels copy onto the view canvas. Touches pass through
 * handleHintTouch, handleCanvasTouch, onScrollTouch and handleBottomTouch, which update the same
 * view fields the drawing methods read. Finished work is saved to files, shared through a SEND
 * intent or handed to an upload task.
 */
package com.baidu.input.multimedia.graffiti;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.ImageUploadTask;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.SystemInfo;
import com.baidu.input_baidutv.ImeMultiMediaActivity;
import com.baidu.input_baidutv.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Base for one drawing mode. Each subclass supplies the stroke, tool and save behaviour, while
 * this class owns the toolbar, popups, hint bubble, scroll thumb and file housekeeping, all kept
 * on the shared view.
 */
public abstract class GraffitiBase {

    /**
     * Holder of every piece of shared state. Almost every method reads or writes its fields, so a
     * change made by one method is visible to all the others.
     */
    protected GrafView view;
    /**
     * Inset on each side of the toolbar, subtracted from the screen width before drawToolbar
     * spreads the icons.
     */
    protected int margin;
    /**
     * When true, a down event on the bottom bar resets the current stroke path.
     */
    protected boolean clearPathOnTouch;
    /**
     * When true, toolbar icons are taller (51dp instead of 40dp), raised inside their slot, and
     * drawn with a text label under them.
     */
    protected boolean showLabels;
    /**
     * Lets low-density toolbar icons be tinted. drawToolbar sets it back to true after each drawn
     * icon, so clearing it affects only the next icon drawn.
     */
    protected boolean tintEnabled;
    protected int textSize;
    /**
     * Scratch rectangle reused by drawDashedLine, so no rectangle is allocated for each dash.
     */
    protected RectF tempRect;
    protected boolean drawEnabled = false;
    /**
     * Content offset last set by setScrollOffset. drawScrollBar maps it back to a thumb position.
     */
    protected int scrollOffset;

    /**
     * Stores the context on the view because init, the dialogs and getCanvasHeight read it from
     * there and not from this object.
     */
    public GraffitiBase(Context mContext, GrafView view) {
        this.view = view;
        this.view.mContext = mContext;
        this.tempRect = new RectF();
        this.tintEnabled = true;
        // Text size of the first-use hint in drawTextHint, 20dp scaled by the screen density.
        this.textSize = (int)(20.0F * AppState.density);
        this.clearPathOnTouch = false;
        this.showLabels = true;
    }

    /**
     * Frees the background image and sets the fit mode back to 0. Both happen only while a live
     * bitmap exists.
     */
    private final void recycleImage() {
        if ((this.view.bgBitmap != null)
                && (!this.view.bgBitmap.isRecycled())) {
            this.view.scaleMode = 0;
            this.view.bgBitmap.recycle();
            System.gc();
        }
    }

    private final void clearImageState() {
        this.view.imageLoaded = false;
        this.view.hasBackground = false;
    }

    /**
     * The layer always spans the full screen width so a popup can sit anywhere horizontally; only
     * its height comes from the caller.
     */
    protected final void initDrawLayer(int width, int height) {
        this.view.layerBitmap = Bitmap.createBitmap(AppState.screenWidth,
                height, Bitmap.Config.ARGB_8888);
        this.view.layerCanvas = new Canvas(this.view.layerBitmap);
        // Puts the layer's bottom bottomBarOffset pixels below the top of the bottom bar, the same
        // position drawLayers uses. This lets popup hit rectangles built as layerTop plus a layer
        // y line up with screen touches. Example: view 800, bar 56, offset 4, layer 66 gives 800 -
        // 56 + 4 - 66 = 682.
        this.view.layerTop = ((this.view.getHeight() - this.view.bottomBarHeight)
                + this.view.bottomBarOffset - this.view.layerBitmap.getHeight());
    }

    /**
     * Draws the popup frame into the layer: a stretched nine-patch body plus an arrow at the
     * bottom pointing at view.centerX. It returns the usable body height for the caller to lay out
     * items.
     */
    protected final int drawFloatingLayer(int width, int height) {
        Bitmap arrowBitmap = BitmapFactory.decodeResource(
                this.view.getResources(), R.drawable.graffiti_floating_layer2_2);
        float f = 10.0F * AppState.density;
        // The body ends 6px below the arrow's top so the two images overlap. Example: height 66
        // and arrow 12 give a body 60 high.
        int bodyHeight = height - arrowBitmap.getHeight() + 6;
        this.view.boxLeft = (this.view.centerX - width / 2);
        // Keeps the box on screen with a 10dp margin. Example: centerX 700, width 200, screen 720
        // gives boxLeft 600, which overflows, so it becomes 720 - 200 - 10 = 510. A box starting
        // left of 0 moves to 10dp instead.
        if (this.view.boxLeft + width > AppState.screenWidth)
            this.view.boxLeft = ((int) (AppState.screenWidth - width - f));
        else if (this.view.boxLeft < 0)
            this.view.boxLeft = ((int) f);
        Bitmap bodyBitmap = BitmapFactory.decodeResource(
                this.view.getResources(),
                R.drawable.graffiti_floating_layer2_4);
        Rect bodyRect = new Rect(this.view.boxLeft, 0, this.view.boxLeft
                + width, bodyHeight);
        NinePatch ninePatch = new NinePatch(bodyBitmap,
                bodyBitmap.getNinePatchChunk(), null);
        ninePatch.draw(this.view.layerCanvas, bodyRect, null);
        // The arrow stays centred on centerX even when the box was shifted, so it still points at
        // the tool that opened the popup.
        this.view.layerCanvas.drawBitmap(arrowBitmap, this.view.centerX
                - arrowBitmap.getWidth() / 2, height
                - arrowBitmap.getHeight(), null);
        // Whole popup area in screen coordinates. handleCanvasTouch sends touches inside it to the
        // popup, and resetState clears it.
        this.view.hintRect = new Rect(this.view.boxLeft, this.view.layerTop,
                this.view.boxLeft + width, this.view.layerTop + height);
        // Trims 4px from the body height. For the 60px body above, items are laid out in 56px.
        return bodyHeight - 4;
    }

    protected abstract boolean isEmpty();

    protected abstract void initLayout();

    protected void applyBackground() {
        this.view.setBackgroundResource(R.drawable.gf_bk1);
    }

    protected abstract void initPanels();

    public void recycleBottomBar() {
        if ((this.view.bottomBarBitmap != null)
                && (!this.view.bottomBarBitmap.isRecycled()))
            this.view.bottomBarBitmap.recycle();
    }

    protected abstract void releaseResources();

    protected abstract void initOptions();

    protected abstract void initMenus();

    public boolean isConfigured() {
        return isPrefEnabled();
    }

    protected void restoreBackground() {
        this.view.setBackgroundResource(R.drawable.gf_bk1);
    }

    /**
     * Stores the flag as byte 1 or 0 under PREF_KEY. isPrefEnabled reads it back.
     */
    protected void setPref(boolean enabled) {
        int n = enabled ? 1 :0;
        ImeMultiMediaActivity.multimediaLog.setByte(GrafView.PREF_KEY, n);
    }

    // Approximates the width as one line height per character.
    protected float measureTextWidth(String text, Paint paint) {
        return getTextHeight(paint) * text.length();
    }

    /**
     * Linear scan for the paint's colour among view.colors. Returns the first matching index, so a
     * duplicate colour always resolves to its earlier slot, or -1 when it is absent.
     */
    protected final int findColorIndex(Paint paint) {
        for (int i = 0;; i++) {
            if (i >= this.view.colors.length)
                return -1;
            int j = paint.getColor();
            Integer colorValue = Integer.valueOf(this.view.colors[i]);
            if (j == colorValue.intValue())
                return i;
        }
    }

    /**
     * Inverse of measureTextWidth: how many characters of one line height fit in length. Example:
     * length 220 with a text height of 22 gives 10, and a fraction is dropped.
     */
    protected int getCharCount(Paint paint, int length) {
        return (int)(length / getTextHeight(paint));
    }

    /**
     * Returns the first rectangle containing the point, so the earlier one wins where rectangles
     * overlap. The scan stops at the first null entry, which hides any later entries. The point
     * must use the same coordinates as the rectangles.
     */
    protected final int findRectIndex(Rect[] rects, int x, int y) {
        for (int i = 0; ; i++) {
            if (i >= rects.length)
                return -1;

            if (rects[i] == null)
                return -1;

            if (rects[i].contains(x, y))
                return i;
        }
    }

    protected abstract String buildResult(boolean upload,
                                             boolean finished, String fileName);

    /**
     * Extends the path with a quadratic curve through the last touch point to (endX, endY).
     * dirtyRect becomes the union of the previous point, the control point and the end point, each
     * padded by halfStroke and shifted up by offsetY. view.touchX and view.touchY must already
     * hold the control point.
     */
    protected void updateQuadPath(int x, int y, int offsetY,
                                  int endX, int endY) {
        this.view.dirtyRect.set(this.view.lastX - this.view.halfStroke,
                this.view.lastY - offsetY - this.view.halfStroke,
                this.view.lastX + this.view.halfStroke,
                this.view.lastY - offsetY + this.view.halfStroke);
        this.view.path.quadTo(this.view.touchX, this.view.touchY, endX, endY);
        this.view.dirtyRect.union(this.view.touchX - this.view.halfStroke,
                this.view.touchY - offsetY - this.view.halfStroke,
                this.view.touchX + this.view.halfStroke, this.view.touchY - offsetY
                        + this.view.halfStroke);
        this.view.dirtyRect.union(endX - this.view.halfStroke, endY - offsetY
                        - this.view.halfStroke, this.view.halfStroke + endX,
                endY - offsetY + this.view.halfStroke);
    }

    /**
     * Draws a popup with one circle per stroke size and fills rects with the hit area of each.
     * Spacing is fixed for four slots, and the radius of each circle comes from getItemSize, which
     * must return a Float.
     */
    protected final void drawSizeOptions(int selectedIndex, float[] sizes,
                                      Rect[] rects, int type) {
        int width = (int) (200.0D * AppState.density);
        int height = (int) (66.666666666666671D * AppState.density);
        initDrawLayer(width, height);
        int innerHeight = drawFloatingLayer(width, height);
        int size = (int) (36.666666666666664D * AppState.density);
        // Example at density 1.5: width 300 and slot 55 give a margin of (300 - 220) / 8 = 10, so
        // each slot is 75px wide including a 10px margin on each side.
        int margin = (width - size * 4) / 8;
        int left = this.view.boxLeft + (int) (6.666666666666667D * AppState.density);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(-1);

        for (int i = 0; ; i++) {
            // After the last item, the popup is marked as open for this type. handleCanvasTouch
            // then dispatches on pendingPicIndex and hit-tests against hitRects, which refers to
            // the caller's own array.
            if (i >= sizes.length) {
                this.view.pendingPicIndex = type;
                this.view.optionsReady = true;
                this.view.hitRects = rects;
                return;
            }

            int cx = left + margin;
            int cy = innerHeight / 2 - size / 2;
            Boolean selected = false;
            // With no explicit selection, every item that isItemEnabled accepts is drawn
            // highlighted, and selectedRect ends up on the last of them.
            if (selectedIndex == -1) {
                if (isItemEnabled(i)) {
                    selected = true;
                }
            } else if (selectedIndex == i) {
                selected = true;
            }
            float radius;
            if (selected) {
                paint.setColor(-12348194);
                this.view.selectedRect = new Rect(cx - margin, this.view.layerTop,
                        cx + size + margin, this.view.layerTop + innerHeight);
            } else {
                paint.setColor(-1);
            }
            // Circle radius is half the item's size plus 1.33dp. Example at density 1.5: size 8
            // gives 4 + 2 = 6.
            radius = (Float)getItemSize(i) / 2.0F + 1.3333334F * AppState.density;
            this.view.layerCanvas.drawCircle(size / 2 + cx, cy + size / 2, radius, paint);
            // Hit rectangles run the full inner height from layerTop and touch each other
            // horizontally, so the whole popup body is hittable.
            rects[i] = new Rect(cx - margin, this.view.layerTop, cx + size + margin,
                    this.view.layerTop + innerHeight);
            left = cx + (size + margin);
        }
    }

    /**
     * Uses the decoded size of the first icon. The fourth argument is passed on as the default
     * index.
     */
    public void drawIconOptions(int selectedIndex, int[] iconIds,
                                Rect[] rects, int top, int typeFlag,
                                int layerWidth, int layerHeight) {
        drawIconOptions(selectedIndex, iconIds, rects,
                top, typeFlag, layerWidth, layerHeight, 0, 0);
    }

    /**
     * Draws a row of bitmap choices into a popup and records a hit rectangle for each. A zero
     * iconWidth or iconHeight takes that size from the first icon.
     */
    public void drawIconOptions(int selectedIndex, int[] iconIds,
                             Rect[] rects, int defaultIndex, int type,
                             int layerWidth, int layerHeight, int iconWidth, int iconHeight) {
        initDrawLayer(layerWidth, layerHeight);
        int innerHeight = drawFloatingLayer(layerWidth, layerHeight);
        Bitmap iconBitmap = BitmapFactory.decodeResource(this.view
                .getResources(), Integer.valueOf(iconIds[0]).intValue());
        if (iconWidth == 0) {
            iconWidth = iconBitmap.getWidth();
        }
        if (iconHeight == 0) {
            iconHeight = iconBitmap.getHeight();
        }
        // Equal gap on both sides of every icon. Example: layer 300 and three icons of 60 give
        // (300 - 180) / 6 = 20, so the icons start at boxLeft + 20, +100 and +180.
        int left = (layerWidth - iconIds.length * iconWidth)
                / (iconIds.length * 2);
        int top = (innerHeight - iconHeight) / 2;
        int cursor = this.view.boxLeft;

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        // The source rectangle is taken from the first icon and used for every icon drawn.
        Rect srcRect = new Rect(0, 0, iconBitmap.getWidth(), iconBitmap
                .getHeight());
        Rect dstRect = new Rect();

        for (int i = 0;; i++) {
            if (i >= iconIds.length) {
                this.view.pendingPicIndex = type;
                this.view.optionsReady = true;
                this.view.hitRects = rects;

                return;
            }
            int x = cursor + left;
            // The first icon was already decoded above to measure it, so only later indexes are
            // decoded here.
            if (i > 0)
                iconBitmap = BitmapFactory.decodeResource(this.view
                        .getResources(), Integer.valueOf(iconIds[i]).intValue());

            dstRect.set(x, top, x + iconWidth, top + iconHeight);
            this.view.layerCanvas.drawBitmap(iconBitmap, srcRect, dstRect, null);
            // An explicit selection wins; with -1, the default index is framed instead.
            if ((selectedIndex == i) || ((selectedIndex == -1) && (i == defaultIndex))) {
                paint.setColor(-12348194);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3.0F * AppState.density);
                RectF frameRect = new RectF(x, top,
                        x + iconWidth, top + iconHeight);
                this.view.layerCanvas.drawRoundRect(frameRect, 3.0F, 3.0F, paint);
                this.view.selectedRect = new Rect(x - left, this.view.layerTop
                        + top - top, x + iconWidth + left, top + top
                        + iconHeight + this.view.layerTop);
            }
            // Hit rectangles extend the side gap on both sides of the icon, so neighbouring
            // rectangles touch. Vertically they start at layerTop and span the icon plus its top
            // gap twice.
            rects[i] = new Rect(x - left, this.view.layerTop
                    + top - top, x + iconWidth + left, top + top
                    + iconHeight + this.view.layerTop);
            cursor = x + (left + iconWidth);
        }
    }

    /**
     * Erases the bitmap to fully transparent pixels. A null or recycled bitmap is skipped, but the
     * invalidate still happens when requested.
     */
    protected final void clearLayer(Bitmap bitmap, Canvas canvas,
                                 Rect rect, boolean invalidate) {
        if ((bitmap != null) && (!bitmap.isRecycled())) {
            bitmap.eraseColor(0);
        }
        if (invalidate)
            this.view.invalidate(rect);
    }

    /**
     * With now set, it delegates to recycleBitmapNow, which also requests garbage collection.
     * Otherwise it only recycles a live bitmap.
     */
    protected final void recycleBitmap(Bitmap bitmap, boolean now) {
        if (now) {
            recycleBitmapNow(bitmap);
            return;
        }
        if ((bitmap != null) && (!bitmap.isRecycled()))
            bitmap.recycle();
    }

    protected abstract void onDraw(Canvas canvas);

    /**
     * Draws a horizontal dashed line whose bottom edge is baseY. Lengths are multiplied by scale,
     * and the thickness is at least 1px.
     */
    protected final void drawDashedLine(Canvas canvas, float baseY,
                                     float thickness, float ignored, float dashLength,
                                     float gapLength, Paint paint, float scale,
                                     float startX, float endMargin) {
        float f = 1.0F;
        if (thickness * scale >= 1.0F)
            f = thickness * scale;
        // Only the start of each dash is checked against the limit, so the last dash may run past
        // it. Example: scale 2, startX 10, dash 4, gap 2, screen 100, endMargin 10 gives starts at
        // 20, 32, ..., 176, which is 14 dashes, and the last one ends at 184.
        for (float x = startX * scale;; x += scale
                * (dashLength + gapLength)) {
            if (x >= (AppState.screenWidth - endMargin) * scale)
                return;
            this.tempRect.set(x, baseY - f, x + dashLength * scale,
                    baseY);
            canvas.drawRect(this.tempRect, paint);
        }
    }

    /**
     * Fills the width by height area at (left, top) with copies of a decoded tile. Each copy is
     * clipped to the area, so the tiles on the right and bottom edges are cut.
     */
    protected final void tileBitmap(Canvas canvas, int width,
                                 int height, int resId, int left, int top) {
        Bitmap tile = BitmapFactory.decodeResource(this.view
                .getResources(), resId);
        Rect clipRect = new Rect(left, top, left + width,
                top + height);
        for (int i = 0;; i++) {
            // Example: area width 100 with a 30px tile draws columns 0 to 3, and the fourth column
            // shows only 10px.
            if (tile.getWidth() * i >= width)
                return;
            for (int j = 0; ; j++) {
                if (tile.getHeight() * j >= height)
                    break;
                // Saving and restoring the canvas around each copy keeps the clip from building up
                // on a canvas the caller owns.
                canvas.save();
                canvas.clipRect(clipRect);
                canvas.drawBitmap(tile, left + i
                        * tile.getWidth(), top + j
                        * tile.getHeight(), null);
                canvas.restore();
            }
        }
    }

    /**
     * Builds a 100dp square label with an arrow and faint text, then draws it centred over
     * anchorRect just above the bottom bar. Side 1 uses the left bitmap pair; any other value uses
     * the right pair.
     */
    protected final void drawHintLabel(Canvas canvas, Rect anchorRect,
                                    int side) {
        int labelTextSize = (int) (15.0F * AppState.density);
        int labelSize = (int) (100.0F * AppState.density);
        Bitmap labelBitmap;
        Canvas labelCanvas;
        if (side == 1) {
            // The label bitmap is reused and erased when still live, and created together with its
            // canvas only when missing or recycled.
            if ((this.view.leftBitmap != null)
                    && (!this.view.leftBitmap.isRecycled()))
                clearLayer(this.view.leftBitmap, this.view.leftCanvas, new Rect(0, 0,
                        this.view.leftBitmap.getWidth(), this.view.leftBitmap.getHeight()),
                        false);
            else if ((this.view.leftBitmap == null) || (this.view.leftBitmap.isRecycled())) {
                this.view.leftBitmap = Bitmap.createBitmap(labelSize, labelSize, Bitmap.Config.ARGB_8888);
                this.view.leftCanvas = new Canvas(this.view.leftBitmap);
            }
            labelBitmap = this.view.leftBitmap;
            labelCanvas = this.view.leftCanvas;
        } else {
            if ((this.view.rightBitmap != null)
                    && (!this.view.rightBitmap.isRecycled()))
                clearLayer(this.view.rightBitmap, this.view.rightCanvas,
                        new Rect(0, 0, this.view.rightBitmap.getWidth(), this.view.rightBitmap
                                .getHeight()), false);
            else if ((this.view.rightBitmap == null) || (this.view.rightBitmap.isRecycled())) {
                this.view.rightBitmap = Bitmap.createBitmap(labelSize, labelSize, Bitmap.Config.ARGB_8888);
                this.view.rightCanvas = new Canvas(this.view.rightBitmap);
            }
            labelBitmap = this.view.rightBitmap;
            labelCanvas = this.view.rightCanvas;
        }
        // view.paint is shared with all other drawing, so the alignment and alpha changed below
        // are set back before returning.
        this.view.paint.setTextSize(labelTextSize);
        this.view.paint.setAntiAlias(true);
        this.view.paint.setColor(-16777216);
        this.view.paint.setAlpha(255);
        Bitmap arrowBitmap = BitmapFactory.decodeResource(this.view.getResources(),
                R.drawable.gf_g1);
        int x;
        int y;
        if (side == 1) {
            // Left label: the arrow's right edge sits on the bitmap's centre line, with the text
            // left-aligned 10dp above the arrow.
            labelCanvas.drawBitmap(arrowBitmap, labelBitmap.getWidth() / 2
                    - arrowBitmap.getWidth(),
                    labelBitmap.getHeight() - arrowBitmap.getHeight(), this.view.paint);
            this.view.paint.setTextAlign(Align.LEFT);
            this.view.paint.setAlpha(50);
            labelCanvas.drawText(ImeMultiMediaActivity.stringTable[GrafView.LABEL_LEFT], 0,
                    labelBitmap.getHeight() - arrowBitmap.getHeight() - 10.0F
                            * AppState.density, this.view.paint);
            this.view.paint.setAlpha(255);
        } else {
            x = labelBitmap.getWidth() / 2;
            y = labelBitmap.getHeight() - arrowBitmap.getHeight();

            // Mirror the arrow horizontally for the right-hand label.
            Matrix matrix = new Matrix();
            // preScale is applied before the translation, so the flip happens about the bitmap's
            // own x = 0 and the mirrored arrow then covers x to x + arrow width. Its left edge is
            // on the centre line, mirroring the left label.
            matrix.setTranslate(x + arrowBitmap.getWidth(), y);
            matrix.preScale(-1.0F, 1.0F);

            labelCanvas.drawBitmap(arrowBitmap, matrix, this.view.paint);
            this.view.paint.setTextAlign(Align.RIGHT);
            this.view.paint.setAlpha(50);
            labelCanvas.drawText(ImeMultiMediaActivity.stringTable[GrafView.LABEL_RIGHT],
                    labelBitmap.getWidth(), labelBitmap.getHeight()
                            - arrowBitmap.getHeight() - 10.0F * AppState.density,
                    this.view.paint);
            this.view.paint.setTextAlign(Align.LEFT);
            this.view.paint.setAlpha(255);
        }
        // Top of the label in view coordinates. drawTextHint reads hintY to keep its text above
        // the labels.
        this.view.hintY = (this.view.getHeight() - this.view.bottomBarHeight - labelBitmap
                .getHeight());

        x = anchorRect.left + anchorRect.width() / 2 - labelBitmap.getWidth() / 2;
        y = this.view.hintY;
        canvas.drawBitmap(labelBitmap, x, y, this.view.paint);
        arrowBitmap.recycle();
    }

    /**
     * Draws one character per line down from top. The first baseline is one line height below top.
     * Example: line height 22 and top 10 give baselines 32, 54, 76 and so on.
     */
    protected void drawVerticalText(Canvas canvas, String text,
                                    Paint paint, int x, int top) {
        float f = getTextHeight(paint);
        int y = (int) (top + f);
        for (int i = 0;  i < text.length(); i++) {
            canvas.drawText(text.substring(i, i + 1), x, y, paint);
            y = (int) (y + f);
        }
    }

    /**
     * Prepares the mode after construction. rootView may be null only if a root view was stored by
     * an earlier call, because the buttons are looked up in it.
     */
    public void init(View rootView, boolean dirty) {
        this.view.orientation = this.view.mContext.getResources().getConfiguration().orientation;
        this.view.screenDirection = this.view.orientation;

        if (rootView != null) {
            this.view.rootView = rootView;
        }
        this.view.dirty = dirty;

        // Fresh paints, dirty rectangle and path are created before the mode hooks below run,
        // since those hooks and the drawing code use them.
        this.view.paint = new Paint();
        this.view.paint.setAntiAlias(true);

        this.view.textPaint = new Paint();
        this.view.textPaint.setTextAlign(Align.RIGHT);
        this.view.textPaint.setAntiAlias(true);

        this.view.dirtyRect = new Rect();
        this.view.path = new Path();

        this.view.bottomBarHeight = (int) (56.0D * AppState.density);
        this.view.lastAction = -1;
        this.view.completeButton = ((Button) this.view.rootView.findViewById(R.id.bt_complete));

        if (this.view.completeButton != null)
            this.view.completeButton.setText(ImeMultiMediaActivity.stringTable[9]);
        this.view.shareButton = ((Button) this.view.rootView.findViewById(R.id.bt_share));
        // Sized one larger than the colour list. drawColorPalette fills the first colors.length
        // entries.
        this.view.colorRects = new Rect[1 + this.view.colors.length];

        // The fitter and the hint background survive a repeated init; they are created only when
        // missing.
        if (this.view.bitmapFitter == null) {
            this.view.bitmapFitter = new BitmapFitter();
        }
        if (this.view.hintBackground == null) {
            this.view.hintBackground = BitmapFactory.decodeResource(this.view.getResources(), R.drawable.graffiti_hint_bk);
        }

        // Order matters: the layout and menus come first, the stroke paint is built before the
        // options read it, and setBtnEnable runs last. It needs shareButton, which was found
        // above.
        initLayout();
        initMenus();
        initStrokePaint();
        initOptions();
        applyBackground();
        initListeners();
        initPanels();
        setBtnEnable(false);
    }

    /**
     * Closes only DataInputStream, DataOutputStream or FileOutputStream, ignores any other object,
     * and swallows IOException, so it is usable in finally blocks.
     */
    protected final void closeQuietly(Object stream) {
        try {
            if (stream != null) {
                if ((stream instanceof DataInputStream))
                    ((DataInputStream) stream).close();
                else if ((stream instanceof DataOutputStream))
                    ((DataOutputStream) stream).close();
                else if ((stream instanceof FileOutputStream))
                    ((FileOutputStream) stream).close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Closes any open popup: it clears the popup type, last action, pressed tool and popup area,
     * drops the reference to the layer bitmap, and redraws the toolbar with nothing selected.
     */
    public void resetState(boolean invalidate) {
        this.view.optionsReady = true;
        this.view.pendingPicIndex = -1;
        this.view.lastAction = -1;
        this.view.activeRect = null;
        this.view.hintRect = null;
        this.view.layerBitmap = null;

        drawToolbar(-1);
        // postInvalidate can be called off the UI thread, unlike invalidate.
        if (invalidate)
            this.view.postInvalidate();
    }

    protected abstract boolean handleTapAt(int x, int y);

    /**
     * Default keeps every toolbar icon in colour. Returning false makes drawToolbar draw that icon
     * as an alpha mask above low density.
     */
    protected boolean isVisibleAt(int index, int selectedIndex, Paint paint) {
        return true;
    }

    protected abstract boolean handleMotion(MotionEvent event);

    /**
     * Shows the saved-work bubble only when a saved orientation exists, matches the current
     * orientation, and the preference flag is set. Otherwise the state is marked dirty, and on a
     * mismatch the saved files are deleted.
     */
    protected void updateHint(String text) {
        int savedOrientation = readSavedOrientation();

        if (savedOrientation == -1) {
            this.view.dirty = true;
            return;
        }

        if ((savedOrientation != this.view.orientation) || (!isConfigured())) {
            deleteSavedFiles();
            this.view.dirty = true;
            return;
        }
        // Dirty state means the saved work is no longer current, so no bubble is built.
        if (this.view.dirty)
            return;

        buildHintBubble(text);
    }

    /**
     * Renders the saved-work bubble once into a reusable 200dp by 66.7dp bitmap. drawHint copies
     * it to the screen while hintVisible is set and the state is not dirty.
     */
    protected final void buildHintBubble(String text) {
        int height = (int) (66.666666666666671D * AppState.density);
        int width = (int) (200.0D * AppState.density);

        if ((this.view.hintBitmap != null)
                && (!this.view.hintBitmap.isRecycled())) {
            clearLayer(this.view.hintBitmap, this.view.hintCanvas, new Rect(0, 0,
                    this.view.hintBitmap.getWidth(), this.view.hintBitmap
                    .getHeight()), false);
        } else {
            this.view.hintBitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
            this.view.hintCanvas = new Canvas(this.view.hintBitmap);
        }

        Rect bubbleRect = new Rect(0, 0, width, height);
        new NinePatch(this.view.hintBackground, this.view.hintBackground
                .getNinePatchChunk(), null).draw(this.view.hintCanvas, bubbleRect, null);

        Paint paint = new Paint();
        paint.setColor(-16777216);
        paint.setTextSize((int) (13.333333333333334D * AppState.density));
        paint.setAntiAlias(true);
        paint.setTextAlign(Align.CENTER);

        // The baseline sits a quarter of the text size below the centre to centre the glyphs
        // roughly. Example: height 100 and text 20 give a baseline at 55.
        this.view.hintCanvas.drawText(ImeMultiMediaActivity.stringTable[GrafView.HINT_SAVED], this.view.hintBitmap.getWidth() / 2.0F,
                this.view.hintBitmap.getHeight() / 2.0F + paint.getTextSize() / 4.0F, paint);
        this.view.hintVisible = true;
    }

    protected abstract void selectPen(int index);

    protected final void showMessageDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                this.view.mContext);
        builder.setMessage(message);
        builder.setTitle(R.string.app_name);
        // Both buttons get listeners built with this object, so their handlers act on this mode.
        builder.setPositiveButton(R.string.bt_confirm, new DismissApplyListener(this));
        builder.setNegativeButton(R.string.bt_close, new DismissListener(this));
        builder.create().show();
    }

    protected abstract boolean isItemEnabled(int index);

    protected abstract Object getItemSize(int index);

    /**
     * Line height is ceil(descent - ascent) minus 2. Example: ascent -18.5 and descent 4.9 give
     * ceil(23.4) - 2 = 22.
     */
    protected float getTextHeight(Paint paint) {
        FontMetrics fontMetrics = paint.getFontMetrics();
        return (float) Math.ceil(fontMetrics.descent - fontMetrics.ascent) - 2;
    }

    protected abstract void selectShape(int index);

    /**
     * Also requests garbage collection after recycling; null or already-recycled bitmaps are
     * ignored.
     */
    protected final void recycleBitmapNow(Bitmap bitmap) {
        if ((bitmap != null) && (!bitmap.isRecycled())) {
            bitmap.recycle();
            System.gc();
        }
    }

    /**
     * Disabled views are also dimmed: an ImageView gets alpha 128 and a TextView, including a
     * Button, gets a grey text colour. A null view is ignored.
     */
    public final void setViewEnabled(View pView, boolean enabled) {
        if (pView != null) {
            pView.setEnabled(enabled);
            if ((pView instanceof ImageView))
                ((ImageView) pView).setAlpha(enabled ? 255 : 128);
            else if ((pView instanceof TextView)) {
                ((TextView) pView).setTextColor(enabled ? -1 : -10065557);
            }
        }
    }

    /**
     * Computes the drawing area from the top of the view down to getCanvasHeight. It must run
     * before loadImageBytes, createTempBitmap and the scroll code, which all read canvasRect.
     */
    protected void layoutCanvas(boolean initial, boolean refresh) {
        this.view.canvasRect = new Rect(0, 0, AppState.screenWidth,
                getCanvasHeight());

        // cropRect, the bottom-bar area used as an invalidate region, is built only once and then
        // kept even if the view height changes.
        if (this.view.cropRect == null) {
            this.view.cropRect = new Rect(0, this.view.getHeight()
                    - this.view.bottomBarHeight, AppState.screenWidth,
                    this.view.getHeight());
        }

        drawToolbar(-1);

        // The off-screen canvas bitmap is rebuilt only when missing, recycled or of a different
        // height than the new canvas area.
        if ((this.view.cropBitmap == null)
                || (this.view.cropBitmap.isRecycled())
                || (this.view.cropBitmap.getHeight() != this.view.canvasRect
                .height())) {
            createTempBitmap();
        }
    }

    /**
     * Decodes an image as the background, fits it to the canvas area and enables the buttons. Null
     * or empty data does nothing.
     */
    public final void loadImageBytes(byte[] data, byte sampleSize) {
        try {
            if ((data == null) || (data.length <= 0)) {
                return;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 2 halves each dimension of the decoded image, and 1 or less decodes
            // at full size.
            if (sampleSize > 1)
                options.inSampleSize = sampleSize;
            // The old background is freed before decoding so both images are never held in memory
            // at once.
            if ((this.view.bgBitmap != null) && (!this.view.bgBitmap.isRecycled())) {
                this.view.bgBitmap.recycle();
                System.gc();
            }
            this.view.bgBitmap = BitmapFactory.decodeByteArray(data, 0, data.length,
                    options);

            int width = this.view.canvasRect.right - this.view.canvasRect.top;
            int height = this.view.canvasRect.bottom - this.view.canvasRect.top;
            if (this.view.bgBitmap != null) {
                this.view.imageLoaded = true;
                this.view.bgMatrix = this.view.bitmapFitter.computeMatrix(this.view.bgBitmap,
                        width, height, this.view.scaleMode);
                // Only a usable fit matrix marks the view as having a background; a decoded image
                // without one sets only imageLoaded.
                if (this.view.bgMatrix != null) {
                    this.view.hasBackground = true;
                    setBtnEnable(true);
                    this.view.invalidate(this.view.canvasRect);
                }
            }

        } catch (Exception e) {
            clearImageState();
        } catch (OutOfMemoryError e) {
            clearImageState();
            Toast.makeText(this.view.getContext(),
                    ImeMultiMediaActivity.stringTable[11],
                    0).show();
        }
    }

    protected abstract boolean handleSwipeAt(int x, int y);

    /**
     * On the first down event, it sets the preference flag if it was unset and frees the
     * side-label bitmaps; when fromSource is 1 it also marks the first stroke as started. It
     * always returns false, so the same event still reaches the other handlers.
     */
    protected boolean onTouchDown(MotionEvent event) {

        int action = event.getAction();

        if ((!isConfigured()) || ((!this.view.strokeStarted) && (this.view.fromSource == 1))) {
            if (action != 0)
                return false;

            if (!isConfigured()) {
                recycleBitmapNow(this.view.leftBitmap);
                recycleBitmapNow(this.view.rightBitmap);
                setPref(true);
            }
            if ((!this.view.strokeStarted) && (this.view.fromSource == 1)) {
                setTraceCompleted();
            }
            this.view.invalidate(this.view.canvasRect);
        }
        return false;
    }

    /**
     * Draws the colour choices as two rows of swatches in a popup and records their hit rectangles
     * in view.colorRects. Type 1 makes a later selection call selectPen.
     */
    public final void drawColorPalette(int selectedIndex) {
        int cellSize = (int)(23.333333333333332D * AppState.density);
        int cellGap = (int)(21.0F * AppState.density);
        // Example at density 1.5: ten colours, swatch 35 and gap 31 give a width of 310 + 175 =
        // 485.
        int width = this.view.colors.length * cellGap + this.view.colors.length * cellSize / 2;
        int height = (int) (100.0D * AppState.density);

        initDrawLayer(width, height);
        // Splits the spare inner height into three equal gaps: above the first row, between the
        // rows and below the second row.
        int spacing = (drawFloatingLayer(width, height) - cellSize * 2) / 3;
        int rowLeft = this.view.boxLeft;
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        int top = spacing;

        // Colors are laid out in two rows.
        for (int i = 0;; i++) {
            if (i >= this.view.colors.length) {
                this.view.pendingPicIndex = 1;
                this.view.optionsReady = true;
                this.view.hitRects = this.view.colorRects;
                return;
            }
            int cx = rowLeft + cellGap;
            int color = Integer.valueOf(this.view.colors[i]).intValue();
            paint.setColor(color);
            paint.setStyle(Style.FILL);
            this.view.layerCanvas.drawRect(cx, top, cx + cellSize, top + cellSize, paint);
            // With no explicit selection, the swatch matching the current pen colour is framed.
            if (((selectedIndex == -1) && (color == this.view.curPaint.getColor())) || (selectedIndex == i)) {
                paint.setColor(-12348194);
                paint.setStyle(Style.STROKE);
                paint.setStrokeWidth(3.0F * AppState.density);
                RectF frameRect = new RectF(cx, top, cx + cellSize, top + cellSize);
                // Hit rectangles of the top row reach up one full gap and down half a gap; the
                // bottom row reaches up half a gap and down a full gap. The two rows therefore
                // meet exactly at the middle of the gap between them.
                if (i < this.view.colors.length / 2)
                    this.view.selectedRect = new Rect(cx - cellGap, this.view.layerTop
                            + top - spacing, cx + cellSize + cellGap, spacing / 2 + top + cellSize
                            + this.view.layerTop);
                else {
                    this.view.selectedRect = new Rect(cx - cellGap, this.view.layerTop
                            + top - spacing / 2, cx + cellSize + cellGap, top + spacing + cellSize
                            + this.view.layerTop);
                }
                this.view.layerCanvas.drawRoundRect(frameRect, 3.0F, 3.0F, paint);
            }
            if (i < this.view.colors.length / 2)
                this.view.colorRects[i] = new Rect(cx - cellGap, this.view.layerTop
                        + top - spacing, cx + cellSize + cellGap, spacing / 2 + top + cellSize
                        + this.view.layerTop);
            else {
                this.view.colorRects[i] = new Rect(cx - cellGap, this.view.layerTop
                        + top - spacing / 2, cx + cellSize + cellGap, top + spacing + cellSize
                        + this.view.layerTop);
            }
            rowLeft = cx + (cellGap + cellSize);
            // Starts the second row after half the colours. colors must hold at least two entries
            // or this modulo divides by zero.
            if ((i + 1) % (this.view.colors.length / 2) == 0) {
                top += spacing + cellSize;
                rowLeft = this.view.boxLeft;
            }
        }
    }

    /**
     * Touch area of the scroll thumb: from one thumb height above top to two below it, clamped to
     * the canvas, and 1.5 thumb widths wide at the right edge. Example: thumb 20 by 40, top 100,
     * screen 480 gives (450, 60, 480, 180).
     */
    protected Rect getScrollBarRect(int top) {

        int i = top - this.view.scrollBitmap.getHeight();
        if (i < 0)
            i = 0;

        int j = top + this.view.scrollBitmap.getHeight() + this.view.scrollBitmap.getHeight();
        if (j > this.view.canvasRect.height())
            j = this.view.canvasRect.height();

        return new Rect(AppState.screenWidth - this.view.scrollBitmap.getWidth()
                - this.view.scrollBitmap.getWidth() / 2, i, AppState.screenWidth, j);
    }

    /**
     * Limits the width to 480px, or 320px on low resolution, keeping the aspect ratio. Example:
     * 960 by 720 becomes 480 by 360. The result is at least 1px high, and a narrow enough bitmap
     * is returned as is.
     */
    protected final Bitmap scaleBitmap(Bitmap bitmap) {
        int maxWidth = 480;
        if (AppState.lowResolution)
            maxWidth = 320;
        if (bitmap.getWidth() > maxWidth) {
            float f = (float) maxWidth / bitmap.getWidth();
            int height = (int) (bitmap.getHeight() * f);
            if (height < 1)
                height = 1;

            int width = (int) (f * bitmap.getWidth());
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        return bitmap;
    }

    protected abstract void selectEraser(int index);

    public abstract void setFinished(boolean finished);

    /**
     * Drags the scroll thumb. Action 0 is ACTION_DOWN, 2 is ACTION_MOVE and 1 is ACTION_UP. It
     * returns true only while a drag that began on the thumb is in progress.
     */
    protected boolean onScrollTouch(MotionEvent event) {
        int action = event.getAction();
        int x = (int)event.getX();
        int y = (int)event.getY();

        switch (action) {
            case 0:
                if ((this.view.scrollThumbRect == null) || (!this.view.scrollThumbRect.contains(x, y))) {
                    return false;
                }
                // Starting a drag closes any open popup first.
                if (this.view.hintRect != null)
                    resetState(true);
                this.view.scrolling = true;
                return true;
            case 2:
                if (!this.view.scrolling)
                    return false;
                this.view.scrollY = y;

                // Keeps the thumb fully inside the canvas: scrollY stays between 0 and canvas
                // height minus thumb height.
                if (this.view.scrollY + this.view.scrollBitmap.getHeight() > this.view.canvasRect.height()) {
                    this.view.scrollY = (this.view.canvasRect.height() - this.view.scrollBitmap.getHeight());
                } else if (this.view.scrollY < 0) {
                    this.view.scrollY = 0;
                }

                // Maps the thumb position to a content offset linearly. Example: canvas 600, thumb
                // 40, extraHeight 1120 and scrollY 280 give 1120 * 280 / 560 = 560.
                int i = (int) (this.view.extraHeight * (this.view.scrollY /
                        ((float) this.view.canvasRect.height() - this.view.scrollBitmap.getHeight())));
                Rect dirtyRect = new Rect(AppState.screenWidth - this.view.scrollBitmap.getWidth(),
                        this.view.scrollY, AppState.screenWidth, this.view.scrollY + this.view.scrollBitmap.getHeight());

                // The redraw area covers both the old and the new thumb position, plus 1dp above,
                // so no trace of the old thumb remains.
                dirtyRect.union(AppState.screenWidth - this.view.scrollBitmap.getWidth(),
                        this.view.scrollStart, AppState.screenWidth, this.view.scrollStart + this.view.scrollBitmap.getHeight());
                dirtyRect.top = (int) (dirtyRect.top - 1.0F * AppState.density);

                // A small move away from the ends is consumed without effect and scrollStart stays
                // put, so small moves add up until they pass the threshold. Near either end every
                // move applies, so the thumb can reach its limits.
                if ((Math.abs(this.view.scrollY - this.view.scrollStart) <= AppState.moveThreshold) &&
                        ((this.view.scrollY >= this.view.scrollBitmap.getHeight())
                                && (this.view.scrollY <= this.view.canvasRect.height()
                                - this.view.scrollBitmap.getHeight() * 2)))
                    return true;
                setScrollOffset(i);
                this.view.invalidate(dirtyRect);
                this.view.scrollStart = this.view.scrollY;

                return true;
            case 1:
                if (this.view.scrolling) {
                    // On release, the thumb's touch area moves to where it was dropped. An
                    // ACTION_UP without a drag falls through to return false.
                    this.view.scrollThumbRect = getScrollBarRect(this.view.scrollY);
                    this.view.scrolling = false;
                    return true;
                }
            default:
                return false;
        }
    }

    public abstract void clickTab2();

    /**
     * Inverse of the mapping in onScrollTouch, using integer arithmetic: (canvas height - thumb) *
     * offset / extraHeight. Example: 560 * 560 / 1120 = 280. extraHeight must be non-zero, and the
     * thumb's touch area is refreshed on every draw.
     */
    protected void drawScrollBar(Canvas canvas) {
        if ((this.view.scrollBitmap != null) && (!this.view.scrollBitmap.isRecycled())) {
            this.view.scrollY = ((this.view.canvasRect.height() - this.view.scrollBitmap.getHeight()) * this.scrollOffset / this.view.extraHeight);
            this.view.scrollThumbRect = getScrollBarRect(this.view.scrollY);
            canvas.drawBitmap(this.view.scrollBitmap, this.view.canvasRect.width() - this.view.scrollBitmap.getWidth(),
                    this.view.scrollY, this.view.paint);
        }
    }

    protected void onFocusChanged(boolean focused) {
    }

    protected abstract boolean isOptionEnabled(int index);

    protected abstract void exportTrace();

    protected void onPrepare() {
    }

    /**
     * Round caps and joins give strokes smooth ends and corners.
     */
    protected void initStrokePaint() {
        this.view.strokePaint = new Paint();
        this.view.strokePaint.setStyle(Style.STROKE);
        this.view.strokePaint.setAntiAlias(true);
        this.view.strokePaint.setColor(-16777216);
        this.view.strokePaint.setStrokeCap(Cap.ROUND);
        this.view.strokePaint.setStrokeJoin(Join.ROUND);
    }

    protected abstract void refreshTopBar();

    protected abstract void refreshBottomBar();

    protected abstract void clearTrace();

    /**
     * Returns the mask icon of a tool slot, or null when its resource id is 0. drawToolbar gives
     * such a slot an empty hit rectangle.
     */
    protected Bitmap loadIconBitmap(int index) {
        Bitmap bitmap = null;

        int i = Integer.valueOf(this.view.maskIconIds[index]).intValue();
        if (i != 0)
            bitmap = BitmapFactory.decodeResource(this.view.getResources(), i);
        return bitmap;
    }

    protected abstract void onStrokeMove(int offset, int x, int y);

    /**
     * Frees the previous toolbar bitmap first. drawToolbar treats a recycled bitmap as missing and
     * allocates a new one, which is then copied to the bottom of the canvas.
     */
    protected void drawBottomBar(Canvas canvas) {
        restoreBackground();

        if ((this.view.bottomBarBitmap != null) && (!this.view.bottomBarBitmap.isRecycled()))
            this.view.bottomBarBitmap.recycle();

        onFocusChanged(false);
        drawToolbar(-1);

        canvas.drawBitmap(this.view.bottomBarBitmap, 0.0F,
                this.view.getHeight() - this.view.bottomBarHeight,
                this.view.paint);
    }

    protected abstract void setToolState(boolean enabled, boolean redraw);

    /**
     * Above 1.0 density, it decodes the full-colour icon. At or below it, it decodes the mask icon
     * and keeps only its alpha channel; Android fills an alpha-only bitmap with the paint colour
     * when drawing it, which is how the low-density tint works.
     */
    protected Bitmap loadToolIcon(int index) {
        Bitmap bitmap = null;
        int i;
        if (!isLowDensity()) {
            i = Integer.valueOf(this.view.iconIds[index]).intValue();

            if (i != 0) {
                bitmap = BitmapFactory.decodeResource(this.view.getResources(),
                        i);
            }
        } else {
            i = Integer.valueOf(this.view.maskIconIds[index]).intValue();

            if (i != 0) {
                bitmap = BitmapFactory.decodeResource(this.view.getResources(), i).extractAlpha();
            }
        }
        return bitmap;
    }

    /**
     * Redraws every toolbar slot into the bottom-bar bitmap and rebuilds view.toolRects. A
     * selectedIndex of -1 highlights nothing. toolRects must hold at least as many entries as
     * maskIconIds.
     */
    public void drawToolbar(int selectedIndex) {
        int iconSize = getIconSize();
        int labelOffset = getLabelOffset();

        // Example at density 1.5 with labels: icon 76, screen 720, margin 0 and five slots give
        // (720 - 380) / 10 = 34, so each slot is 144px wide.
        int spacing = (AppState.screenWidth - this.margin * 2 - this.view.maskIconIds.length * iconSize)
                / (this.view.maskIconIds.length * 2);

        if ((this.view.bottomBarBitmap != null) && (!this.view.bottomBarBitmap.isRecycled()))
            clearLayer(this.view.bottomBarBitmap, this.view.bottomBarCanvas,
                    new Rect(0, 0, this.view.bottomBarBitmap.getWidth(),
                            this.view.bottomBarBitmap.getHeight()), false);
        else {
            this.view.bottomBarBitmap = Bitmap.createBitmap(AppState.screenWidth,
                    this.view.bottomBarHeight, Bitmap.Config.ARGB_8888);

            this.view.bottomBarCanvas = new Canvas(this.view.bottomBarBitmap);
        }

        int x;
        int y;
        int cx = this.margin;
        // Vertical offset that centres an icon slot in the bar. Example: bar 84 and icon 76 give
        // 4. initDrawLayer and drawLayers also use it to place the popup layer.
        this.view.bottomBarOffset = (this.view.bottomBarHeight / 2 - iconSize / 2);

        for (int j = 0; ; j++) {
            if (j >= this.view.maskIconIds.length) {
                return;
            }
            int left = cx + spacing;
            Bitmap icon = loadIconBitmap(j);
            // A selected slot shows a nine-patch frame behind its mask icon; other slots load
            // their normal icon instead.
            if (selectedIndex == j) {
                Bitmap frameBitmap = BitmapFactory.decodeResource(this.view.getResources(),
                        R.drawable.graffiti_set_frame);
                NinePatch frame = new NinePatch(frameBitmap,
                        frameBitmap.getNinePatchChunk(), null);

                frame.draw(this.view.bottomBarCanvas, new Rect(left,
                        this.view.bottomBarOffset, left + iconSize, this.view.bottomBarOffset
                        + iconSize), null);
            } else {
                icon = loadToolIcon(j);
            }
            if (icon != null) {
                y = this.view.bottomBarHeight / 2 - icon.getHeight() / 2;

                // With labels shown, the icon moves up by half the space left under the label
                // offset, making room for the text below.
                if (this.showLabels)
                    y -= (iconSize - labelOffset) / 2;

                x = left + (iconSize - icon.getWidth()) / 2;
                if ((!isVisibleAt(j, selectedIndex, this.view.paint)) && (!isLowDensity())) {
                    icon = icon.extractAlpha();
                }
                // Disabled tools are drawn at alpha 125 with a lighter label colour, except at low
                // density, where the tint below marks them.
                if ((!isOptionEnabled(j) && (!isLowDensity()))) {
                    this.view.paint.setAlpha(125);
                    this.view.textPaint.setColor(-6974059);
                } else {
                    this.view.textPaint.setColor(-10131860);
                }

                // At low density the alpha-only icon takes view.paint's colour, which gives
                // disabled tools the shadow line colour.
                if ((selectedIndex != j) && (isLowDensity()) && (this.tintEnabled)) {
                    int n = (!isOptionEnabled(j)) ? GrafView.lineShadowColor :
                            GrafView.lineColor;
                    this.view.paint.setColor(n);
                }
                this.view.bottomBarCanvas.drawBitmap(icon, x, y, this.view.paint);
                if (this.showLabels) {
                    this.view.textPaint.setTextAlign(Align.CENTER);
                    this.view.textPaint.setTextSize((float)(12.0D * AppState.density));
                    int labelY = (int)(this.view.bottomBarHeight / 2
                            - iconSize / 2 + labelOffset + this.view.textPaint.getTextSize());
                    this.view.bottomBarCanvas.drawText(this.view.labels[j], left + iconSize / 2,
                            labelY, this.view.textPaint);
                }

                // The shared paint's alpha goes back to full so the next icon and other drawing
                // are not dimmed.
                this.view.paint.setAlpha(255);
                this.tintEnabled = true;

                // Hit rectangles are in bar coordinates, from the icon offset down to the bar's
                // bottom and one spacing wider on each side. handleBottomTouch subtracts the bar
                // top from touch y to match.
                this.view.toolRects[j] = new Rect(left - spacing, this.view.bottomBarOffset, left + iconSize + spacing,
                        this.view.bottomBarHeight);
            } else
                this.view.toolRects[j] = new Rect(0, 0, 0, 0);

            cx = iconSize + spacing + left;
        }
    }

    /**
     * Passes a move to onStrokeMove only when it passes moveThreshold on either axis from the last
     * touch point, filtering out jitter. Example: threshold 4 and a move of 3,3 is ignored.
     */
    protected final void handleMove(int offset, int x, int y) {
        this.view.deltaX = Math.abs(x - this.view.touchX);
        this.view.deltaY = Math.abs(y - this.view.touchY);

        if ((this.view.deltaX > AppState.moveThreshold) || (this.view.deltaY > AppState.moveThreshold))
            onStrokeMove(offset, x, y);
    }

    /**
     * Builds a share intent for the JPEG output file, using the temporary path when useTempOutput
     * is set. Each call also adds one to the share counter.
     */
    public Intent getMmIntent() {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.SEND");
        intent.setType("image/jpeg");
        intent.putExtra("android.intent.extra.STREAM", Uri
                .parse(new StringBuilder()
                        .append("file://")
                        .append(this.view.useTempOutput ? this.view.tempOutputPath : this.view.outputPath)
                        .toString()));
        ImeMultiMediaActivity.multimediaLog.incrementShort(GrafView.LOG_SHARE);
        return intent;
    }

    protected void setScrollOffset(int offset) {
        this.scrollOffset = offset;
    }

    /**
     * Starts a new stroke at the point. The zero-length curve gives the path a segment even if the
     * finger never moves, and dirtyRect covers the point padded by halfStroke, as updateQuadPath
     * expects.
     */
    protected final void startStroke(int x, int y, int offsetY) {
        this.view.path = new Path();
        this.view.path.moveTo(x, y);
        this.view.path.quadTo(x, y, x, y);
        this.view.lastX = x;
        this.view.lastY = y;
        this.view.dirtyRect.set(x - this.view.halfStroke, y - offsetY - this.view.halfStroke,
                this.view.halfStroke + x, y - offsetY + this.view.halfStroke);
    }

    /**
     * Marks the first stroke as made and the saved state as dirty, which hides the text hint and
     * the saved-work bubble.
     */
    protected final void setTraceCompleted() {
        this.view.strokeStarted = true;
        this.view.dirty = true;
    }

    protected boolean isPrefEnabled() {
        return ImeMultiMediaActivity.multimediaLog.getByte(GrafView.PREF_KEY) != 0;
    }

    /**
     * True at density 1.0 or lower, which switches toolbar icons to tinted alpha masks.
     */
    protected boolean isLowDensity() {
        boolean low = false;

        if (AppState.density <= 1.0F)
            low = true;

        return low;
    }

    /**
     * Both SystemInfo calls run before AppState.networkType is read, so the check uses the state
     * they leave behind.
     */
    protected boolean ensureStorageReady() {
        SystemInfo.updateNetworkProxy(this.view.mContext);
        SystemInfo.initPlatformFlag(this.view.mContext);

        // Network type 0 (none) shows dialog 5 and reports not ready.
        if (AppState.networkType == 0)
            ((ImeMultiMediaActivity) this.view.mContext).showDialog(5);

        return AppState.networkType != 0;
    }

    /**
     * Lists two actions, plus a third only while a background image is set. The view itself
     * handles the item clicks, and any open popup is closed once the dialog shows.
     */
    protected final void showMenuDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.view.mContext);
        builder.setTitle(ImeMultiMediaActivity.stringTable[19]);

        String str[] = this.view.hasBackground ?
                new String[3]: new String[2];

        str[0] = ImeMultiMediaActivity.stringTable[20];
        str[1] = ImeMultiMediaActivity.stringTable[21];

        if (this.view.hasBackground)
            str[2] = ImeMultiMediaActivity.stringTable[22];

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this.view.mContext,
                android.R.layout.select_dialog_item, str);
        builder.setAdapter(adapter, this.view);
        this.view.clickDialog = builder.create();
        this.view.clickDialog.show();
        resetState(true);
    }

    /**
     * Removes the background image. If nothing else is left to save, the buttons are disabled and
     * all saved files deleted; otherwise only the temporary file is removed.
     */
    public final void clearImage() {
        recycleImage();
        this.view.hasBackground = false;
        this.view.imageLoaded = false;

        if ((this.view.bgBitmap != null) && (!this.view.bgBitmap.isRecycled())) {
            this.view.bgBitmap.recycle();
            this.view.bgBitmap = null;
        }
        if (isEmpty()) {
            setBtnEnable(false);
            deleteSavedFiles();
        } else {
            deleteTempFile();
        }
        this.view.invalidate(this.view.canvasRect);
    }

    /**
     * Any failure, including a null path, is ignored.
     */
    protected final void deleteTempFile() {
        try {
            new File(this.view.tempPath).delete();
        } catch (Exception e) {
        }
    }

    /**
     * Deletes the saved image, temporary and orientation files when present. hasSavedStrokes is
     * cleared only if no deletion threw.
     */
    protected final void deleteSavedFiles() {
        try {
            if (this.view.imagePath != null) {
                File file = new File(this.view.imagePath);

                if (file.exists()) {
                    file.delete();
                }
            }
            if (this.view.tempPath != null) {
                File file = new File(this.view.tempPath);

                if (file.exists()) {
                    file.delete();
                }
            }
            if (this.view.orientationPath != null) {
                File file = new File(this.view.orientationPath);

                if (file.exists()) {
                    file.delete();
                }
            }
            this.view.hasSavedStrokes = false;

            return;
        } catch (Exception e) {
        }
    }

    /**
     * Reads the orientation stored as a single big-endian int. Returns -1 when the file is
     * missing, cannot be opened or is too short, and updateHint treats -1 as having no saved work.
     * orientationPath must be non-null.
     */
    protected final int readSavedOrientation() {
        int orientation = -1;

        File file = new File(this.view.orientationPath);
        if (!file.exists()) {
            return orientation;
        }

        DataInputStream stream;
        try {
            stream = new DataInputStream(new FileInputStream(
                    file));
        } catch (FileNotFoundException e) {
            return orientation;
        }

        try {
            orientation = stream.readInt();
            return orientation;
        } catch (IOException e) {
            return orientation;
        } finally {
            closeQuietly(stream);
        }
    }

    /**
     * Allocates the off-screen canvas to match canvasRect; a zero or negative size keeps the
     * previous bitmap.
     */
    protected void createTempBitmap() {
        int width = this.view.canvasRect.width();
        int height = this.view.canvasRect.height();

        if ((width > 0) && (height > 0)) {
            this.view.cropBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            this.view.cropCanvas = new Canvas(this.view.cropBitmap);
        }
    }

    /**
     * If saved strokes exist and their bubble is still showing, the user has not resumed them, so
     * they are discarded; otherwise the current work is saved.
     */
    public final void clearOrSave() {
        if ((this.view.hasSavedStrokes) && (this.view.hintVisible))
            deleteSavedFiles();
        else
            save();
    }

    public final void refreshButtonState() {
        if (!isEmpty()) {
            setBtnEnable(true);
            return;
        }
        setBtnEnable(false);
    }

    /**
     * True when no popup is open or a different tool was tapped than last time, which is what
     * decides whether a tap opens a new popup.
     */
    protected final boolean isNewSelection() {
        return (this.view.hintRect == null) || (this.view.hitIndex != this.view.lastAction);
    }

    protected final void refreshToolbar() {
        drawToolbar(-1);
        this.view.postInvalidate();
    }

    /**
     * Runs only while the left label bitmap is live: frees both side labels and sets the
     * preference flag.
     */
    protected final void recycleCache() {
        if ((this.view.leftBitmap != null) && (!this.view.leftBitmap.isRecycled())) {
            recycleBitmapNow(this.view.leftBitmap);
            recycleBitmapNow(this.view.rightBitmap);
            setPref(true);
        }
    }

    /**
     * Distance from the top of an icon slot to its label, 33.3dp.
     */
    protected int getLabelOffset() {
        return (int)(33.333333333333336D * AppState.density);
    }

    protected int getIconSize() {
        return this.showLabels ? (int)(51.0F * AppState.density) : (int)(40.0F * AppState.density);
    }

    /**
     * When the bottom layout is visible and its offset differs from the activity's, the height is
     * screen height minus the status area, bottom offset, top and bottom layouts and toolbar.
     * Otherwise it is the view height minus the toolbar, which is also the fallback for a negative
     * result.
     */
    protected int getCanvasHeight() {
        RelativeLayout topLayout = (RelativeLayout) this.view.rootView.findViewById(R.id.top);
        LinearLayout bottomLayout = (LinearLayout) this.view.rootView.findViewById(R.id.bottom);
        Rect frame = new Rect();
        this.view.getWindowVisibleDisplayFrame(frame);

        int height;
        if ((bottomLayout != null) && (bottomLayout.getVisibility() == View.VISIBLE)
                && (this.view.bottomOffset != -1)
                && (((ImeMultiMediaActivity) this.view.mContext).rectBottom != this.view.bottomOffset))
            height = AppState.screenHeight - frame.top - this.view.bottomOffset
                    - topLayout.getHeight() - bottomLayout.getHeight()
                    - this.view.bottomBarHeight;
        else
            height = this.view.getHeight() - this.view.bottomBarHeight;

        int result = height;
        if (result < 0) {
            result = this.view.getHeight() - this.view.bottomBarHeight;
        }
        return result;
    }

    /**
     * Handles touches on the saved-work bubble. Inside it, touches are consumed, and lifting the
     * finger dismisses the bubble and refreshes the bars. A touch elsewhere while it shows
     * dismisses it, discards the saved trace, and returns false so the touch goes on.
     */
    protected final boolean handleHintTouch(MotionEvent ev) {
        boolean consumed = true;

        int action = ev.getAction();
        int x = (int)ev.getX();
        int y = (int)ev.getY();

        if ((this.view.hintVisible) && (this.view.hintBitmapRect != null) &&
                (this.view.hintBitmapRect.contains(x, y))) {
            switch (action) {
                case 1:
                    this.view.hintVisible = false;
                    this.view.dirty = true;
                    refreshBars();
                    this.view.invalidate(this.view.canvasRect);
                    break;
            }
        } else {
            if (this.view.hintVisible) {
                this.view.hintVisible = false;
                this.view.dirty = true;
                this.view.invalidate(this.view.canvasRect);
                discardTrace();
            }
            consumed = false;
        }
        return consumed;
    }

    protected abstract void initListeners();

    /**
     * Routes touches while a popup is open. Lifting inside the popup runs the mode's action for
     * the popup type: 1 for hold, 2 for swipe, 3 for tap. Pressing or moving over an item other
     * than the selected one selects it live. A touch outside closes the popup and returns false.
     */
    protected final boolean handleCanvasTouch(MotionEvent ev) {
        boolean result = true;

        int action = ev.getAction();
        int x = (int)ev.getX();
        int y = (int)ev.getY();

        if ((this.view.pendingPicIndex != -1) && (this.view.hintRect != null) &&
                (this.view.hintRect.contains(x, y))) {
            if (action == 1) {
                // A subclass action may clear handled to keep the popup open; otherwise it closes
                // after the action.
                this.view.handled = true;
                switch (this.view.pendingPicIndex) {
                    case 1:
                        if (handleHoldAt(x, y))
                            return true;
                        break;

                    case 2:
                        if (handleSwipeAt(x, y))
                            return true;
                        break;

                    case 3:
                        if (handleTapAt(x, y))
                            return true;
                        break;
                }

                if (this.view.handled)
                    resetState(true);

                Rect dirtyRect;
                // The toolbar area and the popup area are redrawn together, since a selection
                // changes both.
                dirtyRect = new Rect(this.view.cropRect.left,
                        this.view.cropRect.top, this.view.cropRect.right,
                        this.view.cropRect.bottom);
                if (this.view.hintRect != null) {
                    dirtyRect.union(this.view.hintRect);
                }
                this.view.invalidate(dirtyRect);
            } else if (((action == 0) || (action == 2)) &&
                    (this.view.hitRects != null) && (this.view.selectedRect != null)
                    && (!this.view.selectedRect.contains(x, y))) {
                int i = findRectIndex(this.view.hitRects, x, y);
                if (i != -1) {
                    switch (this.view.pendingPicIndex) {
                        case 1:
                            selectPen(i);
                            break;
                        case 2:
                            selectEraser(i);
                            break;
                        case 3:
                            selectShape(i);
                            break;
                    }
                }
            }
        } else {
            if (this.view.pendingPicIndex != -1) {
                resetState(true);
            }
            if ((this.view.pendingPicIndex != -1) && (this.view.hintRect != null) &&
                    (this.view.hintRect.contains(x, y))) {
                resetState(true);
            }
            result = false;
        }
        return result;
    }

    /**
     * Handles the bottom toolbar. A press highlights an enabled tool; sliding off it cancels;
     * lifting on it runs the tool: 0 clears, 1 undoes, 2 redoes, 3 saves the image, 4 exports.
     * hitIndex is computed in bar coordinates for every event.
     */
    protected final boolean handleBottomTouch(MotionEvent event) {
        int action = event.getAction();
        int x = (int)event.getX();
        int y = (int)event.getY();
        this.view.hitIndex = findRectIndex(this.view.toolRects, x, y - (this.view.getHeight() - this.view.bottomBarHeight));

        if (y > this.view.getHeight() - this.view.bottomBarHeight) {
            if (action == 0) {
                if ((this.view.path != null) && (this.clearPathOnTouch))
                    this.view.path.reset();
                this.view.touchDown = true;
                // A press on an empty slot or a disabled tool is still consumed but highlights
                // nothing.
                if ((this.view.hitIndex == -1) || (!isOptionEnabled(this.view.hitIndex)))
                    return true;
                this.view.activeRect = this.view.toolRects[this.view.hitIndex];
                drawToolbar(this.view.hitIndex);
                this.view.invalidate(this.view.cropRect);
            } else if (action == 2) {

                if (this.view.downY > this.view.getHeight() - this.view.bottomBarHeight) {
                    if ((this.view.activeRect != null)
                            && (!this.view.activeRect.contains(x, y
                            - (this.view.getHeight() - this.view.bottomBarHeight)))
                            && (action == 2)) {
                        resetState(true);
                        this.view.invalidate(this.view.cropRect);
                    }
                }
            } else if ((this.view.downY > this.view.getHeight() - this.view.bottomBarHeight) && (action == 1)) {
                if ((this.view.activeRect != null)
                        && (!this.view.activeRect.contains(x, y
                        - (this.view.getHeight() - this.view.bottomBarHeight)))) {
                    drawToolbar(-1);
                    this.view.activeRect = null;
                    this.view.invalidate(this.view.cropRect);
                } else if ((this.view.activeRect != null)
                        && (this.view.activeRect.contains(x, y
                        - (this.view.getHeight() - this.view.bottomBarHeight)))) {
                    this.view.hitIndex = findRectIndex(this.view.toolRects, x, y
                            - (this.view.getHeight() - this.view.bottomBarHeight));
                    // Set before the action; an action that clears it causes a full-view redraw
                    // instead of the toolbar-and-popup region.
                    this.view.refreshPending = true;
                    Rect dirtyRect = new Rect(this.view.cropRect.left, this.view.cropRect.top,
                            this.view.cropRect.right, this.view.cropRect.bottom);

                    if ((this.view.hitIndex == -1) || (!isOptionEnabled(this.view.hitIndex)))
                        return true;

                    switch (this.view.hitIndex) {
                        case 0:
                            clearTrace();
                            resetState(true);
                            break;
                        case 3:
                            saveImage();
                            break;
                        case 4:
                            exportTrace();
                            break;
                        case 1:
                            undoStroke();
                            break;
                        case 2:
                            redoStroke();
                            break;
                    }

                    // Remembered so isNewSelection can tell a second tap on the same tool.
                    this.view.lastAction = this.view.hitIndex;
                    if (this.view.refreshPending) {
                        if (this.view.hintRect != null)
                            dirtyRect.union(this.view.hintRect);
                        this.view.invalidate(dirtyRect);
                    } else
                        this.view.invalidate();
                }
            }
            // A gesture that started on the bar stays with the bar, even after the finger leaves
            // it.
            if ((this.view.downY > this.view.getHeight() - this.view.bottomBarHeight) && (this.view.touchDown))
                return true;
        } else if ((this.view.activeRect != null) && (this.view.pendingPicIndex == -1)) {
            drawToolbar(-1);
            this.view.activeRect = null;
            this.view.invalidate(this.view.cropRect);
        }

        return false;
    }

    protected abstract void undoStroke();

    protected abstract void saveImage();

    protected abstract void redoStroke();

    protected boolean onCancel() {
        clearOrSave();
        return true;
    }

    protected void onCancelUpload() {
    }

    /**
     * Stores which button finished the session, builds the result and, in mode 1 with a non-null
     * result, starts an upload that is told whether a background image exists. Mode 2 only resets
     * dialogState. The result, possibly null, is returned.
     */
    public String onCompelet(int resultId, byte mode, boolean finished) {
        this.view.clickedButtonId = resultId;
        if (resultId != R.id.bt_share)
            ImeMultiMediaActivity.multimediaLog.incrementShort(GrafView.LOG_COMPLETE);

        // The result is built for upload unless on WLAN (network type 3). On a finished session, it is
        // built for upload only when sharing.
        String result = buildResult((AppState.networkType != 3) &&
                ((!finished) || (resultId == R.id.bt_share)), finished, null);
        // Computed before the upload starts so the task knows whether a live background image goes
        // with the result.
        boolean hasImage = (this.view.bgBitmap != null) &&
                (!this.view.bgBitmap.isRecycled());

        if ((result != null) && (mode == 1)) {
            byte type = GrafView.DEFAULT_TYPE;
            this.view.uploader = new ImageUploadTask(this.view, (ImeMultiMediaActivity)
                    this.view.getContext(), type, result, hasImage);
            if (ImageUploadTask.needsContext()) {
                ImageUploadTask.setContext(this.view.getContext());
            }

            this.view.uploader.connect();
        } else if (mode == 2)
            this.view.dialogState = 0;
        return result;
    }

    public void onConfigChanged(Configuration configuration) {
        // Only records that the orientation changed; the rest of the code reads the flag later.
        this.view.orientationPending = true;
    }

    /**
     * Teardown: saved files are deleted if the session ended with the dialog state at 0 and a
     * picture ready; otherwise clearOrSave runs. Resources are released after that, and the
     * preference flag is set if it was still clear.
     */
    public void onDestory() {
        if ((this.view.dialogState == 0) && (this.view.picReady))
            deleteSavedFiles();
        else
            clearOrSave();
        releaseResources();
        if (!isConfigured())
            setPref(true);
    }

    protected boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    protected abstract boolean handleHoldAt(int x, int y);

    /**
     * Begins a path only when none exists or the current one is empty, recording the start as the
     * touch point that updateQuadPath uses. An existing, non-empty path is left unchanged and x
     * and y are ignored.
     */
    protected void startPath(int x, int y) {
        if ((this.view.path == null) || (this.view.path.isEmpty())) {
            if (this.view.path == null) {
                this.view.path = new Path();
            }
            this.view.path.moveTo(x, y);
            this.view.touchX = x;
            this.view.touchY = y;
            this.view.newPath = false;
        }
    }

    protected void resize(int height) {
    }

    protected abstract void save();

    /**
     * shareButton must exist and enabled must not be null. The toolbar is redrawn only once
     * layoutCanvas has set canvasRect.
     */
    protected void setBtnEnable(Boolean enabled) {
        this.view.shareButton.setEnabled(enabled);

        if (this.view.completeButton != null) {
            setViewEnabled(this.view.completeButton, enabled);
        }
        if (this.view.canvasRect != null)
            refreshToolbar();
    }

    /**
     * Draws the toolbar first and the popup layer after it, so the popup arrow can overlap the
     * bar. The layer's y matches view.layerTop.
     */
    protected final void drawLayers(Canvas canvas) {
        if ((this.view.bottomVisible) && (this.view.bottomBarBitmap != null))
            canvas.drawBitmap(this.view.bottomBarBitmap, 0.0F,
                    this.view.getHeight() - this.view.bottomBarHeight,
                    this.view.paint);
        if (this.view.layerBitmap != null)
            canvas.drawBitmap(this.view.layerBitmap, 0.0F, this.view
                    .getHeight() - this.view.bottomBarHeight
                    + this.view.bottomBarOffset - this.view.layerBitmap.getHeight(), this.view.paint);
    }

    /**
     * Centres the bubble 6.7dp from the top and records where it went; handleHintTouch hit-tests
     * against that rectangle.
     */
    protected final void drawHint(Canvas canvas) {
        if ((this.view.hintVisible) && (this.view.hintBitmap != null)
                && (!this.view.hintBitmap.isRecycled()) && (!this.view.dirty)) {
            int left = (AppState.screenWidth - this.view.hintBitmap.getWidth()) / 2;
            int top = (int)(6.666666666666667D * AppState.density);

            canvas.drawBitmap(this.view.hintBitmap, left, top, null);
            this.view.hintBitmapRect = new Rect(left, top, left + this.view.hintBitmap.getWidth(), top + this.view.hintBitmap.getHeight());
        }
    }

    /**
     * Default discard removes every saved file; subclasses can do more.
     */
    protected void discardTrace() {
        deleteSavedFiles();
    }

    /**
     * Anchors the left label on tool slot 1 and the right label on slot 3, after drawToolbar has
     * filled toolRects.
     */
    protected void drawSideLabels(Canvas canvas) {
        Rect leftRect = this.view.toolRects[1];
        Rect rightRect = this.view.toolRects[3];
        if ((leftRect != null) && (rightRect != null)) {
            drawHintLabel(canvas, leftRect, 1);
            drawHintLabel(canvas, rightRect, 2);
        }
    }

    /**
     * Shows faint hint text only before the first stroke, when fromSource is 1 and the text is not
     * blank. In landscape it sits near the top left with an arrow below; in portrait it is
     * centred, and it is kept above the side labels.
     */
    protected final void drawTextHint(Canvas canvas) {
        if ((!this.view.strokeStarted) && (this.view.fromSource == 1)
                && (this.view.hintText != null) && (this.view.hintText.trim().length() > 0)) {
            int oldColor = this.view.paint.getColor();
            float oldTextSize = this.view.paint.getTextSize();
            this.view.paint.setTextSize(this.textSize);
            this.view.paint.setColor(-16777216);
            this.view.paint.setAlpha(51);
            this.view.paint.setAntiAlias(true);
            this.view.paint.setTextAlign(Align.LEFT);

            int y;
            if (!AppState.isPortrait)
                y = (int)(10.0F * AppState.density) + this.textSize;
            else
                y = this.view.canvasRect.height() / 2;
            // hintY is -1 until drawHintLabel sets it; after that the text is lifted to 5dp above
            // the labels if it would overlap them.
            if ((y > this.view.hintY) && (this.view.hintY != -1)) {
                y = (int)(this.view.hintY - 5.0F * AppState.density);
            }

            int x;
            if (!AppState.isPortrait) {
                x = (int)(20.0F * AppState.density);
            } else {
                x = AppState.screenWidth / 2;
                this.view.paint.setTextAlign(Align.CENTER);
            }

            canvas.drawText(this.view.hintText, x, y, this.view.paint);
            float textWidth = this.view.paint.measureText(this.view.hintText);
            if (!AppState.isPortrait) {
                Bitmap arrowBitmap = BitmapFactory.decodeResource(this.view.getResources(),
                        R.drawable.gf_g1);
                canvas.drawBitmap(arrowBitmap, x + textWidth / 2.0F
                                - arrowBitmap.getWidth() / 2.0F,
                        y + (int) (10.0F * AppState.density), null);
                arrowBitmap.recycle();
            }

            // Restores the shared paint's size and colour and sets alpha back to full for later
            // drawing.
            this.view.paint.setTextAlign(Align.CENTER);
            this.view.paint.setTextSize(oldTextSize);
            this.view.paint.setColor(oldColor);
            this.view.paint.setAlpha(255);
        }
    }

    /**
     * Redraws both bars, then enables the buttons only while saved strokes exist.
     */
    protected void refreshBars() {
        refreshTopBar();
        refreshBottomBar();
        if (this.view.hasSavedStrokes)
            setBtnEnable(true);
        else
            setBtnEnable(false);
    }

    public abstract void onRefresh();

    // Hooks for the modes; the base has nothing to do for them.
    public void onResume() {
    }

    protected void onOptionChanged(int option) {
    }

    protected void showEditorOnStart() {
    }

    protected void onShowEditor() {
    }

    /** Touches reach the mode's editors unless a mode turns them off. */
    public boolean isTouchable() {
        return true;
    }
}
