/*
 * Draws a timed hint animation on a popup overlay: a remote-control image beside key images that
 * fade in, swap and fade out, in one of two sequences chosen by mode. setup decodes the shared
 * static bitmaps and must run before onShown, which reads their dimensions to scale the margins,
 * size and place every image, and compute the per-frame alpha steps. onDraw then asks
 * updateFrameState for the current step, draws one frame of it, adds 40 to that step's counter and
 * schedules the next frame 40 ms later. Steps therefore advance by frames drawn, not by wall-clock
 * time. When the last counter passes its limit the view posts itself, run dismisses the keymap
 * popup, and onHidden drops the bitmaps and lifts PopupController.suppressed.
 */
package com.baidu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.baidu.input.ime.PopupController;
import com.baidu.input.ime.editor.KeymapPopupView;
import com.baidu.input.pub.AppState;
import com.baidu.input_baidutv.R;

/**
 * Animated overlay that hints at the remote's backspace keys (mode 0) or menu keys.
 */
public class TvHintView extends PopupOverlay implements Runnable {
    // core drawing paint object
    protected Paint paint;

    // top-left corner of the controller image
    protected float controllerX = 0;
    protected float controllerY = 0;

    // top-left corners of the key images
    protected float backspaceX = 0;
    protected float backspaceY = 0;
    protected float menuX = 0;
    protected float menuY = 0;
    protected float deleteX = 0;
    protected float deleteY = 0;
    // alpha change per 40 ms frame
    protected float bottomFadeStep = 0;
    // alpha change per 40 ms frame
    protected float topFadeStep = 0;
    // alpha change per 40 ms frame
    protected float fadeOutStep = 0;
    // alpha change per 40 ms frame
    protected float fadeInStep = 0;
    // 0 shows the backspace hint, otherwise the menu hint
    protected byte mode = 0;
    // elapsed milliseconds of each animation step
    protected int controllerTicks = 0;
    protected int deletingTicks = 0;
    protected int deleted1stTicks = 0;
    protected int menuTicks = 0;
    protected int menuDeletingTicks = 0;
    protected int menuDeleted1stTicks = 0;
    protected int menuStartTicks = 0;
    protected int menuStartFadeTicks = 0;
    protected int menuFocusTicks = 0;
    protected int deleting2ndTicks = 0;
    protected int deleted2ndTicks = 0;
    protected int menuDeleted2ndTicks = 0;
    protected int menuFocusFadeTicks = 0;
    protected int deleteStartTicks = 0;
    protected int deletingStepTicks = 0;
    protected int deleting1stTicks = 0;
    protected int deleted1stStepTicks = 0;
    protected int deleted2ndStepTicks = 0;
    protected int deleteStepTicks = 0;
    // target rectangles of the images
    protected RectF backspaceRect = null;
    /**
     * Filled by onDraw, not onShown: controllerRect in step 1, the other two in step 2 or 5. In
     * the non-zero mode backspaceRect holds the menu key's bounds.
     */
    protected RectF controllerRect = null;
    protected RectF deleteRect = null;
    // current frame step, its value depends on frame refresh schedule
    protected byte frameState = 1;
    // scaled sizes of the images
    private int controllerHeight = 0;
    /**
     * Derived in onShown from the keyboard height and the backspace controller bitmap's aspect
     * ratio, truncated through a short cast.
     */
    private int controllerWidth = 0;
    private int backspaceHeight = 0;
    private int backspaceWidth = 0;
    private int menuHeight = 0;
    private int menuWidth = 0;
    private int deleteHeight = 0;
    private int deleteWidth = 0;

    /**
     * Only hands the parent popup to the superclass; bitmaps, sizes and rects stay unset until
     * setup and onShown run, and onDraw needs both.
     */
    public TvHintView(KeymapPopupView parent) {
        super(parent);
    }

    /**
     * Returns 0 for any width, since the hint draws at absolute screen coordinates computed in
     * onShown.
     */
    @Override
    protected int measureHeight(int wsize) {
        return 0;
    }

