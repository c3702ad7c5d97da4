package com.baidu.input.pref;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * A horizontal switch of n equal text cells; the click listener cycles through them and the
 * background drawable slides under the selected cell.
 */
public final class StateSwitchView extends View implements View.OnClickListener {
   /** 当前开关位置索引。 */   
   private int state;
   /** 要显示的字符串。 */
   private String[] states;
   /** 文字风格。 */
   private Paint textPaint;
   /** 选中状态的文字风格。 */
   private Paint selectedTextPaint;
   /** 开关背景图。 */   
   private Drawable switchDrawable;
   /** 单个序列的文字显示范围。 */
   private Rect textRect;
   /** 序列之一的矩形框。 */
   private Rect drawRect;
   /** View范围。 */
   private Rect drawingRect;
   /**
    * 序列文字显示范围，假设分成n份，则其中的第i个，水平方向前x个像素是padding，接着是显示区域，后x个像素是padding。
    */
   private Rect cellRect;
   /** 开关背景图位置。 */
   private Rect switchRect;
   /** 开关padding。 */
   private Rect switchPadding;
      
   public StateSwitchView(Context context) {
      super(context);
      textPaint = new Paint();
      textPaint.setStyle(Paint.Style.STROKE);
      // 文字竖直居中，水平居中
      textPaint.setTextAlign(Paint.Align.CENTER);
      textPaint.setAntiAlias(true);  
      selectedTextPaint = new Paint(textPaint);
      textRect = new Rect();
      drawRect = new Rect();
      drawingRect = new Rect();
      cellRect = new Rect();      
      switchRect = new Rect();
      switchPadding = new Rect();
      setOnClickListener(this);
   }

   public final int getState() {
      return state;
   }
   
   @Override
   public final void onClick(View v) {
      toggle();
   }

   @Override
   protected final void onDraw(Canvas canvas) {
      if (states == null) {
         return;
      }
      getDrawingRect(drawingRect);
      // draw base state switch image
      if (switchDrawable != null) {
         // Reset drawRect as switchRect
         drawRect.set(switchRect);
         // Offset drawRect upto switch position
         drawRect.offset(state * switchRect.width(), 0);
         // Set size and draw the switch
         switchDrawable.setBounds(drawRect);
         switchDrawable.draw(canvas);
      }

      // textRect walks across the cells from the first one, one width per step.
      textRect.set(cellRect);// reset text region
      for (int i = 0; i < states.length; i++) {
         Paint p = i == state ? selectedTextPaint : textPaint;
         // Calculate center, and use a third of text size as offset to adjust
         // vertical center
         float y = textRect.centerY() + (p.getTextSize() /3);
         canvas.drawText(states[i], textRect.centerX(), y, p);
         textRect.offset(textRect.width(), 0);
      }
   }

   @Override
   protected final void onLayout(boolean changed, int left, int top, int right,
         int bottom) {
      // Geometry is recomputed on a size change; setStates recomputes it directly for a new
      // array length.
      if (!changed || states == null ||states.length==0) {
         return;
      }
      // calculate subelement's geometry attributes if needed.
      int contentWidth = right - left - getPaddingLeft() - getPaddingRight();
      int contentHeight = bottom - top - getPaddingTop() - getPaddingBottom();
      // calculate x
      cellRect.set(0, 0, contentWidth / states.length, contentHeight);
      cellRect
            .offset((contentWidth - cellRect.width() * states.length) / 2,
                  0);
      cellRect.offset(getPaddingLeft(), getPaddingTop());

      // switch background area inside switchPadding
      contentWidth = right - left - switchPadding.left - switchPadding.right;
      contentHeight = bottom - top - switchPadding.top - switchPadding.bottom;
      switchRect.set(0, 0, contentWidth / states.length, contentHeight);

      // center horizontally
      switchRect.offset((contentWidth
            - switchRect.width() * states.length) / 2, 0);
      switchRect.offset(switchPadding.left, switchPadding.top);
   }   
   
   /** 
    * 设置开关状态。
    * @param newState 新的开关状态。
    */
   public final void setState(int newState) {
      // Out-of-range or premature states are ignored, so state always stays a valid index.
      if (states == null || newState >= states.length || newState < 0) {
         return;
      }
      state = newState;
      // postInvalidate allows the call from threads other than the UI thread.
      postInvalidate();
   }

   /** 
    * 设置开关显示的文字信息。
    * @param newStates 要显示的文字信息。
    */
   public void setStates(String[] newStates) {
      // A new array resets the selection to the first cell.
      state = 0;
      states = newStates;
      onLayout(true, getLeft(), getTop(), getRight(), getBottom());
      invalidate();
   }

   /**
    * Set drawable of switch background image.
    * If {link padding} parameter is null, then it will be
    * assigned to (0,0,0,0).
    * @param newSwitchDrawable drawable of switch image.
    * @param padding margins of drawable.
    */
   public void setSwitchDrawable(Drawable newSwitchDrawable, Rect padding) {
      switchDrawable = newSwitchDrawable;
      if (padding != null) {
         switchPadding.set(padding);
      } else {
         switchPadding.set(0, 0, 0, 0);
      }
      invalidate();
   }

   /**
    * 设置文字颜色。
    * @param normalColor 状态未选中时的文字颜色。
    * @param selectedColor 状态选中时的文字颜色。
    */
   public void setTextColor(int normalColor, int selectedColor) {
      textPaint.setColor(normalColor);
      selectedTextPaint.setColor(selectedColor);
      invalidate();
   }
   
   /**
    * 设置文字尺寸。
    * @param normalSize 状态未选中时的文字尺寸。
    * @param selectedSize 状态选中时的文字尺寸。
    */
   public void setTextSize(float normalSize, float selectedSize) {
      textPaint.setTextSize(normalSize);
      selectedTextPaint.setTextSize(selectedSize);
      invalidate();
   }
   
   /**
    * 设置文字样式。
    * @param normalTypeface 状态未选中时的文字样式。
    * @param selectedTypeface 状态选中时的文字样式。
    */
   public void setTextType(Typeface normalTypeface, Typeface selectedTypeface) {
      textPaint.setTypeface(normalTypeface);
      selectedTextPaint.setTypeface(selectedTypeface);
      invalidate();
   }

   /** 改变状态。 */
   public final void toggle() {
      if (states == null ||states.length==0) {
         return;
      }
      // The state wraps around to 0 after the last cell.
      state++;
      if (state >= states.length) {
         state = 0;
      }
      postInvalidate();
   }
}
