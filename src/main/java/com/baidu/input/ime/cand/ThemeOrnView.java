/*
 * Non-touchable popup that paints ThemeRenderer's overlay at full or half alpha according to
 * stateFlags[4]. update shows the popup at the bottom-left offset y once the parent has a window
 * token and is visible, then repositions, resizes and redraws it on each call.
 */
package com.baidu.input.ime.cand;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import com.baidu.ThemeRenderer;

public final class ThemeOrnView extends View {
   
   
   
   
	private PopupWindow popupWindow = null;

	
	private Paint paint  = new Paint();
	
	public ThemeOrnView(View host, int height) {
		super(host.getContext());

		if (popupWindow == null) {
			// The popup spans the screen width, the width the keyboard and candidate views measure
			// themselves at; update() keeps that width.
			popupWindow = new PopupWindow(this, com.baidu.input.pub.AppState.screenWidth ,height);
			
			popupWindow.setAnimationStyle(0);

			// Not touchable, so touches pass to the windows beneath.
			popupWindow.setTouchable(false);
		}
	}
	

	public final void dismiss() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	@Override
	protected final void onDraw(Canvas c) {
		if (ThemeRenderer.barImageBitmap != null) {
			if (com.baidu.input.pub.AppState.stateFlags[4]) {
				paint.setAlpha(255);
			} else {
				paint.setAlpha(128);    
			}
			ThemeRenderer.drawOverlay(c, paint);
		}
	}

	
	public final void update(View parent, int y, int height) {
		if (popupWindow == null || parent == null ) {
			return;
		}

		// showAtLocation needs an attached parent, so showing waits until a window token exists.
		if (!popupWindow.isShowing() && parent != null && parent.getWindowToken() != null && parent.isShown()) {
			popupWindow.showAtLocation(parent, Gravity.BOTTOM  | Gravity.LEFT, 0, y );
		}
		
		// Runs even when already showing, so each call moves and resizes the popup.
		popupWindow.update(0, y, com.baidu.input.pub.AppState.screenWidth, height);

		postInvalidate();
	}
}