    /**
     * Checks the step counters in a fixed order and takes the first one still at or below its
     * limit. A counter only grows while its own step is drawn, so a step lasts limit/40 + 1
     * frames: a limit of 500 gives 13 frames (counter 0 to 480, then 520 fails). Mode 0 runs steps
     * 1, 2, 3, 10, 15, 11, 13, 12, 14, 9 and any other mode runs 1, 5, 6, 16, 17, 18, 19, 20, 9,
     * so reordering branches changes the sequence.
     */
    private final void updateFrameState() {
        if (mode == 0) {
            if (controllerTicks <= 500) {
                frameState = 1;
            } else if (deletingTicks <= 1500) {
                frameState = 2;
            } else if (deleted1stTicks <= 300) {
                frameState = 3;
            } else if (deleteStartTicks <= 500) {
                frameState = 10;
            } else if (deleteStepTicks <= 1000) {
                frameState = 15;
            } else if (deletingStepTicks <= 300) {
                frameState = 11;
            } else if (deleted1stStepTicks <= 1000) {
                frameState = 13;
            } else if (deleting1stTicks <= 300) {
                frameState = 12;
            } else if (deleted2ndStepTicks <= 1000) {
                frameState = 14;
            } else if (menuTicks <= 500) {
                frameState = 9;
            } else {
                // all steps done, close the hint
                popupView.post(this);
            }
        } else {
            if (controllerTicks <= 500) {
                frameState = 1;
            } else if (menuStartTicks <= 1500) {
                frameState = 5;
            } else if (menuStartFadeTicks <= 300) {
                frameState = 6;
            } else if (menuFocusTicks <= 500) {
                frameState = 16;
            } else if (menuDeleted2ndTicks <= 1000) {
                frameState = 17;
            } else if (deleting2ndTicks <= 300) {
                frameState = 18;
            } else if (menuFocusFadeTicks <= 300) {
                frameState = 19;
            } else if (deleted2ndTicks <= 1000) {
                frameState = 20;
            } else if (menuTicks <= 1500) {
                // Step 9 is held for 1500 ms here, although the fade reaches zero after about 500
                // ms, so the remaining frames draw fully transparent images.
                frameState = 9;
            } else {
                popupView.post(this);
            }
        }
    }

    /**
     * Wraps the bitmap in a new BitmapDrawable on each call, truncates the float bounds to whole
     * pixels and passes alpha as an int, so callers keep alpha within 0..255 by clamping. A null
     * bitmap, such as one released by onHidden, is skipped without drawing.
     */
    protected void drawBitmap(Canvas canvas, RectF bounds, Bitmap image, float alpha) {
        if (image != null) {
            Drawable dra = new BitmapDrawable(image);
            dra.setBounds((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds
                    .bottom);
            dra.setAlpha((int) alpha);
            dra.draw(canvas);
        }
    }

    /**
     * Nothing to lay out here; all geometry is computed in onShown and the rects are filled in
     * onDraw.
     */
    @Override
    protected void prepareLayout() {
    }

    /**
     * Decodes each hint bitmap into its static field only if that field is still null, so a
     * repeated setup or another instance reuses what is already loaded. Opening the raw resource
     * fills value with the backspace image's own density, the fallback target density.
     */
    @Override
    protected void setup() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        TypedValue value = new TypedValue();
        imeService.getResources().openRawResource(R.drawable.tvhint_backspace, value);
        // With the resource's own density as the target, bitmaps are decoded unscaled. A screen
        // 1080 high decodes at 480, one 720 high at 320, and one 480 high keeps the resource
        // density.
        if (AppState.screenHeight >= 900) {
            options.inTargetDensity = 480;
        } else if (AppState.screenHeight >= 600) {
            options.inTargetDensity = 320;
        } else {
            options.inTargetDensity = value.density;
        }
        if (backspaceBitmap == null)
            backspaceBitmap = BitmapFactory.decodeResource(imeService.getResources(),
                    R.drawable.tvhint_backspace, options);
        if (backspaceControllerBitmap == null)
            backspaceControllerBitmap = BitmapFactory.decodeResource(imeService.getResources(),
                    R.drawable.tvhint_backspace_controller, options);
        if (menuBitmap == null)
            menuBitmap = BitmapFactory.decodeResource(imeService.getResources(),
                    R.drawable.tvhint_menu, options);
        if (menuControllerBitmap == null)
            menuControllerBitmap = BitmapFactory.decodeResource(imeService.getResources(),
                    R.drawable.tvhint_menu_controller, options);
        if (deleteStartBitmap == null)
            deleteStartBitmap = BitmapFactory.decodeResource(imeService.getResources(),
                    R.drawable.tvhint_delete_start, options);
        if (deleting1stBitmap == null)
            deleting1stBitmap = BitmapFactory.decodeResource(imeService.getResources(),
                    R.drawable.tvhint_deleting_1st, options);
        if (deleted1stBitmap == null)
            deleted1stBitmap = BitmapFactory.decodeResource(imeService.getResources(),
                    R.drawable.tvhint_deleted_1st, options);
        if (deleting2ndBitmap == null)
            deleting2ndBitmap = BitmapFactory.decodeResource(imeService.getResources(),
                    R.drawable.tvhint_deleting_2nd, options);
        if (deleted2ndBitmap == null)
            deleted2ndBitmap = BitmapFactory.decodeResource(imeService.getResources(),
                    R.drawable.tvhint_deleted_2nd, options);
        if (controllerBitmap == null)
            controllerBitmap = BitmapFactory.decodeResource(imeService.getResources(),
                    R.drawable.tvhint_controller, options);
        if (menuStartBitmap == null)
            menuStartBitmap = BitmapFactory.decodeResource(imeService.getResources(),
                    R.drawable.tvhint_menu_start, options);
        if (menuFocusBitmap == null)
            menuFocusBitmap = BitmapFactory.decodeResource(imeService.getResources(),
                    R.drawable.tvhint_menu_focus, options);
        paint = new Paint();
    }

