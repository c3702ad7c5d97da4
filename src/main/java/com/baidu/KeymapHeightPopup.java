/*
 * Shows a dimmed keyboard area with a dashed horizontal line that the user drags to pick one of
 * nine keyboard height steps, indices 0 to 8. prepareLayout loads the step heights and the stored
 * step for the current orientation, setup loads the indicator bitmap and labels, and onHidden
 * drops all three again. A press records the start position, each move updates currentY and
 * redraws, and release snaps the drag to the nearest step, saves it, tells the input service and
 * dismisses the popup.
 */
package com.baidu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.baidu.input.ime.editor.KeymapPopupView;
import com.baidu.input.pub.AppState;
import com.baidu.input_baidutv.R;

public final class KeymapHeightPopup extends PopupOverlay {
  private Paint linePaint = new Paint();
  /**
   * Touch band around the indicator, rebuilt on every draw; onTouchDown dismisses the popup when a
   * press lands outside it.
   */
  private Rect hitRect = new Rect();

  /**
   * Step the settings give for this screen's aspect ratio; it is drawn with labels[0].
   */
  private int defaultIndex;
  /**
   * Step stored for the current orientation, clamped to 0..8; the drag is measured from its
   * height.
   */
  private int selectedIndex2;
  /**
   * Drag start and latest Y, both stored with scrollY added.
   */
  private int touchStartY;
  private int currentY;
  private String[] labels;
  private Bitmap indicator;
  /**
   * Heights indexed by step; the code reads indices 0 through 8.
   */
  private int[] heights;

  public KeymapHeightPopup(KeymapPopupView parent) {
    super(parent);
  }

  /**
   * On a move this only records the new Y. On ACTION_UP it snaps to a step, stores it in the
   * portrait or landscape byte slot, notifies the input service and dismisses. x is not read.
   */
  private void commitHeight(int action, int x, int y) {
    currentY = y;
    if (action == MotionEvent.ACTION_UP) {
      int index = nearestIndex();
      if (AppState.isPortrait){
        AppState.settings.setByte(30, index);
      }else{
        AppState.settings.setByte(31, index);
      }
      imeService.onKeyboardHeightChanged(index);
      AppState.keymapPopup.dismiss();
    }
  }

  // Picks the height step closest to the dragged position.
  private int nearestIndex() {
    // yy is negative when the finger moved up, so the target is the stored height plus the upward
    // distance. With heights 100,120,140,160,180 and step 2, a drag of -25 gives target 165: index
    // 2 compares 25 with 5 and goes on, index 3 compares 5 with 15 and stops at step 3.
    int index, yy = currentY - touchStartY;
    if ((yy == 0) || (heights == null))
      index = selectedIndex2;
    else {
      int target = heights[selectedIndex2] - yy;
      int start, end;
      // Moving up searches from the current step to 8, moving down from 0 to the current step. If
      // no step is closer than the next one, the loop ends on end itself. A tie moves on to the
      // higher index because the test is strict.
      if (yy < 0) {
        start = selectedIndex2; end = 8;
      }
      else {
        start = 0; end = selectedIndex2;
      }
      for (index = start; index <= end - 1; ++index)
        if (Math.abs(heights[index] - target) < Math.abs(heights[index+1] - target))
          break;
    }
    return index;
  }

