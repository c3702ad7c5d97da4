/*
 * Runs a vertical blessing-card drawing mode on top of GraffitiBase. Each stroke is drawn live
 * with a TrailBrush onto the full-screen temporary bitmap, and its MotionEvents are recorded.
 * After the finger has been lifted for 511 ms, run() replays those events, scaled down, into a
 * narrow paper bitmap and stacks each stroke below the previous one. The list of stroke bottoms
 * (strokeYs) is the state that drawing, scrolling, undo, saving and export all share. Drawing
 * wraps the paper in a header, a stretched nine-patch body and a tail, with a blessing button
 * beside it. A first-run guide is driven by the mode counter. The paper and its stroke list are
 * persisted to files, and onCompelet exports a framed JPEG with a vertical text column.
 */
package com.baidu.input.multimedia.graffiti;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.input.ime.BrushSize;
import com.baidu.input.ime.DrawMode;
import com.baidu.input.ime.TrailBrush;
import com.baidu.input.ime.WidthMode;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input_baidutv.ImeMultiMediaActivity;
import com.baidu.input_baidutv.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Runnable so that run() can be posted on the handler when a stroke ends; run() commits the stroke
 * to the paper.
 */
public class GraffitiDialogHost extends GraffitiBase implements Runnable {

    /**
     * Arrow images used only by the mode-2 guide overlay; recycleBlessImages frees them once the
     * guide moves on to mode 1.
     */
    protected Bitmap hintBitmap1, hintBitmap2;

    /**
     * Image of the blessing button; its size fixes both blessRect and shareRect in layoutCanvas.
     */
    protected Bitmap helpBitmap;

    /**
     * The frame is built from these pieces top to bottom: header, header bottom, nine-patch body,
     * tail. loadHeaderBitmaps swaps them when the header choice changes.
     */
    private Bitmap headerBitmap;
    private Bitmap headerBottomBitmap, bodyBitmap, tailBitmap;
    /**
     * Stretched into guideRect during the guide; run() recycles it the first time a stroke is
     * committed while guideShown is set.
     */
    private Bitmap brushGuideBitmap;
    /**
     * Square glow image; its half-width is the radius of the clear holes cut in the guide's dark
     * mask.
     */
    protected Bitmap lightBitmap;

    PopupWindow helpPopup;
    LinearLayout bottomBar;

    private HelpBlessView helpView;
    protected TextView completeText;

    /**
     * Brush widths indexed by brushIndex; getItemSize multiplies them by AppState.scale.
     * brushAlphas uses the same index and is only read when run() replays a stroke onto the paper.
     */
    protected float[] brushSizes = new float[] { 2, 6, 14, 20 };
    protected float[] brushAlphas = new float[] { 0.2f, 0.25f, 0.3f, 0.35f };
    /**
     * Entry i of headerResIds and tailResIds form one frame style. headerIds supplies the
     * thumbnails shown in the header chooser.
     */
    private int[] headerIds, headerResIds, tailResIds;
    /**
     * Thumbnail size for the header chooser, computed once from the first header loaded.
     */
    private int thumbWidth, thumbHeight;

    /**
     * Heights of the frame pieces around the paper, cached by loadHeaderBitmaps for the layout
     * math.
     */
    private int tailHeight, headerBlockHeight;
    /**
     * Hit rectangles of the brush-size options; handleHoldAt searches them to pick a brush.
     */
    protected Rect[] pointRects;

    /**
     * Hit rectangles of the header-style options, searched by handleSwipeAt.
     */
    private Rect[] headerRects;

    /**
     * Index of the chosen frame style; it is written to and read back from the stroke data file.
     */
    private int selectedIndex = 0;
    /**
     * hasStrokes is set only when updateHint builds the intro bubble, and it lets isPrefEnabled
     * skip the guide. hasRemoteShare records whether the help popup was already showing when the
     * button was released.
     */
    private boolean hasStrokes, hasRemoteShare;
    public boolean helpShowing;
    /**
     * drawingStroke is true from the first event of a stroke until run(). pathSaved says whether
     * savedPath still matches the paper. touchingButton tracks a press that started on the
     * blessing button.
     */
    protected boolean drawingStroke, pathSaved, touchingButton;

    /**
     * savedPath caches the last built export so it is not rebuilt. lastPath is the file that
     * getMmIntent shares.
     */
    protected String savedPath, lastPath;

    public Bitmap fuBitmap;
    /**
     * Narrow column, paperWidth wide, that holds every committed stroke; paperCanvas draws into
     * it.
     */
    protected Bitmap paperBitmap;
    protected int paperWidth;
    protected Canvas paperCanvas;

    @SuppressWarnings("rawtypes")
    private List strokeEvents;
    /**
     * Integer bottom Y, in paper coordinates, of each committed stroke in the order committed, so
     * the last entry is the lowest stroke.
     */
    protected List strokeYs;

    /**
     * Stretches bodyBitmap between the header and the tail using the image's nine-patch chunk.
     */
    private NinePatch bodyPatch;
    /**
     * strokeBounds is the union of the brush's dirty rectangles for the stroke in progress.
     * shareRect is blessRect made 12 scaled pixels taller as a touch area. guideRect is where the
     * guide image is drawn.
     */
    protected Rect strokeBounds, blessRect, shareRect, guideRect;
    /**
     * Horizontal band of the frame column; its left edge and center place the frame and the paper
     * on screen.
     */
    private Rect centerRect;

    /**
     * handler delays run(); helpHandler is handed to the help view.
     */
    protected Handler handler, helpHandler;
    public ProgressDialog progressDialog;

    /**
     * Minimum move, in pixels (density times 8), before a MOVE event is recorded into the stroke.
     */
    private byte moveThreshold;

    /**
     * Shrink factor from the live stroke to the paper, set by fitScale for each stroke.
     */
    protected float scale;
    /**
     * Guide stage. It starts at -1, isPrefEnabled raises it to 2, and each setPref call lowers it
     * by one: releasing in mode 2 gives 1, and touching in mode 1 gives 0.
     */
    private int mode;
    private int topMargin, popupWidth, popupHeight;
    private boolean guideShown;
    /**
     * enabled is cleared when the help popup is requested and set again by onCancelUpload; while
     * it is false handleMotion ignores every event.
     */
    public boolean enabled, uploadCancelled;
    /** Set when the help popup's handler has run. */
    public boolean taskDone;
    /**
     * Cached start Y of the vertical button title; it is computed once, for the first title drawn.
     */
    private int titleY;
    /**
     * animFrames counts down the frames of the button swing. swingAngle is the current rotation in
     * degrees, and swingStep gives its direction.
     */
    public int animFrames;
    public int swingAngle, swingStep;

    /**
     * Folder that receives the timestamped export files.
     */
    protected String saveDir;
    /**
     * Draws strokes live onto the crop canvas and replays them onto the paper canvas.
     */
    protected TrailBrush brushEngine;
    protected byte brushIndex;
    /**
     * CLEAR-mode paint that removeLastStroke uses to erase a band of the paper.
     */
    protected Paint clearPaint;

    public GraffitiDialogHost(Context context, GrafView view) {
        super(context, view);
    }

    @Override
    protected void initLayout() {
        // Working files for this mode all sit in one resource directory: the paper image, a
        // background image, the stroke data file and the JPEG export.
        view.imagePath = ResourceCache.dirs[39]
                + "graffiti_brush_fore.png";
        view.tempPath = ResourceCache.dirs[39]
                + "graffiti_brush_bk.png";
        view.orientationPath = ResourceCache.dirs[39]
                + "brush_binary.dat";
        view.outputPath = ResourceCache.dirs[39]
                + "graffiti_brush_all.jpg";
        // Exports go to a fixed sub-folder of another resource directory; onCompelet appends a
        // timestamp and extension.
        saveDir = ResourceCache.dirs[54] + "\u4e2d\u79cb\u9001\u795d\u7b26";
    }

