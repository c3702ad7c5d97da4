/*
 * Draws a two-tab title bar: the labels from stringTable[66] and [67], a divider between the
 * halves, and a blue bar under the selected half. A tab is picked only when press and release both
 * land in the half that is not selected; this calls clickTab1 or clickTab2 on the GrafView. The
 * bar slides between tab positions one step per onDraw, and each step invalidates the next strip,
 * so redraws drive the slide. updateArrow starts a slide, and touches are ignored while it runs.
 */
package com.baidu.input.multimedia.graffiti;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.input.pub.AppState;
import com.baidu.input_baidutv.ImeMultiMediaActivity;
import com.baidu.input_baidutv.R;

public class TabView extends View {
    /**
     * True while the left tab is selected. Only a completed tap changes it.
     */
    private boolean tab1Selected;
    /**
     * While true, each onDraw moves the bar one step and touches are swallowed.
     */
    private boolean animating;
    private Paint paint;
    private Rect viewRect;
    private Bitmap dividerBitmap;
    private GrafView grafView;
    /**
     * The tab armed by ACTION_DOWN: 0 for none, 1 for left, 2 for right.
     */
    private byte touchTarget;
    private Rect arrowRect;

    private Rect leftRect;
    private Rect rightRect;
    /**
     * The slide's direction; true moves the bar toward the left tab's position.
     */
    private boolean arrowTargetLeft;
    /**
     * Static, so it is computed once from the first drawn instance's width and shared by all
     * instances.
     */
    private static int sStepWidth;
    private int textSize;
    /**
     * The bar's x position, -1 until drawArrow first puts it under the left tab.
     */
    private int left = -1;

    public TabView(Context context) {
        super(context);
        animating = false;
        touchTarget = 0;
        tab1Selected = true;
        arrowTargetLeft = true;
    }

    public TabView(Context context, AttributeSet attributeset) {
        super(context, attributeset);
        animating = false;
        touchTarget = 0;
        tab1Selected = true;
        arrowTargetLeft = true;
        paint = new Paint();
        paint.setColor(-1);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(0xff404040);
    }

    /**
     * The height comes from the paint's current font metrics: descent minus top, rounded up, plus
     * 2.
     */
    private int getTextHeight(float f) {
        Paint.FontMetrics fontmetrics = paint.getFontMetrics();
        return (int) Math.ceil(fontmetrics.descent - fontmetrics.top) + 2;
    }

    /**
     * Draws the bar and, when animating, moves it one step. Example: 800 px wide, bar 266 and step
     * 50. From 67 it reaches the right target 467 in eight steps, and one more draw finds it there
     * and stops.
     */
    private void drawArrow(Canvas canvas) {
        // Each tab position centres the bar on its half's middle, at a quarter or three quarters
        // of the width.
        if (left == -1)
            left = getWidth() / 4 - arrowRect.width() / 2;
        //绘制底部指示条
        int color = paint.getColor();
        // Draws a 2dp bar one pixel above the bottom, then restores the colour for the labels.
        paint.setColor(0xff4090d8);
        canvas.drawRect(left, viewRect.bottom - arrowRect.height() - 1
                , left + arrowRect.width(), viewRect.bottom - 1, paint);
        paint.setColor(color);
        //动画过程
        if (animating) {
            Rect rect = new Rect(left, viewRect.bottom - arrowRect.height(),
                    left + arrowRect.width(), viewRect.bottom);
            if (!arrowTargetLeft) {
                int i = getWidth() * 3 / 4 - arrowRect.width() / 2;
                left = left + sStepWidth;
                if (left < i) {
                    invalidateRect(rect, left);
                } else if (left - sStepWidth < i) {
                    left = i;
                    invalidateRect(rect, left);
                } else {
                    left = i;
                    animating = false;
                }
            } else {
                int j = getWidth() / 4 - arrowRect.width() / 2;
                left = left - sStepWidth;
                if (left > j) {
                    invalidateRect(rect, left);
                } else if (left + sStepWidth > j) {
                    left = j;
                    invalidateRect(rect, left);
                } else {
                    left = j;
                    animating = false;
                }
            }
        }
    }

