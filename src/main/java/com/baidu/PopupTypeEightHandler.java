/*
 * Draws a centred popup with a loading icon, an info line and one confirm button, and handles taps
 * on that button. setup loads the bitmaps, scales sizes by AppState.scale and works out the
 * popup's size. onDraw recomputes the popup and button rectangles on every frame from the screen
 * size and scroll offset, and the touch handlers test against the button rectangle from the last
 * draw. The button stays inert in STATE_NORMAL until markHover is called. A release inside it
 * calls initHandWriting, sets flag 1924, resets the keyboard's handwriting and dismisses the
 * popup. onHidden drops every loaded resource, so setup must run again before the next draw.
 */
package com.baidu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;

import com.baidu.input.ime.editor.KeymapPopupView;
import com.baidu.input.pub.AppState;
import com.baidu.input_baidutv.R;

public class PopupTypeEightHandler extends PopupOverlay {

    // Touches are ignored in STATE_NORMAL until markHover() enables the button.
    private static final byte STATE_NORMAL = 1;
    /**
     * STATE_HOVER is the enabled, unpressed look, and STATE_PRESSED switches to the pressed patch.
     */
    private static final byte STATE_HOVER = 2;
    private static final byte STATE_PRESSED = 3;

    private Bitmap loadingBitmap;

    private byte state;

    private NinePatch pressedPatch3;
    private NinePatch normalPatch;

    private int buttonWidth;
    private int buttonHeight;
    private int buttonPadding3;
    private int textSize;
    private int textGap;
    private int popupWidth;
    private int popupHeight;
    private int iconGap;

    private Paint.FontMetrics fontMetrics;
    private Paint paint;

    private String confirmText;
    private String infoText;

    private Rect bounds2;
    private Rect buttonRect;

    public PopupTypeEightHandler(KeymapPopupView view) {
        super(view);
    }

    @Override
    protected int measureHeight(int windowHeight) {
        // Height is reported as 0; onDraw positions the popup from the screen metrics instead.
        return 0;
    }

    @Override
    protected void prepareLayout() {
    }

    @Override
    protected void setup() {
        Bitmap tempBitmap = BitmapFactory.decodeResource(
                imeService.getResources(), R.drawable.handwriting_loading);

        loadingBitmap = tempBitmap;

        tempBitmap = BitmapFactory.decodeResource(imeService.getResources(),
                R.drawable.voice_bottom_btn_pressed);
        // getNinePatchChunk returns null for a bitmap that is not a nine-patch, so both button
        // drawables must be nine-patch images.
        pressedPatch3 = new NinePatch(tempBitmap, tempBitmap.getNinePatchChunk(), null);

        tempBitmap = BitmapFactory.decodeResource(imeService.getResources(),
                R.drawable.voice_bottom_btn);
        normalPatch = new NinePatch(tempBitmap, tempBitmap.getNinePatchChunk(), null);

        // Sizes are given in dp-like units and scaled to pixels. At scale 2.0, for example, the
        // button is 238 × 72 and the padding is 28.
        buttonPadding3 = (int) (14 * AppState.scale);
        iconGap = (int) (2 * AppState.scale);
        textGap = (int) (20 * AppState.scale);
        buttonHeight = (int) (36 * AppState.scale);
        buttonWidth = (int) (119 * AppState.scale);

        bounds2 = new Rect();
        buttonRect = new Rect();

        confirmText = imeService.getString(R.string.hw_kown);
        infoText = imeService.getString(R.string.hw_info);


        state = STATE_NORMAL;
        textSize = (int) (14 * AppState.scale);
        paint = new Paint();
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);
        fontMetrics = paint.getFontMetrics();

        int width = (int) paint.measureText(infoText);

        // Width is the widest of button, info text and icon, plus padding on both sides. For
        // example, at scale 1 with a 150-pixel text and a 100-pixel icon: max(119, 150, 100) + 28
        // = 178.
        popupWidth = Math.max(buttonWidth, Math.max(width, loadingBitmap.getWidth()))
                + (buttonPadding3 << 1);