    @Override
    protected void applyBackground() {
        view.setBackgroundResource(R.drawable.gf_bk_bless);
    }

    @Override
    protected void initPanels() {
        // The title bar shows this mode's title, and the arrow tab is hidden.
        view.titleView.setVisibility(View.VISIBLE);
        view.titleView.setText(ImeMultiMediaActivity.stringTable[87]);
        view.arrowTab.setVisibility(View.GONE);

        completeText = (TextView) view.rootView.findViewById(R.id.bt_complete);
        completeText.setText(ImeMultiMediaActivity.stringTable[85]);

        // The share button is made INVISIBLE rather than GONE, so it keeps its place in the
        // layout.
        Button shareButton = (Button) view.rootView.findViewById(R.id.bt_share);
        shareButton.setVisibility(View.INVISIBLE);

        bottomBar = (LinearLayout) view.rootView.findViewById(R.id.bottom);
        // Every child of the bottom bar except the complete button is hidden, so completing is the
        // only bar action left.
        for (int i = 0; i < bottomBar.getChildCount(); i++) {
            if (bottomBar.getChildAt(i).getId() != R.id.bt_complete) {
                bottomBar.getChildAt(i).setVisibility(View.GONE);
            }
        }

    }

    @Override
    protected void releaseResources() {
    }

    @Override
    protected void initOptions() {

    }

    @Override
    protected void initMenus() {
        GrafView.defaultOffset = 95;
    }

    @Override
    protected void setPref(boolean isLong) {
        // isLong is ignored; each call moves the guide one stage down (2 to 1, then 1 to 0). At 0,
        // isPrefEnabled starts returning true.
        mode--;
    }

    @Override
    protected String buildResult(boolean isCard, boolean bless, String path) {
        // Frame margins are used only when bless is true: bbb on top, bl on each side and br on
        // the bottom. Otherwise all three stay 0 and the image has no frame.
        int bbb = 0, bl = 0, br = 0;
        if (bless) {
            bbb = (int) (56 * AppState.scale);
            bl = (int) (7 * AppState.scale);
            br = (int) (72 * AppState.scale);
        }

        int lpb = (int) (5 * AppState.scale); // left padding of blessing body
        int p1 = (int) (5 * AppState.scale);
        // The image must reach down to the lowest stroke, or at least to the bottom of the header
        // block when there are no strokes (getBlessBottom then returns -1).
        int tl = getBlessBottom();
        if (tl < getContentBottom()) {
            tl = getContentBottom();
        }
        // Height of the card area: from topMargin down to the content bottom, plus the tail and a
        // small padding.
        int bmpHeight = tl + tailHeight - topMargin + p1;

        String text = ImeMultiMediaActivity.stringTable[94];
        int tw = (int) (16 * AppState.scale);
        int ty = (int) (25 * AppState.scale);
        int tb = lpb + centerRect.width();
        // h is the length of one vertical text column, capped at the card height so the column
        // fits.
        int h = (int) (225 * AppState.scale); // valid height of text block
        if (h > bmpHeight) {
            h = bmpHeight;
        }
        // since we arrange vertical text, h value is vertical while offset is
        // horizontal
        int offsetX = (bmpHeight - h >> 1) + bbb;
        // The text is measured at the same size it will be drawn with, so the column count matches
        // the drawing.
        view.textPaint.setTextSize(tw);
        int textWidth = (int) measureTextWidth(text, view.textPaint);

        // Rounding-up division gives the number of vertical columns. For example, width 500 with h
        // 225 gives 2 remainder 50, so 3 columns.
        int toffset = textWidth / h;
        if (textWidth % h != 0)
            toffset++;
        // The text box holds the padded frame column plus ty per text column. With scale 1, a
        // 160-pixel frame and 3 columns, that is 5+160 + 75 + 5 = 245 wide.
        int textBoxWidth = tb + ty * toffset + lpb;
        int bmpWidth = 2 * bl + textBoxWidth;

        view.blessFrame = bless;
        // The final bitmap adds the top and bottom frame margins to the card height; its width
        // already holds both side margins.
        Bitmap resultBitmap = Bitmap.createBitmap(bmpWidth, bmpHeight + bbb + br,
                Bitmap.Config.ARGB_8888);
        Canvas resultCanvas = new Canvas(resultBitmap);

        if (bless) {
            ((ImeMultiMediaActivity) view.mContext).drawFrameBg(resultCanvas,
                    resultBitmap.getWidth(), resultBitmap.getHeight(), bl, bbb,
                    bl, br, (byte) 1, R.drawable.mm_bless_frame, false);
        }
        // The background is tiled over the text box only, offset inside the frame margins.
        tileBitmap(resultCanvas, textBoxWidth, bmpHeight,
                R.drawable.mm_bk_bless, bl, bbb);
        tl = bl + lpb;
        // Drawing the frame body with explicit coordinates and no scroll places it for export
        // instead of for the screen.
        drawBlessBody(resultCanvas, tl, bbb, false, false);
        // position body bitmap
        int brushBmpX = tl + (centerRect.width() - paperBitmap.getWidth() >> 1);
        resultCanvas.drawBitmap(paperBitmap, brushBmpX, getTopOffset() + bbb
                - topMargin, null);
        // The text columns fill the area right of the frame body, up to the inner padding of the
        // text box.
        drawTextBlock(resultCanvas, tw, h, bl + tb, bl + textBoxWidth - lpb, ty,
                offsetX, text, bmpHeight + bbb);
        resultCanvas = null;
        if (path == null) {
            path = view.outputPath;
        }
        // A failed compression returns null to the caller instead of a path to a missing file.
        if (!ImeMultiMediaActivity.compressImg(path, resultBitmap,
                Bitmap.CompressFormat.JPEG)) {
            path = null;
        }

        // The export bitmap is recycled here because it is created anew on each call.
        if (resultBitmap != null && !resultBitmap.isRecycled()) {
            resultBitmap.recycle();
            System.gc();
        }
        return path;
    }