    /**
     * Records the show time used by onTouchDown, then derives all geometry from the screen size,
     * AppState.scale and the keyboard height. It depends on the bitmaps decoded in setup being
     * present.
     */
    @Override
    protected void onShown() {
        lastShownTime = System.currentTimeMillis();
        // screen size relative to 1280x720
        scaleY = (float) AppState.screenWidth / (float) 1280;
        scaleX = (float) AppState.screenHeight / (float) 720;
        // The two factors combine the screen ratios with AppState.scale; a 1920x1080 screen gives
        // 1.5 for both before that factor is applied.
        float widthScale = scaleY * AppState.scale;
        float heightScale = scaleX * AppState.scale;
        // scale the margins
        paddingStart = (short) (paddingStart * heightScale);
        edgeOffset = (short) (edgeOffset * widthScale);
        bottomGap = (short) (bottomGap * heightScale);
        gapA = (short) (gapA * heightScale);
        gapB = (short) (gapB * heightScale);
        gapC = (short) (gapC * heightScale);
        // image sizes follow the controller height
        float logoRadio = (float) backspaceControllerBitmap.getWidth() / (float) backspaceControllerBitmap.getHeight();
        // A keyboard height of 60 with paddingStart 20 gives a controller 40 high (as TvHintView2
        // sizes its remote). If paddingStart reaches keyboardHeight, the height is zero or less.
        controllerHeight = (short) (AppState.keyboardHeight - paddingStart);
        // controllerWidth keeps the backspace controller image's aspect ratio: a 60x40 bitmap with
        // controllerHeight 40 gives a width of 60.
        controllerWidth = (short) (logoRadio * controllerHeight);
        // scale1 and scale2 map that bitmap to the controller's drawn size, and applying them to
        // the key images keeps their size relative to the controller: a 40-high bitmap drawn 80
        // high gives scale1 2, so a 30-high key image becomes 60.
        float scale1 = (float) controllerHeight / backspaceControllerBitmap.getHeight();
        float scale2 = (float) controllerWidth / backspaceControllerBitmap.getWidth();
        backspaceHeight = (short) (backspaceBitmap.getHeight() * scale1);
        backspaceWidth = (short) (backspaceBitmap.getWidth() * scale2);
        menuHeight = (short) (menuBitmap.getHeight() * scale1);
        menuWidth = (short) (menuBitmap.getWidth() * scale2);
        deleteHeight = (short) (deleteStartBitmap.getHeight() * scale1);
        deleteWidth = (short) (deleteStartBitmap.getWidth() * scale2);
        // The controller sits edgeOffset in from the right screen edge, with its bottom bottomGap
        // above the screen bottom.
        controllerX = AppState.screenWidth - edgeOffset - controllerWidth;
        controllerY = AppState.screenHeight - (controllerHeight + bottomGap);
        // Each key image is centred horizontally on the controller by shifting it left by half the
        // width difference: controllerWidth 40 and backspaceWidth 60 put backspaceX 10 left of
        // controllerX. A key narrower than the controller gives a negative difference, so the
        // arithmetic shift moves it right instead.
        backspaceX = controllerX - ((backspaceWidth - controllerWidth) >> 1);
        backspaceY = AppState.screenHeight - (backspaceHeight + gapA);
        menuX = controllerX - ((menuWidth - controllerWidth) >> 1);
        menuY = AppState.screenHeight - (menuHeight + gapB);
        deleteX = controllerX - ((deleteWidth - controllerWidth) >> 1);
        deleteY = AppState.screenHeight - (deleteHeight + gapC);
        // alpha steps for the animation durations
        bottomAlpha = 0;
        // Both alphas start at 0 so that steps 1, 2 and 5 fade their images in from transparent.
        topAlpha = 0;
        // Per-frame steps for 255 alpha: over 500 ms that is 20.4 per 40 ms frame, over 1500 ms
        // 6.8, and over 300 ms 34.
        bottomFadeStep = computeFadeStep(0, 255, 500);
        topFadeStep = computeFadeStep(0, 255, 1500);
        fadeOutStep = computeFadeStep(0, 255, 500);
        fadeInStep = computeFadeStep(0, 255, 300);
        // target rectangles
        backspaceRect = new RectF();
        // Allocated empty here, filled by onDraw and dropped again by onHidden.
        controllerRect = new RectF();
        deleteRect = new RectF();
    }

