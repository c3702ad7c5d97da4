/*
 * An abstract View that the keyboard's soft views build on: it filters touch events, draws a
 * fading finger trail, draws a strip of mini controls, schedules long-press and key-repeat work,
 * and plays key sounds and vibration. dispatchTouchEvent records each event, updates the shared
 * trail ring buffer and cancels holds on real movement before handing the event to onTouchEvent.
 * draw calls onDraw, then paints the trail and schedules the next fade frame. Trail, hold, media
 * and mini-control state is static, so every instance shares it, and touchOwner decides which view
 * draws the trail and acts on holds. initLine must run before the first press while showDragLine
 * is on, because it allocates the point array; drawMiniCtrl draws nothing until initMiniCtrl has
 * loaded the bitmap.
 */
package com.baidu.input.ime;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Shader;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.KeyLayout;
import com.baidu.PopupDialog;
import com.baidu.input.ime.cand.CandidateRenderer;
import com.baidu.input.ime.cand.CandidateView;
import com.baidu.input.ime.editor.WordActionDialog;
import com.baidu.input.ime.keymap.KeymapTouchHandler;
import com.baidu.input.pub.AppState;
import com.baidu.input_baidutv.ImeService;
import com.baidu.input_baidutv.R;

/**
 * The view is also its own Runnable: every postDelayed(this, ...) call, whether for a trail fade,
 * the long-press menu or a held-key repeat, lands in run(), which checks each pending flag in
 * turn. So removeCallbacks(this) cancels all of them at once.
 */
public abstract class AbsSoftView extends View implements Runnable {
    public boolean hasSubList;
    protected CandidateView2 subList;
    protected TouchTracker pointerHandler;
    private boolean holdFromSubList;
    protected Runnable holdRunnable;
    /**
     * Set to 1 on a press and or-ed with 2 on a release, so the scroll helpers below act only when
     * it equals 3, a completed press and release.
     */
    protected byte gestureState;
    private byte viewType;
    protected boolean pendingFlag;
    public InputHandler inputController;
    public WordActionDialog editor;
    protected PlayerState inputState;
    protected ImeKeyState textState;
    protected ImeInputSession dragState;
    protected boolean candPanelShown;
    protected boolean candViewShown;
    protected boolean active;
    /**
     * Ring buffer of the drag trail stored as x,y pairs and shared by all instances; twenty ints
     * hold up to ten points, which matches the largest trailLength that initLine sets.
     */
    private static int[] trailPoints;
    /**
     * Serves both as the ring capacity in points and as the starting stroke width in pixels;
     * trailSize counts filled points, trailHead indexes the newest one, and trailFade counts down
     * the fade.
     */
    private static byte trailLength;
    protected static byte trailSize;
    private static byte trailHead;
    protected static int trailFade;
    private static int trailColor;
    public static int defaultTrailColor = 0;
    /**
     * viewType of the view that last started a press or hold; only that view draws the shared
     * trail and acts on hold ticks.
     */
    private static byte touchOwner;
    private static boolean redrawPending;
    private static Paint paint;
    private static AudioManager audioManager;
    private static Vibrator vibrator;
    private static float soundVolume;
    private static int vibrateDuration;
    private static boolean playSound;
    private static boolean vibrate;
    private boolean touchActive;
    protected boolean firstLoad;
    protected static short holdCount;
    protected static KeyLayout holdKey;
    protected static boolean holdPending;
    private static short repeatCount;
    protected static boolean[] miniCtrlStates;
    protected static Rect[] miniCtrlRects;
    private static Bitmap miniCtrlBitmap;
    
    /**
     * The controller and state objects come from the service, so every view built on one service
     * shares them. The pointer handler is chosen last because onInitPointerHandler reads viewType.
     */
    public AbsSoftView(ImeService service, byte type) {
        super(service);
        this.touchActive = false;
        this.holdFromSubList = false;
        this.holdRunnable = new SoftViewRefreshTask(this);
        this.firstLoad = true;
        this.viewType = type;
        this.inputController = service.imeController;
        this.inputState = service.inputState;
        this.textState = service.editorState;
        this.dragState = ImeService.keyState;
        this.candPanelShown = false;
        this.candViewShown = false;
        this.active = false;
        onInitPointerHandler();
    }
    