    protected void drawBlessFrame(Canvas canvas) {
        // Passing -1 for both positions selects on-screen placement, clipped to the canvas; the
        // two true flags apply the current scroll.
        drawBlessBody(canvas, -1, -1, true, true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Until configured, the screen shows the guide: the frame, the button and, in mode 2, a
        // dark mask with light holes, and then nothing else is drawn.
        if (!isConfigured()) {
            loadBlessResources();
            drawLayers(canvas);
            drawBlessTitle(canvas, view,
                    ImeMultiMediaActivity.stringTable[97], 20);
            drawBlessFrame(canvas);

            if (mode == 2) {
                // The temporary stroke bitmap is cleared and reused for the mask. Outside mode 2
                // it is only cleared, so no leftover mask remains.
                view.cropBitmap.eraseColor(0);
                drawLightClip(view.cropCanvas);
                canvas.drawBitmap(view.cropBitmap, 0, 0, null);
            } else {
                // guide overlay not shown
                view.cropBitmap.eraseColor(0);
            }

            drawSideLabels(canvas);
            return;
        }

        // fill with normal background bitmap
        if (!view.pendingIntro || view.introDismissed) {
            drawDefaultBg(canvas);
            drawBlessTitle(canvas, view,
                    ImeMultiMediaActivity.stringTable[97], 20);
        }
        drawScrollBar(canvas);
        // While a stroke is being drawn, the paper goes on top, because drawPaper also paints the
        // live stroke bitmap over it. Otherwise the base layers are drawn over the paper.
        if (drawingStroke) {
            drawLayers(canvas);
            drawPaper(canvas);
        } else {
            drawPaper(canvas);
            drawLayers(canvas);
        }
        drawHint(canvas);

    }

    /**
     * Draws text as vertical columns from right to left. tl and tr bound the box horizontally, ty
     * is the column pitch, and offsetX is the preferred top of the columns.
     */
    public void drawTextBlock(Canvas canvas, int tw, int h, int tl, int tr,
            int ty, int offsetX, String text, int bmpHeight) {
        view.textPaint.setTextSize(tw);
        view.textPaint.setTextAlign(Paint.Align.CENTER);
        view.textPaint.setColor(Color.DKGRAY);
        // Number of characters that fit in one column of length h.
        int lineChars = getCharCount(view.textPaint, h);

        // Rounding-up division gives the column count.
        int lineCount = text.length() / lineChars;
        if (text.length() % lineChars != 0)
            lineCount++;
        int textBoxHeight = lineCount * ty;
        // X center of the rightmost column after centering the whole block between tl and tr. For
        // tl 100, tr 180 and three 25-pixel columns: 2 + 100 - 12 + 75 = 165, and later columns
        // fall at 140 and 115.
        int textY = (tr - tl - textBoxHeight >> 1) + tl - (ty >> 1)
                + textBoxHeight;

        // If a column would run past the bottom of the image, it is lifted to end 5 scaled pixels
        // above h from the bottom; otherwise the given top is kept.
        int defaultTop = offsetX + h;
        if (defaultTop > bmpHeight)
            defaultTop = (int) (bmpHeight - h - 5 * AppState.scale);
        else
            defaultTop = offsetX;

        int drawChars = lineChars;

        // Each pass draws up to one column's worth of characters and then steps one pitch to the
        // left; the last, shorter column ends the loop.
        while (text.length() > 0) {
            if (drawChars >= text.length())
                drawChars = text.length();
            drawVerticalText(canvas, text.substring(0, drawChars),
                    view.textPaint, textY, defaultTop);
            if (drawChars >= text.length())
                break;
            text = text.substring(drawChars);
            textY -= ty;
        }
    }

    protected void drawBlessBody(Canvas canvas, int left, int top,
            boolean noScroll, boolean applyScroll) {
        // The save/restore pair undoes the clip added for on-screen drawing.
        canvas.save();

        if (left == -1) {
            // on-screen drawing, kept inside the visible content
            left = centerRect.left;
            canvas.clipRect(view.canvasRect);
        }
        if (top == -1) {
            top = topMargin;
        }

        int width = centerRect.width();
        int scroll = applyScroll ? scrollOffset : 0;
        // offset moves the stroke bottoms from screen placement to the requested top; it stays 0
        // when noScroll is set.
        int offset = noScroll ? 0 : -topMargin + top;
        int bottom, tailTop;
        // Each piece is drawn only when its bottom edge is below 0, so pieces scrolled fully above
        // the canvas are skipped.
        bottom = top - scroll + headerBitmap.getHeight();

        if (bottom > 0) {
            canvas.drawBitmap(headerBitmap, left, bottom
                    - headerBitmap.getHeight(), null);
        }

        int bodyTop = bottom + headerBottomBitmap.getHeight();
        if (bodyTop > 0) {
            // Header bottom, body and tail are each centered within the frame column width.
            int l = (width - headerBottomBitmap.getWidth() >> 1) + left;
            canvas.drawBitmap(headerBottomBitmap, l, bodyTop
                    - headerBottomBitmap.getHeight(), null);
        }

        // while the guide is shown the body stretches down to the guide
        boolean drawGuide = mode == 2 || mode == 1 || guideShown;
        // Bottom of the lowest stroke at this placement. With no strokes getBlessBottom is -1, so
        // this stays above the body top.
        int blessBottom = getBlessBottom() + offset - scroll;
        bottom = drawGuide ? getTopOffset() + guideRect.height() - scroll : blessBottom;
        // The body is stretched only when there are strokes below the header, or when the guide
        // needs the room.
        if ((blessBottom > 0 && blessBottom > bodyTop) || drawGuide) {
            int l = (width - bodyBitmap.getWidth() >> 1) + left;
            Rect bodyBound = new Rect(l, bodyTop, l + bodyBitmap.getWidth(),
                    bottom);
            bodyPatch.draw(canvas, bodyBound);
        }
        // With no strokes and no guide, the tail sits directly under the header bottom; otherwise
        // it hangs from the body's bottom.
        tailTop = blessBottom <= bodyTop && !drawGuide ? bodyTop : bottom;
        int tailBottom = tailHeight + tailTop;
        if (tailBottom > 0) {
            canvas.drawBitmap(tailBitmap, (width - tailBitmap.getWidth() >> 1) + left,
                    tailBottom - tailHeight, null);
        }
        canvas.restore();
    }

    /**
     * The view parameter only receives invalidate, to keep the swing animation running; the text
     * paint always comes from this host's own view field.
     */
    public void drawBlessTitle(Canvas canvas, View view, String title, int size) {
        this.view.textPaint.setColor(0xfff8c742);
        this.view.textPaint.setTextAlign(Paint.Align.CENTER);

        this.view.textPaint.setTextSize(size * AppState.scale);

        // Each animated frame adds 4 degrees in the current direction and turns back once past 8.
        // Starting at 0 with step -1 the angle runs 0, -4, -8, -12, -8, and so on, so it swings
        // between -12 and 12 about the button's bottom center.
        if (animFrames > 0) {
            if (Math.abs(swingAngle) > 8) {
                swingStep = -swingStep;
            }
            swingAngle += swingStep * 4;
            animFrames--;
            canvas.save();
            canvas.rotate(swingAngle, blessRect.centerX(), blessRect.bottom);

            canvas.drawBitmap(helpBitmap, blessRect.left, blessRect.top, null);
            // titleY is computed once and then reused, so a different title later keeps the first
            // title's position.
            if (titleY == 0) {
                titleY = textY(title);
            }
            drawVerticalText(canvas, title, this.view.textPaint,
                    blessRect.centerX(), titleY);
            canvas.restore();
            view.invalidate();
            // When the swing ends, the progress dialog opens only if the tap opened a new help
            // popup, which is when enabled was cleared and no popup was already showing.
            if (animFrames == 0 && !(hasRemoteShare || enabled)) {
                showProgress();
            }
        } else {
            canvas.drawBitmap(helpBitmap, blessRect.left, blessRect.top, null);
            if (titleY == 0) {
                titleY = textY(title);
            }
            drawVerticalText(canvas, title, this.view.textPaint,
                    blessRect.centerX(), titleY);
        }
    }

    private void drawLightClip(Canvas canvas) {
        // p is the half-size of the square light hole cut into the mask.
        int p = lightBitmap.getWidth() >> 1;
        canvas.save();
        Rect toRect = new Rect(blessRect.centerX() - p, blessRect.centerY()
                - p, blessRect.centerX() + p, blessRect.centerY() + p);
        // The DIFFERENCE clip fills the dark, semi-transparent layer everywhere above the first
        // hole's bottom except the hole around the button's center.
        canvas.clipRect(toRect, Region.Op.DIFFERENCE);
        view.paint.setColor(0xb2000000);
        canvas.drawRect(0, 0, view.getWidth(), blessRect.centerY() + p,
                view.paint);
        canvas.restore();
        canvas.drawBitmap(lightBitmap, new Rect(0, 0, lightBitmap.getWidth(),
                lightBitmap.getHeight()), toRect, null);

        canvas.save();
        // The second hole is centered on the frame column at the middle of the guide. It is pushed
        // down so it never overlaps the first hole, and up so it stays above the canvas bottom.
        int ll = getTopOffset() + (guideRect.height() >> 1) - p;
        if (ll < blessRect.centerY() + p) {
            // recalculate light bitmap position
            ll = blessRect.centerY() + p;
        } else if (ll + p > view.canvasRect.bottom) {
            ll = view.canvasRect.bottom - p;
        }
        toRect.set(centerRect.centerX() - p, ll, centerRect.centerX() + p, ll
                + (p << 1));
        canvas.clipRect(toRect, Region.Op.DIFFERENCE);
        // The lower dark band starts where the upper one ended, so the two fills meet without
        // overlapping.
        canvas.drawRect(0, blessRect.centerY() + p, view.getWidth(),
                view.getHeight(), view.paint);
        canvas.restore();
        canvas.drawBitmap(lightBitmap, new Rect(0, 0, lightBitmap.getWidth(),
                lightBitmap.getHeight()), toRect, null);
    }

    @Override
    protected void drawSideLabels(Canvas canvas) {
        // Mode 2 draws the full guide: the guide image, arrows and three hint strings. Mode 1
        // shows only the guide image at reduced alpha.
        if (mode == 2) {
            canvas.drawBitmap(brushGuideBitmap, new Rect(0, 0, brushGuideBitmap.getWidth(),
                    brushGuideBitmap.getHeight()), guideRect, null);
            // draw hint text/arrow
            view.paint.setColor(Color.WHITE);
            view.textPaint.setColor(Color.WHITE);
            view.textPaint.setTextSize(17 * AppState.scale);
            view.textPaint.setTextAlign(Paint.Align.CENTER);
            int bottom = getTopOffset() + (guideRect.height() >> 1)
                    + hintBitmap2.getHeight();
            canvas.drawBitmap(hintBitmap2, centerRect.right, getTopOffset()
                    + (guideRect.height() >> 1), null);
            canvas.drawText(ImeMultiMediaActivity.stringTable[88],
                    blessRect.centerX(), bottom + 20 * AppState.scale,
                    view.textPaint);
            canvas.drawBitmap(hintBitmap1, blessRect.left - 20
                    * AppState.scale, blessRect.bottom - 20 * AppState.scale,
                    null);
            canvas.drawText(ImeMultiMediaActivity.stringTable[89],
                    centerRect.right + (view.getWidth() - centerRect.right >> 1),
                    blessRect.bottom + 30 * AppState.scale, view.textPaint);
            // Matrix pre-operations apply in reverse order: the arrow is rotated 90 degrees,
            // mirrored horizontally, then moved to the bottom center of the view.
            Matrix matrix = new Matrix();
            matrix.setTranslate(view.getWidth() >> 1, view.getHeight()
                    - hintBitmap1.getWidth());
            matrix.preScale(-1f, 1);
            matrix.preRotate(90f);
            canvas.drawBitmap(hintBitmap1, matrix, null);
            view.textPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(ImeMultiMediaActivity.stringTable[100], (view.getWidth() >> 1)
                    + hintBitmap1.getHeight(),
                    view.getHeight() - hintBitmap1.getWidth(), view.textPaint);
        } else if (mode == 1) {
            // The alpha is put back to 255 because view.paint is shared with other drawing.
            view.paint.setAlpha(100);
            canvas.drawBitmap(brushGuideBitmap, new Rect(0, 0, brushGuideBitmap.getWidth(),
                    brushGuideBitmap.getHeight()), guideRect, view.paint);
            view.paint.setAlpha(255);
        }
    }

    /**
     * True while the pointer stays within 30 scaled pixels of the down point on both axes.
     */
    private boolean isInTouchRange(int curX, int curY) {
        return Math.abs(view.downX - curX) < AppState.scale * 30.0F
                && Math.abs(view.downY - curY) < AppState.scale * 30.0F;
    }

    private int textY(String text) {
        // Vertical text starts 21% of the way down the button. Its measured width, which is its
        // height once drawn vertically, is then centered in the remaining space.
        int y = (int) (blessRect.top + blessRect.height() * 0.21);
        return y + ((int) (blessRect.bottom - y - measureTextWidth(text, view.textPaint)) >> 1);
    }

    private void loadHeaderBitmaps(int id) {
        // Out-of-range indices are ignored and the current frame is kept.
        if (id < headerResIds.length) {
            if (headerBitmap != null) {
                headerBitmap.recycle();
            }
            headerBitmap = BitmapFactory.decodeResource(
                    view.mContext.getResources(), headerResIds[id]);
            headerBottomBitmap = BitmapFactory.decodeResource(
                    view.mContext.getResources(), R.drawable.mm_bless_header1_2);

            if (bodyBitmap != null) {
                bodyBitmap.recycle();
            }
            bodyBitmap = BitmapFactory.decodeResource(
                    view.mContext.getResources(), R.drawable.mm_bless_body_np1);
            // The NinePatch wraps the freshly decoded body, so it must be rebuilt whenever
            // bodyBitmap is replaced.
            bodyPatch = new NinePatch(bodyBitmap, bodyBitmap.getNinePatchChunk(), null);

            if (tailBitmap != null) {
                tailBitmap.recycle();
            }
            tailBitmap = BitmapFactory.decodeResource(
                    view.mContext.getResources(), tailResIds[id]);

            headerBlockHeight = headerBitmap.getHeight()
                    + headerBottomBitmap.getHeight();
            tailHeight = tailBitmap.getHeight();

            // Thumbnails are sized only once: 55 scaled pixels wide, with the first header's
            // aspect ratio.
            if (thumbWidth == 0 || thumbHeight == 0) {
                thumbWidth = (int) (55 * AppState.scale);
                thumbHeight = (int) (thumbWidth * headerBitmap.getHeight() / (float) headerBitmap
                        .getWidth());
            }
        }
    }

    /**
     * bottom is the canvas Y where the paper content ends; the scroll is just enough for the tail
     * to fit. Canvas 800, tail 60 and bottom 790 give a scroll of 50; if it fits, the scroll is 0.
     */
    private int updateScrollOffset(int bottom) {
        if (tailHeight + bottom > view.canvasRect.height()) {
            scrollOffset = bottom + tailHeight - view.canvasRect.height();
        } else {
            scrollOffset = 0;
        }
        return scrollOffset;
    }

    private int getContentBottom() {
        return topMargin + headerBlockHeight;
    }

    /**
     * index counts back from the newest stroke, so 0 is the lowest stroke and 1 the one before it.
     * It returns -1 when there are not that many.
     */
    private int getStrokeY(int index) {
        if (strokeYs != null && strokeYs.size() > index) {
            return ((Integer) strokeYs.get(strokeYs.size() - 1 - index));
        }
        return -1;
    }

    private void loadBlessResources() {
        // Each image is decoded again only when it is missing or recycled, so these can run on
        // every guide frame.
        if (hintBitmap1 == null || hintBitmap1.isRecycled()) {
            hintBitmap1 = BitmapFactory.decodeResource(
                    view.mContext.getResources(), R.drawable.mm_bless_g1);
        }
        if (hintBitmap2 == null || hintBitmap2.isRecycled()) {
            hintBitmap2 = BitmapFactory.decodeResource(
                    view.mContext.getResources(), R.drawable.mm_bless_g2);
        }
        if (lightBitmap == null || lightBitmap.isRecycled()) {
            lightBitmap = BitmapFactory.decodeResource(
                    view.mContext.getResources(), R.drawable.mm_bless_light);
        }
        if (brushGuideBitmap == null || brushGuideBitmap.isRecycled()) {
            brushGuideBitmap = BitmapFactory.decodeResource(
                    view.getResources(), R.drawable.mm_brush_guide_fore);
        }
        // The guide keeps its natural height unless the guide plus the tail would pass the canvas
        // bottom below the paper top. The width is then scaled with the same aspect ratio.
        int height = brushGuideBitmap.getHeight();
        // adjust height with existing content
        if (getTopOffset() + brushGuideBitmap.getHeight() + tailHeight > view.canvasRect.bottom) {
            height = view.canvasRect.bottom - tailHeight - getTopOffset();
        }
        int width = (int) ((float) height / brushGuideBitmap.getHeight() * brushGuideBitmap
                .getWidth());
        guideRect = new Rect(centerRect.centerX() - (width >> 1), getTopOffset(),
                centerRect.centerX() + (width >> 1), getTopOffset() + height);
    }

    /**
     * The guide image is kept here because mode 1 still draws it faintly; run() frees it later.
     */
    private void recycleBlessImages() {
        recycleBitmap(hintBitmap1, false);
        recycleBitmap(hintBitmap2, false);
        recycleBitmap(lightBitmap, false);
    }

    private int getBlessBottom() {
        // Canvas Y of the lowest stroke's bottom with no scroll applied, or -1 when there are no
        // strokes.
        return getStrokeY(0) != -1 ? getStrokeY(0) + getTopOffset() : -1;
    }

    private int getTopOffset() {
        // Fixed scaled top of the paper on screen, used by drawing, the guide, scrolling and
        // export alike.
        return (int) (120 * AppState.scale);
    }

    @Override
    protected boolean isLowDensity() {
        return true;
    }

    @Override
    protected Bitmap loadToolIcon(int id) {
        Bitmap toolBitmap = null;
        // Icon resources are decoded as alpha-only masks; an id of 0 yields null.
        int value = Integer.valueOf(view.maskIconIds[id]);
        if (value != 0) {
            toolBitmap = BitmapFactory.decodeResource(view.getResources(),
                    value).extractAlpha();
        }
        return toolBitmap;
    }

    @Override
    protected void undoStroke() {
        // On a fresh selection, the popup is centered on the tapped tool and the brush-size
        // options are drawn with nothing highlighted. Tapping the same tool again resets the state
        // instead.
        if (isNewSelection()) {
            view.centerX = (view.toolRects[view.hitIndex].left + view.toolRects[view.hitIndex].right) / 2;
            drawToolbar(1);
            drawSizeOptions(-1, brushSizes, pointRects, 1);
            view.activeRect = null;
            view.refreshPending = false;
        } else {
            resetState(true);
        }
    }

    @Override
    protected void redoStroke() {
        if (isNewSelection()) {
            drawToolbar(2);
            view.centerX = (view.toolRects[view.hitIndex].left + view.toolRects[view.hitIndex].right) / 2;
            // Same pattern for the header-style options. Opening them also marks the export as
            // outdated, because a new style changes the frame.
            drawIconOptions(-1, headerIds, headerRects, selectedIndex, 2,
                    popupWidth, popupHeight, thumbWidth, thumbHeight);
            view.activeRect = null;
            view.refreshPending = false;
            pathSaved = false;
        } else {
            resetState(true);
        }
    }

    @Override
    protected void saveImage() {
        // Erases the newest stroke from the paper and redraws the area it returns.
        RectF rect = removeLastStroke();
        if (rect != null) {
            Rect undoRect = new Rect((int) rect.left, (int) rect.top,
                    (int) rect.right, (int) rect.bottom);
            view.invalidate(undoRect);
            resetState(true);
        }
    }

    @Override
    protected boolean isOptionEnabled(int id) {
        switch (id) {
        // Options 0 and 3 stay disabled until at least one stroke exists.
        case 0:
        case 3:
            return !isEmpty();
        default:
            return true;
        }
    }

    // process menu option selection
    @Override
    protected void selectPen(int id) {
        drawSizeOptions(id, brushSizes, pointRects, 1);
        view.invalidate(view.cropRect);
    }

    @Override
    protected boolean isItemEnabled(int id) {
        // Marks the size option of the current brush as selected.
        return brushIndex == id;
    }

    @Override
    protected Object getItemSize(int id) {
        // Invalid ids yield a size of 0.
        if (brushSizes != null && id >= 0 && id < brushSizes.length) {
            return Float.valueOf(brushSizes[id]) * AppState.scale;
        }
        return (float) 0;
    }

    @Override
    protected void selectShape(int id) {
    }

    @Override
    protected void selectEraser(int id) {
        drawIconOptions(id, headerIds, headerRects, selectedIndex, 2,
                popupWidth, popupHeight, thumbWidth, thumbHeight);
        view.invalidate(view.cropRect);
    }

    @Override
    protected final void updateHint(String pendingHint) {
        // Without saved stroke data the intro counts as dismissed and the guide path stays open.
        // With saved data and an intro still pending, the hint bubble is built and hasStrokes
        // skips the guide.
        if (readSavedOrientation() == -1) {
            view.introDismissed = true;
            hasStrokes = false;
        } else {
            // processing intro screen
            if (!view.introDismissed) {
                buildHintBubble(pendingHint);
                hasStrokes = true;
            }
        }
        if (!hasStrokes) {
            completeText.setTextColor(Color.WHITE);
        }
    }

    @Override
    protected boolean handleHoldAt(int offsetX, int offsetY) {
        int rectIndex = findRectIndex(pointRects, offsetX, offsetY);
        // Returning false means the touch was used to pick a brush; true passes it on.
        if (rectIndex != -1) {
            brushIndex = (byte) rectIndex;
            brushEngine.setBrush(BrushSize.copyValues()[brushIndex], Color.BLACK,
                    R.drawable.brush, WidthMode.copyValues()[1]);
            return false;
        }
        return true;
    }

    @Override
    protected boolean handleSwipeAt(int offsetX, int offsetY) {
        int newIndex = findRectIndex(headerRects, offsetX, offsetY);
        if (newIndex == -1) {
            return true;
        }
        // The chooser is redrawn with the new highlight first, then the new frame pieces are
        // loaded and the whole canvas is redrawn.
        drawIconOptions(newIndex, headerIds, headerRects, selectedIndex, 2,
                popupWidth, popupHeight, thumbWidth, thumbHeight);
        selectedIndex = newIndex;
        loadHeaderBitmaps(selectedIndex);
        view.invalidate(view.canvasRect);
        return false;
    }

    @Override
    protected boolean handleTapAt(int offsetX, int offsetY) {
        return false;
    }

    @Override
    public void onRefresh() {
    }

    @Override
    protected boolean onKeyDown(int keyCode, KeyEvent event) {
        // While help is showing, any key closes it and is consumed.
        if (helpShowing) {
            dismissHelp();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected boolean handleMotion(MotionEvent event) {
        // Every event is reported as handled, even while input is disabled.
        if (enabled) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            int action = event.getAction();
            // Any touch above the bottom bar clears the view's touch-down flag.
            if (y < view.getHeight() - view.bottomBarHeight) {
                view.touchDown = false;
            }
            // The down point is stored for the 30-pixel drift test in isInTouchRange.
            if (action == MotionEvent.ACTION_DOWN) {
                view.downX = x;
                view.downY = y;
            }
            // the first handler that consumes the event wins, strokes come last
            if (!onTouchDown(event) && !handleHintTouch(event)
                    && !handleBlessTouch(event, view) && !handleCanvasTouch(event)
                    && !handleBottomTouch(event) && !onScrollTouch(event)) {
                handleStroke(event);
            }
        }
        return true;
    }

    protected boolean handleBlessTouch(MotionEvent event, View target) {
        boolean handled = false;
        // Button presses are ignored while a stroke is in progress, so a stroke passing over the
        // button is not cut.
        if (!drawingStroke) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchingButton = shareRect.contains(x, y);
                break;
            case MotionEvent.ACTION_UP:
                // A release inside the button starts a 20-frame swing. If no help popup is showing
                // yet, input is disabled and the popup is opened.
                if (touchingButton && shareRect.contains(x, y)) {
                    animFrames = 20;
                    hasRemoteShare = checkRemoteShare();
                    if (!hasRemoteShare) {
                        enabled = false;
                        showHelpPopup();
                        target.postInvalidate();
                    }
                    ImeMultiMediaActivity.multimediaLog.incrementShort(82);
                }
                break;
            default:
                // A move off the button or too far from the down point cancels the press. The
                // event is rewritten as ACTION_DOWN so later handlers see it as the start of a new
                // gesture.
                if (touchingButton && (!shareRect.contains(x, y) || !isInTouchRange(x, y))) {
                    touchingButton = false;
                    event.setAction(MotionEvent.ACTION_DOWN);
                }
                break;
            }
            // The event is consumed only while the press is still armed; the flag is cleared on
            // release.
            handled = touchingButton;
            target.invalidate(blessRect);
            if (event.getAction() == MotionEvent.ACTION_UP) {
                touchingButton = false;
            }
        }
        return handled;
    }

