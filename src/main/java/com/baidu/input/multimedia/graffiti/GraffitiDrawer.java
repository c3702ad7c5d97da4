/*
 * Implements a scrollable doodle board: touch events become smoothed quadratic paths, which are
 * drawn onto the view's cropCanvas layer and recorded twice, as StrokePath objects in strokes and
 * as raw coordinates in points, with (-1, -1) closing each stroke. Both lists must stay aligned
 * stroke for stroke, because saveStrokes walks points and takes each stroke's color and width from
 * strokes by index, and undo removes from both. A binary file at orientationPath stores the
 * strokes, and refreshBottomBar rebuilds them and sets needsRender so drawStrokes repaints the
 * layer. Strokes with color 0 are eraser strokes and are replayed with a CLEAR transfer mode.
 * Pop-up panels for pen color, pen size and eraser size record hit rectangles that the hold and
 * tap handlers test.
 */
package com.baidu.input.multimedia.graffiti;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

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
import java.util.Iterator;
import java.util.List;

/**
 * 涂鸦画板：笔迹的绘制、撤销、保存与恢复
 */
public class GraffitiDrawer extends GraffitiBase {

    /**
     * Set up in initStrokePaint with a CLEAR transfer mode, so its strokes remove pixels from the
     * layer instead of adding color.
     */
    protected Paint eraserPaint; //橡皮擦笔的样式

    protected boolean sizeMode = false; //弹出的面板的模式　false是颜色　true是尺寸
    /**
     * Filled by drawPanel in size mode: entry 0 is the color/size toggle button and entries 1 to 4
     * are the pen sizes, which is why init allocates five slots.
     */
    protected Rect[] styleRects; //尺寸面板的有效点击区域
    /**
     * Passed to drawSizeOptions together with eraserSizes and searched by handleTapAt through
     * findRectIndex; init allocates one slot per eraser size.
     */
    protected Rect[] sizeRects; //橡皮擦尺寸的有效点击区域

    //各形状的大小选项
    protected float[] eraserSizes = {2, 6, 14, 20};
    /**
     * Both tables are in density-independent units: getPenSize and getEraserSize multiply by
     * AppState.density, and the index lookups divide back and compare exactly, so a width that is
     * not in a table maps to index -1.
     */
    protected float[] penSizes = {2, 6, 14, 20};

    //绘画下所有StrokePath
    protected List<StrokePath> strokes;
    //所有笔迹点，(-1, -1)表示一笔结束
    protected List points = new ArrayList();
    /**
     * Subtracted from every stroke bottom before it is compared with maxBottom, both in
     * onStrokeMove and in renderStrokes.
     */
    protected int strokeOffset = 0;

    /**
     * In eraser mode this holds only the segment added by the current touch event; onStrokeMove
     * replaces it on every call and paints it straight onto cropCanvas.
     */
    protected Path tempPath;

    protected boolean eraseMode; //当前为橡皮擦状态
    /**
     * drawStrokes checks this on each draw, replays every stroke through renderStrokes(true) and
     * then clears it.
     */
    protected boolean needsRender; //需要重绘所有StrokePath
    /**
     * Only ever grows in this class; when onStrokeMove raises it, onHistoryChanged is called.
     */
    protected int maxBottom; //当前可滚动区域的下限

    /**
     * Rebuilt by onStrokeMove whenever scrollOffset is non-zero, so the live stroke, kept in
     * content coordinates, can be drawn in view coordinates; init creates it before any touch
     * reaches that code.
     */
    protected Path offsetPath; //按滚动偏移后的当前path

    public GraffitiDrawer(Context ctx, GrafView view) {
        super(ctx, view);
    }

    /**
     * Option 0 is ignored; any higher option highlights entry option - 1 in the current panel and
     * repaints only the hint area.
     */
    @Override
    protected final void selectPen(int option) {
        if (option > 0) {
            drawPanel(sizeMode, option - 1);
            view.invalidate(view.hintRect);
        }
    }

    /**
     * Converts an eraser index to pixels: at density 1.5, index 2 gives 14 * 1.5 = 21. An index
     * outside the table, or a table already released by onDestory, yields 0, which initOptions
     * treats as no change.
     */
    private float getEraserSize(int size) {
        if (eraserSizes == null || size < 0 || size >= eraserSizes.length)
            return 0;
        return eraserSizes[size] * AppState.density;
    }

    /**
     * 切换回画笔时的命令按钮与面板
     *
     */
    protected final void resetToolState() {
        // Toolbar state 1 is the pen state, the same value isVisibleAt tints in drawing mode; the
        // pop-up is then centered on the tool button at view.hitIndex, which must be a valid entry
        // of toolRects.
        drawToolbar(1);
        view.centerX = (view.toolRects[view.hitIndex].left + view.toolRects[view.hitIndex].right) / 2;//使面板在画笔button的位置
        // Passing -1 makes drawPanel highlight whichever option matches the current paint.
        drawPanel(sizeMode, -1);
        view.activeRect = null;
        view.refreshPending = false;
    }

    /**
     * 切换为橡皮擦下的命令按钮
     *
     */
    @Override
    protected void saveImage() {
        // Works as the eraser tool: a new selection switches to erase mode and shows the eraser
        // size options under the button, while choosing it again resets the whole board and
        // deletes saved files if any exist.
        if (isNewSelection()) {
            view.centerX = (view.toolRects[view.hitIndex].left + view.toolRects[view.hitIndex].right) / 2;
            setEraserMode(true);
            drawToolbar(3);
            drawSizeOptions(-1, eraserSizes, sizeRects, 3);
            view.activeRect = null;
            view.refreshPending = false;
        } else
            reset(true);
    }

    @Override
    protected void redoStroke() {
         showMenuDialog();
    }

