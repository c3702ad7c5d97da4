/*
 * Draws a two-tab header by hand: the view is split at half its width, the tab that is not
 * selected gets the nine-patch background and the highlight text color, and each label is centred
 * in its half. Touches pick a tab by the half they fall in, and a tap that starts and ends on the
 * same non-selected half calls switchTabContent on the listener. setTab supplies the labels, the
 * selection and the listener, and must run before the first draw.
 */
package com.baidu.util.account;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.input_baidutv.R;

public final class TabView extends View {
    final String TAB_COLOR_PRESSED = "#3181D8";	// 标签选中的颜色

    final String TAB_COLOR_NORMAL = "#333333";	// 标签正常的颜色


    private TabSwitchListener tabListener;

    private Paint textPaint;

    private Paint bitmapPaint;

    private NinePatch tabBackground;	// 标签选项背景

    private Rect tabRect = new Rect();	// 标签选项的位置

    /**
     * The half touched at ACTION_DOWN, 0 or 1, or -1 when no tap is in progress or the finger has
     * left that half.
     */
    private int pressedTab;

    /**
     * 0 for the left tab, 1 for the right; only setTab changes it, and a tap never updates it
     * directly.
     */
    private int selectedTab;

    private String leftText;

    private String rightText;

    /**
     * Line height from the font metrics, rounded up with 2 px added, used for vertical centring.
     */
    private int textHeight;

    private int textAscent;
    /**
     * @see android.view.View#View(android.content.Context, android.util.AttributeSet)
     */
    public TabView(final Context context, final AttributeSet attr) {
        super(context,attr);
        // 创建用于绘制的背景
        final Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.pass_tab_normal);
        // The drawable must carry nine-patch data, since its chunk builds the NinePatch.
        tabBackground = new NinePatch(bmp, bmp.getNinePatchChunk(), null);
        bitmapPaint = new Paint();
        bitmapPaint.setFilterBitmap(false);
        // 创建绘制文字
        textPaint = new Paint();
        textPaint.setTypeface(Typeface.SANS_SERIF);
        textPaint.setAntiAlias(true);
        // The size is converted with sp units, so it follows the user's font scale.
        float textSize = dpToPx(16.0f);
        textPaint.setTextSize(textSize);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        textHeight = (int) Math.ceil(fm.descent - fm.top) + 2;
        textAscent = (int) fm.ascent;
    }
    /**
     * 绘制特定的Tab Text
     * @param canvas 目标画布
     * @param text 文本内容
     * @param rect 目标区域
     */
    private void drawTabText(final Canvas canvas, final String text,
            final Rect rect) {
        if (text != null) {
            final float textWidth = textPaint.measureText(text);
            // A label narrower than the half is centred: for a rect from 0 to 200 and a width of
            // 80, x = (200 + 0 - 80) / 2 = 60; a wider label starts at the left edge.
            final float textX = (rect.right - rect.left) > textWidth ?
                   (float) ((int) (rect.right + rect.left - textWidth) / 2)
                   : rect.left;
            final float textY;
            if ((rect.bottom - rect.top) >= textHeight) {
                // Ascent is negative, so subtracting it moves the baseline down; for a rect from 0
                // to 60, height 20 and ascent -15, y = (60 - 20) / 2 + 15 = 35.
                textY = ((rect.bottom + rect.top - textHeight) / 2) - textAscent;
            } else {
                textY = (float) rect.top - textAscent;
            }
            canvas.drawText(text, textX, textY, textPaint);
        }
    }
    /**
     * 将sp值换算为像素
     * @param dp sp值
     * @return 对应的像素值
     */
    private final float dpToPx(final float dp) {
        final Context c = getContext();
        // Falls back to system resources when there is no context.
        final Resources r = (c == null) ? Resources.getSystem() :
            c.getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, dp,
            r.getDisplayMetrics());
    }
    /**
     * 判断位置
     * @param x 触屏的X坐标
     * @param y 触屏的Y坐标
     * @return 返回0/左，1/右，-1不属于
     */
    private int hitTestTab(final int x, final int y) {
        int hit = -1;
        final int left = 0;
        final int right = this.getWidth();
        final int top = 0;
        final int bottom = this.getHeight();
        // A point exactly on the midpoint belongs to the left tab; points outside the view give
        // -1.
        if ((x >= left) && (x <= ((right + left) / 2))
            && (y >= top) && (y <= bottom)) {
            hit = 0;
        } else {
            if ((x > ((left + right) / 2)) &&
                (x <= right) && (y >= top) && (y <= bottom)) {
                hit = 1;
            }
        }
        return hit;
    }
    /**
     * 清除掉所有的资源
     * 
     */
    public final void cleanResource() {
        // After this the paints, rect and background are null, so the view must not be drawn
        // again.
        tabBackground = null;
        tabRect = null;
        textPaint = null;
        bitmapPaint = null;
    }
    /**
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected final void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        final int top = 0;
        final int bottom = this.getHeight();
        final int left = 0;
        final int right = this.getWidth();
        // Left half first; the right half is set from the midpoint to the right edge before the
        // second label is drawn.
        tabRect.set(left, top, ((right - left) / 2) + left, bottom);
        if (selectedTab == 0) {
            textPaint.setColor(Color.parseColor(TAB_COLOR_NORMAL));
        } else {
            tabBackground.draw(canvas, tabRect, bitmapPaint);
            textPaint.setColor(Color.parseColor(TAB_COLOR_PRESSED));
        }
        drawTabText(canvas, leftText, tabRect);
        tabRect.set(left + ((right - left) / 2), top, right, bottom);
        if (selectedTab == 0) {
            tabBackground.draw(canvas, tabRect, bitmapPaint);
            textPaint.setColor(Color.parseColor(TAB_COLOR_PRESSED));
        } else {
            textPaint.setColor(Color.parseColor(TAB_COLOR_NORMAL));
        }
        drawTabText(canvas, rightText, tabRect);
    }
    /**
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public final boolean onTouchEvent(final MotionEvent e) {
        final int actionCode = e.getAction();
        final int x = (int) e.getX();
        final int y = (int) e.getY();
        switch (actionCode) {
        case MotionEvent.ACTION_DOWN:
            pressedTab = hitTestTab(x, y);
            // Pressing the tab that is already selected records nothing, so releasing on it
            // switches nothing.
            if (selectedTab == pressedTab) {
                pressedTab = -1;
            }
            break;
        case MotionEvent.ACTION_UP:
            // The switch fires only when the release lands on the same half as the press; the
            // selection here is left unchanged until setTab runs again.
            if ((-1 != pressedTab) && (selectedTab != pressedTab)
                    && (hitTestTab(x, y) == pressedTab) &&
                    (tabListener != null)) {
                tabListener.switchTabContent(pressedTab);
            }
            pressedTab = -1;
            break;
        case MotionEvent.ACTION_MOVE:
            if (pressedTab != -1) {
                if (hitTestTab(x, y) != pressedTab) {
                    pressedTab = -1;
                }
            }
            break;
        default:
            // Cancel and any other action end the tap without a switch.
            pressedTab = -1;
            break;
        }
        // Every touch is consumed, so the gesture never reaches the parent views.
        return true;
    }
    /**
     * 初始化Tab的资源
     * @param listener 标签切换的监听者
     * @param selected 当前选中的标签
     * @param left 左边对应的字符串
     * @param right 右边对应的字符串
     */
    public final void setTab(final TabSwitchListener listener, int selected, String left, String right) {
        // No redraw is requested here; the new values show on the next draw.
        selectedTab = selected;
        leftText = left;
        rightText = right;
        tabListener = listener;
    }
}
