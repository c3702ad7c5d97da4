/*
 * Captures handwriting strokes, inks them into two off-screen bitmaps and feeds the touch points
 * to AppState.handWriting, whose results end up in AppState.candidates. init must run first, since
 * it creates dirtyRect and sets mode, brush and timeout. For each touch event, drawEvent renders
 * the ink and addPoint stores the point in strokePoints (every stroke since the last reset) and
 * appendPoints (the stroke in progress). onStrokeEnd closes a stroke, hands appendPoints to the
 * recognizer and posts the view as a delayed runnable. onTimeout then steps state from STATE_INK
 * to STATE_RECOGNIZE, showing a short candidate list and then the full one before finishStroke
 * clears everything; an addPoint in between sets STATE_IDLE, so the pending steps do nothing.
 */
package com.baidu.input.ime;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import com.baidu.input.ime.keymap.KeymapTouchHandler;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.CoreString;
import com.baidu.input_baidutv.ImeService;
import com.baidu.input_baidutv.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HandWritingController {
    private static final int TRAIL_POINT_COUNT = 256;//最多存256个点。
    private static final int BITMAP_COUNT = 2;//双缓冲需要两个Bitmap。
    /**
     * Delay of the view runnable posted by onStrokeEnd; onTimeout reposts after timeout minus this
     * value, so the two waits add up to timeout.
     */
    private static final int STROKE_END_DELAY = 100;
    private static final int RECOGNITION_DELAY = 300;
    private static final byte STATE_IDLE = 0;
    private static final byte STATE_INK = 1;
    private static final byte STATE_RECOGNIZE = 2;
    /**
     * Drives onTimeout: STATE_IDLE makes it do nothing, and STATE_INK and STATE_RECOGNIZE select
     * its two steps.
     */
    private byte state;

    //分别记录当前笔画和新加部分的点数。
    private int strokePointCount;
    /**
     * Counts are in point pairs; pair k sits at array index k << 1.
     */
    private int appendPointCount;

    //记录当前笔画的触屏点。
    private short[] strokePoints;

    //记录新加部分的触屏点。
    private short[] appendPoints;

    /**
     * Copies of MotionEvents recorded in modes 2 and 4 for replayHistory; null until the first
     * recordEvent.
     */
    private List eventHistory;

    //记录书写时间的时间戳。
    private long lastEventTime;

    private HandWritingView view;
    private InputHandler updater;
    private ImeService service;

    private TrailBrush brush;
    private Path path;
    private Paint paint;
    private Canvas canvas;
    private boolean useBrushBitmap = true;//true是使用画刷图片，false是使用画笔。

    //每个点占两个short。
    private static final int PATH_OFFSET = 2;

    /**
     * Incremented at each stroke end; zeroed by reset, init, replayHistory and clean.
     */
    private int strokeCount;
    /**
     * Union of every area inked since the last reset or init. Only init creates it, so drawEvent
     * and swapBitmap need init first; drawOn copies just this region.
     */
    Rect dirtyRect;

    //保存路径上一个插值点的Y坐标。
    private int lastY;

    //前缓冲用来显示，后缓冲用来绘。
    private int bitmapIndex;
    /**
     * Two full-screen ARGB_8888 buffers; bitmapIndex selects the one drawn into and shown, and -1
     * means none yet.
     */
    private Bitmap[] bitmaps;

    //手写模式。
    private byte mode;

    HandWritingRedrawTask delayedTask;
    /**
     * Set by onStrokeEnd when the first recorded point falls inside the given rect; makes
     * recognize rerun over all of strokePoints instead of committing the appended strokes.
     */
    private boolean commitPending;

    /**
     * Time of the last onStrokeEnd, compared against timeout by isWithinTimeout.
     */
    private long lastStrokeTime;

    //自动收笔毫秒数。
    private int timeout;

    //笔刷宽度。
    private int brushWidth;

    /**
     * Runs delayedTask; nulled by clean, after which the delayed-task methods do nothing.
     */
    Handler handler;

    //保存路径上一个插值点的X坐标。
    private int lastX;

    /**
     * Bitmap sizes come from AppState.screenWidth and screenHeight, so those must be set before
     * construction; dirtyRect stays null until init.
     */
    public HandWritingController(HandWritingView v, ImeService service, InputHandler mainUpdater, boolean initAppState) {
        view = v;
        this.service = service;
        updater = mainUpdater;
        brush = new TrailBrush(this.service);

        //初始化设置延迟任务。
        delayedTask = new HandWritingRedrawTask(this, v);
        strokePoints = new short[TRAIL_POINT_COUNT * PATH_OFFSET];
        appendPoints = new short[TRAIL_POINT_COUNT * PATH_OFFSET];
        path = new Path();
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setDither(true);
        paint.setAntiAlias(true);
        // A no-argument Handler binds to the calling thread's Looper, so the controller has to be
        // built on a thread that has one.
        this.handler = new Handler();

        bitmaps = new Bitmap[BITMAP_COUNT];

        for (int i = 0; i < bitmaps.length; i++) {
            bitmaps[i] = Bitmap.createBitmap(AppState.screenWidth,
                    AppState.screenHeight,
                    Bitmap.Config.ARGB_8888);
        }

        canvas = new Canvas();
        if (initAppState) {
            AppState.initHandWriting(true, this.service);//初始化手写候选申请空间。
        }
    }

    /**
     * Ends the whole input: cancels the delayed redraw, returns to STATE_IDLE and clears points
     * and bitmaps. The flag goes straight to reset, so true also resizes the view.
     */
    private final void finishStroke(boolean endedByTimeout) {
        if (delayedTask != null && handler != null) {
            handler.removeCallbacks(delayedTask);
        }

        state = STATE_IDLE;

        view.dragging = false;
        reset(endedByTimeout);
    }

    private static final int DEFAULT_BRUSH_COLOR = Color.BLACK;
    /**
     * Picks the palette entry at ImeSettings.handWritingColorIndex, or black when there is no
     * palette; an out-of-range index is written back as 0, so the setting itself changes.
     */
    private final int getColor(int kind) {
        if (AppState.colorPalette == null || AppState.colorPalette.length <= 0) {
            return DEFAULT_BRUSH_COLOR;
        } else {
            if (ImeSettings.handWritingColorIndex < 0 || ImeSettings.handWritingColorIndex >= AppState.colorPalette.length) {
                ImeSettings.handWritingColorIndex = 0;
            }
            return AppState.colorPalette[ImeSettings.handWritingColorIndex];
        }
    }

    /* 双缓冲：交替使用两张Bitmap，开始新的一笔时把上一张的内容半透明地绘到新的一张上。 */
    final void swapBitmap() {
        // First stroke after reset or init: only bitmap 0 is cleared and targeted, and nothing is
        // copied.
        if (bitmapIndex == -1) {
            //如果一个平面没有被初始化的话，生成一张空白Bitmap，并将Canvas初始化在该Bitmap上。
            bitmapIndex = 0;
            Bitmap bm = bitmaps[bitmapIndex];
            bm.eraseColor(0);
            canvas.setBitmap(bm);
        }else {
            //将Canvas指向另一张Bitmap。
            Bitmap prev = bitmaps[bitmapIndex];
            bitmapIndex = 1 - bitmapIndex;
            Bitmap next = bitmaps[bitmapIndex];
            canvas.setBitmap(next);
            //将上一张的画面在脏矩形范围内绘到新的Bitmap上。
            if (prev != null) {
                // Alpha 187 of 255 copies the earlier ink at about 73%, so older strokes grow
                // paler with each new stroke. Only dirtyRect is cleared and copied because it
                // bounds all ink; alpha is set back since pen mode draws strokes with this same
                // paint.
                paint.setAlpha(187);
                canvas.save();
                canvas.clipRect(dirtyRect);
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                canvas.drawBitmap(prev, 0.0F, 0.0F, paint);
                canvas.restore();
                paint.setAlpha(255);
            }
        }
    }

    /**
     * Discards all strokes: zeroes both point buffers and counts, drops commitPending and the
     * pending delayed task, empties dirtyRect, and erases both bitmaps with bitmapIndex back at
     * -1. state, mode and eventHistory are left as they are; true also calls view.resize().
     */
    public final void reset(boolean all) {
        strokeCount = 0;
        strokePointCount = 0;

        if (strokePoints != null) {
            Arrays.fill(strokePoints, (short) 0);
        }

        appendPointCount = 0;

        if (appendPoints != null) {
            Arrays.fill(appendPoints, (short) 0);
        }

        view.drawMode = 1;
        commitPending = false;

        if (delayedTask != null && handler != null) {
            handler.removeCallbacks(delayedTask);
        }

        if (dirtyRect != null) {
            dirtyRect.setEmpty();
        }

        bitmapIndex = -1;

        if (bitmaps != null) {
            for (int i = 0; i < bitmaps.length; i++) {
                if (bitmaps[i] != null) {
                    bitmaps[i].eraseColor(0);
                }
            }
        }

        if (all) {
            view.resize();
        }
    }

    /**
     * Needs at least three stored pairs, separators included. With commitPending the recognizer is
     * configured with the dash range and run on every stored point, then configured back with 0;
     * otherwise it commits the strokes appended by onStrokeEnd. showAll false caps the list at 8
     * and drops excluded words, e.g. 12 results with 2 excluded among the first 8 leave 6
     * candidates.
     */
    public final void recognize(boolean showAll) {
        if (strokePointCount >= 3 && strokePoints != null) {
            if (AppState.handWriting != null) {
                synchronized (AppState.handWriting) {
                    if (commitPending) {
                        //强制用全部笔画重新识别。
                        AppState.queryHandWriting();
                        AppState.configHandWriting(ImeSettings.handWritingDashRange, false);
                        AppState.handWriting.HWRecognizeZi(strokePoints);
                    }else {
                        //识别已追加的内容。
                        AppState.handWriting.HWRecognizeCommit();
                    }
                    int count = AppState.handWriting.HWCount();
                    if (count > 0) {
                        if (!showAll) {
                            count = Math.min(count, 8);
                        }

                        AppState.candidates = new CoreString[count];
                        // n counts kept candidates; excluded words are overwritten by the next
                        // one, and the array is trimmed to n afterwards.
                        int n = 0;
                        for (int i = 0; i < count; i++) {
                            AppState.candidates[n] = new CoreString();
                            //将候词放到CoreString里。
                            AppState.handWriting.HWGetStr(AppState.candidates[n], i, 0);
                            //不显示全部时，跳过excludedWords中的候词。
                            if (showAll ||
                                AppState.excludedWords == null ||
                                AppState.excludedWords.indexOf(AppState.candidates[n].value) <= -1) {
                                n++;
                            }
                        }
                        if (n < count) {
                            AppState.candidates = Arrays.copyOf(AppState.candidates, n);
                        }
                    }else {
                        if (showAll) {
                            AppState.queryHandWriting();
                        }

                        AppState.candidates = null;
                    }

                    if (commitPending) {
                        AppState.configHandWriting(0, false);
                    }
                }
            }

            // These run whenever enough points exist, even without a recognizer, in which case
            // AppState.candidates keeps its previous value.
            AppState.candidateType = 1;
            KeymapTouchHandler.keySender.code = 786432;
            updater.update();
        }
    }

    /**
     * Removing the view's pending callback restarts the timeout chain, and the separator is
     * written before appendPoints goes to the recognizer so the stroke reaches it terminated.
     */
    public final void onStrokeEnd(Rect dirtyPos) {
        view.removeCallbacks(view);
        strokeCount++;
        addSeparator();

        //笔画起点落在dirtyPos内时，标记为需要强制重新识别。
        if (mode == 2 && ImeSettings.hasDash && (ImeSettings.handWritingDashRange & 0x7F) != 0) {
            if (dirtyPos != null) {
                // Stored points carry the screen-size offset added in addPoint, so it is
                // subtracted before the hit test; strokePoints[0] is the first point since the
                // last reset, not of this stroke. The check runs only in mode 2 with dash on and
                // nonzero low 7 bits in the dash range.
                if (dirtyPos.contains(strokePoints[0] - AppState.screenWidth, strokePoints[1] - AppState.screenHeight)) {
                    commitPending = true;
                }
            }
        }

        if (AppState.handWriting != null) {
            synchronized (AppState.handWriting) {
                //追加本次笔画的点进行识别。
                AppState.handWriting.HWRecognizeAppand(appendPoints);
            }
        }

        // appendPoints only ever holds the stroke in progress, so it is emptied once handed over.
        appendPointCount = 0;
        Arrays.fill(this.appendPoints, (short) 0);

        // STATE_INK arms the first onTimeout step; an addPoint before it runs sets STATE_IDLE
        // again.
        state = STATE_INK;

        // 等待一段时间收笔。
        view.postDelayed(view, STROKE_END_DELAY);

        lastStrokeTime = System.currentTimeMillis();
    }

    /**
     * Releases brush, bitmaps, buffers and recognizer space. Drawing or calling init afterwards
     * would dereference the nulled fields, so a new controller is needed after this.
     */
    public final void clean() {
        dirtyRect = null;
        if (brush != null) {
            brush.release();
        }

        brush = null;

        if (delayedTask != null && handler != null) {
            //将HandWritingRedrawTask从队列中移除。
            handler.removeCallbacks(delayedTask);
        }

        delayedTask = null;
        handler = null;
        state = STATE_IDLE;
        paint = null;
        strokePoints = null;
        appendPoints = null;
        strokeCount = 0;

        if (bitmaps != null) {
            for (int i = 0; i < bitmaps.length; i++) {
                if (bitmaps[i] != null) {
                    bitmaps[i].recycle();
                    bitmaps[i] = null;
                }
            }
        }

        bitmaps = null;
        canvas = null;
        bitmapIndex = -1;
        lastEventTime = 0;
        lastStrokeTime = 0;
        commitPending = false;
        path = null;
        this.clearHistory();
        eventHistory = null;
        AppState.closeHandWriting(true);//清除手写候选空间分配。
    }

    /**
     * True within timeout + 500 ms of the last stroke end; e.g. speed 2 gives timeout 512, so a
     * 1012 ms window.
     */
    public final boolean isWithinTimeout() {
        return System.currentTimeMillis() - this.lastStrokeTime <= this.timeout + 500;
    }

    /**
     * Inks one touch event into the current buffer and invalidates the touched area. In pen mode
     * the whole path is redrawn but clipped to this event's rect; in brush mode TrailBrush draws
     * and returns the rect. view.lastTouchX and lastTouchY carry the previous raw touch between
     * calls.
     */
    public final void drawEvent(MotionEvent event) {
        int eventX = (int) event.getX();
        int eventY = (int) event.getY();
        int action = event.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            //重新获得另一张用作显示的Bitmap，同时有Canvas指向。
            swapBitmap();
        }
        Rect brushDirtyRect = null;
        //获得这一笔的更新范围。
        if (!useBrushBitmap) {
            Rect dDirtyRect = new Rect();

            int lastEventX = this.view.lastTouchX;
            int lastEventY = this.view.lastTouchY;

            // Half side of the square marked dirty around each point: brush width plus
            // AppState.strokeMargin, so round caps fit inside.
            int dirtyHalfSize = this.brushWidth + AppState.strokeMargin;

            switch(action) {
            case MotionEvent.ACTION_DOWN:
                this.path.reset();
                this.path.moveTo(eventX, eventY);
                // The degenerate quad gives the path a single point, so a tap has something to
                // draw.
                this.path.quadTo(eventX, eventY, eventX, eventY);
                //保存此次按下的触屏点位置。
                this.lastX = eventX;
                this.lastY = eventY;
                //初始化本次触屏信号的脏矩形。
                dDirtyRect.set(eventX - dirtyHalfSize,
                        eventY - dirtyHalfSize,
                        eventX + dirtyHalfSize,
                        eventY + dirtyHalfSize);
                break;
            case MotionEvent.ACTION_UP:
                //为了绘制单个点，将此点移动一个像素位置后绘制。
                if (eventX == lastEventX && eventY == lastEventY) {
                    this.path.lineTo(eventX + 1, eventY + 1);
                }else {
                    this.path.lineTo(eventX, eventY);
                }

                //用本次信号和最后一次信号来生成脏矩形。
                dDirtyRect.set(eventX - dirtyHalfSize,
                        eventY - dirtyHalfSize,
                        eventX + dirtyHalfSize,
                        eventY + dirtyHalfSize);
                // lastX and lastY are the end of the smoothed path so far, so the final segment
                // from there to the lift point is covered.
                dDirtyRect.union(this.lastX - dirtyHalfSize,
                        this.lastY - dirtyHalfSize,
                        this.lastX + dirtyHalfSize,
                        this.lastY + dirtyHalfSize);
                break;
            // Smoothing: the previous raw touch is the control point and the midpoint to the
            // current touch the end point; e.g. previous (10,20) and current (30,40) give
            // quadTo(10,20,20,30). Rect.union yields the enclosing rectangle of the three squares,
            // which covers the curve since a quadratic curve stays within the hull of its points.
            default:
                //本次绘制普通点需要的区域，将上一次的画在脏矩形中。
                dDirtyRect.set(this.lastX - dirtyHalfSize,
                        this.lastY - dirtyHalfSize,
                        this.lastX + dirtyHalfSize,
                        this.lastY + dirtyHalfSize);
                //获得插值点坐标。
                int interpolateX = (eventX + lastEventX) >> 1;
                int interpolateY = (eventY + lastEventY) >> 1;
                //生成Quad路径。
                this.path.quadTo(lastEventX, lastEventY, interpolateX, interpolateY);
                //将上一次和本次的脏矩形进行合并。
                dDirtyRect.union(lastEventX - dirtyHalfSize,
                        lastEventY - dirtyHalfSize,
                    lastEventX + dirtyHalfSize,
                    lastEventY + dirtyHalfSize);
                dDirtyRect.union(interpolateX - dirtyHalfSize,
                        interpolateY - dirtyHalfSize,
                        interpolateX + dirtyHalfSize,
                        interpolateY + dirtyHalfSize);
                //保存本次插值点坐标。
                this.lastX = interpolateX;
                this.lastY = interpolateY;
            }

            //只在脏矩形范围内绘制。
            canvas.save();
            canvas.clipRect(dDirtyRect);

            //绘画路径。
            canvas.drawPath(this.path, this.paint);
            canvas.restore();
            brushDirtyRect = dDirtyRect;
        } else {
            // A null rect from TrailBrush skips both merging and invalidation below.
            brushDirtyRect = this.brush.onTouchEvent(canvas, event);
        }

        if (brushDirtyRect != null) {
            // intersect clips brushDirtyRect to the screen in place; an area wholly off screen is
            // dropped so nothing is invalidated for it.
            if (brushDirtyRect.intersect(0,
                                        0,
                                        AppState.screenWidth,
                                        AppState.screenHeight)) {
                //合并此次脏矩形。
                dirtyRect.union(brushDirtyRect);
            }else {
                brushDirtyRect = null;
            }
        }

        //将本次触屏点作为历史触屏点，以用于下次路径绘画。
        this.view.lastTouchX = eventX;
        // Stored only after drawing, since the branches above read the previous touch from these
        // fields.
        this.view.lastTouchY = eventY;

        // On ACTION_DOWN the swap rewrote the whole faded ink area, so all of dirtyRect is
        // invalidated; later events invalidate only their own rect through the parent.
        if (action == MotionEvent.ACTION_DOWN) {
            this.view.postInvalidate(this.dirtyRect.left,
                this.dirtyRect.top,
                this.dirtyRect.right,
                this.dirtyRect.bottom);
        }else if (this.view.getParent() != null) {
            if (brushDirtyRect != null) {
                this.view.getParent().invalidateChild(this.view, brushDirtyRect);
            }
        }
    }

    /**
     * True from reset or init until the next ACTION_DOWN swaps in a buffer; drawOn draws nothing
     * meanwhile.
     */
    public final boolean isBitmapEmpty() {
        return this.bitmapIndex == -1;
    }

    /**
     * Makes any pending onTimeout call do nothing.
     */
    public final void clearState() {
        state = STATE_IDLE;//清除掉延时任务执行的不同状态。
    }

    /**
     * At STATE_INK a capped, filtered candidate list is shown and the view reposted after timeout
     * - 100 ms, so with the 100 ms from onStrokeEnd the wait totals timeout (e.g. 640: 100 then
     * 540). At STATE_RECOGNIZE the full list is shown and the input cleared.
     */
    public final void onTimeout() {
        switch(state) {
            case STATE_INK:
                {
                    state = STATE_RECOGNIZE;
                    recognize(false);//延时识别，非完全扩展。
                    // 再等一段时间收笔。
                    this.view.postDelayed(this.view, timeout - STROKE_END_DELAY);
                    break;
                }
            case STATE_RECOGNIZE:
                {
                    this.recognize(true);
                    finishStroke(true);
                    break;
                }
            default:
        }
    }

    /**
     * Separators count as pairs, so this is false after any stroke end.
     */
    public final boolean isEmpty() {
        return this.strokePointCount == 0;
    }

    /**
     * 在两组点数组末尾追加笔画分隔符(-1,0)(-1,-1)。
     */
    public final void addSeparator() {
        // Writes the marker pairs (-1,0)(-1,-1) at the end of each buffer. Near the end the marker
        // goes into the last two pairs, indices 508 to 511 of 512, and the count is pinned at 256:
        // count 254 writes at 508 and becomes 255, and 255 also writes at 508 and becomes 256.
        int n = 508;

        if (this.strokePointCount + 2 <= TRAIL_POINT_COUNT) {
            n = this.strokePointCount << 1;
            // strokePointCount advances one pair, so the (-1,-1) pair lies past the count and the
            // next addPoint writes over it; appendPointCount below advances two.
            this.strokePointCount++;
        }else {
            n = 508;
            this.strokePointCount = TRAIL_POINT_COUNT;
        }
        this.strokePoints[n + 0] = -1;
        this.strokePoints[n + 1] = 0;
        this.strokePoints[n + 2] = -1;
        this.strokePoints[n + 3] = -1;

        if (this.appendPointCount + 2 <= TRAIL_POINT_COUNT) {
            n = this.appendPointCount << 1;
            this.appendPointCount++;
            this.appendPointCount++;
        }else {
            n = 508 ;
            this.appendPointCount = 256;
        }
        this.appendPoints[n + 0] = -1;
        this.appendPoints[n + 1] = 0;
        this.appendPoints[n + 2] = -1;
        this.appendPoints[n + 3] = -1;
    }

    /**
     * Drops the pending timeout runnable and clears the input at once without recognizing.
     */
    public final void cancelStroke() {
        view.removeCallbacks(view);
        finishStroke(true);
    }

    /**
     * This and scheduleDelayed do nothing once clean has nulled delayedTask and handler.
     */
    public final void cancelDelayed() {
        if (delayedTask != null && handler != null) {
            handler.removeCallbacks(delayedTask);
        }
    }

    public final void scheduleDelayed() {
        if (delayedTask != null && handler != null) {
            //延迟300ms重画。
            handler.postDelayed(delayedTask, RECOGNITION_DELAY);
        }
    }

    /**
     * lastEventTime goes back to 0 only when a list exists; then the next ACTION_DOWN in
     * recordEvent starts a fresh list.
     */
    public final void clearHistory() {
        if (eventHistory != null) {
            eventHistory.clear();
            lastEventTime = 0;
        }
    }

    //重新绘制并识别记录下来的触屏事件。
    public final void replayHistory() {
        // In modes 2 and 4 only, rebuilds the point buffers from recorded events: each event is
        // drawn again and its point re-added, and on ACTION_UP the stroke is closed and fed to the
        // recognizer as in onStrokeEnd but without the dash check or timeout posting. Bitmaps and
        // dirtyRect are not reset here.
        if ((mode == 2 ||
             mode == 4) &&
            eventHistory != null && eventHistory.size() > 0) {
            strokePointCount = 0;
            Arrays.fill(strokePoints, (short) 0);
            appendPointCount = 0;
            Arrays.fill(appendPoints, (short) 0);
            strokeCount = 0;

            for (int i = 0; i < eventHistory.size(); i++) {
                MotionEvent me = (MotionEvent) eventHistory.get(i);
                drawEvent(me);
                int op = me.getAction();
                int x = (int) me.getX();
                int y = (int) me.getY();
                // ACTION_DOWN and any other action fall to default and only add the point.
                switch (op){
                    case MotionEvent.ACTION_MOVE:
                    default:
                        addPoint(x, y);
                        break;
                    case MotionEvent.ACTION_UP:
                        addPoint(x, y);
                        addSeparator();

                        if (AppState.handWriting != null) {
                            //append部分识别
                            synchronized (AppState.handWriting) {
                                AppState.handWriting.HWRecognizeAppand(appendPoints);
                            }
                        }
                        appendPointCount = 0;
                        Arrays.fill(appendPoints, (short) 0);
                        break;
                }
            }

            eventHistory.clear();
        }
    }

    public final void recordEvent(MotionEvent me) {
        if (mode == 2 ||
            mode == 4) {
            if (eventHistory == null) {
                eventHistory = new ArrayList();
            }

            if (me != null) {
                long now = System.currentTimeMillis();

                //距上次事件超过1秒的按下事件开始新的记录。
                if (now - lastEventTime > 1000 &&
                    me.getAction() == MotionEvent.ACTION_DOWN) {
                    eventHistory.clear();
                }

                lastEventTime = now;
                // MotionEvent.obtain stores a copy, since the framework reuses the instance it
                // passes in.
                eventHistory.add(MotionEvent.obtain(me));
            }
        }
    }

    /**
     * Prepares a session for mode m; timeout is 256 + speed × 128 ms, e.g. speed 3 gives 640.
     * Point buffers and bitmaps keep their content, but bitmapIndex -1 hides them until the next
     * ACTION_DOWN.
     */
    public final void init(byte m) {
        mode = m;
        state = STATE_IDLE;

        if (dirtyRect == null) {
            dirtyRect = new Rect();
        }
        dirtyRect.setEmpty();

        //自动收笔的毫秒数。
        timeout = 256 + ((ImeSettings.handWritingSpeed) << 7);

        //得到当前手写模式的画笔颜色。
        int color = getColor(m);

        //选择使用图片还是使用画笔。
        this.useBrushBitmap = ImeSettings.traceOption;

        if (!this.useBrushBitmap) {
            //计算笔刷宽度。
            this.brushWidth = (int)(AppState.scale * ImeSettings.handWritingBrush * 2.0F) + 2;

            // Pen width is scale × brush setting × 2 + 2, one more in modes 2 and 4; e.g. scale
            // 1.5 and setting 3 give 11, or 12.
            if (mode == 2 || mode == 4) {
                brushWidth++;
            }

            //重置路径。
            this.path.reset();

            //设置画笔。
            paint.setColor(color);
            paint.setStrokeWidth(this.brushWidth);
        }else {
            //设置大小。
            this.brushWidth = ImeSettings.handWritingBrush;

            // Modes 2 and 4 pick WidthMode FULL at index 1, other modes HALF at index 0.
            int widthKind;
            if (mode != 2 && mode != 4) {
                widthKind = 0;
            }else {
                widthKind = 1;
            }

            // The brush width setting is used as an index into BrushSize.copyValues(), so it has to be
            // a valid index.
            this.brush.setBrush(BrushSize.copyValues()[this.brushWidth],
                    color,
                    R.drawable.brush,
                    WidthMode.copyValues()[widthKind]);
        }

        //初始化所有状态。
        this.strokeCount = 0;//记录笔画数。
        this.bitmapIndex = -1;//-1表示还没有可用的Bitmap。
        this.commitPending = false;
        this.lastEventTime = 0;//初始化触屏点时间戳。
        this.lastStrokeTime = 0;
        //清理历史事件列表。
        this.clearHistory();
    }

    /**
     * Copies only the dirtyRect area of the current buffer to the same place on the target canvas;
     * with no buffer selected nothing is drawn.
     */
    public final void drawOn(Canvas canvas) {
        //将当前的Bitmap绘画在Canvas上。
        if (this.bitmapIndex != -1 && this.bitmaps != null && this.bitmaps[this.bitmapIndex] != null) {
            canvas.drawBitmap(this.bitmaps[this.bitmapIndex], this.dirtyRect, this.dirtyRect, this.paint);
        }
    }

    /*** @param x, @param y : 触屏点坐标，保存下来用于识别。*/
    public final void addPoint(int x, int y) {
        // Any new point cancels the pending post-stroke steps in onTimeout.
        this.state = STATE_IDLE;
        // Coordinates are shifted by the screen size, e.g. x 100 on a 1920-wide screen is kept as
        // 2020; onStrokeEnd subtracts it again.
        short rx = (short) (AppState.screenWidth + x);
        short ry = (short) (AppState.screenHeight + y);
        int n;
        //保存书写点，准备识别。
        if (this.strokePointCount + 2 < TRAIL_POINT_COUNT) {
            // Stored only while count + 2 < 256, so at most 254 pairs hold points and the last two
            // stay free for addSeparator; later points are dropped.
            n = this.strokePointCount << 1;
            this.strokePoints[n + 0] = rx;
            this.strokePoints[n + 1] = ry;

            this.strokePointCount++;
        }

        if (this.appendPointCount + 2 < TRAIL_POINT_COUNT) {
            n = this.appendPointCount << 1;
            this.appendPoints[n + 0] = rx;
            this.appendPoints[n + 1] = ry;

            this.appendPointCount++;
        }
    }
}