    @Override
    protected boolean onTouchDown(MotionEvent event) {
        int action = event.getAction();
        // Before configuration, every event is consumed except a touch in mode 1. That touch ends
        // the guide, frees its images, steps mode to 0 and falls through so it starts a stroke.
        if (!isConfigured()) {
            switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (mode == 1) {
                    guideShown = true;
                    recycleBlessImages();
                    setPref(true);
                    view.invalidate();
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Releasing in mode 2 moves on to mode 1 and keeps the complete button disabled.
                if (mode == 2) {
                    // blessing body
                    setPref(false);
                    setViewEnabled(completeText, false);
                    view.invalidate();
                }
                return true;
            default:
                break;
            }
            return true;
        }
        return false;
    }

    @Override
    public void init(View parent, boolean orientation) {
        // The base init runs first, so view is set up before the brush and the bitmaps use it.
        super.init(parent, orientation);
        brushEngine = new TrailBrush(view.mContext);
        // Brush 2 is the default, drawn in black with full width mode.
        brushIndex = 2;
        brushEngine.setBrush(BrushSize.copyValues()[brushIndex], Color.BLACK,
                R.drawable.brush, WidthMode.copyValues()[1]);
        if (view.scrollBitmap == null) {
            view.scrollBitmap = BitmapFactory.decodeResource(view.getResources(),
                    R.drawable.gf_scl);
        }
        enabled = true;
        uploadCancelled = false;
        guideShown = false;
        moveThreshold = (byte) (AppState.density * 8);
        helpHandler = new PopupHandler(this);
        // mode -1 lets the first isPrefEnabled call open the guide.
        mode = -1;
        view.lastX = -1;
        view.lastY = -1;
        topMargin = (int) (10 * AppState.scale);
        handler = new Handler();
        strokeBounds = new Rect();
        paperWidth = (int) (55 * AppState.scale);
        // The stroke list exists from here on; isEmpty also handles it being null.
        strokeYs = new ArrayList();

        if (helpBitmap == null) {
            helpBitmap = BitmapFactory.decodeResource(
                    view.mContext.getResources(), R.drawable.mm_help_bless);
        }
        if (fuBitmap == null || fuBitmap.isRecycled()) {
            fuBitmap = BitmapFactory.decodeResource(view.mContext.getResources(),
                    R.drawable.mm_bless_fu);
        }
        clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        pointRects = new Rect[brushSizes.length];

        // When started from source 1 with drawing not yet enabled, old drafts are deleted instead
        // of showing the intro hint.
        if (view.fromSource == 1 && !drawEnabled) {
            deleteSavedFiles();
            drawEnabled = true;
        } else {
            // fresh start
            updateHint(ImeMultiMediaActivity.stringTable[32]);
        }
        // Nothing is drawn yet, so there is no outdated export to rebuild.
        pathSaved = true;
        helpShowing = false;
        popupWidth = (int) (270 * AppState.scale);
        popupHeight = (int) (80 * AppState.scale);
        ((Activity) view.mContext)
                .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        showLabels = false;
        view.bottomBarHeight = (int) (43 * AppState.scale);
        GrafView.lineColor = 0xff885600;
        GrafView.lineShadowColor = 0x7d885600;
        swingAngle = 0;
        swingStep = -1;
    }