  private final void drawIndicator(Canvas canvas) {
    if (heights != null) {
      int index = nearestIndex();
      linePaint.setColor(0xff4392db);
      Paint paint = new Paint();
      paint.setAntiAlias(true);
      paint.setColor(0xff4392db);
      paint.setTextSize(16 * AppState.textScale);
      String msgTxt = null;
      // The two end steps turn the line and text red and show their own labels. The default step
      // stays blue and shows labels[0].
      if (index == 0) {
        msgTxt = labels[2];
        linePaint.setColor(0xffff0000);
        paint.setColor(0xffff0000);
      } else if (index == 8) {
        msgTxt = labels[1];
        linePaint.setColor(0xffff0000);
        paint.setColor(0xffff0000);
      } else if (index == defaultIndex) {
        msgTxt = labels[0];
      }
      // Same target height as nearestIndex, clamped to the first and last step so the line stops
      // at the ends.
      int offset = heights[selectedIndex2] - currentY + touchStartY;
      if (offset > heights[8]) offset = heights[8];
      if (offset < heights[0]) offset = heights[0];
      // Turns the height into a screen Y measured up from the bottom, shifted by the scroll
      // offset.
      int y = AppState.screenHeight - offset - scrollY - 2;
      canvas.drawLine(0, y, AppState.screenWidth, y, linePaint);
      int left = AppState.screenWidth / 2 - indicator.getWidth() / 2;
      int right = left + indicator.getWidth();
      int top = y - indicator.getHeight() / 2;
      int bottom = top + indicator.getHeight();
      canvas.drawBitmap(indicator, left, top, null);
      int width = AppState.screenWidth;
      // Widens the touch band above and below the bitmap by its height times (touchScale + 1),
      // across the full screen width.
      top = (int)(top - indicator.getHeight() * (AppState.touchScale + 1.0f));
      bottom = (int)(bottom + indicator.getHeight() * (AppState.touchScale + 1.0f));
      hitRect.set(0, top, width, bottom);
      if (msgTxt != null)
        canvas.drawText(msgTxt, 0, (y - 10), paint);
    }
  }

  @Override
  protected int measureHeight(int width) {
    return 0;
  }

  @Override
  protected final void prepareLayout() {
    heights = ThemeRenderer.buildSpacing(9);
    linePaint.setStyle(Paint.Style.STROKE);
    linePaint.setPathEffect(new DashPathEffect(new float[]{8,8,8,8}, 1));
    linePaint.setStrokeWidth(2);
    if (AppState.isPortrait){
      selectedIndex2 = AppState.settings.getByte(30);
    }else{
      selectedIndex2 = AppState.settings.getByte(31);
    }
    if (selectedIndex2 < 0) selectedIndex2 = 0;
    else if (selectedIndex2 > 8) selectedIndex2 = 8;
    float ratio = (float)AppState.screenHeight / (float)AppState.screenWidth;
    defaultIndex = AppState.settings.getScaleCode(ratio);
  }

  @Override
  protected final void setup() {
    indicator = BitmapFactory.decodeResource(
        imeService.getResources(), R.drawable.height_adjust_indicator);
    labels = imeService.getResources().getStringArray(R.array.keymapheight);
  }

  @Override
  protected void onShown() {
  }

  @Override
  protected void onHidden() {
    indicator = null;
    labels = null;
    heights = null;
  }

  @Override
  public final void onTouchDown(int x, int y) {
    // hitRect is filled only by a draw with heights loaded; while it is empty, any press
    // dismisses.
    if (hitRect == null || !hitRect.contains(x, y))
      AppState.keymapPopup.dismiss();
    touchStartY = y + scrollY;
    currentY = touchStartY;
  }

  @Override
  public void onTouchMove(int x, int y) {
    commitHeight(MotionEvent.ACTION_MOVE, x, y + scrollY);
    popupView.invalidate();
  }

  @Override
  public void onTouchUp(int x, int y) {
    commitHeight(MotionEvent.ACTION_UP, x, y + scrollY);
    AppState.keymapPopup.dismiss();
  }

  @Override
  public final void onDraw(Canvas canvas) {
    canvas.save();
    // Dims only the candidate bar plus keyboard area, then restores the clip so the indicator line
    // and label can be drawn outside it.
    canvas.clipRect(0, AppState.screenHeight - AppState.keyboardHeight -
                    AppState.candViewHeight - scrollY,
                    AppState.screenWidth, AppState.screenHeight);
    canvas.drawColor(0x78000000);
    canvas.restore();
    drawIndicator(canvas);
  }
}
