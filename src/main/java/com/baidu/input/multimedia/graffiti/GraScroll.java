/*
 * Scroll container for the graffiti view. It reports its vertical scroll to an EmoticonTable
 * callback and turns a plain tap below the attached edit text into opening the soft keyboard. The
 * edit text is attached with setKbEt and sets both the maximum scroll and where taps count. A tap
 * is a down and an up with no move over 20 pixels and with longPressed still false; the long-press
 * task is posted on down and removed on up or on movement.
 */
package com.baidu.input.multimedia.graffiti;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;

public class GraScroll extends ScrollView {

    private View view;
    private int startX, startY;
    private Runnable longPressTask;
    boolean longPressed;
    private boolean moved;
    EditText editText;
    private GraffitiBase callback;
    private Rect visibleRect;
    private boolean laidOut = false;

    public GraScroll(Context context, View view, GraffitiBase callback,
            Rect visibleRect) {
        super(context);
        this.callback = callback;
        this.view = view;
        this.visibleRect = visibleRect;
        this.longPressTask = new LongPressRunnable(this);
    }

    /**
     * Views built this way have no callback, wrapped view or long-press task, so touch handling
     * only scrolls.
     */
    public GraScroll(Context context,AttributeSet attr){
        super(context,attr);
    }

    protected final float getBottomFadingEdgeStrength() {
        return 0;
    }

    /**
     * Returns -1 with no edit text, otherwise the edit text's height minus this view's height, at
     * least 0; for example, 900 and 600 give 300.
     */
    private int getMaxScroll() {
        int scroll;
        if (editText != null) {
            scroll = editText.getHeight() - getHeight();
            if (scroll < 0) {
                scroll = 0;
            }
        } else {
            scroll = -1;
        }
        return scroll;
    }

    protected final float getTopFadingEdgeStrength() {
        return 0;
    }

    protected final void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        laidOut = true;
    }

    protected final void onScrollChanged(int x, int y, int ox, int oy) {
        super.onScrollChanged(x, y, ox, oy);
        if (callback instanceof EmoticonTable) {
            ((EmoticonTable)callback).setScrollOffset(y);
        }
    }

    public final boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        // The superclass sees every event first, so scrolling still works when the tap handling
        // below bails out.
        super.onTouchEvent(event);
        if(view != null && view instanceof GrafView){
            GrafView grafView = (GrafView) view;
            if(grafView.activeRect != null){
                return false;
            }

            if ((callback != null && !callback.isTouchable())) {
                return false;
            }
            // Taps are ignored when the edit text is taller than visibleRect or when the touch
            // lies within the edit text's height.
            if (editText != null) {
                if(editText.getHeight()>visibleRect.height()){
                    return false;
                }
                if(y<editText.getHeight()){
                    return false;
                }
            }
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = x;
                startY = y;
                moved = false;
                longPressed = false;
                postDelayed(this.longPressTask,
                        ViewConfiguration.getLongPressTimeout());
                break;
            case MotionEvent.ACTION_UP:
                removeCallbacks(longPressTask);
                if (!moved && !longPressed) {
                    showInput();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (moved) {
                    removeCallbacks(longPressTask);
                } else if (Math.abs(startX - x) > 20
                        || Math.abs(startY - y) > 20) {
                    removeCallbacks(longPressTask);
                    moved = true;
                }
                break;
            default:

            }
        }

        // Events that reach this point are consumed, including those from a wrapped view that is
        // not a GrafView.
        return true;
    }

    public final void scrollTo(int x, int y) {
        super.scrollTo(x, y);
        if (callback instanceof EmoticonTable) {
            // The skip applies only when EmoticonTable's view is not itself scrolling, and it
            // clears laidOut so that only one scroll is dropped.
            if (laidOut && !((EmoticonTable)callback).view.scrolling) {
                // ignore the first scroll after a layout pass
                laidOut = false;
            } else {
                // Other scrolls are forwarded only for y between 0 and the maximum scroll, while
                // onScrollChanged forwards y without this check.
                int maxScroll = getMaxScroll();
                if (y < 0 || maxScroll == -1 || y > maxScroll) {
                    return;
                }
                ((EmoticonTable)callback).setScrollOffset(y);
            }
        }
    }

    public final void setKbEt(EditText et) {
        editText= et;
    }

    private void showInput() {
        if(callback instanceof EmoticonTable){
        	((EmoticonTable)callback).prepareEditing();
        }
        InputMethodManager imm = (InputMethodManager) getContext()
        .getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED asks for the keyboard to stay open until the user closes it.
        imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
    }
}