    @Override
    protected void layoutCanvas(boolean resized, boolean reload) {
        super.layoutCanvas(resized, reload);
        // room for up to 14 strokes
        int paperHeight = (int) (paperWidth * 1.2f * 14.0f) + topMargin
                + (int) (42 * AppState.scale);
        // The paper is created once and survives later layouts, so committed strokes are not lost.
        if (paperBitmap == null || paperBitmap.isRecycled()) {
            paperBitmap = Bitmap.createBitmap(paperWidth, paperHeight,
                    Bitmap.Config.ARGB_8888);
            paperCanvas = new Canvas(paperBitmap);
        }
        // The first frame style is loaded so its width can size the layout; refreshBottomBar later
        // loads the saved style.
        loadHeaderBitmaps(0);
        int width = headerBottomBitmap.getWidth();
        int gap = (int) (20 * AppState.scale);
        // The frame column and the button, separated by a gap, are centered together across the
        // canvas.
        int left = view.canvasRect.width() - (width + gap + helpBitmap.getWidth()) >> 1;
        centerRect = new Rect(left, 0, width + left, view.canvasRect.bottom);
        // The button rectangles are fixed the first time and not moved by later layouts.
        if (blessRect == null) {
            int blessLeft = centerRect.right + gap;
            int blessTop = topMargin;
            blessRect = new Rect(blessLeft, blessTop, helpBitmap.getWidth() + blessLeft,
                    helpBitmap.getHeight() + blessTop);
            shareRect = new Rect(blessLeft, blessTop, helpBitmap.getWidth() + blessLeft,
                    helpBitmap.getHeight() + blessTop + (int) (12 * AppState.scale));
        }
    }