    /**
     * Nulls the static bitmap fields listed here so the next setup decodes them again, and drops
     * the rects, which onShown recreates.
     */
    @Override
    protected void onHidden() {
        backspaceBitmap = null;
        backspaceControllerBitmap = null;
        menuBitmap = null;
        menuControllerBitmap = null;
        deleteStartBitmap = null;
        deleting1stBitmap = null;
        deleted1stBitmap = null;
        deleting2ndBitmap = null;
        deleted2ndBitmap = null;
        controllerBitmap = null;
        backspaceRect = null;
        controllerRect = null;
        deleteRect = null;
        // the hint is closed, lift the suppression
        PopupController.suppressed = false;
    }

    /**
     * Gives the alpha change per 40 ms frame needed to go from 'from' to 'to' in 'time' ms: (0,
     * 255, 300) gives 255 / 7.5 = 34. A time of 0 divides by zero in float and yields infinity
     * rather than throwing.
     */
    protected float computeFadeStep(int from, int to, int time) {
        return ((float) to - from) / (time / 40.0F);
    }

    /**
     * Touch-downs within 1000 ms of the lastShownTime set in onShown are ignored; any later one
     * dismisses the keymap popup at once.
     */
    @Override
    protected void onTouchDown(int x, int y) {
        touchTime = System.currentTimeMillis();
        if (touchTime - lastShownTime > 1000) {
            AppState.keymapPopup.dismiss();
        }
    }

    @Override
    protected void onTouchMove(int x, int y) {
    }

    @Override
    protected void onTouchUp(int x, int y) {
    }

    /**
     * Reached through popupView.post from updateFrameState once the last step has finished.
     */
    @Override
    public void run() {
        AppState.keymapPopup.dismiss();
    }

