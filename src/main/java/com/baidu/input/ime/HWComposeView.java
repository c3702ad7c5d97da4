package com.baidu.input.ime;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.baidu.input.pub.AppState;

/**
 * Popup panel that hosts a handwriting compose drawer.
 */
public final class HWComposeView extends View implements DrawerHost {
    /**
     * Popup window that shows this view.
     */
    private PopupWindow popup; // Underlying window used to show popup
    private View anchorView; // Anchor view that the popup window is associated with
    private ComposeEngine drawer; // The drawer that performs actual drawing
    
    private Rect drawerRect = new Rect();
    private Rect drawingRect = new Rect();
    
    /**
     * Creates a new HWComposeView.
     *
     * @param anchorView The anchor view that the popup window is associated with
     */
    public HWComposeView(View anchorView) {
        super(anchorView.getContext());
        this.anchorView = anchorView;
        popup = new PopupWindow(this);
        popup.setTouchable(true);
        popup.setOutsideTouchable(false);
    }
    
    @Override
    public final void draw(Canvas canvas) {
        getDrawingRect(drawingRect);
        // The drawer's measured rect is aligned to the view's right edge, because the popup is
        // anchored at the right and bottom.
        if (drawer != null) {
            // Offsets the drawing rectangle to align to the right border
            drawerRect.offsetTo(drawingRect.right - drawerRect.width(),
                    drawingRect.top);
            drawer.draw(canvas, drawerRect);
        }
    }
    
    @Override
    public View getView() {
        return this;
    }
    
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Touches are always consumed, even with no drawer, so they never reach views behind the
        // popup.
        if (!AppState.touchDisabled && drawer != null) {
            drawer.onTouchEvent(event);
        }
        return true;
    }
    
    @Override
    public void removeDrawer(ComposeEngine drawer) {
        // Only the current drawer can detach itself. A stale drawer calling this has no effect.
        if (this.drawer == drawer) {
            this.drawer = null;
        }
    }
    
    @Override
    public void updateSize(ComposeEngine drawer) {
        this.drawer = drawer;
        
        drawer.getBounds(drawerRect);
        // An empty measured size hides the popup. It is shown only once the anchor is attached and
        // visible, because showAtLocation needs a window token.
        if (drawerRect.width() <= 0 || drawerRect.height() <= 0) {
            popup.dismiss();
        } else {
            if (!popup.isShowing()
                    && anchorView.getWindowToken() != null
                    && anchorView.isShown()) {
                popup.showAtLocation(anchorView, Gravity.RIGHT | Gravity.BOTTOM, 0, 0);
            }
            // Runs on every size change, so a popup that is already showing follows the drawer
            // size and the anchor position.
            popup.update(
                    0, AppState.anchorY + AppState.anchorOffset,
                    drawerRect.width(), drawerRect.height());
        }
    }
}