    protected boolean handleStroke(MotionEvent event) {
        // The live brush is restored at the start of each stroke, because run() switches the
        // engine to the paper replay mode.
        if (!drawingStroke) {
            brushEngine.setBrush(BrushSize.copyValues()[brushIndex],
                    Color.BLACK, R.drawable.brush, WidthMode.copyValues()[1]);
        }
        drawingStroke = true;

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // A new touch cancels the pending commit, so pieces drawn within 511 ms of each other
            // become one stroke.
            handler.removeCallbacks(this);
            break;
        case MotionEvent.ACTION_UP:
            // Releasing schedules the commit and resets the last point, then falls through. With
            // the last point at -1, the release event is always recorded.
            handler.postDelayed(this, 511);
            view.lastX = -1;
            view.lastY = -1;
        default:
            if (view.lastX != -1 && view.lastY != -1) {
                view.deltaX = Math.abs(event.getX() - view.lastX);
                view.deltaY = Math.abs(event.getY() - view.lastY);
                // ignore moves below the threshold
                if (view.deltaX < moveThreshold
                        && view.deltaY < moveThreshold) {
                    return true;
                }
            }
            break;
        }
        if (strokeEvents == null) {
            strokeEvents = new ArrayList();
        }
        // Copies are stored because the framework reuses the original event objects after
        // dispatch.
        strokeEvents.add(MotionEvent.obtain(event));

        // The live stroke goes onto the full-screen crop canvas; only its dirty area is redrawn
        // and added to the stroke bounds.
        Rect brushBound = brushEngine.onTouchEvent(view.cropCanvas, event);
        if (brushBound != null) {
            view.invalidate(brushBound);
            strokeBounds.union(brushBound);
        }