    /**
     * Each call draws one frame of the chosen step and requests the next one 40 ms later. The
     * animation therefore advances only while redraws keep coming, and a slower real frame rate
     * stretches it, because time is counted per frame.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        updateFrameState();
        switch (frameState) {
            case 1:
                drawControllerFade(canvas);
                break;
            // Step 2 of mode 0 fixes the backspace and delete rects and fades both key images in
            // over about 1500 ms. The backspace controller stays at bottomAlpha, which step 1 has
            // raised to 255 (13 frames of 20.4, clamped).
            case 2:
                backspaceRect.set(backspaceX, backspaceY, backspaceX + backspaceWidth,
                        backspaceY + backspaceHeight);
                deleteRect.set(deleteX, deleteY, deleteX + deleteWidth,
                        deleteY + deleteHeight);
                drawBitmap(canvas, controllerRect, backspaceControllerBitmap, bottomAlpha);
                drawBitmap(canvas, backspaceRect, backspaceBitmap, topAlpha);
                drawBitmap(canvas, deleteRect, deleteStartBitmap, topAlpha);
                deletingTicks += 40;
                topAlpha += topFadeStep;
                topAlpha = topAlpha > 255 ? 255 : topAlpha;
                break;
            // Holds the step 2 frame for about 300 ms without changing any alpha.
            case 3:
                drawBitmap(canvas, controllerRect, backspaceControllerBitmap, bottomAlpha);
                drawBitmap(canvas, backspaceRect, backspaceBitmap, topAlpha);
                drawBitmap(canvas, deleteRect, deleteStartBitmap, topAlpha);
                deleted1stTicks += 40;
                break;
            case 4:
                float tAlpha = (topAlpha < bottomAlpha) ? topAlpha : bottomAlpha;
                topAlpha = bottomAlpha = tAlpha;
                drawBitmap(canvas, controllerRect, controllerBitmap, bottomAlpha);
                drawBitmap(canvas, controllerRect, menuControllerBitmap,
                        255 - bottomAlpha < 0 ? 0 : 255 - bottomAlpha);
                drawBitmap(canvas, deleteRect, deleted2ndBitmap, topAlpha);
                drawBitmap(canvas, backspaceRect, backspaceBitmap, topAlpha);
                menuDeletingTicks += 40;
                topAlpha -= fadeOutStep;
                bottomAlpha -= fadeOutStep;
                topAlpha = topAlpha < 0 ? 0 : topAlpha;
                bottomAlpha = bottomAlpha < 0 ? 0 : bottomAlpha;
                break;
            // Step 5 follows step 1 directly in the menu sequence, so it places the rects itself
            // and puts the menu key in backspaceRect. On its first frame bottomAlpha is forced to
            // 255, then the menu key and menu-start images fade in over about 1500 ms.
            case 5:
                deleteRect.set(deleteX, deleteY, deleteX + deleteWidth,
                        deleteY + deleteHeight);
                backspaceRect.set(menuX, menuY, menuX + menuWidth,
                        menuY + menuHeight);
                if (menuStartTicks == 0) bottomAlpha = 255;
                drawBitmap(canvas, controllerRect, menuControllerBitmap, bottomAlpha);
                drawBitmap(canvas, backspaceRect, menuBitmap, topAlpha);
                drawBitmap(canvas, deleteRect, menuStartBitmap, topAlpha);
                menuStartTicks += 40;
                topAlpha += topFadeStep;
                topAlpha = topAlpha > 255 ? 255 : topAlpha;
                break;
            // Holds the step 5 frame for about 300 ms without changing any alpha.
            case 6:
                drawBitmap(canvas, controllerRect, menuControllerBitmap, bottomAlpha);
                drawBitmap(canvas, backspaceRect, menuBitmap, topAlpha);
                drawBitmap(canvas, deleteRect, menuStartBitmap, topAlpha);
                menuStartFadeTicks += 40;
                break;
            case 7:
                float fAlpha = (topAlpha < bottomAlpha) ? topAlpha : bottomAlpha;
                topAlpha = bottomAlpha = fAlpha;
                drawBitmap(canvas, controllerRect, menuControllerBitmap, bottomAlpha);
                drawBitmap(canvas, backspaceRect, menuBitmap, topAlpha);
                drawBitmap(canvas, deleteRect, menuFocusBitmap, topAlpha);
                menuTicks += 40;
                topAlpha -= fadeOutStep;
                bottomAlpha -= fadeOutStep;
                topAlpha = topAlpha < 0 ? 0 : topAlpha;
                bottomAlpha = bottomAlpha < 0 ? 0 : bottomAlpha;
                break;
            case 8:
                drawBitmap(canvas, controllerRect, controllerBitmap, bottomAlpha);
                drawBitmap(canvas, controllerRect, backspaceControllerBitmap,
                        255 - bottomAlpha < 0 ? 0 : 255 - bottomAlpha);
                drawBitmap(canvas, backspaceRect, menuBitmap, topAlpha);
                drawBitmap(canvas, deleteRect, menuFocusBitmap, topAlpha);
                menuDeleted1stTicks += 40;
                topAlpha -= fadeOutStep;
                bottomAlpha -= fadeOutStep;
                topAlpha = topAlpha < 0 ? 0 : topAlpha;
                bottomAlpha = bottomAlpha < 0 ? 0 : bottomAlpha;
                break;
            // Final fade shared by both modes; drawMenuFade picks the key images by mode.
            case 9:
                drawMenuFade(canvas);
                break;
            // Crossfades from the backspace controller to the plain controller: bottomAlpha drops
            // by 20.4 per frame, 255 to 0 in 13 frames, while the plain one is drawn at 255 minus
            // it. The key images stay opaque, and topAlpha is lowered alongside without being
            // drawn here.
            case 10:
                drawBitmap(canvas, controllerRect, controllerBitmap,
                        255 - bottomAlpha < 0 ? 0 : 255 - bottomAlpha);
                drawBitmap(canvas, controllerRect, backspaceControllerBitmap, bottomAlpha);
                drawBitmap(canvas, backspaceRect, backspaceBitmap, 255);
                drawBitmap(canvas, deleteRect, deleteStartBitmap, 255);
                deleteStartTicks += 40;
                topAlpha -= fadeOutStep;
                bottomAlpha -= fadeOutStep;
                topAlpha = topAlpha < 0 ? 0 : topAlpha;
                bottomAlpha = bottomAlpha < 0 ? 0 : bottomAlpha;
                break;
            // Both alphas are reset to 255 at the start of every frame, so this step draws the
            // backspace controller and the deleting1st image opaque and the images given 255 minus
            // an alpha at 0. The additions only clamp back to 255.
            case 11:
                topAlpha = 255;
                bottomAlpha = 255;
                drawBitmap(canvas, controllerRect, backspaceControllerBitmap, bottomAlpha);
                drawBitmap(canvas, controllerRect, controllerBitmap,
                        255 - bottomAlpha < 0 ? 0 : 255 - bottomAlpha);
                drawBitmap(canvas, backspaceRect, backspaceBitmap, 255);
                drawBitmap(canvas, deleteRect, deleting1stBitmap, topAlpha);
                drawBitmap(canvas, deleteRect, deleteStartBitmap,
                        255 - topAlpha < 0 ? 0 : 255 - topAlpha);
                deletingStepTicks += 40;
                topAlpha += fadeInStep;
                bottomAlpha += fadeInStep;
                topAlpha = topAlpha > 255 ? 255 : topAlpha;
                bottomAlpha = bottomAlpha > 255 ? 255 : bottomAlpha;
                break;
            // Enters with both alphas at 255 from step 11, so deleting2nd and the backspace
            // controller draw opaque, while deleted1st and the plain controller draw at 0,
            // throughout the step.
            case 12:
                drawBitmap(canvas, controllerRect, backspaceControllerBitmap, bottomAlpha);
                drawBitmap(canvas, controllerRect, controllerBitmap,
                        255 - bottomAlpha < 0 ? 0 : 255 - bottomAlpha);
                drawBitmap(canvas, backspaceRect, backspaceBitmap, 255);
                drawBitmap(canvas, deleteRect, deleting2ndBitmap, topAlpha);
                drawBitmap(canvas, deleteRect, deleted1stBitmap,
                        255 - topAlpha < 0 ? 0 : 255 - topAlpha);
                deleting1stTicks += 40;
                topAlpha += fadeInStep;
                bottomAlpha += fadeInStep;
                topAlpha = topAlpha > 255 ? 255 : topAlpha;
                bottomAlpha = bottomAlpha > 255 ? 255 : bottomAlpha;
                break;
            // Steps 13, 14 and 15 are fixed 1000 ms holds with everything at 255. They differ only
            // in the delete image shown: deleted1st, deleted2nd or delete start.
            case 13:
                drawBitmap(canvas, controllerRect, controllerBitmap, 255);
                drawBitmap(canvas, deleteRect, deleted1stBitmap, 255);
                drawBitmap(canvas, backspaceRect, backspaceBitmap, 255);
                deleted1stStepTicks += 40;
                break;
            case 14:
                drawBitmap(canvas, controllerRect, controllerBitmap, 255);
                drawBitmap(canvas, deleteRect, deleted2ndBitmap, 255);
                drawBitmap(canvas, backspaceRect, backspaceBitmap, 255);
                deleted2ndStepTicks += 40;
                break;
            case 15:
                drawBitmap(canvas, controllerRect, controllerBitmap, 255);
                drawBitmap(canvas, deleteRect, deleteStartBitmap, 255);
                drawBitmap(canvas, backspaceRect, backspaceBitmap, 255);
                deleteStepTicks += 40;
                break;
            // Crossfades the menu controller out to the plain controller over about 500 ms using
            // fadeOutStep; topAlpha is left unchanged.
            case 16:
                drawBitmap(canvas, controllerRect, menuControllerBitmap, bottomAlpha);
                drawBitmap(canvas, controllerRect, controllerBitmap,
                        255 - bottomAlpha < 0 ? 0 : 255 - bottomAlpha);
                drawBitmap(canvas, backspaceRect, menuBitmap, 255);
                drawBitmap(canvas, deleteRect, menuStartBitmap, 255);
                menuFocusTicks += 40;
                bottomAlpha -= fadeOutStep;
                bottomAlpha = bottomAlpha < 0 ? 0 : bottomAlpha;
                break;
            // Holds the plain controller with the menu key and menu-start image for about 1000 ms.
            case 17:
                drawBitmap(canvas, controllerRect, controllerBitmap, 255);
                drawBitmap(canvas, backspaceRect, menuBitmap, 255);
                drawBitmap(canvas, deleteRect, menuStartBitmap, 255);
                menuDeleted2ndTicks += 40;
                break;
            // Starts with bottomAlpha at 0 from step 16 and raises it by 34 per frame, bringing
            // the menu controller back over about 300 ms. topAlpha is still 255 from step 5, so
            // the menu-start image stays opaque and the menu-focus image draws at 0.
            case 18:
                drawBitmap(canvas, controllerRect, menuControllerBitmap, bottomAlpha);
                drawBitmap(canvas, controllerRect, controllerBitmap,
                        255 - bottomAlpha < 0 ? 0 : 255 - bottomAlpha);
                drawBitmap(canvas, backspaceRect, menuBitmap, 255);
                drawBitmap(canvas, deleteRect, menuStartBitmap, topAlpha);
                drawBitmap(canvas, deleteRect, menuFocusBitmap,
                        255 - topAlpha < 0 ? 0 : 255 - topAlpha);
                topAlpha += fadeInStep;
                bottomAlpha += fadeInStep;
                topAlpha = topAlpha > 255 ? 255 : topAlpha;
                bottomAlpha = bottomAlpha > 255 ? 255 : bottomAlpha;
                deleting2ndTicks += 40;
                break;
            // Fades the menu controller out again, lowering bottomAlpha by fadeInStep so it takes
            // about 300 ms, while the menu-focus image is shown fully.
            case 19:
                drawBitmap(canvas, controllerRect, menuControllerBitmap, bottomAlpha);
                drawBitmap(canvas, controllerRect, controllerBitmap,
                        255 - bottomAlpha < 0 ? 0 : 255 - bottomAlpha);
                drawBitmap(canvas, backspaceRect, menuBitmap, 255);
                drawBitmap(canvas, deleteRect, menuFocusBitmap, 255);
                bottomAlpha -= fadeInStep;
                bottomAlpha = bottomAlpha < 0 ? 0 : bottomAlpha;
                menuFocusFadeTicks += 40;
                break;
            // Shows the plain controller and the menu-focus image opaque for about 1000 ms and
            // holds both alphas at 255, so step 9's fade starts from fully opaque.
            case 20:
                drawBitmap(canvas, controllerRect, controllerBitmap, 255);
                drawBitmap(canvas, backspaceRect, menuBitmap, 255);
                drawBitmap(canvas, deleteRect, menuFocusBitmap, 255);
                deleted2ndTicks += 40;
                bottomAlpha = 255;
                topAlpha = 255;
                break;
            default:
                break;
        }
        // draw the next frame in 40 ms
        popupView.postInvalidateDelayed(40L);
    }

    /**
     * Step 1 for both modes places controllerRect, which every later step reuses, and fades in the
     * mode's controller image by 20.4 per frame, clamped at 255.
     */
    private final void drawControllerFade(Canvas canvas) {
        Bitmap fitControllerBitmap;
        fitControllerBitmap = (mode == 0) ? backspaceControllerBitmap : menuControllerBitmap;
        controllerRect.set(controllerX, controllerY, controllerX + controllerWidth,
                controllerY + controllerHeight);
        drawBitmap(canvas, controllerRect, fitControllerBitmap, bottomAlpha);
        controllerTicks += 40;
        bottomAlpha += bottomFadeStep;
        if (bottomAlpha > 255) bottomAlpha = 255;
    }

