/*
 * Full-width view hosted in its own PopupWindow that hands initialisation, drawing, touch and
 * dismissal to a PopupOverlay handler picked by a type byte. setPopupHandler must run before show,
 * because show calls handler.init and sizes the window from the handler's savedMode and
 * savedHeight. Input-state flag 6 is set when showing and cleared on the first draw or on dismiss.
 * dismiss also undoes side effects in the IME: it releases a held shift, closes the compose
 * engine, clears the candidates and may reshow the handwriting popup.
 */
package com.baidu.input.ime.editor;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.baidu.PopupOverlay;
import com.baidu.PopupDialog;
import com.baidu.PopupTypeTwoHandler;
import com.baidu.KeymapPopupPainter;
import com.baidu.KeymapHintAnimation;
import com.baidu.CandidateOwner;
import com.baidu.KeymapHeightPopup;
import com.baidu.PopupTypeEightHandler;
import com.baidu.TvHintView;
import com.baidu.TvHintView2;
import com.baidu.input.pub.AppState;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.ime.InputHandler;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input_baidutv.ImeService;

public final class KeymapPopupView extends View
{
  /**
   * Created in the constructor with this view as its content, no background and clipping turned
   * off.
   */
  private PopupWindow popupWindow;
  private ImeService imeService;
  private InputHandler imeSession;
  /**
   * show, onDraw and onTouchEvent call this without a null check, so a handler must be set first.
   */
  public PopupOverlay handler;
  
  /**
   * Screen height minus the height of the drawn clip area, passed to the handler as its drawing
   * offset.
   */
  private int offsetY;
  private byte popupType;

  /** 关闭时是否重新显示手写弹窗 */
  public boolean restoreHwPopup;
  
  public ImeService getIMEService()
  {
    return imeService;
  }
  
  public byte getPopupType()
  {
    return popupType;
  }

  public boolean isShowing()
  {
    return popupWindow != null && popupWindow.isShowing();
  }

  /** 按弹窗类型设置处理器 */
  public void setPopupHandler(byte keymapViewType)
  {
    // Every type starts with the toast animation; type 1 turns it back off below.
    setAnimation(true);
    popupType = keymapViewType;
    switch (keymapViewType)
    {
    case 1:
      handler = new PopupDialog(this);
      setAnimation(false);
      break;
    case 2:
      handler = new PopupTypeTwoHandler(this);
      break;
    case 3:
      handler = new KeymapPopupPainter(this);
      break;
    case 4:
      handler = new PopupDialog(this);
      break;
    case 5:
      handler = new KeymapHintAnimation(this);
      break;
    case 6:
      handler = new CandidateOwner(this);
      break;
    case 7:
      handler = new KeymapHeightPopup(this);
      break;
    case 8:
    handler = new PopupTypeEightHandler(this);
    break;
    case 9:
        handler = new TvHintView(this);
        break;
      case 10:
        handler = new TvHintView2(this);
        break;
    // An unknown type keeps the previous handler, while popupType still takes the new value.
    default:
    }
  }
  
  public void dismiss()
  {
    if (handler != null) {
      handler.hide();
    }

    if (popupWindow != null) {
      popupWindow.dismiss();
    }

    if (imeSession != null) {
      if (imeSession.shiftHeld)
      {
        imeSession.handleAction(61);
      }
      if (imeService.inputState.active) {
        if ((imeService.softKeyboard.composeEngine != null) && (!com.baidu.input.pub.AppState.keepFloatView) && (!com.baidu.input.pub.AppState.stateFlags[39])) {
          imeService.softKeyboard.composeEngine.dismiss();
        }
        if (com.baidu.input.pub.AppState.refreshCount > 0)
          imeSession.update();
      }
    }
    // While input is active, the candidate list is cleared and redrawn with refresh mode 1 when
    // the popup closes.
    if ((imeService != null) && (imeService.candidateView != null) && 
      (imeService.inputState.active) && 
      (imeService.candidateView.candler != null)) {
      imeService.candidateView.candler.clearCandidates(true);
      AppState.candidatesDirty = true;
      com.baidu.input.pub.AppState.candRefreshMode = 1;
      imeService.candidateView.update();
    }
    
    // One-shot flag, cleared before reshowing; the handwriting popup is not reshown on the hardware
    // keyboard (keyboard mode 2).
    if (restoreHwPopup) {
      restoreHwPopup = false;
      if (AppState.keyboardMode != 2) {
        if (imeService != null) {
          imeService.softKeyboard.showHWPopupWindow();
        }
      }
    }
    // The handler's own onDismiss runs last, after the window is gone and the handwriting popup
    // may have been reshown.
    if (handler != null) {
      handler.onDismiss();
    }
    if ((imeService != null) && (imeService.inputState != null))
      imeService.inputState.setStateFlag((byte) 6, false);
  }