        view.lastX = (int) event.getX();
        view.lastY = (int) event.getY();
        return true;
    }

    @Override
    protected void onStrokeMove(int x, int y, int id) {
    }

    @Override
    protected void createTempBitmap() {
        // The live stroke bitmap covers the canvas width and the full view height.
        int width = view.canvasRect.width();
        int height = view.getHeight();
        if (width > 0 && height > 0) {
            view.cropBitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
            view.cropCanvas = new Canvas(view.cropBitmap);
        }
    }

    @Override
    protected int getCanvasHeight() {
        return view.getHeight() - view.bottomBarHeight;
    }

    @Override
    public void setFinished(boolean hasStarted) {
    }

    @Override
    protected void exportTrace() {
        // no trace exported
    }

    @Override
    public String onCompelet(int editableB, byte mode, boolean selfB) {
        String result = null;
        // The string "false" is returned while input is disabled or the first guide stage is
        // showing, and null when there is nothing to export.
        if (!enabled || this.mode == 2) {
            // not allowed while busy or while the guide is shown
            return "false";
        }
        if (isEmpty() && !helpShowing) {
            return null;
        }
        // The export file name is a timestamp, to the second, in the save folder.
        String path = (new SimpleDateFormat("yyyyMMddHHmmss")).format(new Date());
        path = this.saveDir + path + ".png";
        if (helpShowing) {
            result = helpView.save(path);
        } else {
            // The card is rebuilt only when the paper changed since the last export; otherwise the
            // cached file is reused.
            if (!pathSaved) {
                savedPath = result = buildResult(false, true, path);
                pathSaved = true;
            } else {
                result = savedPath;
            }
        }
        lastPath = result;
        String shareContent = helpShowing ? helpView.getShareContent()
                : ImeMultiMediaActivity.stringTable[96];
        ((ImeMultiMediaActivity) view.mContext).startIntentChoose(new String[] {
                "", shareContent }, null, (byte) 7, false);
        view.picReady = true;
        if (result != null) {
            String scanPath = result;
            // Paths written with /sdcard are rewritten to the real external storage path before
            // the media scanner is told about the file.
            if (!scanPath.contains(Environment.getExternalStorageDirectory()
                    .getPath())) {
                scanPath = scanPath.replace("/sdcard",
                        Environment.getExternalStorageDirectory().getPath());
            }
            Uri uri = Uri.parse("file://" + scanPath);
            view.mContext.sendBroadcast(new Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
        }
        ((ImeMultiMediaActivity) view.mContext).setUploadFinish();
        Toast.makeText(view.mContext,
                ImeMultiMediaActivity.stringTable[91] + result,
                Toast.LENGTH_SHORT).show();
        if (ImeMultiMediaActivity.multimediaLog != null) {
            ImeMultiMediaActivity.multimediaLog.incrementShort(80);
        }
        return result;
    }

    @Override
    protected boolean onCancel() {
        if (enabled) {
            if (helpShowing) {
                dismissHelp();
                return false;
            }
            return super.onCancel();
        }
        return false;
    }

    @Override
    protected void refreshTopBar() {
        // Restores the saved paper image by drawing it at the paper's origin. A missing file
        // leaves the paper as it is, and any error is ignored.
        FileInputStream stream = null;
        Bitmap redoBitmap = null;
        try {
            File file = new File(view.imagePath);
            if (file.exists()) {
                stream = new FileInputStream(file);
                redoBitmap = BitmapFactory.decodeStream(stream);
                paperCanvas.drawBitmap(redoBitmap, 0, 0, null);
                stream.close();
            }
            if (redoBitmap != null) {
                redoBitmap.recycle();
            }
            System.gc();
        } catch (Exception ex) {
            // ignore
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ix) {
                    // ignore
                }
            }
        }
    }

    @Override
    public void run() {
        // Commits the recorded stroke. The returned flag means the stroke was fitted by height and
        // should be centered horizontally in the paper.
        drawingStroke = false;
        boolean smallScale = fitScale();
        float blessScale = 1 / scale;
        // bx shifts the stroke's left edge to 0, plus centering when fitted by height. Bounds
        // 200×100 at left 100 give scale 0.275 and bx -27.
        int bx = (int) ((smallScale ? (int) (paperWidth - strokeBounds.width()
                * scale) >> 1 : 0) - strokeBounds.left * scale);
        int by = (int) (strokeBounds.height() * scale);
        int padding = (int) (3 * AppState.scale);
        int top = 0; // default top value for first stroke
        // After the first stroke, each new one starts 3 scaled pixels below the previous stroke's
        // bottom. With a previous bottom of 80, top is 83 and by is the scaled height + 83.
        if (strokeYs.size() > 0) {
            by += getStrokeY(0) + padding;
            top = getStrokeY(0) + padding;
        }
        // brushY moves the stroke's top to the computed top in paper coordinates.
        int brushY = (int) (top - strokeBounds.top * scale);

        // Once 14 strokes are stored, a new stroke is refused with a message but is still cleared
        // below.
        if (isFull()) {
            Toast.makeText(view.mContext,
                    ImeMultiMediaActivity.stringTable[86], Toast.LENGTH_LONG)
                    .show();
        } else {
            // The stored bottom adds another padding, so the next stroke starts two paddings below
            // this one's scaled height.
            int strokeY = by + padding;
            // The engine switches to paper mode with the offsets, the reciprocal scale and the
            // selected brush's alpha; then every recorded event is replayed onto the paper.
            brushEngine.setBrushWithMode(BrushSize.copyValues()[0], Color.BLACK,
                    R.drawable.brush, WidthMode.FULL, DrawMode.BLESS, bx,
                    blessScale, brushY, blessScale, brushAlphas[brushIndex]);
            for (int i = 0; i < strokeEvents.size(); i++) {
                brushEngine.onTouchEvent(paperCanvas,
                        (MotionEvent) strokeEvents.get(i));
            }
            strokeYs.add(strokeY);
            // The view scrolls just enough to show the new stroke with the tail beneath it.
            updateScrollOffset(getTopOffset() + strokeY);
            view.savedScroll = scrollOffset;
            setBtnEnable(true);
        }
        // The live bitmap, bounds and event list are always reset, whether or not the stroke was
        // accepted.
        strokeBounds.setEmpty();
        view.cropBitmap.eraseColor(0);
        strokeEvents.clear();
        if (pathSaved) {
            pathSaved = false;
        }
        view.postInvalidate();
        drawingStroke = false;
        // The first committed stroke after the guide frees the guide image.
        if (guideShown) {
            guideShown = false;
            recycleBitmap(brushGuideBitmap, false);
        }
    }

    private boolean isFull() {
        return strokeYs.size() >= 14;
    }

    private boolean fitScale() {
        boolean smallScale = false;

        // fit the stroke width into the paper
        scale = (float) paperWidth / strokeBounds.width();

        // If that makes it taller than 1.2 times paperWidth, it is fitted to that height instead.
        if (strokeBounds.height() * scale > paperWidth * 1.2f) {
            scale = (paperWidth * 1.2f) / strokeBounds.height();
            smallScale = true;
        }

        // keep the scale at most 0.8
        for (int maxWidth = paperWidth; scale > 0.8f; maxWidth >>= 1) {
            scale = (float) maxWidth / strokeBounds.height();
            smallScale = true;
        }
        return smallScale;
    }

    @Override
    protected void save() {
        // With no strokes the draft files are deleted instead of saving an empty paper.
        if (isEmpty()) {
            deleteSavedFiles();
        } else {
            ImeMultiMediaActivity.compressImg(view.imagePath, paperBitmap,
                    Bitmap.CompressFormat.PNG);
            saveStrokes();
        }
    }

    /**
     * Writes orientation, the stroke count, each stroke bottom and the selected frame as ints;
     * refreshBottomBar reads them back in the same order.
     */
    protected void saveStrokes() {
        DataOutputStream oStream = null;
        try {
            String path = view.orientationPath;
            File file = new File(path);
            if (!file.exists()) {
                file.createNewFile();
            }

            oStream = new DataOutputStream(
                    new FileOutputStream(file));

            oStream.writeInt(view.orientation);
            oStream.writeInt(strokeYs.size());
            for (int len = 0; len < strokeYs.size(); len++) {
                oStream.writeInt((Integer) strokeYs.get(len));
            }
            oStream.writeInt(selectedIndex);
        } catch (Exception e) {
            // write failures are ignored
        } finally {
            closeQuietly(oStream);
        }
    }

    @Override
    protected boolean isEmpty() {
        return strokeYs == null || strokeYs.size() == 0;
    }

    @Override
    protected boolean isPrefEnabled() {
        // Returns false and keeps the guide going until mode reaches 0, unless hasStrokes is set.
        // The first call moves mode from -1 to 2.
        if (!hasStrokes && mode != 0) {
            if (mode == -1) {
                mode = 2;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void clearTrace() {
        if (!isEmpty()) {
            // A confirmation is shown only when there is something to clear.
            showMessageDialog(ImeMultiMediaActivity.stringTable[99]);
        }
    }

    @Override
    protected void setToolState(boolean reset, boolean clear) {
        // A reset empties the stroke list and the paper together, so they stay in step, and resets
        // the scroll.
        if (reset) {
            strokeYs.clear();
            paperBitmap.eraseColor(Color.TRANSPARENT);
            setBtnEnable(false);
            view.savedScroll = 0;
            scrollOffset = 0;
        }
    }

    @Override
    protected void refreshBottomBar() {
        String dataPath = view.orientationPath;
        File file = new File(dataPath);
        DataInputStream iStream = null;

        if (file.exists()) {
            try {
                iStream = new DataInputStream(new FileInputStream(file));
            } catch (FileNotFoundException e) {
                view.dataLoaded = false;
                iStream = null;
            }
            if (iStream == null) {
                view.dataLoaded = false;
            } else {
                try {
                    if (iStream != null) {
                        // The stored orientation is read only to advance past it.
                        iStream.readInt(); // orientation, unused
                        int len = iStream.readInt();
                        if (strokeYs == null) {
                            strokeYs = new ArrayList();
                        }
                        // Saved stroke bottoms are appended to the current list.
                        for (int i = 0; i < len; i++) {
                            strokeYs.add(iStream.readInt());
                        }
                        selectedIndex = iStream.readInt();
                        // The saved frame style is loaded, and the scroll is set to show the
                        // lowest restored stroke.
                        loadHeaderBitmaps(selectedIndex);
                        updateScrollOffset(getBlessBottom());
                        view.savedScroll = scrollOffset;
                    }
                } catch (IOException e) {
                    // keep whatever was read
                } finally {
                    closeQuietly(iStream);
                }
                // The data counts as loaded once the file opened, even if reading stopped early.
                view.dataLoaded = true;
            }
        } else {
            view.dataLoaded = false;
        }
    }

    @Override
    public void onConfigChanged(Configuration newConfig) {
        // A configuration change only marks the view for a new initialization.
        view.initialized = false;
    }

    @Override
    protected void initStrokePaint() {
        super.initStrokePaint();
        // The base stroke paint is also kept as the saved paint.
        view.savedDraw = view.strokePaint;
    }

    @Override
    protected Bitmap loadIconBitmap(int index) {
        return loadToolIcon(index);
    }

    @Override
    protected void initListeners() {
        headerIds = new int[] { R.drawable.mm_bless_header1,
                R.drawable.mm_bless_header2, R.drawable.mm_bless_header3,
                R.drawable.mm_bless_header4 };
        // One hit rectangle per header choice.
        headerRects = new Rect[headerIds.length];

        if (!isLowDensity()) {
            view.iconIds = new int[] { R.drawable.gf_cl_sel,
                    R.drawable.gf_size, R.drawable.gf_pp_sel,
                    R.drawable.gf_bk_sel };
        }

        view.maskIconIds = new int[] { R.drawable.gf_cl_sel, R.drawable.gf_size,
                R.drawable.gf_pp_sel, R.drawable.gf_bk_sel };

        view.labels = view.getResources().getStringArray(R.array.mm_hw_btn);
        view.toolRects = new Rect[view.maskIconIds.length];

        headerResIds = new int[] { R.drawable.mm_bless_header1,
                R.drawable.mm_bless_header2, R.drawable.mm_bless_header3,
                R.drawable.mm_bless_header4 };
        // Headers 0 and 1 share the first tail, and headers 2 and 3 share the second.
        tailResIds = new int[] { R.drawable.mm_bless_tail1,
                R.drawable.mm_bless_tail1, R.drawable.mm_bless_tail2,
                R.drawable.mm_bless_tail2, };
    }

    @Override
    protected void setScrollOffset(int offset) {
        super.setScrollOffset(offset);
        // Every scroll change redraws the whole canvas.
        view.invalidate(view.canvasRect);
    }

    @Override
    protected void setBtnEnable(Boolean enabled) {
        super.setBtnEnable(enabled);
        // The complete button follows the same enabled state as the base buttons.
        setViewEnabled(completeText, enabled);
    }

    protected void drawDefaultBg(Canvas canvas) {
        // The decoration sits in the bottom-right corner under the frame.
        canvas.drawBitmap(fuBitmap, view.getWidth() - fuBitmap.getWidth(),
                view.getHeight() - fuBitmap.getHeight(), null);
        drawBlessFrame(canvas);
    }

    protected void drawPaper(Canvas canvas) {
        if (paperBitmap != null && !paperBitmap.isRecycled()) {
            canvas.save();
            // The paper is centered on the frame column, moves up with the scroll, and is clipped
            // to the canvas area.
            int left = centerRect.centerX() - (paperBitmap.getWidth() >> 1);
            canvas.clipRect(view.canvasRect);
            canvas.drawBitmap(paperBitmap, left, getTopOffset() - scrollOffset, null);
            canvas.restore();
        }
        // the stroke in progress is shown on top
        if (drawingStroke && view.cropBitmap != null && !view.cropBitmap.isRecycled()) {
            canvas.drawBitmap(view.cropBitmap, 0, 0, null);
        }
    }

    @Override
    public void clickTab2() {
    }

    @Override
    public void onDestory() {
        // After an export, the drafts are deleted; otherwise the base decides whether to clear or
        // save them.
        if (!view.picReady) {
            clearOrSave();
        } else {
            deleteSavedFiles();
        }
    }

    @Override
    protected void drawScrollBar(Canvas canvas) {
        // The scroll bar appears only when the saved scroll is above 0.
        if (view.savedScroll > 0) {
            super.drawScrollBar(canvas);
        }
    }

    protected void showHelpPopup() {
        // The popup and its view are created on first use and reused afterwards.
        if (helpPopup == null) {
            createHelpPopup();
        }
        helpView.setToShowPop(true);
        helpView.requireNewBless();
    }

    private void dismissHelp() {
        if (helpPopup != null && helpPopup.isShowing()) {
            helpPopup.dismiss();
            helpShowing = false;
            // When help closes, the complete button is enabled only if strokes exist.
            setBtnEnable(!isEmpty());
        }
    }

    private void createHelpPopup() {
        helpView = new HelpBlessView(view.mContext, helpHandler, this);
        // The popup covers the full screen width and the view height.
        helpPopup = new PopupWindow(helpView, AppState.screenWidth,
                view.getHeight());
    }

    private void showProgress() {
        // The dialog is created once and shown again on later calls.
        if (progressDialog == null) {
            progressDialog = ((ImeMultiMediaActivity) view.mContext)
                    .createProcessDialog(
                            ImeMultiMediaActivity.stringTable[93], false,
                            true, false, true);
        }
        progressDialog.show();
    }

    @Override
    protected void onCancelUpload() {
        // Cancelling the upload turns input back on.
        uploadCancelled = true;
        enabled = true;
    }

    @Override
    public Intent getMmIntent() {
        // Shares the most recent export as a JPEG stream through ACTION_SEND.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM,
                Uri.parse("file://" + lastPath));
        intent.putExtra("wx_stay_text", false);
        return intent;
    }

    protected RectF removeLastStroke() {
        RectF undoRect = null;
        // Clears the band from the previous stroke's bottom to the last stroke's bottom. With a
        // single stroke the previous bottom is -1, so the band starts at the top of the paper.
        if (strokeYs.size() > 0) {
            int lastY = getStrokeY(0);
            int baseY = getStrokeY(1);
            paperBitmap.getWidth();
            undoRect = new RectF(0, baseY, paperBitmap.getWidth(), lastY);
            paperCanvas.drawRect(undoRect, clearPaint);
            strokeYs.remove(strokeYs.size() - 1);
            // The scroll shrinks to show the new lowest stroke, and the complete button is
            // disabled once no strokes remain.
            updateScrollOffset(getTopOffset() + baseY);
            view.savedScroll = scrollOffset;
            if (strokeYs.size() == 0) {
                setBtnEnable(false);
            }
        }
        // Any undo call marks the export as outdated, even when there was no stroke to remove.
        pathSaved = false;
        return undoRect;
    }

    @Override
    protected void refreshBars() {
        super.refreshBars();
        // Refreshing the bars also forces the next export to be rebuilt.
        pathSaved = false;
    }

    /** A help popup already on screen means no new blessing is asked for. */
    private boolean checkRemoteShare() {
        return helpPopup != null && helpPopup.isShowing();
    }
}