        // Height stacks, from top to bottom: padding, icon, iconGap, one text line, textGap,
        // button, padding. onDraw lays out in the same order.
        popupHeight = (buttonPadding3 << 1) + iconGap + textGap + loadingBitmap.getHeight()
                + buttonHeight + (int) (fontMetrics.bottom - fontMetrics.top);
    }

    @Override
    protected void onShown() {
    }

    @Override
    protected void onHidden() {
        // Every field onDraw uses is nulled, so setup has to run before the popup is drawn again.
        loadingBitmap = null;
        pressedPatch3 = null;
        normalPatch = null;
        bounds2 = null;
        buttonRect = null;
        paint = null;
        fontMetrics = null;
        confirmText = null;
        infoText = null;
        state = STATE_NORMAL;
    }

    @Override
    protected void onTouchDown(int lx, int ly) {
        // In STATE_NORMAL touches are ignored. Otherwise, only a down inside the last drawn button
        // switches to pressed.
        if (state != STATE_NORMAL) {
            if (buttonRect != null && !buttonRect.isEmpty() && buttonRect.contains(lx, ly)) {
                state = STATE_PRESSED;
                popupView.invalidate();
            }
        }
    }

    @Override
    protected void onTouchMove(int lx, int ly) {
    }

    @Override
    protected void onTouchUp(int lx, int ly) {
        if (state != STATE_NORMAL) {
            if (buttonRect != null && !buttonRect.isEmpty() && buttonRect.contains(lx, ly)) {
                AppState.initHandWriting(true, popupView.getContext());
                AppState.settings.setFlag(1924, true);
                imeService.softKeyboard.resetHW(true);
                popupView.dismiss();
            } else {
                // A release outside the button, or a release inside it with no prior press,
                // returns to hover and redraws.
                state = STATE_HOVER;
                popupView.invalidate();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Centres the popup in the screen height less scrollY. For example, height 1080, scrollY
        // 80 and popup 300 give top 350 and bottom 650.
        bounds2.top = (AppState.screenHeight - scrollY - popupHeight) >> 1;
        bounds2.bottom = (AppState.screenHeight - scrollY + popupHeight) >> 1;
        bounds2.left = (AppState.screenWidth - popupWidth) >> 1;
        bounds2.right = (AppState.screenWidth + popupWidth) >> 1;

        backgroundPatch.draw(canvas, bounds2);

        int top = bounds2.top + buttonPadding3;
        canvas.drawBitmap(loadingBitmap,
                bounds2.centerX() - (loadingBitmap.getWidth() >> 1), top, null);

        top += loadingBitmap.getHeight() + iconGap;

        paint.setColor(0xffffffff);

        // drawText takes a baseline; subtracting fontMetrics.top, which is negative, puts the
        // text's top edge at top.
        canvas.drawText(infoText, bounds2.centerX() - ((int) paint.measureText(infoText) >> 1),
                top - fontMetrics.top, paint);

        top += fontMetrics.bottom - fontMetrics.top + textGap;

        // buttonRect is rewritten on every draw. Before the first draw it is an empty Rect, so the
        // touch checks fail and nothing happens.
        buttonRect.top = top;
        buttonRect.bottom = top + buttonHeight;
        buttonRect.left = bounds2.centerX() - (buttonWidth >> 1);
        buttonRect.right = bounds2.centerX() + (buttonWidth >> 1);

        switch (state) {
            case STATE_NORMAL: {
                normalPatch.draw(canvas, buttonRect);
                // Half-transparent label text marks the button as not yet enabled.
                paint.setColor(0x88ffffff);
                break;
            }
            case STATE_HOVER: {
                normalPatch.draw(canvas, buttonRect);
                paint.setColor(0xffffffff);
                break;
            }
            case STATE_PRESSED: {
                pressedPatch3.draw(canvas, buttonRect);
                paint.setColor(0xffffffff);
                break;
            }
        }
        // Shifts the baseline so the text's vertical middle lands on the button's centre: half the
        // line height minus the descent.
        int offset = (int) ((fontMetrics.bottom - fontMetrics.top) / 2 - fontMetrics.bottom);
        canvas.drawText(confirmText,
                buttonRect.centerX() - ((int) paint.measureText(confirmText) >> 1),
                buttonRect.centerY() + offset, paint);
    }

    /**
     * Enables the button; the redraw is requested only when the view exists.
     */
    public void markHover() {
        state = STATE_HOVER;
        if (popupView != null) {
            popupView.invalidate();
        }
    }
}