    /**
     * Walks the ring backwards from trailHead, drawing each leg as two half-segments toward the
     * midpoint of neighbouring points so the line is smoothed, and narrows the stroke by one pixel
     * per leg. Example: with trailLength 8 and trailSize 5 the loop draws three legs, from width 8
     * down to 5.5, and the gradient tail is drawn at width 5.
     */
    private final void drawTrail(Canvas canvas, Paint p) {
        if (trailSize <= 1 || trailColor == 0) {
            return;
        }
        int color = AbsSoftView.trailColor;
        // Replaces any clip left by earlier drawing, so the trail can cover the whole view.
        canvas.clipRect(0.0f, 0.0f, this.getWidth(), this.getHeight(),
                Region.Op.REPLACE);
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setDither(true);
        float width = AbsSoftView.trailLength;
        p.setStrokeWidth(width);
        // The array index is twice the point index, because each point takes two slots.
        int p2 = AbsSoftView.trailHead << 1;
        int startX = AbsSoftView.trailPoints[p2 + 0];
        int startY = AbsSoftView.trailPoints[p2 + 1];
        int endX;
        int endY;
        p.setColor(color);
        for (int i = 2; i < AbsSoftView.trailSize; i++) {
            p2 -= 2;
            // Wraps from the start of the ring to its last pair; with trailLength 8, an index of
            // -2 becomes 14.
            if (p2 < 0) {
                p2 += AbsSoftView.trailLength << 1;
            }
            p.setStrokeWidth(width);
            // Addition binds tighter than the shift, so this averages the previous point with the
            // current position.
            endX = AbsSoftView.trailPoints[p2 + 0] + startX >> 1;
            endY = AbsSoftView.trailPoints[p2 + 1] + startY >> 1;
            int midX = startX + endX >> 1;
            int midY = startY + endY >> 1;
            canvas.drawLine((float) startX, (float) startY, (float) midX,
                    (float) midY, p);
            startX = midX;
            startY = midY;
            // the stroke narrows by half a pixel per segment half
            width -= 0.5;
            p.setStrokeWidth(width);
            canvas.drawLine((float) startX, (float) startY, (float) endX,
                    (float) endY, p);
            startX = endX;
            startY = endY;
            width -= 0.5;
        }
        p2 -= 2;
        if (p2 < 0) {
            p2 += AbsSoftView.trailLength << 1;
        }
        endX = AbsSoftView.trailPoints[p2 + 0] + startX >> 1;
        endY = AbsSoftView.trailPoints[p2 + 1] + startY >> 1;
        // The last segment fades from the trail colour to the same RGB with its alpha masked by
        // 0x33. The shader is cleared afterwards because the Paint is static and shared.
        p.setShader(new LinearGradient((float) startX, (float) startY,
                (float) endX, (float) endY, color, 0x33ffffff & color,
                Shader.TileMode.CLAMP));
        p.setStrokeWidth(width);
        canvas.drawLine((float) startX, (float) startY, (float) endX,
                (float) endY, p);
        p.setShader(null);
    }
    
    /**
     * Sets capacity and stroke width to 7 below density 1.0, to 10 at density 1.5 or more, and to
     * 8 otherwise, then empties the trail. The point array and the Paint are created once and
     * reused.
     */
    public static final void initLine(int color) {
        if (trailPoints == null) {
            trailPoints = new int[20];
        }
        trailLength = 8;
        if (AppState.density < 1.0f) {
            trailLength--;
        } else if (AppState.density >= 1.5) {
            trailLength += 2;
        }
        trailSize = 0;
        trailHead = 0;
        trailFade = 0;
        redrawPending = false;
        trailColor = color;
        if (paint == null) {
            paint = new Paint();
        }
    }
    