    /** 画布上触摸事件的处理 */
    protected final boolean dispatchTouch(MotionEvent event) {
        // Only y is shifted by scrollOffset, turning view coordinates into content coordinates:
        // with scrollOffset 300 a touch at y 50 is recorded as 350. x is passed through unchanged.
        int action = event.getAction();
        int px = (int) event.getX();
        int py = (int) event.getY() + scrollOffset;
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            onStrokeMove(action, px, py);
            break;
        case MotionEvent.ACTION_UP:
            onStrokeMove(action, px, py);
            if (view.completeButton != null) {
                // Finishing a drawn stroke enables the complete button; finishing an eraser stroke
                // leaves it as it is.
                if (!view.completeButton.isEnabled() && !eraseMode)
                    setBtnEnable(true);
            }
            break;
        default:
            // Any other action goes to handleMove rather than straight to onStrokeMove.
            handleMove(action, px, py);
            break;
        }
        return true;
    }

    @Override
    protected final void refreshTopBar() {
        // Reloads the saved background image from view.tempPath when that file exists, then fits
        // whatever bgBitmap is in memory to the canvas through bitmapFitter. Any failure is
        // swallowed and leaves hasBackground unchanged.
        FileInputStream fis = null;
        try {
            if (null != view.tempPath) {
                File f = new File(view.tempPath);
                if (f.exists()) {
                    fis = new FileInputStream(f); // 读取背景图
                    view.bgBitmap = BitmapFactory.decodeStream(fis);
                    fis.close();
                } else {
                    fis = null;
                }
            }
            if (null != view.bgBitmap) {
                view.bgMatrix = view.bitmapFitter.computeMatrix(view.bgBitmap, view.canvasRect.width(),
                        view.canvasRect.height(), view.scaleMode);
                view.hasBackground = true;
            }
        } catch (Exception e) {
        } finally {
            if (fis != null)
                try {
                    fis.close();
                } catch (IOException e) {
                }
        }
    }

    @Override
    protected final void refreshBottomBar() {
        // Restores what saveStrokes wrote: an orientation int, then per stroke a color int and a
        // size float followed by x,y int pairs ending with -1,-1. hasSavedStrokes ends true
        // whenever the file opens, even if it holds no strokes, and false when the file does not
        // exist.
        File f = new File(view.orientationPath);
        if (f.exists()) { //有正在编辑的图 恢复图片
            DataInputStream dis = null;
            try {
                dis = new DataInputStream(new FileInputStream(f));
            } catch (FileNotFoundException e) {
            }
            if (dis == null)
                view.hasSavedStrokes = false;
            else {
                try {
                    // The orientation is read only to move past it; it is not compared with the
                    // current one.
                    dis.readInt(); // 显示方向

                    Path path = new Path();
                    int preX = 0, preY = 0, color = 0;
                    float size = 0;
                    boolean isStart = true; // 一段笔迹的起点
                    // Both lists are emptied first, so loading replaces, rather than appends to,
                    // what is already in memory.
                    if (strokes == null) {
                        strokes = new ArrayList();
                    } else {
                        strokes.clear();
                    }
                    if (points == null) {
                        points = new ArrayList();
                    } else {
                        points.clear();
                    }
                    try {
                        while (true) { //每一个循环读一个点
                            int x = dis.readInt();
                            // At the start of a stroke the int just read is the color; the size
                            // follows, and only then the first x.
                            if (isStart) {
                                color = x;
                                size = dis.readFloat();
                                // A color of -1 together with a size of -1 ends the stroke data,
                                // and readExtra reads the rest, which it ignores in this class.
                                if (color == -1 && size == -1) { // 笔迹结束，后面是自设数据
                                    readExtra(dis);
                                    break;
                                }
                                x = dis.readInt(); // 当前笔的初始位置x
                                isStart = false;
                            }
                            int y = dis.readInt();
                            // The -1,-1 break is kept out of the path and out of preX/preY.
                            if (x >= 0 && y >= 0) { // 不为断点即生成新线段
                                if (path.isEmpty()) {
                                    path.moveTo(x, y);
                                    // A zero-length quad at the first point means even a one-point
                                    // stroke has a segment to draw.
                                    path.quadTo(x, y, x, y);
                                } else {
                                    // A repeated point becomes a one-pixel diagonal line, the same
                                    // step onStrokeMove uses for taps, so the dot still shows.
                                    if (x == preX && y == preY) {
                                        path.lineTo(x + 1, y + 1);
                                    } else {
                                        // Smoothing matches onStrokeMove: the previous point is
                                        // the control point and the midpoint is the end, so
                                        // previous (10, 20) and new (30, 40) give quadTo(10, 20,
                                        // 20, 30).
                                        path.quadTo(preX, preY, (x + preX) >> 1, (y + preY) >> 1);
                                    }
                                }
                                preX = x;
                                preY = y;
                            }
                            if (x == -1 && y == -1) { // 到断点时即完成一笔
                                // One StrokePath is made per break, which keeps strokes aligned
                                // with the break markers in points.
                                strokes.add(new StrokePath(path, color, size, view.canvasRect));
                                path = new Path();
                                isStart = true;
                            }
                            needsRender = true;
                            // The break marker is stored as well, so points reads back exactly as
                            // saveStrokes wrote it.
                            points.add(new int[] { x, y });
                            if (!view.hasSavedStrokes)
                                view.hasSavedStrokes = true;
                        }
                    } catch (EOFException e) { //文件的结尾
                    }
                } catch (Exception e) {
                } finally {
                    closeQuietly(dis);
                }
                if (!view.hasSavedStrokes)
                    view.hasSavedStrokes = true;
            }
        } else {
            if (view.hasSavedStrokes)
                view.hasSavedStrokes = false;
        }
    }

    @Override
    protected void save() {
        // An empty board, with no drawn strokes and no background, deletes the saved files instead
        // of writing them. The background PNG is written only once after loading, because
        // imageLoaded is cleared right after.
        if (isEmpty()) {
            deleteSavedFiles();
        } else {
            if (view.imageLoaded) {
                if (view.hasBackground && view.bgBitmap != null)
                    ImeMultiMediaActivity.compressImg(
                            view.tempPath,
                            view.bgBitmap, Bitmap.CompressFormat.PNG);
                view.imageLoaded = false;
            }
            saveStrokes();
        }
    }

    /**
     * 将所有笔迹存入文件
     *
     */
    protected final void saveStrokes() {
        // Rewrites the stroke file from the start. The color and size go before the first point of
        // each stroke and are taken from strokes at the index counted by the breaks passed so far,
        // so points must hold one break per StrokePath in the same order. I/O errors are
        // swallowed.
        DataOutputStream dos = null;
        try {
            String filePath = view.orientationPath;
            File f2 = new File(filePath);
            if (!f2.exists()) {
                f2.createNewFile();
            }
            dos = new DataOutputStream(new FileOutputStream(f2));
            dos.writeInt(view.orientation); // 显示方向
            boolean isStart = true;
            int index = 0;//当前笔在strokes中的索引，用于取得颜色和粗细
            // For two strokes the output is orientation, c0, s0, the points, -1, -1, c1, s1, the
            // points, -1, -1, and then the extra data.
            for (Iterator iterator = points.iterator(); iterator.hasNext();) {
                int[] p = (int[]) iterator.next();
                if (p[0] == -1 && p[1] == -1) {
                    //当一笔画完，就换下一笔，已存下一笔的颜色和大小
                    dos.writeInt(-1);
                    dos.writeInt(-1);
                    index++;
                    isStart = true;
                }else{
                    // If points has more groups than strokes has entries, the extra groups are
                    // written without a color and size.
                    if (isStart && strokes != null && index < strokes.size()) {
                        int color = ((StrokePath)strokes.get(index)).getColor();
                        float size = ((StrokePath)strokes.get(index)).getSize();
                        dos.writeInt(color);
                        dos.writeFloat(size);
                        isStart = false;
                    }
                    dos.writeInt(p[0]);
                    dos.writeInt(p[1]);
                }
            }
            // Comes after the last break; on reading, readExtra is reached only when a -1 color
            // with a -1 size appears at a stroke start.
            writeExtra(dos);
        } catch (Exception e) {
        } finally {
            closeQuietly(dos);
        }
    }

    @Override
    protected final void clearTrace() {
        // The confirmation dialog is offered only when isEmpty is false, and isEmpty counts a
        // background as content.
        if (!isEmpty()) { // 当图片非空时提供清屏
            showMessageDialog(ImeMultiMediaActivity.stringTable[31]);
        }
    }

    @Override
    public void setFinished(boolean flag) {
        // Reinitializes the board with flag as the restore switch, then lays out the canvas with
        // the scroll reset and repaints the whole view.
        init(null, flag);
        layoutCanvas(false, true);
        view.invalidate();
    }

    @Override
    protected final void setToolState(boolean toolEnable, boolean flag) {
        if (toolEnable) {
            // Does nothing when toolEnable is false; otherwise it clears everything and deletes
            // saved files only if flag is true.
            reset(flag);
            view.invalidate();
        }
    }

    /** 坐标转换并且绘图的函数 */
    @Override
    protected final void onStrokeMove(int action, int x, int y) {
        // A new tempPath on every event keeps each eraser segment separate; it is drawn once below
        // and not kept.
        tempPath = new Path();
        // halfStroke gets the full stroke width, so the dirty rectangles below are padded by the
        // whole width on each side.
        view.halfStroke = (int) view.curPaint.getStrokeWidth();
        int newX = x;
        int newY = y;
        if (view.dirtyRect == null)
            view.dirtyRect = new Rect();
        if (points == null)
            points = new ArrayList();
        if (strokes == null)
            strokes = new ArrayList();
        // UP is left out here because its end point is appended later, once the path is closed.
        if (action != MotionEvent.ACTION_UP)
            points.add(new int[] { x, y });
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            view.strokeFinished = false;
            if (eraseMode) {
                this.tempPath.moveTo(x, y);
                this.tempPath.quadTo(x, y, x, y);
            }
            startStroke(x, y, scrollOffset);
            break;
        case MotionEvent.ACTION_UP:
            startPath(x, y);
            view.strokeFinished = true;
            // isFirst must be computed before the new stroke is added: it is true when the board
            // had no strokes or only eraser strokes, so this stroke may be the first visible one
            // and the toolbar needs refreshing.
            boolean isFirst = false;
            if (strokes != null && ((strokes.size() == 0) || (strokes.size() != 0 && isEraserOnly())))
                isFirst = true;
            // In eraser mode the last segment is also painted straight away, and the end point is
            // recorded one extra time.
            if (eraseMode) {
                this.tempPath.moveTo(view.lastX, view.lastY);
                if (x == view.lastX && y == view.lastY) {
                    this.tempPath.lineTo(x + 1, y + 1);
                    points.add(new int[] { x, y });
                } else {
                    this.tempPath.lineTo(x, y);
                    points.add(new int[] { x, y });
                }
            }
            // The end point is recorded in both branches, so points always holds the final touch
            // just before the break appended at the end of this method.
            if (x == view.lastX && y == view.lastY) { // 如果一笔只是一个点
                view.path.lineTo(x + 1, y + 1); // 让它近似成一个小圆形，注意x，y是原始坐标
                points.add(new int[] { x, y });
            } else {
                view.path.lineTo(x, y);
                points.add(new int[] { x, y });
            }
            // Commits the finished path onto the cropCanvas layer; from now on drawStrokes stops
            // drawing the live path because strokeFinished is set.
            drawCurrentPath();
            // The dirty area covers the end point and the last midpoint, padded by halfStroke and
            // moved back to view coordinates by subtracting scrollOffset.
            view.dirtyRect.set(x - view.halfStroke, y - scrollOffset - view.halfStroke, x + view.halfStroke, y
                    - scrollOffset + view.halfStroke);
            view.dirtyRect.union(view.midX - view.halfStroke, view.midY - scrollOffset - view.halfStroke,
                    view.midX + view.halfStroke, view.midY - scrollOffset + view.halfStroke);
            // Eraser strokes are stored with color 0, which renderStrokes and renderLastStroke
            // turn into CLEAR drawing.
            strokes.add(new StrokePath(view.path, eraseMode ? 0 : view.curPaint.getColor(),
                            view.curPaint.getStrokeWidth(), view.canvasRect));
            // A stroke whose bounds end at 900 with width 20 and strokeOffset 0 gives 880; only a
            // value above maxBottom extends the scroll range and calls onHistoryChanged.
            int newBottom = getStrokeBottom((StrokePath)strokes.get(strokes.size() - 1)) - strokeOffset;

            if (newBottom > maxBottom) {
                maxBottom = newBottom;
                onHistoryChanged();
            }
            if (isFirst)  // 第一次涂鸦，刷新命令
                refreshToolbar();
            break;
        default:
            startPath(x, y);
            // Midpoint smoothing: lastX 10 and x 20 give newX 15, and the segment runs from the
            // previous midpoint through the last raw point to this new midpoint.
            newX = (view.lastX + x) >> 1;
            newY = (view.lastY + y) >> 1;
            updateQuadPath(x, y, scrollOffset, newX, newY);
            if (eraseMode) {
                this.tempPath.moveTo(view.midX, view.midY);
                this.tempPath.quadTo(view.lastX, view.lastY, newX, newY);
            }
            view.midX = newX; //更新中间点
            view.midY = newY;
            break;
        }
        view.lastX = x; //记选中点的原始坐标
        view.lastY = y;
        // Eraser segments go straight onto the layer because drawStrokes does not draw the live
        // path in eraser mode.
        if (eraseMode && tempPath != null && !view.strokeFinished){
            view.cropCanvas.drawPath(tempPath, view.curPaint); // 画橡皮擦
        }
        // The repaint area is clipped at the canvas bottom so it never reaches below the canvas.
        if (null != view.canvasRect && view.dirtyRect.bottom > view.canvasRect.bottom)
            view.dirtyRect.bottom = view.canvasRect.bottom;
        // With no scroll the stored path is already in view coordinates; otherwise a shifted copy
        // is prepared here for drawStrokes.
        if (scrollOffset != 0) {
            offsetPath.reset();
            offsetPath.addPath(view.path, 0, -scrollOffset);
        }
        view.invalidate(view.dirtyRect);
        // The break is appended last, after every end point, and closes this stroke in points.
        if (action == MotionEvent.ACTION_UP)
            points.add(new int[] { -1, -1 });
    }

    /*
     * 设置橡皮擦的状态
     */
    private final void setEraserMode(Boolean toErase) {
        // Swapping curPaint is all it takes to change tools, since every drawing call in
        // onStrokeMove uses view.curPaint.
        this.eraseMode = toErase;
        if (this.eraseMode)
            view.curPaint = eraserPaint;
        else
            view.curPaint = view.strokePaint;
    }

    /**
     * 把保存在cache中的对象按画笔的顺序画出来
     *
     */
    protected void renderStrokes(boolean caculateBottom) {
        // One Paint is reused for all strokes, so the transfer mode has to be set back to null for
        // a colored stroke after an eraser stroke has set CLEAR.
        Paint strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        if (strokes != null) {
            //只画可视区域附近的笔迹，减少计算量
            int position = this.scrollOffset / view.canvasRect.height() + 1;
            Rect canvasRect = new Rect(0, (position - 1) * view.canvasRect.height(),
                    AppState.screenWidth, (position + 1) * view.canvasRect.height());
            RectF visibleStrokeRect = new RectF(canvasRect);

            for (Iterator iterator = strokes.iterator(); iterator.hasNext();) {
                StrokePath strokePath = (StrokePath)iterator.next();
                // 这里要处理橡皮擦
                int strokeColor = strokePath.getColor();
                if (strokeColor == 0) {
                    strokePaint.setXfermode(new PorterDuffXfermode(
                            PorterDuff.Mode.CLEAR));
                } else {
                    strokePaint.setColor(strokeColor);
                    strokePaint.setXfermode(null);
                }
                float strokeWidth = strokePath.getSize();
                strokePaint.setStrokeWidth(strokeWidth);
                if (RectF.intersects(visibleStrokeRect,
                        strokePath.getDirtyRect()))
                    view.cropCanvas.drawPath(strokePath.getPath(), strokePaint);
                // The bottom is still taken from strokes outside the band, so maxBottom covers
                // every stroke.
                if (caculateBottom) { //需要从笔迹的下边界算出可滚动区域的下边界
                    int newBottom = (int) (strokePath.getDirtyRect().bottom - strokeOffset);
                    if (newBottom > maxBottom)
                        maxBottom = newBottom;
                }
            }
        }
    }

    /**
     * 画当前尺寸、颜色选择面板
     *
     */
    protected final void drawPanel(boolean isSizeMode, int selectedIndex) {
        // Sizes are in density units: at density 1 the pop-up is 12 * 4 + 186 + 33 = 267 pixels
        // wide and 100 high. The left column holds a two-part toggle button whose hit area is
        // entry 0, and the options to its right fill entries 1 onward.
        int width = (int) (12 * AppState.density);
        int panelWidth = (int) (186.66666666666666 * AppState.density);
        int rowHeight = (int) (66.66666666666667 * AppState.density);
        int rectHeight = (int) (66.66666666666667 * AppState.density);
        int rectWidth = (int) (33.333333333333336 * AppState.density);
        int displayWidth = width * 4 + panelWidth + rectWidth;
        int displayHeight = (int) (100.0 * AppState.density);
        // The rectangles written below go into styleRects or view.colorRects, so each of those
        // arrays needs one more slot than it has options.
        Rect[] panelRects = null;
        int[] colors = null;
        if (isSizeMode) // 尺寸
            panelRects = styleRects;
        else { // 颜色是方形
            panelRects = view.colorRects;
            colors = view.colors;
        }
        initDrawLayer(displayWidth, displayHeight);

        Bitmap penStyleImage = BitmapFactory.decodeResource(
                view.getResources(), R.drawable.gf_style);
        Bitmap penSizeImage = BitmapFactory.decodeResource(
                view.getResources(), R.drawable.gf_size);

        int popMargin = drawFloatingLayer(displayWidth, displayHeight);

        Bitmap btnBg = BitmapFactory.decodeResource(view.getResources(),
                R.drawable.gf_f);
        NinePatch btnBgPatch = new NinePatch(btnBg,
                btnBg.getNinePatchChunk(), null);

        int x = view.boxLeft + width;
        int y = (popMargin - rectHeight) / 2;
        Rect btnRect = new Rect(x, y, x + rectWidth, y + rectHeight);
        btnBgPatch.draw(view.layerCanvas, btnRect, null);
        // Hit areas add view.layerTop, which moves layer coordinates into view coordinates, and
        // widen the button by half a gap on each side.
        panelRects[0] = new Rect(x - width / 2, y + view.layerTop, x + rectWidth
                + width / 2, y + rectHeight + view.layerTop);

        // 选中背景色的绘画
        btnBg = BitmapFactory.decodeResource(view.getResources(),
                R.drawable.gf_f_sel);
        btnBgPatch = new NinePatch(btnBg, btnBg.getNinePatchChunk(), null);
        // The highlighted half of the toggle is the top half for colors and the bottom half for
        // sizes, as set by the sizeMode field.
        int top = !sizeMode ? y : y + rectHeight / 2;
        int bottom = top + rectHeight / 2;
        Rect styleBtnRect = new Rect(x, top, x + rectWidth, bottom);
        btnBgPatch.draw(view.layerCanvas, styleBtnRect, null);

        // draw icon

        int left = x + (rectWidth - penStyleImage.getWidth()) / 2;
        top = y + (rectHeight / 2 - penStyleImage.getHeight()) / 2;
        // The icon of the inactive half is reduced to its alpha mask and drawn in a flat tint, so
        // only the active half keeps its own colors.
        if (isSizeMode) {
            penStyleImage = penStyleImage.extractAlpha();
            view.bitmapPaint.setColor(0xFF375E78);
        }
        view.layerCanvas.drawBitmap(penStyleImage, left, top, view.bitmapPaint);

        left = x + (rectWidth - penSizeImage.getWidth()) / 2;
        top = y + rectHeight / 2 + (rectHeight / 2 - penSizeImage.getHeight())
                / 2;
        if (!isSizeMode) {
            penSizeImage = penSizeImage.extractAlpha();
            view.bitmapPaint.setColor(0xFF375E78);
        }
        view.layerCanvas.drawBitmap(penSizeImage, left, top, view.bitmapPaint);

        // 选项区域的起始位置
        x = x + 2 * width + rectWidth;
        int startX = x;
        // Colors are laid out in rows of colors.length / 2 squares; with 12 colors and 26-pixel
        // squares the gap is (186 - 6 * 26) / 10 = 3 pixels.
        if (!isSizeMode) {
            y = (popMargin - rowHeight) / 2;
            int penSize = (int) (26.666666666666668 * AppState.density);
            int dvalue = (panelWidth - colors.length / 2 * penSize)
                    / (colors.length - 2);
            int rowMetric = rowHeight - penSize * 2;
            Paint p = new Paint();
            p.setAntiAlias(true);

            int i = 0;
            for (i = 0; i < colors.length; i++) {
                if (x != startX)
                    x += dvalue;
                int color = view.colors[i];
                p.setColor(color);
                p.setStyle(Paint.Style.FILL);
                view.layerCanvas.drawRect(x, y, x + penSize, y + penSize, p);
                // With selectedIndex -1 the square that matches the current paint color is
                // outlined, otherwise the square at the given index; selectedRect keeps its hit
                // area in view coordinates.
                if (selectedIndex == -1 && color == view.curPaint.getColor()
                        || selectedIndex == i) {
                    p.setColor(0xFF4394DE);
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(3 * AppState.density);
                    RectF colorRect = new RectF(x, y, x + penSize, y + penSize);
                    view.layerCanvas.drawRoundRect(colorRect, 3, 3, p);
                    view.selectedRect = new Rect(x - dvalue, y + view.layerTop - rowMetric
                            / 2, x + penSize + dvalue, y + penSize + view.layerTop
                            + rowMetric / 2);
                }
                panelRects[i + 1] = new Rect(x - dvalue, y + view.layerTop - rowMetric
                        / 2, x + penSize + dvalue, y + penSize + view.layerTop
                        + rowMetric / 2);
                x += dvalue + penSize;
                if ((i + 1) % (colors.length / 2) == 0) {
                    y += penSize + rowMetric;
                    x = startX;
                }
            }
        } else { // 尺寸面板区域
            // The four pen sizes share the width with six equal gaps: at density 1 that is (186 -
            // 4 * 26) / 6 = 13 pixels.
            int defaultValue = (int) (26.666666666666668 * AppState.density);
            int dvalue = (panelWidth - defaultValue * 4) / 6;
            Paint p = new Paint();
            p.setAntiAlias(true);
            p.setColor(0xFFFFFFFF);
            int i = 0;
            for (i = 0; i < penSizes.length; i++) {
                y = popMargin / 2 - defaultValue / 2;
                if (x != startX)
                    x += dvalue;
                Boolean sizeSelected = false;
                // With selectedIndex -1 the entry is chosen by comparing the paint width exactly
                // with getPenSize, so a width that is not in the table highlights nothing.
                if (selectedIndex == -1) {
                    float strokeWidth = view.curPaint.getStrokeWidth();
                    if (strokeWidth == getPenSize(i)) {
                        sizeSelected = true;
                    }
                } else {
                    if (selectedIndex == i)
                        sizeSelected = true;
                }
                if (sizeSelected) {
                    p.setColor(0xFF4394DE);
                    view.selectedRect = new Rect(x, y + view.layerTop, x + defaultValue, y + view.layerTop + defaultValue);
                } else {
                    p.setColor(0xFFFFFFFF);
                }

                // Each dot shows the pen's real width plus a margin: index 1 at density 1 gives a
                // radius of 6 / 2 + 1.33, about 4.33.
                float size = getPenSize(i) / 2.0F + 1.3333334F * AppState.density;
                view.layerCanvas.drawCircle(x + defaultValue / 2, y + defaultValue / 2, size,
                        p);
                // Size hit areas reach from layerTop down past the pop-up height by one option
                // height, so they are much larger than the dot drawn.
                panelRects[i + 1] = new Rect(x - dvalue, view.layerTop, x
                        + defaultValue + dvalue, view.layerTop + displayHeight + defaultValue);
                x += defaultValue + dvalue;
            }
        }
        // hitRects now points at the array filled above, so later hold events test this panel.
        view.pendingPicIndex = 1;
        view.optionsReady = true;
        view.hitRects = panelRects;
    }

    @Override
    protected final void exportTrace() {
        // Undoes the last stroke and repaints just the returned area; null means the stroke was
        // off screen, so no repaint is needed.
        RectF newBound = renderLastStroke();
        if (newBound != null)
            view.invalidate(new Rect((int) newBound.left, (int) newBound.top,
                    (int) newBound.right, (int) newBound.bottom));
        reset(true);
    }

    @Override
    protected void initMenus() {
        GrafView.uploadResultType = 44;
        GrafView.uploadErrorCode = 16;
        GrafView.DEFAULT_TYPE = 19;
        GrafView.LOG_COMPLETE = 62;
        GrafView.LOG_SHARE = 64;
        GrafView.PREF_KEY = 33;
        GrafView.LABEL_LEFT = 76;
    }

    @Override
    protected void initLayout() {
        // All working files share one cache directory: the background PNG that refreshTopBar reads
        // and save writes, the stroke data for saveStrokes and refreshBottomBar, and the two JPEG
        // outputs that buildResult chooses between by its flag.
        view.tempPath = ResourceCache.dirs[39]
                + "graffiti_pic_bk.png";
        view.orientationPath = ResourceCache.dirs[39]
                + "pic_binary.dat";

        view.outputPath = ResourceCache.dirs[39]
                + "graffiti_pic_all.jpg";
        view.tempOutputPath = ResourceCache.dirs[39]
                + "graffiti_pic_frame.jpg";
        view.imagePath = null;
    }

    @Override
    protected void initPanels() {
        view.titleView.setVisibility(View.VISIBLE);
        view.arrowTab.setVisibility(View.GONE);
    }

    @Override
    protected void initOptions() {
        // Log slots 12, 10 and 14 hold the pen color, pen size and eraser size indexes that
        // releaseResources writes. The color is read every time and ignored when out of range.
        int color = ImeMultiMediaActivity.multimediaLog.getShort(12);
        if (color >= 0 && color < view.colors.length)
            view.strokePaint.setColor(view.colors[color]);
        // Until settings are configured both sizes fall back to index 1; a stored -1 or other bad
        // index gives size 0 and keeps the width set by initStrokePaint.
        int type = 1;
        if (isConfigured()) {
            type = ImeMultiMediaActivity.multimediaLog.getShort(10);
        }
        float size = getPenSize(type);
        if (size > 0)
            view.strokePaint.setStrokeWidth(size);

        type = 1;
        if (isConfigured()) {
            type = ImeMultiMediaActivity.multimediaLog.getShort(14);
        } else {
            // setPref(true) runs only on the unconfigured path, after the pen default has been
            // applied.
            setPref(true);
        }
        size = getEraserSize(type);
        if (size > 0)
            eraserPaint.setStrokeWidth(getEraserSize(type));
    }

    @Override
    protected void releaseResources() {
        // Indexes rather than pixel widths are stored, so they still hold on another density; a
        // width that is not in its table is stored as -1.
        int penColor = findColorIndex(view.strokePaint);
        ImeMultiMediaActivity.multimediaLog.setShort(12, penColor);

        int penSize = getPenSizeIndex();
        int eraserSize = getEraserSizeIndex();
        ImeMultiMediaActivity.multimediaLog.setShort(10, penSize);
        ImeMultiMediaActivity.multimediaLog.setShort(14, eraserSize);
    }

    @Override
    protected boolean isItemEnabled(int option) {
        // An eraser option counts as enabled when it is the width currently on eraserPaint, by
        // exact float comparison.
        if (eraserPaint.getStrokeWidth() == getEraserSize(option))
            return true;
        return false;
    }

    /**
     * 判断命令按钮是否被启用
     *
     */
    @Override
    protected boolean isOptionEnabled(int option) {
        // Options not listed stay enabled. Option 0 needs any content, a background included;
        // option 4 needs at least one non-eraser stroke.
        boolean flag = true;
        switch (option) {
        case 0: // 重画／重显
            flag = !isEmpty();
            break;
        case 4: // 清屏／撤销
            flag = !isNothingDrawn();
            break;
        }
        return flag;
    }

    @Override
    protected final void initStrokePaint() {
        // Pen and eraser both start at index 0 of their tables; initOptions may change them later.
        super.initStrokePaint();
        view.strokePaint.setStrokeWidth(getPenSize(0));
        view.curPaint = view.strokePaint;
        eraserPaint = new Paint();
        eraserPaint.setStyle(Paint.Style.STROKE);
        eraserPaint.setAntiAlias(true);
        eraserPaint.setStrokeCap(Paint.Cap.ROUND);
        //橡皮擦笔的样式与其它笔的不同
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        eraserPaint.setStrokeJoin(Paint.Join.ROUND);
        eraserPaint.setStrokeWidth(getEraserSize(0));
    }

    /**
     * 点击橡皮擦尺寸选项时的处理
     *
     */
    @Override
    protected boolean handleTapAt(int x, int y) {
        int newOption = findRectIndex(sizeRects, x, y);
        if (newOption == -1)
            return true;
        // Returns true when the tap misses every eraser option, and false after a hit has changed
        // the eraser width.
        eraserPaint.setStrokeWidth(getEraserSize(newOption));
        return false;
    }

    // 橡皮擦选项对应的尺寸
    @Override
    protected Object getItemSize(int option) {
        return getEraserSize(option);
    }

    /**
     * 获取存盘时选用的橡皮擦的宽度
     */
    private int getEraserSizeIndex() {
        if (eraserSizes != null) {
            // Converts back to table units before comparing: at density 1.5 a width of 9 becomes
            // 6, which is index 1.
            float strokeWidth = (eraserPaint.getStrokeWidth() / AppState.density);
            for (int i = 0; i < eraserSizes.length; i++)
                if (Float.valueOf(eraserSizes[i]).floatValue() == strokeWidth) {
                    return i;
                }
        }
        return -1;
    }

    protected final float getPenSize(int penIndex) {
        if (penSizes == null || penIndex < 0 || penIndex >= penSizes.length)
            return 0;
        return penSizes[penIndex] * AppState.density;
    }

    /**
     * 获取存盘时选用的画笔的宽度
     */
    protected final int getPenSizeIndex() {
        if (penSizes != null) {
            float strokeWidth = view.strokePaint.getStrokeWidth() / AppState.density;
            for (int i = 0; i < penSizes.length; i++)
                if (Float.valueOf(penSizes[i]).floatValue() == strokeWidth) {
                    return i;
                }
        }
        return -1;
    }

    /**
     * 画笔／橡皮擦按钮的着色
     */
    @Override
    protected boolean isVisibleAt(int state, int highlight, Paint p) {
        // The pen button (state 1) is tinted in drawing mode and the eraser button (state 3) in
        // erase mode, unless it is the highlighted one; the result is also kept in tintEnabled.
        if (!eraseMode && state == 1 && state != highlight || eraseMode && state == 3 && state != highlight) {
            p.setColor(0xFF4394DE); // tint
            tintEnabled = false;
        } else {
            tintEnabled = true;
        }
        return tintEnabled;
    }

    //触摸事件的分发
    @Override
    protected boolean handleMotion(MotionEvent ev) {
        int newX = (int) ev.getX();
        int newY = (int) ev.getY();
        int action = ev.getAction();

        // touchDown is cleared for any touch above the bottom bar. The handlers are tried in order
        // until one returns true, and only an event none of them claims reaches the canvas through
        // dispatchTouch.
        if (newY < view.getHeight() - view.bottomBarHeight)
            view.touchDown = false;
        if (action == MotionEvent.ACTION_DOWN) {
            view.downX = newX;
            view.downY = newY;
        }
        if (!onTouchDown(ev) && !handleHintTouch(ev) && !handleBottomTouch(ev)
                && !handleCanvasTouch(ev))
            dispatchTouch(ev);
        return true;
    }

    /**
     * 显示提示信息
     *
     */
    protected final void showHint() {
        updateHint(ImeMultiMediaActivity.stringTable[33]);
    }

    @Override
    protected boolean handleSwipeAt(int x, int y) {
        return false;
    }

    // 可滚动区域的下限变大时调用
    protected void onHistoryChanged() {
    }

    @Override
    protected boolean onTouchDown(MotionEvent ev) {
        int action = ev.getAction();
        // When fromSource is 1 and no stroke has started, the first press completes the trace and
        // repaints the canvas; it always returns false, so the press still goes on to the other
        // handlers.
        if (view.strokeStarted == false && view.fromSource == 1 && action == MotionEvent.ACTION_DOWN) {
            setTraceCompleted();
            view.invalidate(view.canvasRect);
        }
        return false;
    }

    @Override
    protected void selectShape(int shapeIndex) {
        // Redraws the eraser size options with shapeIndex selected and repaints only the hint
        // area.
        drawSizeOptions(shapeIndex, eraserSizes, sizeRects, 3);
        view.invalidate(view.hintRect);
    }

    /** The drawer's eraser sizes sit in the type-3 list, so a pick there is the same choice. */
    @Override
    protected void selectEraser(int index) {
        selectShape(index);
    }

    @Override
    protected void undoStroke() {
        // Mirror of saveImage: a new selection leaves erase mode and brings back the pen panel,
        // otherwise the board is reset and saved files are deleted.
        if (isNewSelection()){
            setEraserMode(false);
            resetToolState();
        } else {
            reset(true);
        }
    }

    @Override
    public void onDestory() {
        // Once this has run, the stroke lists, size tables and eraser paint are null, so no
        // drawing, saving or undo method here may be called afterwards.
        super.onDestory();
        //释放资源
        sizeRects = null;
        styleRects = null;
        eraserSizes = null;
        penSizes = null;
        eraserPaint = null;
        tempPath = null;
        points = null;
        strokes = null;
    }

    /**
     * 读取自设数据信息
     *
     */
    protected void readExtra(DataInputStream dis) throws IOException{
    }

    /**
     * 写入自设的数据信息
     *
     */
    protected void writeExtra(DataOutputStream dos) throws IOException {
    }

    @Override
    public final void clickTab2() {
    }

    @Override
    protected void onOptionChanged(int option) {
    }

    @Override
    protected final boolean handleHoldAt(int newX, int newY) {
        // Hits are looked up in the rectangles of the current panel mode. Entry 0 switches between
        // the color and size panels, redraws and disables scrolling; a color entry sets the color
        // and redraws with it highlighted; a size entry only sets the width. Returns false when
        // something was hit.
        boolean ret = true;
        int newOption = 0;
        if (!sizeMode)
            newOption = findRectIndex(view.colorRects, newX, newY);
        else
            newOption = findRectIndex(styleRects, newX, newY);
        if (newOption != -1) {
            if (newOption > 0) {
                if (!sizeMode) {
                    view.curPaint.setColor(view.colors[newOption - 1]);
                    drawPanel(sizeMode, newOption - 1);
                    onOptionChanged(newOption);
                } else {
                    view.curPaint.setStrokeWidth(getPenSize(newOption - 1));
                }
            } else {
                sizeMode = !sizeMode;
                drawPanel(sizeMode, -1);
                view.scrollEnabled = false;
            }
            ret = false;
        }
        return ret;
    }

    @Override
    protected void startPath(int x, int y) {
        // onStrokeMove assigns a new tempPath before calling this, so on that path the null branch
        // is not taken.
        if (tempPath == null) {
            tempPath = new Path();
            tempPath.moveTo(x, y);
        }

        super.startPath(x, y);
    }

    /*
     * 若points以断点结尾，删除这个断点和最后一笔的所有点
     */
    private void removeTrailingBreak(){
        // Requires a non-empty points list. Removes the final break, then walks back deleting
        // points until the previous break, which stays as the end of the stroke before; [a, b,
        // break, c, d, break] becomes [a, b, break].
        int count = points.size() - 1;
        int[] lastPoint = (int[])points.get(count);
        if(lastPoint[0] == -1 && lastPoint[1] == -1){
            points.remove(count);
            for (int i = count - 1; i >= 0; i--) {
                lastPoint = (int[])points.get(i);
                if(lastPoint[0] == -1 && lastPoint[1] == -1){
                    break;
                }else{
                    points.remove(i);
                }
            }
        }
    }

    /**
     * 保存设置，清除所有笔迹并回收位图
     */
    @Override
    public void onRefresh() {
        // Settings are saved first, then the strokes are cleared, and both bitmaps are recycled
        // unless already recycled.
        releaseResources();
        resetStrokes();
        if (view.cropBitmap != null && !view.cropBitmap.isRecycled()) {
            view.cropBitmap.recycle();
        }
        if (view.bgBitmap != null && !view.bgBitmap.isRecycled()) {
            view.bgBitmap.recycle();
        }
        System.gc();
    }

    /**
     * 重置所有的笔画stroke
     *
     */
    protected void resetStrokes() {
        // reset clears both lists again and also resets the bitmaps, flags and layout, keeping
        // saved files.
        strokes.clear();
        points.clear();
        reset(false);
    }

    /**
     * 清除所有笔迹和背景
     *
     * @param deleteFiles 有已存笔迹时是否删除已存文件
     */
    protected void reset(Boolean deleteFiles) {
        // Files are deleted only when saved strokes exist and deleteFiles is true; the complete
        // button is disabled and layoutCanvas is called with clearLayer true and resetScroll
        // false.
        recycleBitmap(view.cropBitmap, false);
        recycleBitmap(view.bgBitmap, false);
        strokes.clear();
        points.clear();
        view.modified = false;
        setBtnEnable(false);
        if (view.hasSavedStrokes && deleteFiles) {
            deleteSavedFiles();
        }
        view.hasBackground = false;
        layoutCanvas(true, false);
    }

    @Override
    protected void layoutCanvas(boolean clearLayer, boolean resetScroll) {
        super.layoutCanvas(clearLayer, resetScroll);
    }

    /**
     * 撤销最后一笔并重画其所在区域
     *
     * @return 需要刷新的区域，最后一笔不在可视区域内时为null
     */
    protected RectF renderLastStroke() {
        // Undo works on the layer bitmap instead of replaying every stroke: it clears the last
        // stroke's bounds, redraws the remaining strokes that touch those bounds into a scratch
        // bitmap and copies that back. The stroke leaves strokes and its points leave points in
        // both branches; with no strokes, an empty rectangle is returned.
        Paint strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        RectF newBound = new RectF();
        if(strokes.size() > 0){
            StrokePath curStrokePath = (StrokePath)strokes.get(strokes.size() - 1);
            // The bounds are in content coordinates; the test below subtracts scrollOffset to
            // compare them with the canvas, and an off-screen stroke is simply dropped, returning
            // null.
            newBound = new RectF(curStrokePath.getDirtyRect());
            //最后一笔不在可视区域内
            if(!Rect.intersects(new Rect((int)newBound.left, (int)(newBound.top - this.scrollOffset), (int)newBound.right, (int)(newBound.bottom - this.scrollOffset))
                    , this.view.canvasRect)){
                strokes.remove(strokes.size() - 1);
                removeTrailingBreak();
                newBound = null;
            }else{
                float strokeWidth = curStrokePath.getSize();
                strokePaint.setStrokeWidth(strokeWidth);
                // The scratch bitmap is exactly the size of the cleared bounds.
                int lastStrokeWidth = (int) (newBound.right - newBound.left);
                int lastStrokeHeight = (int) (newBound.bottom - newBound.top);
                //清除掉最后一笔所在的区域
                strokePaint.setXfermode(new PorterDuffXfermode(
                        PorterDuff.Mode.CLEAR));
                strokePaint.setStyle(Paint.Style.FILL);
                drawRectOnCanvas(newBound, strokePaint);
                strokes.remove(strokes.size() - 1);
                removeTrailingBreak();
                Bitmap lastBitmap = Bitmap.createBitmap(lastStrokeWidth, lastStrokeHeight,
                        Bitmap.Config.ARGB_8888);
                Canvas lastCanvas = new Canvas(lastBitmap);
                //把该区域内剩下的笔迹画到buffer上
                if(strokes.size() > 0){
                    for (Iterator iterator = strokes.iterator(); iterator.hasNext();) {
                        curStrokePath = (StrokePath)iterator.next();
                        // 这里要处理橡皮擦
                        int strokeColor = curStrokePath.getColor();
                        float curStrokeWidth = curStrokePath.getSize();
                        strokePaint.setStrokeWidth(curStrokeWidth);
                        strokePaint.setStyle(Paint.Style.STROKE);
                        if (strokeColor != 0) {
                            strokePaint.setColor(strokeColor);
                            strokePaint.setXfermode(null);
                        } else {
                            strokePaint.setXfermode(new PorterDuffXfermode(
                                    PorterDuff.Mode.CLEAR));
                        }
                        Path strokePath = curStrokePath.getPath();
                        if (RectF.intersects(newBound, curStrokePath.getDirtyRect())){
                            Path newStrokePath = new Path();
                            Matrix tempMatrix = new Matrix();
                            // Shifting by minus the bounds' origin places strokes correctly in the
                            // scratch bitmap: with bounds at (100, 200), a point at (120, 230)
                            // lands at (20, 30).
                            tempMatrix.setTranslate(0 - newBound.left, 0 - newBound.top);
                            strokePath.transform(tempMatrix, newStrokePath);
                            lastCanvas.drawPath(newStrokePath, strokePaint);
                        }
                    }
                }
                drawBitmapInRect(lastBitmap, lastCanvas, newBound);
                //进行资源的回收
                if (lastBitmap != null && !lastBitmap.isRecycled()) {
                    lastBitmap.recycle();
                    System.gc();
                }
                // When only eraser strokes and no background remain, the complete button is
                // disabled.
                if (isEmpty())
                    setBtnEnable(false);
                // The returned area is moved into view coordinates for invalidate.
                newBound.top -= scrollOffset;
                newBound.bottom -= scrollOffset;
            }
        }
        return newBound;
    }

    /**
     * 生成结果图片并保存
     *
     * @return 保存的文件路径，失败时为null
     */
    @Override
    protected String buildResult(boolean compress, boolean flag,
            String outputFileName) {
        // With flag set the image gets a frame margin of 15 density units on three sides and 60 at
        // the bottom: at density 2 a 720 by 1000 canvas becomes a 780 by 1150 bitmap. Layers go
        // frame, tiled paper, background and strokes, from bottom to top.
        int offset_x = 0;
        int offset_y = 0;
        int offset_right = 0;
        int offset_bottom = 0;
        if (flag) {
            offset_x = (int) (15 * AppState.density);
            offset_y = (int) (15 * AppState.density);
            offset_right = (int) (15 * AppState.density);
            offset_bottom = (int) (60 * AppState.density);
        }
        int width = view.canvasRect.width();
        int height = view.canvasRect.height();

        Bitmap freeWriteBitMap = Bitmap.createBitmap(offset_x + width
                + offset_right, offset_y + height + offset_bottom,
                Bitmap.Config.ARGB_8888);
        Canvas tmpCanvas = new Canvas(freeWriteBitMap);
        // useTempOutput records which of the two output paths this result uses.
        view.useTempOutput = flag;
        if (flag) {
            ((ImeMultiMediaActivity) view.mContext).drawFrameBg(tmpCanvas,
                    freeWriteBitMap.getWidth(), freeWriteBitMap
                            .getHeight(), offset_x, offset_y, offset_right, offset_bottom);
        }
        tileBitmap(tmpCanvas, width, height,
                R.drawable.gf_pa_bk1,
                offset_x, offset_y);
        if (view.hasBackground) { // 如果打开了背景再画一次，保证是下中上的关系
            if (view.bgBitmap != null && !view.bgBitmap.isRecycled()) {
                if (view.bgMatrix != null) {
                    // A copy of bgMatrix is shifted by the margins, so the shared matrix stays as
                    // it is for on-screen drawing.
                    Matrix temp = new Matrix(view.bgMatrix);
                    temp.postTranslate(offset_x, offset_y);
                    tmpCanvas.drawBitmap(view.bgBitmap, temp, view.bitmapPaint);
                }
            }
        }
        if (null != view.cropBitmap && !view.cropBitmap.isRecycled())
            tmpCanvas
                    .drawBitmap(view.cropBitmap, offset_x, offset_y, view.bitmapPaint);

        if (compress) {
            // scaleBitmap may return a different bitmap; the one recycled below is whatever it
            // returned.
            freeWriteBitMap = scaleBitmap(freeWriteBitMap);
        }
        boolean isSuccess = ImeMultiMediaActivity.compressImg(
                flag ? view.tempOutputPath : view.outputPath,
                freeWriteBitMap,
                Bitmap.CompressFormat.JPEG);

        if (freeWriteBitMap != null && !freeWriteBitMap.isRecycled()) {
            freeWriteBitMap.recycle();
            freeWriteBitMap = null;
            System.gc();
        }
        // Returns the path that was written, or null when compressImg reports failure.
        return isSuccess ? (flag ? view.tempOutputPath
                : view.outputPath) : null;
    }

    @Override
    protected void initListeners() {
        // Normal icons are set only when not low density, while the selected icons, the labels and
        // one tool rectangle per icon are always set up.
        if (!isLowDensity()) {
            view.iconIds = new int[] { R.drawable.gf_cl, R.drawable.gf_pai, R.drawable.gf_bg,
                    R.drawable.gf_er, R.drawable.gf_bk };
        }
        view.maskIconIds = new int[] { R.drawable.gf_cl_sel, R.drawable.gf_pai_sel, R.drawable.gf_bg_sel,
                R.drawable.gf_er_sel, R.drawable.gf_bk_sel };
        view.labels = view.getResources().getStringArray(R.array.mm_gra_btn);
        view.toolRects = new Rect[view.maskIconIds.length];
    }

    /**
     * Commits the live path to the layer with the current paint, pen or eraser.
     */
    protected void drawCurrentPath() {
        view.cropCanvas.drawPath(view.path, view.curPaint);
    }

    /**
     * 取得笔迹的下边界
     *
     * @param stroke
     *            strokes中记录的笔迹
     * @return 笔迹边界的下边减去笔的粗细
     */
    protected final int getStrokeBottom(StrokePath stroke) {
        // A stroke bounded at 900 with size 20 gives 880.
        return (int) (stroke.getDirtyRect().bottom - stroke.getSize());
    }

    /**
     * 画背景图、笔迹以及其上的各层
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Order matters: the background image first, then the stroke layer and live stroke, then
        // the pop-up layers and the text hint on top.
        drawBackgroundBitmap(canvas);
        drawStrokes(canvas);
        drawLayers(canvas);
        drawTextHint(canvas);
    }

    protected void drawBackgroundBitmap(Canvas canvas) {
        if (null != view.bgBitmap && !view.bgBitmap.isRecycled() && null != view.bgMatrix) {
            canvas.drawBitmap(view.bgBitmap, view.bgMatrix, view.bitmapPaint);
        }
    }

    protected void drawStrokes(Canvas canvas) {
        // skipStrokeDraw suppresses stroke drawing for exactly one frame and is cleared here.
        if (view.skipStrokeDraw) {
            view.skipStrokeDraw = false;
            return;
        }
        if (this.needsRender) {
            this.renderStrokes(true);
            this.needsRender = false;
        }
        drawBackgroundLayer(canvas, false);
        // A finished stroke is already on the layer, so dropping view.path keeps it from being
        // drawn twice.
        if (view.strokeFinished) {
            this.view.path = null;
        }

        // Nothing is drawn here in eraser mode because eraser segments go straight onto the layer
        // in onStrokeMove.
        if (view.path != null && !eraseMode) {
            if (this.scrollOffset != 0) {
                if (this.offsetPath != null)
                    canvas.drawPath(this.offsetPath, this.view.curPaint);
            } else {
                canvas.drawPath(view.path, view.curPaint);
            }
        }
        // This second call passes true and so draws nothing.
        drawBackgroundLayer(canvas, true);
    }

    protected boolean isNothingDrawn() {
        // True when there are no strokes or all are eraser strokes; unlike isEmpty, the background
        // is not considered.
        return strokes.size() == 0 || isEraserOnly() && strokes.size() > 0;
    }

    @Override
    protected boolean isEmpty() {
        return (strokes.size() == 0 || isEraserOnly() && strokes.size() > 0) && !view.hasBackground;
    }

    /**
     * 判断是否所有笔画都是橡皮擦
     */
    private boolean isEraserOnly() {
        // An empty list also counts as eraser only.
        boolean haveDraw = true;
        for (int i = 0; i < strokes.size(); i++) {
            if (((StrokePath) strokes.get(i)).getColor() != 0) {
                haveDraw = false;
                break;
            }
        }
        return haveDraw;
    }

    /**
     * 画已存的笔迹层位图
     *
     * @param isDrawAll 为true时不画
     */
    protected void drawBackgroundLayer(Canvas canvas, boolean isDrawAll) {
        if(!isDrawAll && null != view.cropBitmap && !view.cropBitmap.isRecycled())
            canvas.drawBitmap(view.cropBitmap, 0, 0, null);
    }

    protected void drawBitmapInRect(Bitmap temp, Canvas canvas, RectF rectBound) {
        // The canvas argument is not used; the bitmap is always drawn onto view.cropCanvas at the
        // rectangle's top-left corner.
        this.view.cropCanvas.drawBitmap(temp, rectBound.left, rectBound.top, null);
    }

    /**
     * 在指定的area中画一个矩形
     *
     * @param area 矩形的四个顶点位置
     * @param brush 画笔，颜色等
     */
    protected void drawRectOnCanvas(RectF area, Paint brush) {
        this.view.cropCanvas.drawRect(area, brush);
    }

    /**
     * 初始化画板
     *
     */
    @Override
    public void init(View view, boolean needRestore) {
        // Strokes are kept across re-inits, while the option rectangles are allocated anew each
        // time, five pen style slots and four eraser slots.
        super.init(view, needRestore);
        if (this.strokes == null)
            this.strokes = new ArrayList();
        this.styleRects = new Rect[5];
        this.sizeRects = new Rect[4];
        if (this.offsetPath == null)
            this.offsetPath = new Path();
        // When fromSource is 1 and drawing is still disabled, saved files are deleted and drawing
        // enabled instead of showing the hint.
        if (this.view.fromSource != 1 || this.drawEnabled) {
            this.showHint();
        } else {
            this.deleteSavedFiles();
            this.drawEnabled = true;
        }
    }

}
