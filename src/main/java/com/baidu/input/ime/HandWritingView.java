/*
 * Overlays the soft keyboard in a PopupWindow and turns touches into handwriting ink, or hands
 * them to the input bar, candidate view, keyboard or keyboard root view underneath. On each down,
 * onTouchEvent picks a gestureState from where the touch lands and the current mode. Later moves
 * and the up are routed by that state, and a move past the touch slop converts a forwarded gesture
 * into ink. HandWritingController keeps the stroke points and paints them from draw(). showPopWin
 * sizes the window and, for new input, calls init, whose needsLayout flag makes the next draw
 * compute hit areas, the keyboard offset and the guide and handle rectangles. run() is posted with
 * short delays to finish deferred up events and to let the controller act on its timeout.
 */
package com.baidu.input.ime;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.baidu.KeyLayout;
import com.baidu.input.ime.cand.CandidateRenderer;
import com.baidu.input.pub.AppState;
import com.baidu.input_baidutv.ImeService;
import com.baidu.input_baidutv.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implementing Runnable lets postDelayed(this, ...) reuse one callback; run() checks the
 * repeatPending and repeatPendingFlag fields to decide what the delayed call does. As a DrawerHost
 * it receives a ComposeEngine's bounds through updateSize and drops it through removeDrawer.
 */