    /**
     * Invalidates the bar's old rect joined with its new place at x, which clears the trail and
     * draws the bar anew.
     */
    public final void invalidateRect(Rect rect, int i) {
        Rect rect1 = new Rect(i, viewRect.bottom - arrowRect.height() - 1
                , i + arrowRect.width(), viewRect.bottom);
        rect1.union(rect);
        invalidate(rect1);
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        // Set up once the size is known: the halves used for hit tests and a text size of 16dp.
        if (leftRect == null || rightRect == null) {
            leftRect = new Rect(0, 0, getWidth() / 2, getHeight());
            rightRect = new Rect(getWidth() / 2, 0, getWidth(), getHeight());
            textSize = (int) (16 * AppState.density);
            paint.setTextSize(textSize);
        }
        if (sStepWidth == 0)
            sStepWidth = getWidth() / 2 / 8;
        super.onDraw(canvas);

        if (viewRect == null)
            viewRect = new Rect(0, 0, getWidth(), getHeight());
        setBackgroundResource(R.drawable.title_tab_background);
        // Decoded once and stretched to the view height minus 5dp. The unscaled bitmap is recycled
        // unless createScaledBitmap returned the same object.
        if (dividerBitmap == null) {
            dividerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.title_tab_divider);
            Bitmap bitmap = dividerBitmap;
            dividerBitmap = Bitmap.createScaledBitmap(dividerBitmap, dividerBitmap.getWidth(),
                    (int) (viewRect.height() - 5 * AppState.density), true);
            if (dividerBitmap != bitmap) bitmap.recycle();
        }
        canvas.drawBitmap(dividerBitmap, viewRect.left + viewRect.width() / 2 - dividerBitmap.getWidth() / 2
                , viewRect.centerY() - dividerBitmap.getHeight() / 2, null);
        // Both labels share this baseline and, with CENTER alignment, sit at one quarter and three
        // quarters of the width.
        int i = getHeight() / 2 + getTextHeight(textSize) / 4;
        canvas.drawText(ImeMultiMediaActivity.stringTable[66], getWidth() / 4f, i, paint);
        canvas.drawText(ImeMultiMediaActivity.stringTable[67], getWidth() * 3 / 4f, i, paint);

        // The bar is a third of the width and 2dp high. drawArrow and updateArrow both read its
        // size.
        if (arrowRect == null) {
            arrowRect = new Rect(0, 0, viewRect.width() / 3, (int) (2 * AppState.density));
        }
        drawArrow(canvas);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent motionevent) {
        // Events are swallowed during a slide, so a tap can't start another one.
        if (animating) return true;
        int action = motionevent.getAction();
        int x = (int) motionevent.getX();
        int y = (int) motionevent.getY();
        switch (action) {
            // ACTION_DOWN arms only the tab that is not already selected.
            case 0:
                if (leftRect.contains(x, y) && !tab1Selected)
                    touchTarget = 1;
                else if (rightRect.contains(x, y) && tab1Selected)
                    touchTarget = 2;
                else
                    touchTarget = 0;
                break;
            // ACTION_UP fires only if the release is still inside the armed half.
            case 1:
                if (touchTarget == 1 && leftRect.contains(x, y)) {
                    grafView.clickTab1();
                    tab1Selected = true;
                } else if (touchTarget == 2 && rightRect.contains(x, y)) {
                    grafView.clickTab2();
                    tab1Selected = false;
                }
                touchTarget = 0;
                break;
            // Move and other actions disarm once the finger leaves the armed half.
            default:
                if (touchTarget == 1 && !leftRect.contains(x, y))
                    touchTarget = 0;
                else if (touchTarget == 2 && !rightRect.contains(x, y))
                    touchTarget = 0;
                break;
        }
        // Every event is consumed, so this view gets the whole gesture.
        return true;
    }

    public void setGrafView(GrafView grafview) {
        grafView = grafview;
    }

    /**
     * A GraffitiPainter makes the bar end at the left tab, and anything else at the right. With
     * flag true it starts at the other tab and slides; with false it is placed at once.
     */
    public final void updateArrow(GraffitiBase graffitibase, boolean flag) {
        if (graffitibase instanceof GraffitiPainter) {
            arrowTargetLeft = true;
            if (flag)
                left = getWidth() * 3 / 4 - arrowRect.width() / 2;
            else
                left = getWidth() / 4 - arrowRect.width() / 2;
        } else {
            arrowTargetLeft = false;
            if (flag)
                left = getWidth() / 4 - arrowRect.width() / 2;
            else
                left = getWidth() * 3 / 4 - arrowRect.width() / 2;
        }
        animating = flag;
        invalidate();
    }
}