  /** 设置弹窗动画 */
  public void setAnimation(boolean hasAnimation) {
    // Below SDK level 8 the call is skipped, and the window keeps whatever style it already has.
    if (com.baidu.input.pub.AppState.sdkVersion >= 8)
    {
      if (hasAnimation)
        popupWindow.setAnimationStyle(android.R.style.Animation_Toast);
      else
        popupWindow.setAnimationStyle(0);
    }
  }

  public void show(View parent)
  {
    show(parent, false);
  }

  public void show(View parent, boolean needIM)
  {
    // With state flag 4 set and no input method needed, show only clears the candidates and the
    // popup is never opened.
    if ((com.baidu.input.pub.AppState.stateFlags[4]) && (!needIM))
    {
      imeService.candidateView.candler.clearCandidates(true);
      AppState.candidatesDirty = true;
      imeService.candidateView.update();
      return;
    }
    if ((imeService != null) && (imeService.inputState != null)) {
      imeService.inputState.setStateFlag((byte) 6, true);
    }

    // init runs before sizing, because the window's width and height are read from the handler's
    // savedMode and savedHeight.
    handler.init();
    int offset = 0;
    // Types 9 and 10 are shifted vertically by popupBaseY + popupExtraY - screenHeight; for
    // example, 600 + 100 - 720 gives -20.
    if ((popupType == 10) || (popupType == 9))
    {
      offset = com.baidu.input.pub.AppState.popupBaseY + com.baidu.input.pub.AppState.popupExtraY - com.baidu.input.pub.AppState.screenHeight;
    }
    // Without an attached, visible parent, the window is only updated in place. Otherwise it is
    // shown at x 0 and y offset in the parent's window.
    if ((parent == null) || (parent.getWindowToken() == null) || (!parent.isShown()))
    popupWindow.update(parent, 0, offset, handler.savedMode, handler.savedHeight);
    else {
    popupWindow.setWidth(handler.savedMode);
    popupWindow.setHeight(handler.savedHeight);
    popupWindow.showAtLocation(parent, 0, 0, offset);
    }
    // Schedules onDraw, where the handler paints and flag 6 is cleared.
    postInvalidate();
  }

  protected void onDraw(Canvas canvas) {
    // Example: with screenHeight 720 and a clip height of 300, offsetY is 420.
    offsetY = (com.baidu.input.pub.AppState.screenHeight - canvas.getClipBounds().height());
    if ((imeService != null) && (imeService.inputState != null))
      imeService.inputState.setStateFlag((byte) 6, false);
    handler.drawAt(offsetY, canvas);
  }

 
  public boolean onTouchEvent(MotionEvent event)
  {
    handler.onTouchEvent(event);
    // Always returns true, so every touch is consumed by the popup whatever the handler does with
    // it.
    return true;
  }

  public byte getType() {
    return popupType;
  }

  /** @param imeService 输入法服务 */
  public KeymapPopupView(ImeService imeService) {
    super(imeService, null);
    this.imeService = imeService;
    imeSession = imeService.imeController;
    // Later calls to setAnimation and show depend on this window, so it is created before the view
    // is used.
    popupWindow = new PopupWindow(this);
    popupWindow.setBackgroundDrawable(null);
    popupWindow.setClippingEnabled(false);
  }
}
