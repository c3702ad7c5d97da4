/*
 * Records where a touch gesture started and where it currently is, so callers can tell a tap from
 * a drag. Pointer ids are 1-based and map to array slot id - 1, but the arrays hold a single slot,
 * so only id 1 has points. recordStart must run first on each gesture to set the start point and
 * action; recordMove then updates the end point, and isMoveBeyond compares the two.
 */
package com.baidu.input.ime;

import android.graphics.Point;
import android.view.MotionEvent;

public class TouchTracker {
    
    public int action;
    public boolean hasMoved;
    public int maxPointers = 1;
    public int pointerCount;
    public int activePointers;

    protected Point[] endPoints;
    protected Point[] startPoints;

    public TouchTracker() {
        startPoints = new Point[1];
        endPoints = new Point[1];
        startPoints[0] = new Point();
        endPoints[0] = new Point();

        reset();
    }

    /**
     * Valid ids run from 1 to maxPointers; anything else is invalid.
     */
    public final boolean isInvalidPointer(int id) {
        return (id > maxPointers || id <= 0);
    }

    public final Point getStartPoint(int id) {
        // Null for ids below 1 or beyond the array; id 1 reads slot 0.
        if (startPoints == null || startPoints.length < id || id <= 0) {
            return null;
        }
        return startPoints[id - 1];
    }

    public final Point getEndPoint(int id) {
        if (endPoints == null || endPoints.length < id || id <= 0) {
            return null;
        }
        return endPoints[id - 1];
    }
    
    /**
     * 判断手指移动是否超出阈值
     * 
     * @param threshold 移动阈值
     * @return true 移动超过阈值
     */
    public final boolean isMoveBeyond(int threshold) {
        // action is set only by recordStart and reset, so recordMove alone does not make this
        // true.
        if (action != MotionEvent.ACTION_MOVE) {
            return false;
        }
        
        // Each axis is checked on its own: start (5,5), end (12,17) and threshold 10 give dx 7, dy
        // 12 and true.
        for (int i = 1; i <= Math.min(maxPointers, activePointers); ++i) {
            int dx = Math.abs(getStartPoint(i).x - getEndPoint(i).x);
            int dy = Math.abs(getStartPoint(i).y - getEndPoint(i).y);
            if (dx >= threshold || dy >= threshold) {
                return true;
            }
        }
        
        return false;
    }


    /**
     * Starts a new gesture; a down also puts the end point, the touch position readers take, there.
     */
    public void recordStart(MotionEvent event) {
        action = event.getAction();
        startPoints[0].x = (int) event.getX();
        startPoints[0].y = (int) event.getY();
        // Other actions leave the end point from the previous gesture in place.
        if (action == MotionEvent.ACTION_DOWN) {
            endPoints[0].set(startPoints[0].x, startPoints[0].y);
        }
        hasMoved = false;
        pointerCount = 1;
        activePointers = 1;
    }

    public void recordMove(MotionEvent event) {
        endPoints[0].x = (int) event.getX();
        endPoints[0].y = (int) event.getY();
    }

    /**
     * activePointers and maxPointers are left unchanged.
     */
    public final void reset() {
        if (startPoints == null || endPoints == null) {
            return;
        }
        for (int i = 0; i < startPoints.length; i++) {
            if (startPoints[i] == null || endPoints[i] == null) { 
                continue;
            }
            startPoints[i].x = 0;
            startPoints[i].y = 0;
            endPoints[i].x = 0;
            endPoints[i].y = 0;
        }
        hasMoved = false;
        action = 0;
        pointerCount = 0;
    }

}
