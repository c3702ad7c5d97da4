/*
 * Lays handwriting out like typed text: each stroke drawn on the full canvas is shrunk and placed
 * at a cursor on a grid of rows in a separate stroke layer, and the cursor then moves right like a
 * typed character. handleTouch feeds onStrokeMove, which builds the live path and adds each
 * finished path to strokePath. A finger-up arms a 511 ms delayed run(), which a new touch-down
 * cancels; when it fires, setToolState calls commitStroke to shrink and place everything drawn so
 * far. Each placed piece or line break is kept in segments as {x, width, y}: popSegment undoes
 * from the end, save and saveSegments persist it with the PNG layers, refreshTopBar and
 * refreshBottomBar reload it, and buildResult composes the final JPEG.
 */
package com.baidu.input.multimedia.graffiti;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input_baidutv.ImeMultiMediaActivity;
import com.baidu.input_baidutv.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 涂鸦功能
 */
public class GraffitiPainter extends GraffitiBase
    implements Runnable {
    /**
     * Scratch rectangle created once in init and kept across calls.
     */
    private RectF tempRect;
    /**
     * One screen-wide strip produced by rebuildGrid; drawGridRows stamps it once per row.
     */
    private Bitmap gridBitmap;
    private Canvas gridCanvas;
    /**
     * Fill paint passed to drawDashedLine when the grid strip is built.
     */
    private Paint fillPaint;
    /**
     * Canvas over strokeBitmap; commitStroke draws shrunk strokes into it, popSegment clears
     * rectangles from it, and refreshTopBar draws the saved layer back into it.
     */
    protected Canvas strokeCanvas;
    protected Handler workHandler, longPressHandler;
    protected ProgressDialog progressDialog;
    protected Bitmap cursorBitmap; // 光标
    protected Canvas cursorCanvas; // 光标
    protected Bitmap strokeBitmap; // 图层，保存笔画

    protected int startX; // 起始坐标X
    protected int cursorX; // 光标坐标X
    protected int cursorY; // 光标坐标Y
    protected int rowCount; // 行数
    protected int rowHeight; // 每行的高度
    protected int gapWidth; // 每个LEFT之间的间隔
    protected BitmapFitter bitmapScaler;
    /**
     * Entries are int[3] {x, width, y} in stroke-layer pixels. A width of 0 marks a line break
     * made by onNewLine. The order matches the order of input, so the last entry is always the one
     * popSegment removes.
     */
    protected List segments; // 每段笔画的位置信息 {x, 宽度, y}
    /**
     * True while refreshTask is posted on refreshHandler, so that layoutCanvas and commitStroke
     * post it only once.
     */
    protected boolean refreshPosted;
    protected Matrix scaleMatrix;
    protected Path strokePath;
    protected Runnable refreshTask;
    Handler refreshHandler;
    /**
     * Set by commitStroke once the pending strokes are in the stroke layer, so drawBackground
     * stops drawing the live path; reset on the next touch-down or new path.
     */
    protected boolean pathCommitted = false;
    /**
     * Index into segments of the entry whose right edge (x + width) lay furthest right when it was
     * chosen, or -1. save and buildResult use it to crop the output width.
     */
    protected int selectedIndex = -1;
    protected boolean cursorVisible;
    /**
     * Set when commitStroke has already called clickTab2, so that the next setToolState skips
     * rebuilding the crop bitmap once and then clears the flag.
     */
    protected boolean skipNextRefresh = false;
    /**
     * Set on finger-up to mark that strokePath holds a stroke that has not been committed;
     * commitStroke and clickTab2 both check it.
     */
    protected boolean saveRequested = false;

    /**
     * Guards run(): only a finger-up arms it, and a touch-down disarms it, so a stale delayed post
     * does nothing.
     */
    protected boolean longPressArmed = false;

    /**
     * Bounding box of the strokes not yet committed, in canvas pixels. -1 means no point has been
     * recorded yet; commitStroke resets all four to -1 after it places a stroke.
     */
    private int maxX = -1;
    private int maxY = -1;
    private int minX = -1;
    private int minY = -1;
    private Runnable clickTask = new ActionRunnable(this);

    /**
     * Drawing width of 6 dp for the live stroke. commitStroke uses it to pad the bounding box, and
     * it is restored after the thin redraw.
     */
    private float baseStrokeWidth = AppState.density * 6;
    /**
     * Grid tick widths scale with density as 2 dp and 4/3 dp. For example, density 3 gives 6 px
     * and 4 px after truncation.
     */
    private int majorTickWidth = (int) (3F * AppState.density / 1.5);
    private int minorTickWidth = (int) (2F * AppState.density / 1.5);
    /**
     * Spacing passed to drawDashedLine; rebuildGrid also uses it to set the strip height. For
     * example, density 3 gives 1.8, so the strip is int(2.8) = 2 px tall.
     */
    private float tickSpacing = 0.6F * AppState.density;
    private boolean savedDataCleared;

    public GraffitiPainter(Context context, GrafView view) {
        super(context, view);
        clearPathOnTouch = true;
    }

    /**
     * Creates the dialog only the first time, with no cancel; later calls only replace the
     * message, and show is called only if the dialog is hidden.
     */
    private void showProgress(String msg) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(view.mContext);
            progressDialog.setTitle(R.string.app_name);
            progressDialog.setMessage(msg);
            progressDialog.setCancelable(false);
        } else {
            progressDialog.setMessage(msg);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Draws the grid strip once for each of rowCount rows, aligning its bottom with each row's
     * bottom edge. For example, with rowHeight 150 and a 2 px strip at y = 0, the first copy is
     * drawn at 148 and the next at 298. Nothing is drawn if the strip was recycled.
     */
    private void drawGridRows(Canvas canvas, int x, int y) {
        float gy = y + rowHeight;
        if (gridBitmap != null && !gridBitmap.isRecycled()) {
            for (int i = 0; i < rowCount; i++) {
                canvas.drawBitmap(gridBitmap, x, gy - gridBitmap.getHeight(), null);
                gy += rowHeight;
            }
        }
    }

    @Override
    protected final boolean isEmpty() {
        // A null list counts as not empty, and a background image alone keeps the drawing
        // non-empty.
        return segments != null && segments.size() == 0 && !view.hasBackground;
    }

    @Override
    protected final void initLayout() {
        // All five working files share the directory at ResourceCache.dirs[39]. save and
        // refreshTopBar use the two PNG layers, saveSegments and refreshBottomBar use the .dat
        // file, and buildResult writes one of the two JPEGs depending on the frame.
        view.imagePath = ResourceCache.dirs[39] + "graffiti_text_fore.png";
        view.tempPath = ResourceCache.dirs[39] + "graffiti_text_bk.png";
        view.orientationPath = ResourceCache.dirs[39] + "txt_binary.dat";
        view.outputPath = ResourceCache.dirs[39] + "graffiti_text_all.jpg";
        view.tempOutputPath = ResourceCache.dirs[39] + "graffiti_text_frame.jpg";
    }

    @Override
    protected final void initPanels() {
        if (view.arrowVisible)
            onFocusChanged(true);
        view.titleView.setVisibility(View.GONE);
        view.arrowTab.setVisibility(View.VISIBLE);
    }

    @Override
    protected final void releaseResources() {
        // Stores the index of the current pen color in short slot 8 of the multimedia log, so that
        // initOptions can restore it next time.
        int color = findColorIndex(view.strokePaint);
        ImeMultiMediaActivity.multimediaLog.setShort(8, color);
    }

    @Override
    protected final void initOptions() {
        int color = ImeMultiMediaActivity.multimediaLog.getShort(8);
        // Applies the stored index only when it falls within view.colors; a negative or stale
        // value leaves the default color.
        if (color >= 0 && color < view.colors.length) {
            view.strokePaint.setColor(Integer.valueOf(view.colors[color]).intValue());
        }
    }

    @Override
    protected final void initMenus() {
        // These are static fields, so the values set here stay in effect for every GrafView until
        // another mode assigns its own.
        GrafView.uploadResultType = 43;
        GrafView.uploadErrorCode = 13;
        GrafView.DEFAULT_TYPE = 18;
        GrafView.LOG_COMPLETE = 56;
        GrafView.LOG_SHARE = 58;
        GrafView.PREF_KEY = 32;
        GrafView.LABEL_LEFT = 62;
        GrafView.LABEL_RIGHT = 63;
        GrafView.HINT_SAVED = 72;
    }

    @Override
    protected final void onPrepare() {
        super.onPrepare();
        // The cursor strip is sized to rowHeight, so it is dropped here; ensureCursorBitmap
        // rebuilds it at the current row height during the next layoutCanvas.
        if (cursorBitmap != null && !cursorBitmap.isRecycled()) {
            cursorBitmap.recycle();
            cursorBitmap = null;
        }
    }

    @Override
    protected final String buildResult(boolean zoomed, boolean frame, String fileName) {
        int width = 0;
        int height = 0;
        int paddingW = 0;
        int paddingH = 0;
        int frameMargin = 0;

        // With a background image the output covers the whole canvas height. Without one it stops
        // at the bottom of the cursor's row, so empty rows below are not exported.
        height = view.canvasRect.bottom - view.canvasRect.top;
        if (!view.hasBackground) {
            height = cursorY + rowHeight;
        }

        width = AppState.screenWidth;
        // With no background, the width shrinks to the right edge of the selected segment. For
        // example, {40, 260, 0} gives a width of 300.
        if (selectedIndex != -1 && !view.hasBackground) {
            int[] info = (int[]) segments.get(selectedIndex);
            width = info[0] + info[1];
        }

        // Images narrower than the activity's minimum never get a frame, and view.useTempOutput records
        // the result.
        if (width < ((ImeMultiMediaActivity) view.mContext).getMinWidth())
            frame = false;
        // A frame adds 15 dp of padding on the left, right and top, and 60 dp at the bottom. For
        // example, at density 2 a 600×400 drawing becomes 660×(400+30+120) = 660×550.
        view.useTempOutput = frame;
        if (frame) {
            paddingH = (int) (15 * AppState.density);
            paddingW = (int) (15 * AppState.density);
            frameMargin = (int) (60 * AppState.density);
        }

        Bitmap resultBitmap = Bitmap.createBitmap(width + paddingW * 2, height + paddingH
                + frameMargin, Bitmap.Config.ARGB_8888);
        Canvas resultCanvas = new Canvas(resultBitmap);

        // Layering order is frame, tiled paper, background image shifted by the padding, grid
        // rows, then strokes; each layer draws over the ones before it.
        if (frame) {
            ((ImeMultiMediaActivity) view.mContext).drawFrameBg(resultCanvas,
                    resultBitmap.getWidth(), resultBitmap.getHeight(), paddingW, paddingH, paddingW,
                    frameMargin);
        }
        tileBitmap(resultCanvas, width, height, R.drawable.gf_pa_bk1, paddingW, paddingH);

        if (view.bgBitmap != null && !view.bgBitmap.isRecycled() && view.hasBackground
                && view.bgMatrix != null) {
            Matrix m = new Matrix(view.bgMatrix);
            m.postTranslate(paddingW, paddingH);
            resultCanvas.drawBitmap(view.bgBitmap, m, null);
        }
        drawGridRows(resultCanvas, paddingW, paddingH);
        resultCanvas.drawBitmap(strokeBitmap, paddingW, paddingH, null);

        if (zoomed)
            resultBitmap = scaleBitmap(resultBitmap);

        // Framed output goes to tempOutputPath and unframed output to outputPath. The path is
        // returned only if compressImg reports success; otherwise the result is null.
        String fn = frame ? view.tempOutputPath : view.outputPath;
        boolean result = ImeMultiMediaActivity.compressImg(fn, resultBitmap,
                Bitmap.CompressFormat.JPEG);
        if (resultBitmap != null && !resultBitmap.isRecycled()) {
            resultBitmap.recycle();
            System.gc();
        }

        if (!result) {
            fn = null;
        }
        return fn;
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        // drawUserStrokes paints the background image and grid, and drawBackground paints the
        // stroke layer, crop bitmap and live path on top, so the strokes stay above the grid.
        drawUserStrokes(canvas);
        drawBackground(canvas);
        drawCursor(canvas);
        drawLayers(canvas);
        drawHint(canvas);
    }

    @Override
    public final void init(View v, boolean onlyInitCanvas) {
        super.init(v, onlyInitCanvas);
        // run() is posted on longPressHandler, and commitStroke happens from that post.
        longPressHandler = new Handler();
        if (workHandler == null)
            workHandler = new UpdateHandler(this);
        strokePath = new Path();
        bitmapScaler = new BitmapFitter();
        segments = new ArrayList();

        // The left margin of every row is 10/3 dp; a new line and a reset return cursorX to it.
        startX = (int) (10.0 / 3 * AppState.density);
        cursorX = startX;
        cursorY = 0;

        refreshHandler = new Handler();
        view.bitmapPaint = new Paint();
        // When fromSource is 1, the saved files are deleted once per instance (savedDataCleared).
        // Every other init shows the hint instead.
        if (view.fromSource == 1 && !savedDataCleared) {
            deleteSavedFiles();
            savedDataCleared = true;
        } else {
            updateHint(ImeMultiMediaActivity.stringTable[32]);
        }

        if (view.rootView != null) {
            view.rootView.setBackgroundColor(-920846);
        }
        if (fillPaint == null) {
            fillPaint = new Paint();
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(-3879982);
        }
        if (tempRect == null) {
            tempRect = new RectF();
        }
    }

    /**
     * Builds a strip 2 dp wide and rowHeight tall, with a vertical line from 10% to 90% of the row
     * height. It does nothing while the existing strip is still usable.
     */
    final void ensureCursorBitmap() {
        if (cursorBitmap == null || cursorBitmap.isRecycled()) {
            Paint linePaint = new Paint();
            linePaint.setColor(-10197916);
            linePaint.setStrokeWidth((float) (2.0 * AppState.density));
            int cursorWidth = (int) linePaint.getStrokeWidth();
            cursorBitmap = Bitmap.createBitmap(cursorWidth, rowHeight, Bitmap.Config.ARGB_8888);
            cursorCanvas = new Canvas(cursorBitmap);
            int top = (int) (rowHeight * 0.1);
            int bottom = (int) (rowHeight * 0.9);
            cursorCanvas.drawLine(0, top, 0, bottom, linePaint);
        }
    }

    protected final void resetCanvas(Boolean resetAll) {
        // After these bitmaps are released, layoutCanvas at the end creates a new stroke layer and
        // cursor, since it rebuilds them when they are null or recycled.
        recycleBitmapNow(strokeBitmap);
        recycleBitmapNow(view.cropBitmap);
        recycleBitmapNow(view.bgBitmap);
        recycleBitmapNow(cursorBitmap);
        segments.clear();
        cursorX = startX;
        selectedIndex = -1;
        cursorY = 0;
        view.saved = false;
        // Saved files are deleted only when both are true: something was saved and a full reset
        // was asked for.
        if (view.hasSavedStrokes && resetAll) {
            deleteSavedFiles();
        }
        setBtnEnable(false);

        view.hasBackground = false;
        view.imageLoaded = false;
        layoutCanvas(true, false);
    }

    @Override
    protected boolean isItemEnabled(int btn) {
        return false;
    }

    @Override
    protected Object getItemSize(int btn) {
        return null;
    }

    @Override
    protected final boolean handleTapAt(int x, int y) {
        return false;
    }

    @Override
    protected final boolean handleSwipeAt(int x, int y) {
        return false;
    }

    /**
     * Always returns true, so every touch is consumed. The handlers run in a fixed order:
     * onTouchDown first, then the hint, the bottom bar and the canvas; handleTouch gets the event
     * only when none of them claims it.
     */
    @Override
    protected final boolean handleMotion(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        int action = event.getAction();

        if (!onTouchDown(event)) {
            // A touch above the bottom bar clears view.touchDown.
            if (y < view.getHeight() - view.bottomBarHeight) {
                view.touchDown = false;
            }

            if (action == MotionEvent.ACTION_DOWN) {
                view.downX = x;
                view.downY = y;
            }

            if (!handleHintTouch(event) && !handleBottomTouch(event) && !handleCanvasTouch(event)) {
                handleTouch(event);
            }
        }
        return true;
    }

    /**
     * Draws the committed stroke layer, then the crop bitmap holding the current strokes, then the
     * live path. Once pathDone is set, the live path is dropped here, so it is not drawn again
     * after a commit.
     */
    protected final void drawBackground(Canvas canvas) {
        if (strokeBitmap != null && !strokeBitmap.isRecycled()) {
            canvas.drawBitmap(strokeBitmap, 0f, 0f, view.bitmapPaint);
        }
        if (view.cropBitmap != null && !view.cropBitmap.isRecycled())
            canvas.drawBitmap(view.cropBitmap, 0f, 0f, null);

        if (view.pathDone) {
            view.path = null;
        }
        if (view.path != null && !pathCommitted)
            canvas.drawPath(view.path, view.strokePaint);
    }

    /**
     * Draws the background image through its fit matrix, then the row grid at the origin; this is
     * the bottom layer of onDraw.
     */
    protected final void drawUserStrokes(Canvas canvas) {
        if (view.bgBitmap != null && !view.bgBitmap.isRecycled()
                && view.bgMatrix != null) {
            canvas.drawBitmap(view.bgBitmap, view.bgMatrix, view.bitmapPaint);
        }
        drawGridRows(canvas, 0, 0);
    }

    private void drawCursor(Canvas canvas) {
        // cursorVisible is set true by layoutCanvas when refreshTask is posted.
        if (cursorVisible && cursorBitmap != null) {
            canvas.drawBitmap(cursorBitmap, cursorX, cursorY, null);
        }
    }

    @Override
    protected final void selectPen(int id) {
        drawColorPalette(id);
        view.invalidate(view.hintRect);
    }

    @Override
    protected final void selectShape(int id) {
    }

    @Override
    protected final void selectEraser(int id) {
    }

    @Override
    protected final void refreshTopBar() {
        // Loads the saved stroke PNG into the stroke layer at the origin, then the saved
        // background PNG. A background that loads gets a fit matrix for the current canvas size
        // and sets hasBackground. Any exception abandons the rest, and finally closes whichever
        // stream is still open.
        FileInputStream fimg = null;
        FileInputStream fin = null;
        try {
            Bitmap bitmap = null;
            final File file1 = new File(view.imagePath);
            if (file1.exists()) {
                fin = new FileInputStream(file1);
                bitmap = BitmapFactory.decodeStream(fin);
                fin.close();
            }
            if (bitmap != null) {
                strokeCanvas.drawBitmap(bitmap, 0.0F, 0.0F, view.bitmapPaint);
            }

            final File file2 = new File(view.tempPath);
            if (file2.exists()) {
                fimg = new FileInputStream(file2);
                view.bgBitmap = BitmapFactory.decodeStream(fimg);
                fimg.close();
            }

            if (view.bgBitmap != null && !view.bgBitmap.isRecycled()) {
                view.bgMatrix = bitmapScaler.computeMatrix(view.bgBitmap,
                        view.canvasRect.width(), view.canvasRect.height(), view.scaleMode);
                view.hasBackground = true;
            }

            if (bitmap != null) {
                bitmap.recycle();
            }
            System.gc();
        } catch (Exception e) {
            return;
        } finally {
            try {
                if (fimg != null) {
                    fimg.close();
                }
                if (fin != null) {
                    fin.close();
                }
            } catch (IOException e) {
            }
        }
    }

    @Override
    protected final void refreshBottomBar() {
        // Reads the file written by saveSegments: an orientation int, selectedIndex, then {x,
        // width, y} triples until end of file. A missing or unopenable file clears
        // hasSavedStrokes.
        String fn = view.orientationPath;
        File file = new File(fn);
        if (file.exists()) {
            DataInputStream dis = null;
            try {
                dis = new DataInputStream(new FileInputStream(file));
            } catch (FileNotFoundException e) {
            }
            if (dis == null) {
                view.hasSavedStrokes = false;
            } else {
                try {
                    if (dis != null) {
                        int oldOrientation = dis.readInt();
                        selectedIndex = dis.readInt();

                        if (segments == null) {
                            segments = new ArrayList();
                        }
                        segments.clear();
                        Integer gap = 0;
                        int x = 0;
                        int width = -1;
                        int y = 0;
                        // The loop ends on EOFException. x, width and y keep the values of the
                        // last triple read, and the cursor is restored from them below.
                        while (true) {
                            try {
                                gap = dis.readInt();
                                if (gap == null)
                                    break;
                                x = gap.intValue();
                                width = dis.readInt();
                                y = dis.readInt();
                                int[] info = new int[] {
                                        x, width, y
                                };
                                segments.add(info);
                            } catch (EOFException e) {
                                break;
                            }
                        }
                        // The cursor position follows the last segment. A glyph {40, 60, 120}
                        // gives cursorX 100 on row y 120. A line break {100, 0, 120} gives startX
                        // on the next row. No triples at all (width is still -1) gives startX at
                        // the top.
                        if (width > 0) {
                            cursorX = width + x;
                            cursorY = y;
                        } else if (width == 0) {
                            cursorX = startX;
                            cursorY = y + rowHeight;
                        } else {
                            cursorX = startX;
                            cursorY = 0;
                        }
                    }
                } catch (IOException e) {
                } finally {
                    closeQuietly(dis);
                }
                // Any file that opened counts as saved strokes, even if reading stopped early with
                // an IOException.
                if (!view.hasSavedStrokes) {
                    view.hasSavedStrokes = true;
                }
            }
        } else if (view.hasSavedStrokes) {
            view.hasSavedStrokes = false;
        }
    }

    @Override
    protected final void onFocusChanged(boolean focused) {
        view.arrowTab.updateArrow(this, focused);
    }

    @Override
    protected final boolean isOptionEnabled(int id) {
        boolean enabled = true;
        // Option 0 needs something to export (a segment or a background). Option 4 needs at least
        // one segment, whatever the background.
        switch (id) {
        case 0:
            enabled = !isEmpty();
            break;
        case 4:
            enabled = !hasNoSegments();
            break;
        }
        return enabled;
    }

    @Override
    protected final void initStrokePaint() {
        super.initStrokePaint();
        view.strokePaint.setStrokeWidth(baseStrokeWidth);
        view.strokePaint = view.strokePaint;
    }

    /**
     * Writes the layout that refreshBottomBar reads: the orientation, selectedIndex, then three
     * ints for each segment. Only entries of length 3 are written; an existing file is overwritten
     * from the start.
     */
    protected final void saveSegments() {
        DataOutputStream dos = null;
        try {
            String filename = view.orientationPath;
            File file = new File(filename);
            if (!file.exists()) {
                file.createNewFile();
            }
            dos = new DataOutputStream(new FileOutputStream(file));
            dos.writeInt(view.orientation);
            dos.writeInt(selectedIndex);
            if (segments.size() > 0) {
                for (int i = 0; i < segments.size(); i++) {
                    int[] info = (int[]) segments.get(i);
                    if (info.length == 3) {
                        dos.writeInt(info[0]);
                        dos.writeInt(info[1]);
                        dos.writeInt(info[2]);
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            closeQuietly(dos);
        }
    }

    /**
     * Skips the write when view.saved is already set.
     */
    final void saveIfNeeded() {
        if (!view.saved) {
            save();
        }
    }

    final void returnToTab2() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        view.toTab2();
    }

    @Override
    protected final void save() {
        // An empty drawing deletes the saved files instead of writing them.
        if (isEmpty()) {
            deleteSavedFiles();
        } else {
            int width = AppState.screenWidth;
            int height = view.canvasRect.bottom - view.canvasRect.top;
            // With a valid selection, the stroke PNG is cropped to the rows in use (down to the
            // bottom of the cursor's row) and, with no background, to the selected segment's right
            // edge. The height is then limited to the stroke layer's height.
            if (selectedIndex != -1 && selectedIndex < segments.size()) {
                if (selectedIndex != -1 && !view.hasBackground) {
                    int[] info = (int[]) segments.get(selectedIndex);
                    width = info[0] + info[1];
                }
                height = cursorY + rowHeight;
            }
            int cropHeight = height > strokeBitmap.getHeight() ? strokeBitmap.getHeight() : height;
            Bitmap bitmap = Bitmap.createBitmap(strokeBitmap, 0, 0, width, cropHeight);
            ImeMultiMediaActivity.compressImg(view.imagePath, bitmap, Bitmap.CompressFormat.PNG);
            bitmap.recycle();
            // The background is written only when a new image was loaded since the last save;
            // imageLoaded is then cleared, so later saves skip it.
            if (view.imageLoaded) {
                if (view.hasBackground && view.bgBitmap != null) {
                    ImeMultiMediaActivity.compressImg(view.tempPath, view.bgBitmap,
                            Bitmap.CompressFormat.PNG);
                }
                view.imageLoaded = false;
            }
            saveSegments();
        }
    }

    /**
     * Scans from the end with a strict greater-than, so among segments with the same right edge
     * the one added last wins. It returns -1 when the list is empty.
     */
    private int findRightmostSegment() {
        int idx = -1;
        int right = -1;
        for (int i = segments.size() - 1; i >= 0; i--) {
            int[] seg = (int[]) (segments.get(i));
            int r = seg[0] + seg[1];
            if (r > right) {
                idx = i;
                right = seg[0] + seg[1];
            }
        }
        return idx;
    }

    @Override
    protected final void clearTrace() {
        if (!isEmpty()) {
            showMessageDialog(ImeMultiMediaActivity.stringTable[30]);
        }
    }

    @Override
    protected final void onStrokeMove(int action, int x, int y) {
        // halfStroke is given the full stroke width and used as the margin around the invalidated
        // points.
        view.halfStroke = (int) view.strokePaint.getStrokeWidth();
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            view.pathDone = false;
            pathCommitted = false;
            startStroke(x, y, 0);
            break;
        case MotionEvent.ACTION_UP:
            startPath(x, y);
            // If the finger lifts where the last point was, the path is extended by one pixel, so
            // a tap still leaves a visible dot.
            if (x == view.lastX && y == view.lastY) {
                view.path.lineTo(x + 1, y + 1);
            } else
                view.path.lineTo(x, y);
            // The finished path goes into the crop bitmap for display and is added to strokePath.
            // Several strokes made before the 511 ms commit delay runs out are shrunk together as
            // one unit.
            view.cropCanvas.drawPath(view.path, view.strokePaint);
            view.dirtyRect.set(x - view.halfStroke, y - view.halfStroke, x + view.halfStroke,
                    y + view.halfStroke);
            view.dirtyRect.union(view.midX - view.halfStroke, view.midY - view.halfStroke,
                    view.midX + view.halfStroke, view.midY + view.halfStroke);
            strokePath.addPath(view.path);
            break;
        default:
            startPath(x, y);
            int prevX = view.lastX;
            int prevY = view.lastY;
            // + binds tighter than >>, so this is the midpoint (prevX + x) / 2. For example, from
            // 100 to 141 the midpoint is 120. It becomes the end of the quadratic segment and is
            // kept in midX/midY for the finger-up redraw.
            int cx = prevX + x >> 1;
            int cy = prevY + y >> 1;
            updateQuadPath(x, y, 0, cx, cy);
            view.midX = cx;
            view.midY = cy;
            break;
        }

        // Bounding box update: the first point sets both ends, and after that only positive
        // coordinates can widen it, so points at 0 or off-canvas to the left or top are ignored.
        if (minX < 0 || maxX < 0) {
            maxX = x;
            minX = x;
        } else {
            if (x < minX && x > 0) {
                minX = x;
            }
            if (x > maxX && x > 0) {
                maxX = x;
            }
        }

        if (minY < 0 || maxY < 0) {
            maxY = y;
            minY = y;
        } else {
            if (y < minY && y > 0) {
                minY = y;
            }
            if (y > maxY && y > 0) {
                maxY = y;
            }
        }

        view.lastX = x;
        view.lastY = y;
        // The invalidated area is capped at the canvas bottom, so the bottom bar is not redrawn.
        if (view.dirtyRect.bottom > view.canvasRect.bottom)
            view.dirtyRect.bottom = view.canvasRect.bottom;
        view.invalidate(view.dirtyRect);
    }

    @Override
    protected void startPath(int x, int y) {
        // The first point of a new path cancels the pending cursor refresh and marks the path as
        // not committed.
        if (view.path == null || view.path.isEmpty()) {
            pathCommitted = false;
            refreshHandler.removeCallbacks(refreshTask);
            refreshPosted = false;
        }
        super.startPath(x, y);
    }

    private void rebuildGrid() {
        if (gridBitmap != null && !gridBitmap.isRecycled()) {
            gridBitmap.recycle();
            gridBitmap = null;
            gridCanvas = null;
        }
        // The strip is tall enough for the tick spacing plus 1 px, and as wide as the screen, so
        // each row needs only one draw.
        int height = (int) (tickSpacing + 1F);
        // 创建Bitmap对象
        gridBitmap = Bitmap.createBitmap(AppState.screenWidth, height, Bitmap.Config.ARGB_8888);
        gridCanvas = new Canvas(gridBitmap);
        drawDashedLine(gridCanvas, height, tickSpacing, AppState.screenWidth, majorTickWidth,
                minorTickWidth, fillPaint, 1F, 0, 0);
    }

    @Override
    protected final void layoutCanvas(boolean clearTrace, boolean freeResources) {
        super.layoutCanvas(clearTrace, freeResources);

        // rowCount grows by 1 for each 0.25 that the aspect ratio rises above its base: 1.5 for
        // height/width in portrait, 3.0 for width/height when orientation is 2. For example,
        // 720×1200 gives 1.67, which yields 8 rows, and 720×1400 gives 1.94, which yields 9 rows.
        // In landscape, 1280×400 gives 3.2, which yields 4 rows.
        short width = AppState.screenWidth;
        int height = view.canvasRect.bottom - view.canvasRect.top;
        float base = 1.5F;
        float rx = (float) height / width;
        if (view.orientation == 2) {
            rx = (float) width / height;
            base = 3.0F;
        }
        int ix = Float.valueOf((rx - base) / 0.25F).intValue();
        // A ratio below the base truncates to 0 or a negative number, and this clamp keeps 8 (or
        // 4) rows as the minimum.
        ix = ix < 0 ? 0 : ix;
        rowCount = ix + 8;
        if (view.orientation == 2)
            rowCount = ix + 4;

        // rowHeight is the canvas height divided evenly among the rows; the remainder is left
        // unused at the bottom.
        rowHeight = getCanvasHeight() / rowCount;
        gapWidth = (int) (40.0 / 3 * AppState.density);

        if (scaleMatrix == null) {
            scaleMatrix = new Matrix();
        }

        if (clearTrace) {
            view.hasBackground = false;
        }

        if (strokeBitmap == null || strokeBitmap.isRecycled()) {
            createStrokeLayer();
        }

        ensureCursorBitmap();

        if (refreshTask == null) {
            createRefreshTask();
        }

        // Posts the refresh task only if it is not already pending, and shows the cursor when
        // posting.
        if (!refreshPosted) {
            refreshHandler.post(refreshTask);
            cursorVisible = true;
            refreshPosted = true;
        }

        if (freeResources && view.clearPending) {
            discardTrace();
        }

        // The grid is rebuilt on every layout, so its width follows the current screen width.
        rebuildGrid();
    }

    private void createStrokeLayer() {
        strokeBitmap = Bitmap.createBitmap(view.canvasRect.width(), view.canvasRect.height(),
                Bitmap.Config.ARGB_8888);
        strokeCanvas = new Canvas(strokeBitmap);
    }

    private final void createRefreshTask() {
        refreshTask = new BlinkRunnable(GraffitiPainter.this);
    }

    private boolean hasNoSegments() {
        return segments != null && segments.size() == 0;
    }

    @Override
    protected final void exportTrace() {
        // Removes the last segment, repaints only the area it occupied, then resets the shared
        // state.
        RectF rect = popSegment();
        Rect r = new Rect((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
        view.invalidate(r);
        resetState(true);
    }

    /**
     * Returns true when the point hits no color cell. Otherwise it marks that color on the palette
     * and applies it to the stroke paint.
     */
    @Override
    protected final boolean handleHoldAt(int x, int y) {
        int id = findRectIndex(view.colorRects, x, y);
        if (id == -1) {
            return true;
        }
        drawColorPalette(id);
        view.strokePaint.setColor(Integer.valueOf(view.colors[id]).intValue());
        return false;
    }

    private void onNewLine() {
        // 换行
        if ((cursorY + rowHeight) / rowHeight >= rowCount) {
            Toast.makeText(view.mContext, ImeMultiMediaActivity.stringTable[35], Toast.LENGTH_SHORT)
                    .show();
        } else {
            // A line break is stored as a zero-width segment at the old cursor position, so
            // popSegment can move the cursor back to where it was.
            int[] info = new int[] {
                    cursorX, 0, cursorY
            };
            cursorX = startX;
            cursorY += rowHeight;
            segments.add(info);
            setBtnEnable(true);
        }
    }

    @Override
    public final void setFinished(boolean finished) {
        // Re-initialises without a view, then lays out again with the trace cleared and
        // freeResources set.
        init((View) null, finished);
        layoutCanvas(true, true);
        view.invalidate();
    }

    @Override
    protected final void saveImage() {
        // The action mapped to saveImage inserts a line break.
        onNewLine();
        resetState(true);
    }

    @Override
    protected final void redoStroke() {
        showMenuDialog();
    }

    /**
     * clearAll resets the whole canvas; otherwise the pending strokes are committed. In either
     * case a new empty crop bitmap is created unless commitStroke has just handed off to
     * clickTab2.
     */
    @Override
    protected final void setToolState(boolean clearAll, boolean force) {
        if (clearAll) {
            resetCanvas(force);
            view.invalidate();
        } else {
            commitStroke();
            view.invalidate(view.canvasRect);
        }

        if (!skipNextRefresh) {
            recycleBitmapNow(view.cropBitmap);
            createTempBitmap();
        } else {
            skipNextRefresh = false;
        }
    }

    // 把刚写完的笔迹缩小后排到光标所在的行上
    private void commitStroke() {
        // Runs only while a finger-up is still uncommitted, so repeated calls do nothing.
        if (saveRequested) {
            view.pathDone = true;
            // The bounding box is clamped to the crop bitmap, and the stroke is padded by one
            // stroke width, so the strokes are not clipped at the edges.
            if (maxX >= 0 || minX >= 0) {
                if (maxX > view.cropBitmap.getWidth()) {
                    maxX = view.cropBitmap.getWidth();
                }
                if (maxY > view.cropBitmap.getHeight()) {
                    maxY = view.cropBitmap.getHeight();
                }
                float strokeWidth = view.strokePaint.getStrokeWidth();
                float smallStrokeWidth = (float) (1.3333333333333333 * AppState.density);
                // 横屏
                Boolean landscape = view.getResources().getConfiguration().orientation == 2;
                float rowScale = 1.0F;
                if (landscape) {
                    rowScale = 0.8F;
                }
                // In landscape the glyph box is 80% of the row, and lineWidth keeps the canvas
                // aspect ratio at that height.
                int lineHeight = (int) (rowHeight * rowScale);
                int lineWidth = AppState.screenWidth * lineHeight
                        / (view.canvasRect.bottom - view.canvasRect.top);
                int pathHeight = maxY - minY + (int) strokeWidth;
                int pathWidth = maxX - minX + (int) strokeWidth;
                // The scale maps the stroke's height into the row, in proportion to how many rows
                // tall it was drawn. For example, with rowHeight 150, rowCount 8 and pathHeight
                // 600: rows is 5, 5 × 150 / 8 = 93 in integer math, so the scale is 0.155.
                int rows = pathHeight / rowHeight + 1;
                float scale = (float) ((rows > rowCount ? rowCount : rows) * lineHeight / rowCount)
                        / pathHeight;
                // A stroke shorter than one row is scaled by rowHeight divided by canvas height
                // instead (150/1200 = 0.125), so small marks keep their size relative to the
                // canvas. Any scale above 1 becomes 0.4.
                if (pathHeight < rowHeight) {
                    scale = (float) rowHeight / (view.canvasRect.bottom - view.canvasRect.top);
                }
                if (scale > 1.0F) {
                    scale = 0.4F;
                }
                scaleMatrix.setScale(scale, scale);
                // The crop origin starts one scaled stroke width before the scaled bounding box
                // and is clamped at 0.
                float left = minX * scale - strokeWidth * scale;
                if (left < 0.0F) {
                    left = 0.0F;
                }
                float top = minY * scale - strokeWidth * scale;
                if (top < 0.0F) {
                    top = 0.0F;
                }
                Path path = new Path();
                path.addPath(strokePath);
                path.transform(scaleMatrix);
                Bitmap bitmap = Bitmap.createBitmap((int) (lineWidth * 3 + left),
                        (int) (lineHeight + top), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                if (bitmap == null) {
                    return;
                }
                // The shrunk copy is drawn with a thin pen of 4/3 dp, and the drawing width is
                // restored right after.
                view.strokePaint.setStrokeWidth(smallStrokeWidth);
                canvas.drawPath(path, view.strokePaint);
                view.strokePaint.setStrokeWidth(strokeWidth);
                // The crop size is the scaled path plus a scaled stroke width on each side,
                // rounded, and limited to what fits in the scratch bitmap from left/top.
                int cropWidth = (int) (pathWidth * scale + 2.0F * strokeWidth * scale + 0.5);
                if (cropWidth + left > bitmap.getWidth()) {
                    cropWidth = (int) (bitmap.getWidth() - left);
                }
                int cropHeight = (int) (scale * (strokeWidth * 2.0F) + pathHeight * scale + 0.5);
                if (cropHeight + top > bitmap.getHeight()) {
                    cropHeight = (int) (bitmap.getHeight() - top);
                }
                // On the last row, a glyph that would pass the screen edge is refused with a
                // toast, and the pending strokes are discarded without being placed.
                if (cursorY / rowHeight + 1 >= rowCount
                        && cursorX + cropWidth + cursorBitmap.getWidth() + gapWidth > AppState.screenWidth) {
                    Toast.makeText(view.mContext, ImeMultiMediaActivity.stringTable[34],
                            Toast.LENGTH_SHORT).show();
                } else {
                    if (cropWidth <= 0 || cropHeight <= 0) {
                        return;
                    }
                    Bitmap cropped = Bitmap.createBitmap(bitmap, (int) left, (int) top, cropWidth,
                            cropHeight);
                    if (cropped == null) {
                        return;
                    }
                    // The vertical offset keeps the stroke's relative height on the canvas within
                    // the row, and is pulled up if the glyph would extend past lineHeight.
                    int offsetY = (int) (rowHeight
                            * ((float) minY / (view.canvasRect.bottom - view.canvasRect.top)));
                    if (cropped.getHeight() + offsetY > lineHeight) {
                        offsetY = lineHeight - cropped.getHeight();
                    }
                    // 本行放不下则换行
                    if (cursorX + cropWidth + cursorBitmap.getWidth() + gapWidth > view.getWidth()) {
                        cursorX = startX;
                        cursorY += rowHeight;
                    }
                    int segmentX = cursorX;
                    int segmentY = cursorY;
                    float drawX = cursorX;
                    float drawY = offsetY + cursorY;
                    // The (1 - rowScale) × rowHeight term pushes landscape glyphs down by 20% of
                    // the row; in portrait it is 0.
                    strokeCanvas.drawBitmap(cropped, drawX, (1.0F - rowScale) * rowHeight + drawY,
                            view.bitmapPaint);
                    int segmentWidth;
                    // The advance is at least gapWidth, otherwise the glyph width plus half a gap.
                    // For example, with gapWidth 40, a 30 px glyph advances 40 and a 90 px glyph
                    // advances 110.
                    if (cropWidth < gapWidth) {
                        segmentWidth = gapWidth;
                    } else {
                        segmentWidth = gapWidth / 2 + cropWidth;
                    }
                    cursorX += segmentWidth;
                    int[] segment = new int[] {
                            segmentX, segmentWidth, segmentY
                    };
                    if (segments == null) {
                        segments = new ArrayList();
                    }
                    segments.add(segment);
                    // The new segment becomes selected when it ends further right than the current
                    // selection, or when nothing was selected.
                    if (segments != null && selectedIndex != -1 && segments.size() > selectedIndex) {
                        int[] selected = (int[]) segments.get(selectedIndex);
                        if (selected[0] + selected[1] < segmentX + segmentWidth) {
                            selectedIndex = segments.size() - 1;
                        }
                    } else if (selectedIndex == -1) {
                        selectedIndex = segments.size() - 1;
                    }
                    setBtnEnable(true);
                    cropped.recycle();
                }
                // After the strokes are placed or refused, the bounding box and strokePath are
                // reset, so the next touch starts a new glyph.
                minX = -1;
                maxX = -1;
                minY = -1;
                maxY = -1;
                strokePath.reset();
                pathCommitted = true;
                bitmap.recycle();
                System.gc();
                if (!refreshPosted) {
                    refreshHandler.post(refreshTask);
                    refreshPosted = true;
                }
            }
            saveRequested = false;
            // If clickTab2 is waiting with its progress dialog, it is called again now that the
            // stroke is committed, and the next crop-bitmap rebuild is skipped.
            if (progressDialog != null && progressDialog.isShowing()) {
                clickTab2();
                skipNextRefresh = true;
            }
        }
    }

    /**
     * Removes the last segment and returns the area it occupied on screen (empty when there are
     * none), so the caller can repaint just that part.
     */
    protected final RectF popSegment() {
        Rect rect = new Rect();
        if (segments.size() > 0) {
            int[] seg = (int[]) segments.get(segments.size() - 1);
            int ax0 = seg[0];
            int segWidth = seg[1];

            int cw = cursorBitmap != null ? cursorBitmap.getWidth() : 0;
            // Undoing a line break moves the cursor back to the break's x on the previous row.
            // Only the cursor column at the row start is repainted, because no pixels were drawn.
            if (segWidth == 0) {
                rect = new Rect(0, cursorY, cw, cursorY + rowHeight);
                cursorX = ax0;
                cursorY -= rowHeight;
            } else {
                int ay0_ = cursorY;
                // A cursor left of the segment's start means it has since moved to a new row, so
                // the segment is cleared on the row above.
                if (cursorX - ax0 < 0)
                    ay0_ = cursorY - rowHeight;
                // The cleared rectangle runs from the segment's x to its right edge plus the
                // cursor width, for one full row. The CLEAR mode makes those pixels transparent in
                // the stroke layer.
                int aw_ = cw + (segWidth + ax0);
                rect = new Rect(ax0, ay0_, aw_, rowHeight + ay0_);

                Paint paint = new Paint();
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                strokeCanvas.drawRect(rect, paint);
                if (cursorX - ax0 < 0) {
                    cursorY -= rowHeight;
                }
                cursorX = ax0;
            }
            int sizeExceptLast = segments.size() - 1;
            segments.remove(sizeExceptLast);
            // If the removed segment was the selected one, the selection moves to the segment that
            // now reaches furthest right.
            if (sizeExceptLast == selectedIndex) {
                int newIndex = findRightmostSegment();
                if (newIndex != -1) {
                    this.selectedIndex = newIndex;
                }
            }
            if (isEmpty()) {
                setBtnEnable(false);
            }
        }
        return new RectF(rect);
    }

    protected final boolean handleTouch(MotionEvent event) {
        int x = 0;
        int y = 0;
        int action = event.getAction();
        x = (int) event.getX();
        y = (int) event.getY();
        switch (action) {
        // A touch-down cancels any pending commit, so a stroke that starts within 511 ms of the
        // last finger-up joins the same glyph; it also stops the cursor refresh.
        case MotionEvent.ACTION_DOWN:
            longPressArmed = false;
            onStrokeMove(action, x, y);

            longPressHandler.removeCallbacks(this);
            refreshHandler.removeCallbacks(refreshTask);
            refreshPosted = false;
            break;
        case MotionEvent.ACTION_UP:
            onStrokeMove(action, x, y);

            // Each finger-up schedules run() after 511 ms and marks a stroke as pending commit.
            longPressArmed = true;
            longPressHandler.postDelayed(this, 511L);
            saveRequested = true;
            break;
        default:
            handleMove(action, x, y);
            break;
        }
        return true;
    }

    @Override
    public final void onDestory() {
        super.onDestory();
        // Pending posts are removed before the handlers and runnables are nulled; the later steps
        // recycle the layers.
        longPressHandler.removeCallbacks(this);
        workHandler.removeCallbacks(clickTask);
        workHandler = null;
        clickTask = null;

        refreshHandler.removeCallbacks(refreshTask);
        refreshTask = null;
        refreshHandler = null;
        refreshPosted = false;
        if (strokeBitmap != null && !strokeBitmap.isRecycled())
            strokeBitmap.recycle();
        strokeCanvas = null;
        if (cursorBitmap != null && !cursorBitmap.isRecycled())
            cursorBitmap.recycle();
        cursorCanvas = null;
        segments = null;
        scaleMatrix = null;
        longPressHandler = null;
        strokePath = null;
        bitmapScaler = null;
        progressDialog = null;
    }

    @Override
    protected final void initListeners() {
        // Normal icons are replaced only when the device is not low density; the pressed icons are
        // always set. toolRects gets one slot per pressed icon.
        if (!isLowDensity())
            view.iconIds = new int[] {
                    R.drawable.gf_cl, R.drawable.gf_col, R.drawable.gf_bg, R.drawable.gf_nx_row,
                    R.drawable.gf_bk
            };
        view.maskIconIds = new int[] {
                R.drawable.gf_cl_sel, R.drawable.gf_col_sel, R.drawable.gf_bg_sel,
                R.drawable.gf_nx_sel, R.drawable.gf_bk_sel
        };
        view.labels = view.getResources().getStringArray(R.array.mm_hw_btn);
        view.toolRects = new Rect[view.maskIconIds.length];
    }

    @Override
    public final void run() {
        // Commits the pending strokes only if no touch-down disarmed the flag in the meantime.
        if (longPressArmed) {
            setToolState(false, false);
            longPressArmed = false;
        }
    }

    @Override
    protected final void undoStroke() {
        // On a new selection, the toolbar is redrawn for item 1, the palette centres on the hit
        // tool rectangle, and the palette is drawn with no color marked. Otherwise the shared
        // state is reset.
        if (isNewSelection()) {
            drawToolbar(1);
            view.centerX = (view.toolRects[view.hitIndex].left
                    + view.toolRects[view.hitIndex].right) / 2;

            drawColorPalette(-1);

            view.activeRect = null;
            view.refreshPending = false;
        } else {
            resetState(true);
        }
    }

    @Override
    public final void clickTab2() {
        // A pending stroke or a newly loaded image shows the progress dialog, with an extra prefix
        // for the image case.
        if (saveRequested || view.imageLoaded) {
            String title = ImeMultiMediaActivity.stringTable[71];
            if (view.imageLoaded)
                title = ImeMultiMediaActivity.stringTable[70] + title;

            showProgress(title);
        }

        // When a stroke is still pending, clickTask is not started here; commitStroke calls
        // clickTab2 again after it places the stroke, and saveRequested is false by then.
        if (!saveRequested) {
            new Thread(clickTask).start();
        }
    }

    @Override
    public final void onRefresh() {
        // Saves the pen color, clears everything, and drops refreshTask, so the next layoutCanvas
        // creates and posts a new one.
        releaseResources();
        clearAll();

        refreshHandler.removeCallbacks(refreshTask);
        refreshTask = null;
        refreshPosted = false;
    }

    /**
     * Releases every layer including the grid, empties segments, and returns the cursor and
     * selection to their starting state. It does not delete the saved files.
     */
    protected final void clearAll() {
        if (strokeBitmap != null && !strokeBitmap.isRecycled())
            strokeBitmap.recycle();
        if (view.cropBitmap != null && !view.cropBitmap.isRecycled())
            view.cropBitmap.recycle();
        if (view.bgBitmap != null && !view.bgBitmap.isRecycled())
            view.bgBitmap.recycle();
        if (gridBitmap != null && !gridBitmap.isRecycled()) {
            gridBitmap.recycle();
            gridBitmap = null;
            gridCanvas = null;
        }
        System.gc();

        recycleCache();
        segments.clear();
        cursorX = startX;
        selectedIndex = -1;
        cursorY = 0;
        view.saved = false;
        view.clearPending = false;
        setBtnEnable(false);

        view.hasBackground = false;

        resetState(false);

        setTraceCompleted();
    }
}
