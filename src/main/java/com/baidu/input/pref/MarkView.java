package com.baidu.input.pref;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a left and a right text label.
 * 
 * 
 */
final public class MarkView extends View {
  public String leftText;
  public String rightText;
  public int position;
  public int max;
  public int padding;
  public boolean enabled = true;
  /** Value of the first mark; with offset the step between marks (default labels only). */
  public int scale;
  public int offset;
  /** No labels were given: the two end values are drawn instead. */
  public boolean showDefaultLabel;

  public MarkView(Context context, AttributeSet attributeset) {
    super(context, attributeset);
  }

  /**
   * Draws the text label from both left and right sides.
   */
  protected final void onDraw(Canvas canvas) {
    // With max at 0 nothing is drawn, even if text is set.
    if (max == 0) {
      return;
    }
    int viewHeight = getHeight();
    Paint textPaint = new Paint();
    textPaint.setAntiAlias(true);
    // The text size is 4 px under the view height, with the baseline 2 px above the bottom. A 24
    // px view gives size 20 and baseline 22.
    textPaint.setTextSize(viewHeight - 4);
    int fixY = viewHeight - 2;
    int color = android.R.color.secondary_text_dark;
    // Selected or disabled views use the light secondary color.
    if (isSelected() || !isEnabled()) {
      color = android.R.color.secondary_text_light;
    }
    textPaint
        .setColor(getContext().getResources().getColor(color));
    if (showDefaultLabel) {
      leftText = Integer.toString(scale);
      rightText = Integer.toString(scale + offset * max);
    }
    if (leftText != null) {
    textPaint.setTextAlign(Paint.Align.LEFT);
    canvas.drawText(leftText, 0.0F, fixY, textPaint);
    }
    if (rightText != null) {
      textPaint.setTextAlign(Paint.Align.RIGHT);
      // Right alignment at the view width makes the text end at the right edge.
      canvas.drawText(rightText, getWidth(), fixY, textPaint);
    }
  }
}
