/*
 * Draws a centred row of page dots, one per page, with the current page in a highlight colour.
 * setCount resets the highlight to the first page and setSelection moves it; both redraw.
 */
package com.baidu.input.theme;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * 页码指示：一排圆点，当前页高亮
 */
public class PageFooterView extends View {

    private final int viewWidth;
    private final int dotRadius;
    private final int dotSpace;
    private int count;
    private int selection;
    private final Paint paint = new Paint();

    /**
     * @param context 运行环境
     * @param width 占用的宽度
     */
    public PageFooterView(Context context, int width) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        viewWidth = width;
        // dp are turned into pixels with rounding: density 1.5 gives a radius of 5 and a spacing
        // of 18.
        dotRadius = (int) (3 * density + 0.5f);
        dotSpace = (int) (12 * density + 0.5f);
        paint.setAntiAlias(true);
    }

    /**
     * 设置页数，当前页回到第一页
     */
    public void setCount(int count) {
        this.count = count < 0 ? 0 : count;
        selection = 0;
        invalidate();
    }

    /**
     * 设置当前页，超出范围时忽略
     */
    public void setSelection(int index) {
        if (index >= 0 && index < count && index != selection) {
            selection = index;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored. The width is fixed at construction and the height fits
        // one dot plus one spacing.
        setMeasuredDimension(viewWidth, dotRadius * 2 + dotSpace);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A single page, or none, shows no dots.
        if (count <= 1) {
            return;
        }
        // 圆点居中排列
        int x = (getWidth() - dotSpace * (count - 1)) / 2;
        int y = getHeight() / 2;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == selection ? 0xff3c9be6 : 0xff8c8c8c);
            canvas.drawCircle(x + i * dotSpace, y, dotRadius, paint);
        }
    }
}