public final class HandWritingView
        extends View implements Runnable, DrawerHost {
    /**
     * 手写的显示模式
     */
    public byte drawMode;  // 1:清空画布    2:半透明绘制键盘
    /**
     * Every stroke event goes to this controller, and draw() asks it to paint the ink last;
     * clean() sets it to null.
     */
    private HandWritingController eventHandler;  // 轨迹绘制模块控制器
    ImeService imeService;         // 对输入法服务的引用
    private InputHandler imeController;    // 对输入控制器的引用
    /**
     * Besides the guide border, strokePaint is passed when drawing the guide and handle bitmaps;
     * buildGuideBitmap leaves it in FILL style with anti-aliasing on.
     */
    private Paint strokePaint, fillPaint;  // 辅助手写区域绘制的两个画笔
    /**
     * Gets a non-empty size only in draw() for mode 2 with the dash guide enabled; otherwise it
     * stays empty, so a down never matches it.
     */
    private Rect writeRect;                // 手写提示区域
    // 对滑动判别的忍耐度
    private byte touchSlopPx;              // 按下后开始拖动所需移动的范围
    /**
     * Set to 8 logical px by init; an ink move is redrawn only when it moves farther than this
     * from lastX/lastY on either axis.
     */
    private byte dragSlopPx;               // 书写时移动多少才绘制事件的范围
    private Rect leftHandleRect, rightHandleRect;   // 手写移动模块的两个手柄矩形
    private Bitmap leftHandle, rightHandle;         // 缓存的手柄图片
    private boolean touchDown;    // 用户的触摸动作是否已开始、保持但未结束的状态
    /**
     * Once true, every later down and move goes straight to ink, and an ink up returns before
     * resetting it. Within this class only init clears it, but the field is public.
     */
    public boolean dragging;      // 此次滑动会拖出线段（而不仅仅是选中按键）的标记
    /**
     * Written here only by the swipe move branch; run() uses it as the position of the delayed up
     * sent to the root view, and the ink branch measures moves against it.
     */
    public int lastX, lastY;      // 本次触摸动作上一个移动点的坐标
    /**
     * Four slots filled by updateHitRects for the current mode; findRectIndex reports which slot a
     * touch falls in.
     */
    private Rect[] hitRects;      // 可产生无缝切换动作的区域
    /**
     * Only set in mode 3; a touch inside it makes findRectIndex report no hit.
     */
    private Rect floatingRect;
    /**
     * Only built in mode 1; holds Rect items that isOutsideExcludeRects tests against.
     */
    private List excludeRects;
    /**
     * Copied from the md argument of showPopWin through init; the values 1 to 4 choose the hit
     * layout, window size and touch routing.
     */
    byte mode;
    private PopupWindow popupWindow;
    /**
     * While false, onTouchEvent consumes and ignores events, draw paints nothing and run() returns
     * at once.
     */
    private boolean visible;
    /**
     * 延迟处理抬起事件的标志
     */
    private boolean repeatPending;
    /**
     * Set when a close tap ends; the run() posted 15 ms later sends the matching up to the root
     * view.
     */
    private boolean repeatPendingFlag;
    /**
     * Canvas clip height captured during the layout pass in draw(); keyboardTopOffset and the
     * translucent background height derive from it.
     */
    private int clipHeight;
    /**
     * 尺寸需要重新计算
     */
    private boolean pendingResize;
    /**
     * Set by init and consumed by the next draw(), which rebuilds hit areas and, in modes 2 and 4,
     * the layout offsets.
     */
    private boolean needsLayout;
    /**
     * Chosen on each down from where the touch lands; moves and the up are routed by it, and it
     * returns to GS_IDLE after an up or once a gesture becomes ink.
     */
    private byte gestureState;
    private static final byte GS_IDLE = 0;
    private static final byte GS_SWIPE = 1;
    private static final byte GS_DRAG = 2;
    private static final byte GS_WRITE = 3;
    private static final byte GS_LEFT_HANDLE = 4;
    private static final byte GS_RIGHT_HANDLE = 5;
    private static final byte GS_CLOSE = 7;

    /**
     * Fixed by dispatchToTarget on the down and cleared on the up, so one gesture keeps going to
     * the same view even if it crosses into another region; endHoldGesture reads it.
     */
    private byte touchRegion;
    private static final byte TR_NULL = 0;
    private static final byte TR_CAND = 1;
    private static final byte TR_KEY = 2;
    private static final byte TR_SILDER = 3;
    /**
     * Read by dispatchToRoot: only in fullscreen mode are events actually sent to the keyboard's
     * root view.
     */
    private boolean fullscreenMode;
    /**
     * Registered through updateSize; while not inking and stateFlags[38] is set, it receives every
     * raw touch event before the gesture switch.
     */
    private ComposeEngine drawer;
    private Rect drawerRect;
    /**
     * Top of the keyboard and candidate area inside this view in modes 2 and 4; for example a 1920
     * px clip with a 600 px keyboard and a 120 px candidate area gives 1200.
     */
    private short keyboardTopOffset;
    private Bitmap guideBitmap;
    private int guideWidth;
    private int guideHeight;
    /** The stroke's previous point, kept by HandWritingController for the next segment. */
    int lastTouchX, lastTouchY;
    /**
     * Down position, used for the slop distance and for the synthetic down that starts the ink at
     * the point first touched.
     */
    private int downX;
    private int downY;
    public HandWritingView(Context context, boolean writeToCand) {
        super(context);

        // The context must be the ImeService itself; the cast throws ClassCastException otherwise.
        this.imeService = (ImeService) context;
        this.imeController = imeService.imeController;
        this.eventHandler = new HandWritingController(this, imeService, imeController,
                writeToCand);


        strokePaint = new Paint();
        fillPaint = new Paint();
        writeRect = new Rect();

        leftHandleRect = new Rect();
        rightHandleRect = new Rect();
        drawerRect = new Rect();

        visible = false;
        clipHeight = 0;
        needsLayout = false;
        // Four slots, matching the four quadrants that modes 2 and 4 fill.
        hitRects = new Rect[4];
        // The popup wraps this view but is not shown until showPopWin finds the keyboard attached
        // and visible.
        popupWindow = new PopupWindow(this);
    }

    /**
     * Returns the index of the first hit rectangle that contains the point, or -1 when the point
     * is inside floatingRect, when the scan reaches a null or empty slot first, or when nothing
     * matches. In mode 1 with no candidate strip and no matching keys, slot 0 is null, so every
     * point gives -1.
     */
    private int findRectIndex(int x, int y) {
        int v = -1;
        if (floatingRect != null && !floatingRect.isEmpty() && floatingRect.contains(x, y)) {
            return v;
        }
        if (hitRects != null) {
            for (int i = 0; i < hitRects.length; i++) {
                if (hitRects[i] == null || hitRects[i].isEmpty())
                    return -1;
                if (hitRects[i].contains(x, y)) {
                    return i;
                }
            }
        }

        return v;
    }

    /**
     * Returns true when the point lies in any non-empty exclude rectangle, and also when the list
     * is null or holds no non-empty rectangle; it returns false only if non-empty rectangles exist
     * and none contains the point. In mode 1, true leads to a slop of 15 before ink starts and
     * false starts ink at once.
     */
    private boolean isOutsideExcludeRects(int x, int y) {
        boolean v = true;
        if (excludeRects != null) {
            for (int i = 0; i < excludeRects.size(); i++) {
                Rect tempRect = (Rect) excludeRects.get(i);
                if (tempRect == null)
                    continue;
                if (tempRect.isEmpty())
                    continue;
                v = tempRect.contains(x, y);
                if (v) {
                    return v;
                }
            }
        }
        return v;
    }

    /**
     * 设置按下后开始拖动所需移动的范围
     */
    private final void setTouchSlop(int logicalTouchSlop) {
        // Example: a logical slop of 6 at density 2.0 stores 12 px.
        touchSlopPx = (byte) (logicalTouchSlop * AppState.density);
    }

    /**
     * 重置各模块状态
     */
    private final void init(byte depth) {
        mode = depth;
        // mode is assigned before the controller is initialised with the same value, and the
        // branches below read it.
        eventHandler.init(depth);
        keyboardTopOffset = 0;

        repeatPendingFlag = false;
        touchDown = false;

        // clear writing area
        writeRect.set(0, 0, 0, 0);

        // In modes 2 and 4 the sticker rectangle survives while stateFlags[38] is set, so a
        // visible sticker panel keeps its place; in every other case it is cleared.
        if (this.mode == 4 || this.mode == 2) {
            if (!AppState.stateFlags[38]) {
                drawerRect.set(0, 0, 0, 0);
            }
        } else {
            drawerRect.set(0, 0, 0, 0);
        }

        // init slider
        leftHandleRect.set(0, 0, 0, 0);
        rightHandleRect.set(0, 0, 0, 0);
        if (com.baidu.input.ime.ImeSettings.arrowCtrl && this.mode == 2) {
            // The handle bitmaps are decoded once and kept; the right handle is the left one
            // rotated 180 degrees.
            if (leftHandle == null) {
                leftHandle = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.hw_lt);
                Matrix m = new Matrix();
                m.postRotate(180);
                rightHandle = Bitmap.createBitmap(leftHandle, 0, 0, leftHandle.getWidth(),
                        leftHandle.getHeight(), m, true);
            }
            // Only the horizontal extents are set here, left handle at x 0 and right handle flush
            // with the screen edge; their heights stay zero until draw() sets top and bottom, so
            // until then they are neither drawn nor hit.
            leftHandleRect.right = leftHandle.getWidth();
            rightHandleRect.right = AppState.screenWidth;
            rightHandleRect.left = rightHandleRect.right - rightHandle.getWidth();
        }

        dragging = false;
        repeatPending = false;
        gestureState = GS_IDLE;
        touchRegion = TR_NULL;
        dragSlopPx = (byte) (8 * AppState.density);
        setTouchSlop(6);
        // Modes 1 and 3 become visible at once; modes 2 and 4 wait until draw() has a non-empty
        // clip height.
        if (depth == 1 || depth == 3) {
            visible = true;
        }

        this.needsLayout = true;
        eventHandler.reset(true);
    }

    /**
     * 将事件转交给另外的View来完成无缝操作
     *
     * @param x      原始触摸点x轴坐标
     * @param y      原始触摸点y轴坐标
     * @param action 触摸事件类型
     */
    private final void dispatchToTarget(int x, int y, int action) {
        // In modes 2 and 4 the keyboard area starts at keyboardTopOffset, so y is shifted to make
        // 0 the top of the candidate area.
        if (mode == 4 || mode == 2) {
            y = y - keyboardTopOffset;
        }
        // Only in mode 4 while composing does the input bar sit above the candidates, pushing the
        // candidate and keyboard regions down by its height.
        int topShift = ((mode == 4) && ImeService.keyState.composing && AppState.barHeight > 0) ?
                AppState.barHeight : 0;
        int top = AppState.candAreaHeight;
        byte region;
        // Action 0 is ACTION_DOWN and 1 is ACTION_UP; every other action reuses the region fixed
        // on the down.
        if (action == 0) {
            //用户按下屏幕时确定一次要操作的View
            touchRegion = TR_NULL;
            //首先判断是否滑到了位于键盘上方的滑条
            if (topShift > 0 && y <= topShift) {
                touchRegion = TR_SILDER;
            } else if (top > 0 && y <= top + topShift) {
                touchRegion = TR_CAND;
            } else {
                touchRegion = TR_KEY;
            }
            region = touchRegion;
        } else if (action == 1) {
            //触屏动作结束丢弃此次操作View的引用
            region = touchRegion;
            touchRegion = TR_NULL;
        } else {
            //本次操作要分配到的View
            region = touchRegion;
        }
        if (region == TR_SILDER) {
            // The input bar gets x relative to its own left edge, clamped at 0 for points left of
            // it.
            MotionEvent e = MotionEvent.obtain(0, 0,
                    action,
                    Math.max(0, x - AppState.barLeft),
                    y, 0);
            imeController.inputBarView.dispatchTouchEvent(e);
        } else if (region == TR_CAND) {
            MotionEvent e = MotionEvent.obtain(0, 0,
                    action, x,
                    y - topShift
                            + (!com.baidu.input.ime.ImeSettings.popIcon ? AppState.candViewHeight - AppState.candAreaHeight : 0),
                    0);
            imeService.candidateView.dispatchTouchEvent(e);
        } else if (region == TR_KEY) {
            MotionEvent e = MotionEvent.obtain(0, 0,
                    action, x, y - top - topShift, 0);
            imeService.softKeyboard.dispatchTouchEvent(e);
        }
    }


    /**
     * 把事件转交给软键盘的根View
     */
    private final void dispatchToRoot(int x, int y, int action) {
        MotionEvent e = MotionEvent.obtain(
                0, 0, action, x, y, 0);
        if (fullscreenMode) {
            imeService.softKeyboard.getRootView().dispatchTouchEvent(e);
        } else {
            if (action == 1/*MotionEvent.ACTION_UP*/) {
                // 间隔100毫秒后再处理
                repeatPending = true;
                postDelayed(this, 100);
            }
        }
    }

    /**
     * 划词结束时需要反馈的操作
     */
    private final void endHoldGesture() {
        if (touchRegion == TR_KEY) {
            imeService.softKeyboard.resetKeys();
            imeService.softKeyboard.endHold();
            if (com.baidu.input.ime.keymap.KeymapTouchHandler.keyState != null)
                com.baidu.input.ime.keymap.KeymapTouchHandler.keyState.reset();
            imeController.update();
        } else if (touchRegion == TR_CAND) {
            CandidateRenderer.needRedraw = true;
            CandidateRenderer.needRedraw = true;
            imeService.candidateView.endHold();
            imeService.candidateView.candler.resetState(false, false);
            AppState.candState = 1;
            imeController.update();
        }

    }

    /**
     * 生成手写区域背景上显示的手写提示图
     */
    private final void buildGuideBitmap() {
        guideWidth = AppState.screenWidth >> 1;
        guideHeight = (AppState.screenHeight - AppState.keyboardHeight - (int) (25 * AppState.density)
                - AppState.candAreaHeight) >> 1;

        guideBitmap = Bitmap.createBitmap(guideWidth, guideHeight,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(guideBitmap);

        strokePaint.setColor(0xFF484848);
        strokePaint.setTextSize(16 * AppState.fontScale);
        strokePaint.setTextAlign(Paint.Align.CENTER);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(false);
        strokePaint.setPathEffect(new DashPathEffect(new float[]{5, 5, 5, 5}, 1));
        canvas.drawRect(0, 0, guideWidth, guideHeight - 1, strokePaint);
        strokePaint.setPathEffect(null);

        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.FILL);

        int offsetX = guideWidth >> 1;
        int offsetY = guideHeight >> 1;
        // Each hint line sits one text height plus one pixel below the previous one, starting at
        // the bitmap's centre.
        int info = (int) strokePaint.getTextSize() + 1;
        // Bits of handWritingDashRange decide which of the three lines appear: 0x03 for the first,
        // 0x04 for the second, 0x78 for the third.
        if ((ImeSettings.handWritingDashRange & 0x03) != 0) {
            canvas.drawText("a b c", offsetX, offsetY, strokePaint);
        }
        offsetY += info;
        if ((ImeSettings.handWritingDashRange & 0x04) != 0) {
            canvas.drawText("1 2 3", offsetX, offsetY, strokePaint);
        }
        offsetY += info;
        if ((ImeSettings.handWritingDashRange & 0x78) != 0) {
            canvas.drawText(". ! ?", offsetX, offsetY, strokePaint);
        }
    }

    /**
     * 更新可无缝切换到备选和导航栏的区域
     */
    private final void updateHitRects() {
        if (hitRects != null) {
            // Clearing first means no rectangle from an earlier mode can still match.
            Arrays.fill(hitRects, null);
            floatingRect = null;
            switch (mode) {
                // Mode 1: slot 0 is the candidate strip if it has height, and the next slots are
                // keys whose type-2 code is 0xF0035, moved down by the candidate height into this
                // view's coordinates, up to the four slots available.
                case 1:
                    int count = 0, index;
                    Rect[] ignoreRects = new Rect[hitRects.length];
                    excludeRects = new ArrayList();
                    if (AppState.candAreaHeight > 0) {
                        hitRects[count] = new Rect(0, 0, AppState.screenWidth, AppState.candAreaHeight);
                        excludeRects.add(hitRects[count]);
                        count = 1;
                    } else
                        count = 0;
                    if (imeService != null && imeService.softKeyboard != null
                            && imeService.softKeyboard.keyMap != null
                            && imeService.softKeyboard.keyMap.keys != null) {

                        for (index = 0; index < imeService.softKeyboard.keyMap.keys.length; index++) {
                            KeyLayout thisKey = imeService.softKeyboard.keyMap.keys[index];
                            if (thisKey == null) {
                                continue;
                            }

                            if (thisKey.getCodeByType((byte) 2) == 0xF0035) {
                                if (count >= hitRects.length)
                                    continue;
                                Rect r = thisKey.bounds;
                                hitRects[count] = new Rect(r.left,
                                        r.top + AppState.candAreaHeight,
                                        r.right,
                                        r.bottom + AppState.candAreaHeight);
                                ignoreRects[count] = new Rect(r.left,
                                        r.top + AppState.candAreaHeight,
                                        r.right,
                                        r.bottom + AppState.candAreaHeight);
                                count++;

                            }
                        }

                        // Every other key that overlaps one of those keys adds the overlapping
                        // part to excludeRects, next to the candidate strip added above.
                        for (index = 0; index < imeService.softKeyboard.keyMap.keys.length; index++) {
                            KeyLayout thisKey = imeService.softKeyboard.keyMap.keys[index];
                            if (thisKey == null) {
                                continue;
                            }

                            if (thisKey.getCodeByType((byte) 2) != 0xF0035) {
                                Rect r = new Rect(thisKey.bounds);
                                r.offset(0, AppState.candAreaHeight);
                                for (int i = 0; i < ignoreRects.length; i++) {
                                    if (ignoreRects[i] == null)
                                        continue;
                                    if (ignoreRects[i].isEmpty())
                                        continue;

                                    boolean t = Rect.intersects(r, ignoreRects[i]);
                                    if (t) {
                                        Rect tempRect = new Rect(ignoreRects[i]);
                                        tempRect.intersect(r);
                                        excludeRects.add(tempRect);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 2:
                case 4:
                    // Modes 2 and 4 split the screen into four quadrants, so any on-screen point
                    // gets a slot index from 0 to 3.
                    hitRects[0] = new Rect(0, 0, AppState.screenWidth >> 1, AppState.screenHeight >> 1);
                    hitRects[1] = new Rect(0, AppState.screenHeight >> 1, AppState.screenWidth >> 1, AppState.screenHeight);
                    hitRects[2] = new Rect(AppState.screenWidth >> 1, 0, AppState.screenWidth,
                            AppState.screenHeight >> 1);
                    hitRects[3] = new Rect(AppState.screenWidth >> 1, AppState.screenHeight >> 1, AppState.screenWidth,
                            AppState.screenHeight);
                    break;
                case 3:
                    // Mode 3 splits the top half of the float height into two slots and the next
                    // quarter into two more. With a float height of 800 and width 1080, slot 0 is
                    // (0,0,540,400) and slot 2 is (0,400,540,600); points below 600 match nothing,
                    // and onTouchEvent then sets a slop of index*3+6, from 6 to 15.
                    int vt = imeController.getFloatHeight();
                    hitRects[0] = new Rect(0, 0, AppState.screenWidth >> 1, vt >> 1);
                    hitRects[1] = new Rect(AppState.screenWidth >> 1, 0, AppState.screenWidth, vt >> 1);
                    hitRects[2] = new Rect(0, vt >> 1, AppState.screenWidth >> 1, vt * 3 >> 2);
                    hitRects[3] = new Rect(AppState.screenWidth >> 1, vt >> 1, AppState.screenWidth,
                            vt * 3 >> 2);
                    if (imeService != null && imeService.softKeyboard != null
                            && imeService.softKeyboard.keyMap != null
                            && imeService.softKeyboard.keyMap.keys != null) {
                        for (index = 0; index < imeService.softKeyboard.keyMap.keys.length; index++) {
                            KeyLayout thisKey = imeService.softKeyboard.keyMap.keys[index];
                            if (thisKey == null) {
                                continue;
                            }
                            // The first key with type-2 code 0xF0035's counterpart 0xF0024 becomes
                            // floatingRect, whose touches findRectIndex treats as no hit.
                            if (thisKey.getCodeByType((byte) 2) == 0xF0024) {
                                Rect r = thisKey.bounds;
                                floatingRect = new Rect(r.left,
                                        r.top + AppState.candAreaHeight,
                                        r.right,
                                        r.bottom + AppState.candAreaHeight);
                                break;
                            }
                        }
                    }

                    break;
                default:

            }
        }
    }

    /**
     * Releases the popup, the controller, bitmaps and rectangles. Since visible, needsLayout and
     * pendingResize end false, later draw, touch and run calls return early; init uses
     * eventHandler, so the view is not re-initialised after this.
     */
    public final void clean() {
        visible = false;
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        if (eventHandler != null) {
            eventHandler.clean();
            eventHandler = null;
        }
        visible = false;
        repeatPending = false;
        repeatPendingFlag = false;

        imeService = null;
        imeController = null;

        guideBitmap = null;

        writeRect = null;
        leftHandle = null;
        leftHandleRect = null;
        rightHandle = null;
        rightHandleRect = null;
        drawerRect = null;
        strokePaint = null;
        fillPaint = null;
        pendingResize = false;
        needsLayout = false;
        hitRects = null;

        excludeRects = null;
        floatingRect = null;
        touchRegion = TR_NULL;
    }

    @Override
    public final void draw(Canvas canvas) {
        if (needsLayout) {
            needsLayout = false;
            updateHitRects();
            if (imeService != null && (mode == 4 || mode == 2)) {
                fullscreenMode = imeService.isFullscreenMode();
                clipHeight = canvas.getClipBounds().height();
                if (clipHeight > 0) {
                    // Example: clip 1920, keyboard 600, candidate area 120 gives an offset of
                    // 1200. With a 575 px guide, writeRect spans y 625 to 1200 at the right half,
                    // and the handle bottoms line up with y 625; without the guide they sit at
                    // half the offset.
                    keyboardTopOffset = (short) (clipHeight - AppState.keyboardHeight - AppState.candAreaHeight);
                    if (mode == 2) {
                        int top;
                        if (ImeSettings.hasDash && (ImeSettings.handWritingDashRange & 0x7f) != 0) {
                            if (guideBitmap == null) {
                                buildGuideBitmap();
                            }
                            top = keyboardTopOffset - guideHeight;
                            writeRect.right = AppState.screenWidth;
                            writeRect.left = AppState.screenWidth - guideWidth;
                            writeRect.bottom = keyboardTopOffset;
                            writeRect.top = top;
                        } else {
                            guideBitmap = null;
                            top = keyboardTopOffset >> 1;
                        }

                        if (leftHandleRect != null && leftHandleRect.width() > 0) {
                            leftHandleRect.bottom = top;
                            leftHandleRect.top = top - leftHandle.getHeight();
                            rightHandleRect.bottom = top;
                            rightHandleRect.top = top - rightHandle.getHeight();
                        }
                        eventHandler.reset(false);
                    }
                    // With an empty clip, visible stays false, and since needsLayout is already
                    // cleared, this layout does not run again until the next init.
                    visible = true;
                }
            }
        }

        if (pendingResize) {
            pendingResize = false;
            // Mode 4 recomputes the offset from the stored clip height and moves it up by the
            // input bar height while composing, matching the topShift used in dispatchToTarget.
            if (mode == 4) {
                if (clipHeight > 0 && AppState.keyboardHeight > 0) {
                    keyboardTopOffset = (short) (clipHeight - AppState.keyboardHeight - AppState.candAreaHeight);
                    if (((ImeService.keyState.composing) && AppState.barHeight > 0)) {
                        keyboardTopOffset -= AppState.barHeight;
                    }
                }
            }
        }
        if (visible) {
            switch (drawMode) {
                // Mode 1 clears the canvas once and drops back to 0; mode 2 paints the keyboard at
                // alpha 102 of 255, about 40 percent, and stays set, so it repeats on every frame.
                case 1:
                    drawMode = 0;
                    canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
                    break;
                case 2:
                    // 半透明绘制键盘
                    if (mode == 1 && imeService != null &&
                            imeService.softKeyboard != null &&
                            imeService.softKeyboard.keyMap != null) {
                        fillPaint.reset();
                        fillPaint.setAlpha(102);
                        imeService.softKeyboard.keyMap.drawKeyboard(canvas, fillPaint, 0);

                    }

                default:
                    break;
            }

            if (writeRect != null) {
                if (mode == 2 || (mode == 4 && !AppState.stateFlags[1])) {
                    // make a translucent filter for handwriting background
                    fillPaint.reset();
                    // Alpha 0x38 is 56 of 255; the layer covers everything above the keyboard and
                    // candidate area.
                    fillPaint.setColor(0x38FFFFFF);

                    int la = clipHeight - AppState.keyboardHeight - AppState.candAreaHeight;
                    canvas.drawRect(0, 0, AppState.screenWidth, la, fillPaint);
                }

                // draw guide text
                if (guideBitmap != null && writeRect.width() > 0) {
                    canvas.drawBitmap(guideBitmap, writeRect.left,
                            writeRect.top, strokePaint);
                }


                // draw slider handles
                if (leftHandleRect != null && leftHandleRect.height() > 0) {
                    canvas.drawBitmap(leftHandle, leftHandleRect.left,
                            leftHandleRect.top, strokePaint);
                    canvas.drawBitmap(rightHandle, rightHandleRect.left,
                            rightHandleRect.top, strokePaint);
                }

                //画贴图
                if ((mode == 4 || mode == 2) && AppState.stateFlags[38] && drawerRect != null && !drawerRect.isEmpty()) {
                    // offsetTo moves drawerRect itself, so the down hit test for dragging the
                    // sticker follows where it is drawn: directly above keyboardTopOffset, or at
                    // the keyboard top.
                    if (AppState.stateFlags[39]) {
                        drawerRect.offsetTo(0, keyboardTopOffset - drawerRect.height());
                    } else {
                        drawerRect.offsetTo(0, clipHeight - AppState.keyboardHeight);
                    }
                    drawer.draw(canvas, drawerRect);
                }
                eventHandler.drawOn(canvas);
            }
        }
    }

    public HandWritingController getEventHandler() {
        return eventHandler;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {

        if (!visible || AppState.touchDisabled) {
            return true;
        }
        // While the keymap popup is shown, any touch drops the current ink and releases forwarded
        // presses.
        if (AppState.keymapPopup != null && AppState.keymapPopup.isShowing()) {
            eventHandler.reset(true);
            endHoldGesture();
            return true;
        }
        int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();

        // This call comes before the switch, so the sticker panel also sees downs and ups.
        if (!dragging && drawer != null && AppState.stateFlags[38]) {
            drawer.onTouchEvent(event);
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                do {

                    eventHandler.cancelDelayed();
                    // Already inking: the down starts a new stroke directly without any hit
                    // testing.
                    if (dragging) {
                        eventHandler.drawEvent(event);
                        eventHandler.clearHistory();
                    } else {
                        //拖动贴图了
                        if (drawerRect != null && !drawerRect.isEmpty() && drawerRect.contains(x, y)) {
                            dragging = false;
                            gestureState = GS_DRAG;
                            eventHandler.drawEvent(event);
                            eventHandler.clearHistory();

                            setTouchSlop(12);

                        } else if (eventHandler.isEmpty() &&
                                writeRect.contains(x, y)) {
                            if (AppState.autoCommit) {
                                imeController.commitComposing();
                            }

                            dragging = true;
                            gestureState = GS_IDLE;

                            eventHandler.drawEvent(event);
                            eventHandler.clearHistory();
                        } else {
                            // Handle presses only record the state; the arrow key is sent on the
                            // up.
                            boolean insideLeft = leftHandleRect.contains(x, y);
                            boolean insideRight = rightHandleRect.contains(x, y);
                            if (insideLeft || insideRight) {
                                dragging = false;
                                gestureState = !insideLeft ? GS_RIGHT_HANDLE : GS_LEFT_HANDLE;
                                eventHandler.clearHistory();
                            } else if (mode != 4 && mode != 2 || keyboardTopOffset <= 0 || y >= keyboardTopOffset) {
                                // 需要无缝转接到上方的操作
                                boolean touch = true;
                                //查找触到了哪块进行无缝操作
                                int hitareaIndex = findRectIndex(x, y);
                                if (mode == 3) {
                                    if (AppState.stateFlags[4] || hitareaIndex < 0) {
                                        touch = false;
                                    } else {
                                        setTouchSlop(hitareaIndex * 3 + 6);
                                    }
                                } else if (mode == 1) {
                                    // In mode 1 a hit inside an exclude rectangle, or with none to
                                    // test, waits for 15 px of movement; other hits start ink
                                    // immediately with zero slop and the translucent keyboard.
                                    if (hitareaIndex < 0) {
                                        touch = false;
                                    } else {
                                        if (isOutsideExcludeRects(x, y)) {
                                            setTouchSlop(15);
                                        } else {
                                            if (AppState.autoCommit) {
                                                if (!eventHandler.isWithinTimeout()) {
                                                    imeController.commitComposing();
                                                }
                                            }
                                            dragging = true;
                                            drawMode = 2;
                                            postInvalidate();
                                            setTouchSlop(0);
                                        }
                                    }
                                } else {
                                    touch = false;
                                }
                                if (touch) {
                                    gestureState = GS_WRITE;
                                    eventHandler.drawEvent(event);
                                } else {
                                    eventHandler.clearHistory();
                                    gestureState = GS_SWIPE;
                                }
                                // Unless ink has started, the target view also gets the down,
                                // which fixes touchRegion for the rest of the gesture.
                                if (!dragging)
                                    dispatchToTarget(x, y, action);
                            } else {
                                // A down above the keyboard in modes 2 and 4 ends writing unless
                                // the controller is within its timeout; the up then hands the tap
                                // to the root view as GS_CLOSE.
                                if (!eventHandler.isWithinTimeout()) {
                                    if (AppState.hasComposing || AppState.stateFlags[4] || AppState.autoCommit) {
                                        if (mode == 4 && AppState.autoCommit && AppState.hwResultText != null) {
                                            imeController.commitText(AppState.hwResultText);
                                        }
                                        imeController.commitComposing();
                                    }
                                    imeController.clearComposing();
                                    imeController.update();
                                }
                                eventHandler.recordEvent(event);
                                gestureState = GS_CLOSE;
                            }
                        }
                    }
                    // reset repeat state
                    repeatPending = false;
                    repeatPendingFlag = false;

                    eventHandler.addPoint(x, y);

                    downX = x;
                    downY = y;

                    touchDown = true;
                    eventHandler.clearState();
                    break;
                } while (false);
                break;
            // An ink up finishes the stroke and returns before the reset below, so the ink and the
            // dragging flag stay for the next stroke.
            case MotionEvent.ACTION_UP:
                touchDown = false;
                if (dragging) {
                    eventHandler.addPoint(x, y);
                    eventHandler.drawEvent(event);
                    eventHandler.onStrokeEnd(writeRect);
                    eventHandler.scheduleDelayed();
                    eventHandler.clearHistory();
                    break;
                } else if (gestureState == GS_DRAG) {
                    eventHandler.clearHistory();
                } else if (gestureState == GS_RIGHT_HANDLE || gestureState == GS_LEFT_HANDLE) {
                    eventHandler.clearHistory();
                    // The right handle sends DPAD_RIGHT and the left one DPAD_LEFT as a down-up
                    // pair.
                    imeService.sendDownUpKeyEvents(gestureState == GS_RIGHT_HANDLE ?
                            KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT);
                } else if (gestureState == GS_SWIPE || gestureState == GS_WRITE) {
                    eventHandler.clearHistory();
                    //end touch
                    dispatchToTarget(x, y, action);
                } else if (gestureState == GS_CLOSE && (mode == 2 || mode == 4) && !AppState.stateFlags[39]) {
                    eventHandler.recordEvent(event);
                    dispatchToRoot(x, y, MotionEvent.ACTION_DOWN);
                    // 15毫秒后补发抬起事件
                    repeatPendingFlag = true;
                    postDelayed(this, 15);
                }
                // Every non-ink gesture ends with the controller's ink cleared and the state back
                // to idle.
                if (eventHandler != null) {
                    eventHandler.reset(true);
                }
                gestureState = GS_IDLE;
                break;
            case MotionEvent.ACTION_OUTSIDE:
                // The window only receives ACTION_OUTSIDE while stateFlags[37] makes showPopWin
                // set outside touches; the flag is cleared, and the popup is checked 127 ms later.
                if (AppState.stateFlags[37]) {
                    AppState.stateFlags[37] = false;
                    invalidate();
                    postDelayed(new PopupCheckRunnable(this), 127);
                }
                break;
            default:
                // continue dispatching the moving event
                if (gestureState == GS_RIGHT_HANDLE || gestureState == GS_LEFT_HANDLE) {
                    break;
                } else if (gestureState == GS_SWIPE ||
                        (gestureState == GS_WRITE && imeService.inputState.slideInput)) {

                    if (action == MotionEvent.ACTION_MOVE) { // 慢滑：继续把轨迹传给目标控件
                        dispatchToTarget(x, y, MotionEvent.ACTION_MOVE);
                        lastX = x;
                        lastY = y;
                        if (!eventHandler.isEmpty()) {
                            eventHandler.reset(true);
                        }
                    }
                    break;
                } else if (touchDown) {
                    // 正常书写过程
                    if (dragging) {
                        // 补一个起点事件
                        if (eventHandler.isBitmapEmpty()) {
                            MotionEvent e = MotionEvent.obtain(event.getDownTime(), 0L,
                                    MotionEvent.ACTION_DOWN,
                                    downX, downY, 0);
                            eventHandler.drawEvent(e);
                        }
                        int offx = Math.abs(x - lastX);
                        int offy = Math.abs(y - lastY);

                        // A point is recorded after more than 3 px of movement on either axis, but
                        // ink is redrawn only past dragSlopPx.
                        if (offx > 3 || offy > 3) {
                            eventHandler.addPoint(x, y);
                        }

                        if (offx > dragSlopPx || offy > dragSlopPx) {
                            eventHandler.drawEvent(event);
                        }
                        break;
                    } else {
                        // A forwarded gesture turns into ink once it moves the slop distance on
                        // either axis from the down point; with a slop of 12 px, moving 10 px
                        // right and 12 px down triggers it.
                        int dx = Math.abs(x - downX);
                        int dy = Math.abs(y - downY);
                        if (dx >= touchSlopPx || dy >= touchSlopPx) {
                            if (gestureState == GS_WRITE) {
                                if (!eventHandler.isWithinTimeout()) {
                                    if (AppState.hasComposing || AppState.autoCommit) {
                                        imeController.endHandwriting(true);
                                        imeController.clearComposing();
                                        imeController.commitComposing();
                                    }

                                }
                            } else if (gestureState == GS_DRAG) {
                                if (AppState.autoCommit) {
                                    imeController.commitComposing();
                                }
                            }
                            if ((mode == 2 || mode == 4)) {
                                // Modes 2 and 4 replay the recorded history so the ink includes
                                // the points from before the slop was crossed; mode 1 instead
                                // shows the translucent keyboard.
                                eventHandler.replayHistory();
                            } else if (mode == 1) {
                                drawMode = 2;
                                postInvalidate();
                            }
                            setTouchSlop(6);
                            dragging = true;
                            gestureState = GS_IDLE;
                            // touchRegion is still set here, so the target view that got the down
                            // has its press released.
                            endHoldGesture();
                        }
                    }
                }
                break;
        }
        return true;
    }

    @Override
    public void removeDrawer(ComposeEngine panel) {
        // Only the panel currently registered is detached, so removing an older panel leaves a
        // newer one in place.
        if (drawer == panel) {
            drawer = null;
        }
    }

    public void resetPopWin(boolean forceResetOnly) {
        // With forceResetOnly true the popup stays on screen, but the view still stops drawing and
        // taking touches.
        if (!forceResetOnly && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        imeService.refreshSwitchWithHW(false);
        visible = false;
    }

    public final void resize() {
        // postInvalidate lets this be called from any thread; the offset is recomputed on the next
        // draw.
        pendingResize = true;
        postInvalidate();
    }


    @Override
    public final void run() {
        if (!visible) return;
        eventHandler.onTimeout();

        if (repeatPending) {
            repeatPending = false;
            gestureState = GS_IDLE;
            eventHandler.clearHistory();
            // Only modes 2 and 4 act on the deferred up: the sticker panel is dismissed if
            // stateFlags[38] is set, composing text is committed, and the popup is shown again on
            // a later post.
            if ((mode == 2 || mode == 4)) {
                if (AppState.stateFlags[38]) {
                    imeService.softKeyboard.composeEngine.dismiss();
                }
                imeService.refreshSwitchWithHW(true);
                imeController.commitComposing();
                post(new PopupShowRunnable(this));

            }
        }
        if (repeatPendingFlag) {
            repeatPendingFlag = false;
            gestureState = GS_IDLE;
            // Outside fullscreen this up is not dispatched but schedules the 100 ms repeatPending
            // step.
            dispatchToRoot(lastX, lastY, MotionEvent.ACTION_UP);
        }
    }

    public void setTouchable(boolean touchable) {
        if (popupWindow != null) {
            popupWindow.setTouchable(touchable);
            // update() applies the touchable change to a popup that is already showing.
            popupWindow.update();
        }
    }

    public void showPopWin(int md, boolean newInput) {

        if (popupWindow != null) {
            int y = 0;
            int w = AppState.screenWidth;
            int h = 1;

            // With stateFlags[37] set, the window shrinks to a one-pixel strip at the bottom that
            // reports outside touches. Otherwise modes 2 and 4 cover the screen, mode 3 the float
            // height, and any other mode the keyboard plus the candidate area.
            if (AppState.stateFlags[37]) {
                w = AppState.screenWidth;
                y = AppState.screenHeight - 1;
                popupWindow.setOutsideTouchable(true);
            } else {
                switch (md) {
                    case 2:
                    case 4:
                        w = AppState.screenWidth;
                        h = AppState.screenHeight;
                        break;
                    case 3:
                        y = 0;
                        w = AppState.screenWidth;
                        h = imeController.getFloatHeight();
                        break;
                    case 1:
                    default:
                        w = AppState.screenWidth;
                        h = AppState.keyboardHeight + AppState.candAreaHeight;
                        break;
                }
                popupWindow.setOutsideTouchable(false);
            }


            // The popup is shown only once the keyboard view is attached and visible; update then
            // applies the position and size on every call.
            if (!popupWindow.isShowing()
                    && imeService != null
                    && imeService.softKeyboard != null
                    && imeService.softKeyboard.getWindowToken() != null
                    && imeService.softKeyboard.isShown()) {
                popupWindow.showAtLocation(imeService.softKeyboard,
                        Gravity.BOTTOM | Gravity.LEFT, 0, 0);
            }
            popupWindow.update(0, y, w, h);
        }

        if (newInput) {
            // init runs after the window is sized, so the layout pass it requests sees the new
            // clip height.
            init((byte) md);
        }
    }

    @Override
    public void updateSize(ComposeEngine panel) {
        // The panel's bounds are copied into drawerRect, and draw() then moves them vertically
        // next to the keyboard.
        drawer = panel;
        panel.getBounds(drawerRect);
    }

}
