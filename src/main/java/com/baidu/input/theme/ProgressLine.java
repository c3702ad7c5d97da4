/*
 * Horizontal bar inside the padding: a grey track, with a blue part from the left that covers
 * progress percent of the width.
 */
package com.baidu.input.theme;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 下载进度条：在详情页中以一条横线显示下载的百分比
 */
public class ProgressLine extends View {

    private int progress; // 0-100
    private final Paint paint = new Paint();

    public ProgressLine(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 设置进度，超出0-100的值按边界处理
     */
    public void setProgress(int progress) {
        if (progress < 0) {
            progress = 0;
        } else if (progress > 100) {
            progress = 100;
        }
        // Redraws only on a real change. postInvalidate lets download code call this from a worker
        // thread.
        if (this.progress != progress) {
            this.progress = progress;
            postInvalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int top = getPaddingTop();
        int bottom = getHeight() - getPaddingBottom();
        int left = getPaddingLeft();
        // 底色
        paint.setColor(0xff8c8c8c);
        canvas.drawRect(left, top, left + width, bottom, paint);
        // 已下载部分
        paint.setColor(0xff3c9be6);
        // Multiplying before dividing keeps integer precision: width 250 at 33 gives 8250 / 100 =
        // 82 pixels.
        canvas.drawRect(left, top, left + width * progress / 100, bottom, paint);
    }
}