    /**
     * Step 9 draws the plain controller with the mode's final key images and lowers both alphas by
     * fadeOutStep, clamped at 0, so everything is transparent after 13 frames.
     */
    private final void drawMenuFade(Canvas canvas) {
        drawBitmap(canvas, controllerRect, controllerBitmap, bottomAlpha);
        if (mode == 0) {
            drawBitmap(canvas, backspaceRect, backspaceBitmap, topAlpha);
            drawBitmap(canvas, deleteRect, deleted2ndBitmap, topAlpha);
        } else {
            drawBitmap(canvas, backspaceRect, menuBitmap, topAlpha);
            drawBitmap(canvas, deleteRect, menuFocusBitmap, topAlpha);
        }
        menuTicks += 40;
        topAlpha -= fadeOutStep;
        bottomAlpha -= fadeOutStep;
        topAlpha = topAlpha < 0 ? 0 : topAlpha;
        bottomAlpha = bottomAlpha < 0 ? 0 : bottomAlpha;
    }

    /**
     * updateFrameState and drawControllerFade read mode on every frame, so changing it
     * mid-animation switches to the other sequence with the counters as they stand. Mode 0 also
     * sets the inherited hidden flag; other modes leave it unchanged.
     */
    public void setMode(byte mode) {
        this.mode = mode;
        if (this.mode == 0) {
            hidden = true;
        }
    }