    /**
     * Steps the fade by one frame and returns 0 when there is nothing to do, 2 to wait, or 1 to
     * redraw soon. A move sets trailFade to trailLength+1, so the first draw after it only drops
     * trailFade to trailLength and returns 2; after that each draw removes the oldest point and
     * returns 1. After a release with trailLength 8, trailFade starts at 8 and one point goes per
     * frame until trailSize is below 2 or trailFade reaches 0.
     */
    public static final byte needRedrawLine() {
        byte result = 0;
        if (trailSize >= 2 && trailFade > 0) {
            result = 2;
            trailFade--;
            if (trailFade < trailLength) {
                trailSize--;
                if (trailSize <= 0) {
                    trailHead = 0;
                    trailFade = 0;
                }
                result = 1;
            }
        }
        return result;
    }
    
    /**
     * While inputState reports playing, a true result makes dispatchTouchEvent swallow the event.
     * This default swallows every touch, and subclasses can return false for positions that should
     * still work.
     */
    protected boolean cantGoon(int x, int y) {
        return true;
    }
    
    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        // When input is disabled or the view is inactive, the event is consumed without ever
        // reaching onTouchEvent.
        if (!AppState.disabled && this.active) {
            this.pointerHandler.recordStart(event);
            // The points are read at the pointerCount index set by recordStart. A missing or
            // invalid pointer also ends with the event being consumed.
            int index = this.pointerHandler.pointerCount;
            Point p1 = this.pointerHandler.getStartPoint(index);
            Point p2 = this.pointerHandler.getEndPoint(index);
            if (p1 != null && p2 != null
                    && !this.pointerHandler.isInvalidPointer(index)) {
                int startX = p1.x;
                int startY = p1.y;
                int endX = p2.x;
                int endY = p2.y;
                int action = this.pointerHandler.action;
                if (this.inputState.isPlaying() && this.cantGoon(startX, startY)) {
                    return true;
                }
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                    case 5: // pointer down
                        AppState.settings.incrementByteCapped(1911);
                        this.gestureState = 1;
                        // A press restarts the trail with a single point and claims touchOwner, so
                        // another view's leftover trail stops drawing.
                        if (ImeSettings.showDragLine) {
                            touchOwner = this.viewType;
                            trailPoints[0] = startX;
                            trailPoints[1] = startY;
                            trailHead = 0;
                            trailSize = 1;
                            trailFade = 0;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case 6: // pointer up
                        this.gestureState |= 2;
                        // Setting trailFade to trailLength makes the very next draw start
                        // shrinking the trail.
                        trailFade = trailLength;
                        if (action == MotionEvent.ACTION_UP) {
                            this.touchActive = false;
                        }
                        // For viewType 2, the event handed to onTouchEvent carries the end point
                        // instead of the raw location.
                        if (this.viewType == 2) {
                            event.setLocation(endX, endY);
                        }
                        break;
                    default:
                        int touchSlop; // Action_Move
                        // Before the first real move, and when not looping, the movement must
                        // exceed twice touchColorBase. Once moving, the threshold drops to
                        // defaultTrailColor, which is 0 unless changed, so later moves pass.
                        if (!this.touchActive && !this.inputState.isLooping) {
                            touchSlop = AppState.touchColorBase << 1;
                        } else {
                            touchSlop = defaultTrailColor;
                        }
                        // Small jitter is consumed here, so onTouchEvent never sees it and a
                        // pending hold stays armed.
                        if (!this.pointerHandler.isMoveBeyond(touchSlop)) {
                            return true;
                        }
                        this.touchActive = true;
                        // Real movement cancels a sublist hold and the pending menu, so run()
                        // skips them.
                        this.holdFromSubList = false;
                        holdPending = false;
                        if (ImeSettings.showDragLine) {
                            // One more than trailLength, so the next frame waits instead of
                            // shrinking (needRedrawLine returns 2).
                            trailFade = trailLength + 1;
                            // Advances the head, overwriting the oldest slot once the ring is
                            // full; trailSize stops growing at capacity.
                            trailHead++;
                            if (trailHead >= trailLength) {
                                trailHead = 0;
                            }
                            int pos = trailHead << 1;
                            trailPoints[pos + 0] = startX;
                            trailPoints[pos + 1] = startY;
                            if (trailSize < trailLength) {
                                trailSize++;
                            }
                        }
                        break;
                }
                // The subclass handles the event before recordMove updates the tracker.
                boolean result = onTouchEvent(event);
                this.pointerHandler.recordMove(event);
                // After the final release, a reserved pending item on the shared drag state is
                // dropped and the candidate view is redrawn.
                if (action == MotionEvent.ACTION_UP
                        && this.dragState.pendingMediaB != null
                        && this.dragState.reserved) {
                    this.dragState.pendingMediaB = null;
                    this.dragState.reserved = false;
                    this.inputController.imeService.candidateView.invalidate();
                    CandidateRenderer.needRedraw = true;
                }
                return result;
            }
        }
        return true;
    }
    
    @Override
    public final void draw(Canvas canvas) {
        // An inactive view draws nothing at all, not even its background, because View.draw is
        // never called.
        if (!active) {
            return;
        }
        onDraw(canvas);
        if (ImeSettings.showDragLine && touchOwner == viewType) {
            drawTrail(canvas, paint);
            // Result 1 redraws after 31 ms for the next fade frame. Result 2 replaces any earlier
            // post of this runnable with a run() after 127 ms, and run() then invalidates through
            // redrawPending.
            switch (needRedrawLine()) {
                case 1:
                    postInvalidateDelayed(31);
                    break;
                case 2:
                    redrawPending = true;
                    removeCallbacks(this);
                    postDelayed(this, 127);
                    break;
            }
        }
    }
    
    /**
     * run() compares holdCount with this value; the base value 0 never matches, because that
     * branch needs holdCount above 0.
     */
    public short getFocusIcon() {
        return 0;
    }
    
    /**
     * Cuts up to three controls from one vertical strip bitmap split into eighths, clipping each
     * to its rect and drawing the bitmap shifted up so the wanted band shows. The first control
     * uses the top band, or the band a quarter down in mode 1; the second starts at half and the
     * third at three quarters. Each moves down one eighth when its pressed flag is set.
     */
    protected final void drawMiniCtrl(Canvas canvas, Paint paint, int y,
            boolean enabled) {
        switch (AppState.miniCtrlMode) {
            case 1:
            case 2:
                if (miniCtrlStates == null) {
                    break;
                }
                // Slot 3 records whether the controls are enabled: it is false while the keymap
                // popup shows, and mode 3 clears it.
                miniCtrlStates[3] = (AppState.miniCtrlMode == 1 || AppState.miniCtrlMode == 2)
                        && !AppState.keymapPopup.isShowing()
                        && enabled;
                int alpha;
                // Disabled controls use alpha 119. Enabled ones use 170 (255*2/3) in night mode
                // and 255 otherwise.
                if (!miniCtrlStates[3]) {
                    alpha = 119;
                } else if (ImeSettings.nightMode) {
                    alpha = 255 * 2 / 3;
                } else {
                    alpha = 255;
                }
                paint.setAlpha(alpha);
                int offsetY = 0;
                if (AppState.miniCtrlMode == 1) {
                    offsetY += (miniCtrlBitmap.getHeight() >> 2);
                }
                if (miniCtrlStates[0]) {
                    offsetY += (miniCtrlBitmap.getHeight() >> 3);
                }
                // The rects store distances measured upward from y, with top larger than bottom by
                // an eighth of the bitmap height, so subtracting each from y gives a normal clip
                // rectangle. Example: y 800, top 420 and bottom 400 give a clip from 380 to 400.
                Rect src = new Rect();
                src.left = miniCtrlRects[0].left;
                src.right = miniCtrlRects[0].right;
                src.top = y - miniCtrlRects[0].top;
                src.bottom = y - miniCtrlRects[0].bottom;
                canvas.clipRect(src, Region.Op.REPLACE);
                canvas.drawBitmap(miniCtrlBitmap, src.left, src.top - offsetY, paint);
                // The second and third controls get full alpha 255 when enabled and stay at 119
                // when disabled.
                paint.setAlpha(miniCtrlStates[3] ? (ImeSettings.nightMode ? 255 : alpha) : 119);
                // Each of the second and third controls depends on its own sizeLevel threshold;
                // both are drawn only when sizeLevel is 64 to 78.
                if (AppState.sizeLevel < 79) {
                    src.top = y - miniCtrlRects[1].top;
                    src.bottom = y - miniCtrlRects[1].bottom;
                    canvas.clipRect(src, Region.Op.REPLACE);
                    offsetY = (miniCtrlBitmap.getHeight() >> 1);
                    if (miniCtrlStates[1]) {
                        offsetY += (miniCtrlBitmap.getHeight() >> 3);
                    }
                    canvas.drawBitmap(miniCtrlBitmap, src.left, src.top
                            - offsetY, paint);
                }
                if (AppState.sizeLevel > 63) {
                    src.top = y - miniCtrlRects[2].top;
                    src.bottom = y - miniCtrlRects[2].bottom;
                    canvas.clipRect(src, Region.Op.REPLACE);
                    offsetY = (miniCtrlBitmap.getHeight() >> 1)
                            + (miniCtrlBitmap.getHeight() >> 2);
                    if (miniCtrlStates[2]) {
                        offsetY += (miniCtrlBitmap.getHeight() >> 3);
                    }
                    canvas.drawBitmap(miniCtrlBitmap, src.left, src.top
                            - offsetY, paint);
                }
                break;
            case 3:
                if (miniCtrlStates != null) {
                    miniCtrlStates[3] = false;
                }
                break;
        }
    }
    
    /**
     * Clears any hold state and removes pending posts of this runnable, which also drops a
     * scheduled trail redraw; holdKey is cleared in every case.
     */
    public final void endHold() {
        if (this.inputState.isMuted || holdCount > 0 || holdPending) {
            holdCount = 0;
            this.inputState.isMuted = false;
            holdPending = false;
            removeCallbacks(this);
        }
        holdKey = null;
    }
    
    protected KeyLayout getHoldKey() {
        return null;
    }
    
    /**
     * Loads or drops the shared AudioManager and Vibrator according to the settings; a null one
     * keeps startMedia from setting its flag. Volume is keyWav times 0.05, so 10 gives 0.5, and
     * vibration lasts vibrate times 10 ms, so 3 gives 30 ms.
     */
    protected final void initMedia() {
        if (ImeSettings.keyWav > 0) {
            if (audioManager == null) {
                audioManager = (AudioManager) this.getContext()
                        .getSystemService(Context.AUDIO_SERVICE);
                audioManager.loadSoundEffects();
            }
            soundVolume = ImeSettings.keyWav * 0.05f;
        } else {
            audioManager = null;
        }
        if (ImeSettings.vibrate > 0) {
            if (vibrator == null) {
                vibrator = (Vibrator) this.getContext().getSystemService(
                        Context.VIBRATOR_SERVICE);
            }
            if (ImeSettings.vibrate == 0) {
                vibrateDuration = 0;
            } else {
                vibrateDuration = ImeSettings.vibrate * 10;
            }
        } else {
            vibrator = null;
            vibrateDuration = 0;
        }
    }
    
    /**
     * Builds the three control rects in the form drawMiniCtrl expects, each top one eighth of the
     * bitmap height above its bottom in value, so height() is negative. Mode 1 places the strip 20
     * scaled pixels from the right edge and mode 2 20 from the left. The rows sit near mid-screen,
     * at screenHeight minus miniCtrlSize, and at miniCtrlSize, each shifted by offsetY.
     */
    protected final void initMiniCtrl() {
        // The pressed flags are reset even when the controls are off, so a later enable starts
        // unpressed.
        if (miniCtrlStates != null) {
            miniCtrlStates[2] = miniCtrlStates[1] = miniCtrlStates[0] = false;
        }
        if (AppState.miniCtrlMode <= 0) {
            return;
        }
        if (miniCtrlRects == null) {
            miniCtrlRects = new Rect[3];
            miniCtrlRects[0] = new Rect();
            miniCtrlRects[1] = new Rect();
            miniCtrlRects[2] = new Rect();
        }
        if (miniCtrlBitmap == null) {
            // The states array is created together with the bitmap, so drawMiniCtrl's null check
            // on it also guards the bitmap.
            miniCtrlStates = new boolean[4];
            miniCtrlBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.minictrl);
        }
        switch (AppState.miniCtrlMode) {
            case 1:
                miniCtrlRects[0].right = AppState.screenWidth
                        - (int) (AppState.scale * 20.0f);
                miniCtrlRects[0].left = miniCtrlRects[0].right
                        - miniCtrlBitmap.getWidth();
                break;
            case 2:
                miniCtrlRects[0].left = (int) (AppState.scale * 20.0f);
                miniCtrlRects[0].right = miniCtrlRects[0].left
                        + miniCtrlBitmap.getWidth();
                break;
        }
        miniCtrlRects[0].bottom = (AppState.screenHeight >> 1)
                - (miniCtrlBitmap.getHeight() >> 4) + AppState.offsetY;
        miniCtrlRects[0].top = miniCtrlRects[0].bottom
                + (miniCtrlBitmap.getHeight() >> 3);
        // set copies the left and right computed above; only the vertical position differs between
        // controls.
        miniCtrlRects[1].set(miniCtrlRects[0]);
        miniCtrlRects[1].top = AppState.screenHeight
                - AppState.miniCtrlSize + AppState.offsetY;
        // Adding rect 0's negative height puts the bottom one eighth below the top in value, the
        // same as rect 0.
        miniCtrlRects[1].bottom = miniCtrlRects[1].top
                + miniCtrlRects[0].height();
        miniCtrlRects[2].set(miniCtrlRects[0]);
        miniCtrlRects[2].bottom = AppState.miniCtrlSize + AppState.offsetY;
        miniCtrlRects[2].top = miniCtrlRects[2].bottom
                - miniCtrlRects[0].height();
    }
    
    public final boolean isCandShowing() {
        return this.candPanelShown || this.candViewShown;
    }
    
    /**
     * True only while firstLoad is set; release() sets it again.
     */
    public final boolean isListNeedStick() {
        return this.subList != null && this.subList.canScroll()
                && this.firstLoad;
    }
    
    /**
     * Advances the sublist fling one step per call after a completed press and release; a caller
     * can keep polling while it returns true.
     */
    public final boolean needScroll() {
        if (this.gestureState == 3 && this.subList != null
                && this.subList.needScroll()) {
            this.subList.stepFling();
            return true;
        }
        return false;
    }
    
    public final boolean needScrollBack() {
        if (this.gestureState == 3 && this.subList != null
                && this.subList.needScrollBack()) {
            this.subList.scrollBack();
            return true;
        }
        return false;
    }
    
    public final boolean needStickScrollBar() {
        return this.gestureState == 3 && this.subList != null ? this.subList
                .needStickScrollBar() : false;
    }
    
    /**
     * viewType 1 gets the two-pointer handler; every other type uses the base TouchTracker.
     */
    protected final void onInitPointerHandler() {
        if (this.viewType == 1) {
            this.pointerHandler = new TwoPointerTouchHandler();
        } else {
            this.pointerHandler = new TouchTracker();
        }
    }
    
    protected void onRelease() {
    }
    
    /**
     * Consumes the one-shot flags that startMedia sets, so each key gives at most one sound and
     * one vibration. The effect ids are AudioManager's key-press effects: standard by default,
     * with delete, spacebar and return for the listed low codes of keys whose code has the 983040
     * high bits.
     */
    protected final void playMedia() {
        if (playSound) {
            playSound = false;
            int soundType = 5;
            int keyType;
            if ((KeymapTouchHandler.keyState.code & 0xff0000) == 983040) {
                keyType = KeymapTouchHandler.keyState.code & 0xffff;
                switch (keyType) {
                    case 36:
                    case 37:
                        soundType = 7;
                        break;
                    case 38:
                        soundType = 6;
                        break;
                    case 39:
                        soundType = 8;
                        break;
                }
            }
            audioManager.playSoundEffect(soundType, soundVolume);
        }
        if (vibrate) {
            vibrate = false;
            vibrator.vibrate(vibrateDuration);
        }
    }
    
    /**
     * Also clears the static trail and hold state, which every instance shares, then lets the
     * subclass clean up through onRelease.
     */
    public final void release() {
        this.active = false;
        trailSize = 0;
        trailFade = 0;
        redrawPending = false;
        holdPending = false;
        holdCount = 0;
        holdKey = null;
        this.firstLoad = true;
        this.gestureState = 0;
        onRelease();
    }
    
    public final void resetSubList() {
        if (this.subList != null) {
            this.subList.reset();
        }
    }
    
    /**
     * Handles each pending job in turn: a delayed trail redraw, the hold menu, the candidate
     * segment hint for a focus-icon hold, and finally held-key work for the owning view while
     * inputState.isMuted marks a live hold.
     */
    @Override
    public final void run() {
        if (redrawPending) {
            redrawPending = false;
            postInvalidate();
        }
        if (holdPending) {
            holdPending = false;
            if (this.editor != null) {
                this.editor.showMenu();
            }
        }
        if (holdCount > 0) {
            if (holdCount == getFocusIcon()) {
                AppState.needRefresh = true;
                if (this instanceof CandidateView) {
                    int param = ((CandidateView) this).candler.getPressedSegment();
                    ((CandidateView) this).candler.clearPressed();
                    // Only pressed segments 1 and 2 show a hint; each sends its own event and then
                    // opens the keymap popup over the candidate view.
                    if (param == 1 || param == 2) {
                        ((CandidateView) this).candler
                                .showSegmentHint(param);
                        if (param == 1) {
                            AppState.sendByteEvent(
                                    (byte) 4,
                                    (byte) 3,
                                    (byte) 2);
                        } else {
                            AppState.sendByteEvent((byte) 4, 
                                    (byte) 3, (byte) 3);
                        }
                        AppState.keymapPopup
                                .setPopupHandler((byte) 1);
                        PopupDialog dialog = (PopupDialog) AppState.keymapPopup.handler;
                        AppState.keymapPopup
                                .show(this.inputController.imeService.candidateView);
                    }
                }
            }
            holdCount = 0;
        }
        // Hold ticks act only in the view that armed the hold, and only while the mute flag set by
        // startHold is still on.
        if (touchOwner == this.viewType && this.inputState.isMuted) {
            // A sublist hold with no composing text sends an event and runs action 117 instead of
            // any key logic.
            if (this.holdFromSubList) {
                this.holdFromSubList = false;
                if (!this.textState.hasComposing()) {
                    AppState.sendByteEvent((byte) 9, (byte) 3, (byte) 0);
                    this.inputState.isMuted = false;

                    this.inputController.handleAction(117);

                    return;
                }
            }
            KeyLayout key = getHoldKey();
            if (key == null) {
                this.inputState.isMuted = false;
            } else if (key == holdKey
                    && KeymapTouchHandler.keyState.mode == 2) {
                boolean lock;
                // The key with typeValue 983076 repeats deleteBack every 63 ms, deleting
                // repeatCount>>3 characters per tick: startHold sets the count to 8, so it deletes
                // 1 for counts 8 to 15 and 2 for 16 to 23, reaching the cap of 8 at count 64.
                // While stateFlags[4] is set the count stops growing and update() runs after each
                // tick.
                if (key.typeValue == 983076) {
                    if (AppState.autoCommit
                            && !AppState.stateFlags[4]) {
                        this.inputController.commitComposing();
                    }
                    KeymapTouchHandler.keyState.reset();
                    // repeat faster the longer the key is held, up to 8 per tick
                    int repeat = repeatCount >> 3;
                    if (repeat > 8) {
                        repeat = 8;
                    }
                    lock = AppState.stateFlags[4];
                    for (int i = 0; i < repeat; i++) {
                        this.inputController.deleteBack();
                    }
                    if (lock) {
                        this.inputController.update();
                    } else {
                        repeatCount++;
                    }
                    postDelayed(this, 63);
                    return;
                }
                // Other held keys fire once. Code 983162 shows the key label in the hint bar;
                // codes with the 983040 high bits and plain codes from 1 to 65535 are queued on
                // keySender and applied by update(); any other key goes through collectCodes.
                int keyCode = key.actionCode;
                if (keyCode == 983162) {
                    this.inputState.isMuted = false;
                    this.inputController.hideHint();
                    AppState.pendingRect = new Rect(key.bounds);
                    char[] chs = key.label.toCharArray();
                    this.inputController.updateHintBar(chs, false, false);
                } else if ((keyCode & 0xff0000) == 983040) {
                    this.inputState.isMuted = false;
                    KeymapTouchHandler.keyState.reset();
                    KeymapTouchHandler.keySender.code = keyCode;
                    AppState.needRefresh = true;
                    this.inputController.update();
                } else if (keyCode > 0 && keyCode <= 65535) {
                    this.inputController.finishMultiTap();
                    this.inputState.isMuted = false;
                    KeymapTouchHandler.keyState.reset();
                    KeymapTouchHandler.keySender.code = keyCode;
                    AppState.needRefresh = true;
                    this.inputController.update();
                } else {
                    this.inputState.isMuted = false;
                    this.inputController.hideHint();
                    lock = !AppState.stateFlags[4];
                    if (lock) {
                        // If slots 15 and 17 sum above 1, the array goes to the hint bar.
                        // Otherwise, when slot 16 is positive, the char in slot 0 is committed and
                        // the hint bar is cleared.
                        char[] chs = key.collectCodes(this.textState.inputType != 34);
                        if (chs[15] + chs[17] > 1) {
                            AppState.pendingRect = new Rect(key.bounds);
                            this.inputController.updateHintBar(chs, true, false);
                        } else if (chs[16] > 0) {
                            this.inputController
                                    .commitText(String.valueOf(chs[0]));
                            this.inputController.updateHintBar(null, true, true);
                            AppState.needRefresh = true;
                        }
                    }
                }
            } else {
                this.inputState.isMuted = false;
            }
        }
    }
    
    public final void setFirstLoad(boolean value) {
        this.firstLoad = value;
    }
    
    public final void setNeedStickScrollBar(boolean val) {
        if (this.subList != null) {
            this.subList.setNeedStickScrollBar(val);
        }
    }
    
    /**
     * Keeps hasSubList in step with the reference.
     */
    public final void setSublist(CandidateView2 sublist) {
        this.subList = sublist;
        this.hasSubList = sublist != null;
    }
    
    /**
     * Arms a long press, with a default delay of 450 ms, for four cases: keys with the 983040 high
     * bits; the repeating key (typeValue 983076, with a 500 ms delay and repeatCount 8); any other
     * key in mode 2 with nothing composing; or, with no key, a pending sublist item whose list
     * uses fixed tags. Otherwise holdKey is cleared.
     */
    protected final void startHold(KeyLayout key) {
        this.holdFromSubList = false;
        boolean isSymFocueShouldShow = false;
        int delay = 450;
        if (key != null) {
            if ((key.actionCode & 0xff0000) == 983040) {
                isSymFocueShouldShow = true;
            } else if (key.typeValue == 983076) {
                isSymFocueShouldShow = true;
                delay = 500;
                repeatCount = 8;
            } else if (!this.textState.hasComposing()
                    && KeymapTouchHandler.keyState.mode == 2) {
                isSymFocueShouldShow = true;
            }
        } else if (!this.textState.hasComposing() && this.subList != null
                && this.subList.getPendingIndex() >= 0) {
            if (this.subList.usesFixedTags()) {
                this.holdFromSubList = true;
                isSymFocueShouldShow = true;
            }
        }
        if (isSymFocueShouldShow) {
            touchOwner = this.viewType;
            holdKey = key;
            // run() checks this flag, so clearing it through endHold or a hold tick stops the
            // hold.
            this.inputState.isMuted = true;
            postDelayed(this, delay);
            this.inputState.isLocked = false;
        } else {
            holdKey = null;
        }
    }
    
    /**
     * Only records whether to play a sound and vibrate, and playMedia performs them. A key code of
     * 0, a setting of 0, or a null manager leaves the flag off.
     */
    protected final void startMedia(int keyCode) {
        vibrate = ImeSettings.vibrate > 0 && vibrator != null && keyCode != 0;
        playSound = ImeSettings.keyWav > 0 && audioManager != null
                && keyCode != 0;
    }
}