    /**
     * Static, so these are shared by every instance until onHidden nulls them; setup fills only
     * the ones still null.
     */
    protected static Bitmap backspaceBitmap = null;
    protected static Bitmap backspaceControllerBitmap = null;
    protected static Bitmap menuBitmap = null;
    protected static Bitmap menuControllerBitmap = null;
    protected static Bitmap deleteStartBitmap = null;
    protected static Bitmap deleting1stBitmap = null;
    protected static Bitmap deleted1stBitmap = null;
    protected static Bitmap deleting2ndBitmap = null;
    protected static Bitmap deleted2ndBitmap = null;
    protected static Bitmap controllerBitmap = null;
    protected static Bitmap menuStartBitmap = null;
    protected static Bitmap menuFocusBitmap = null;
    // margins for a 1280x720 screen, scaled in onShown()
    public short paddingStart = 20;
    public short edgeOffset = 50;
    public short bottomGap = 0;

    /**
     * Distance from the screen bottom to the bottom of the backspace image; gapB and gapC do the
     * same for the menu and delete images.
     */
    public short gapA = 4;

    public short gapB = 4;
    public short gapC = 100;
    // alpha of the key images
    protected float topAlpha = 0;
    // alpha of the controller image
    protected float bottomAlpha = 0;
    // screen height relative to 720
    protected float scaleX = 1.0F;
    // screen width relative to 1280
    protected float scaleY = 1.0F;
    /**
     * Time of the latest touch-down, compared with lastShownTime to ignore touches during the
     * first second after showing.
     */
    protected long touchTime;
    protected long lastShownTime;
}
