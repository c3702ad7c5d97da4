/*
 * Tracks up to two touch pointers. recordStart stores the start positions of pointer 0 and pointer
 * 1 and reduces the action to 0 for a down or 1 for an up. recordMove stores the current positions
 * as end points. The second point stays (0, 0) while only one pointer is down. The constructor
 * allocates both point pairs before reset, so the later calls write into existing Points.
 */
package com.baidu.input.ime;

import android.graphics.Point;
import android.view.MotionEvent;

public final class TwoPointerTouchHandler extends TouchTracker {
    public TwoPointerTouchHandler() {
        maxPointers = 2;
        startPoints = new Point[maxPointers];
        endPoints = new Point[maxPointers];
        int i = 0;
        while (i < maxPointers) {
            startPoints[i] = new Point();
            endPoints[i] = new Point();
            i++;
        }
        reset();
    }

    @Override
    public final void recordStart(MotionEvent event) {
        int i = 0;
        action = event.getAction();
        // The pointer index sits in bits 8 to 15, so ACTION_POINTER_DOWN for index 1 gives a
        // pointerCount of 2. Codes 0 and 5 (down, pointer down) become 0, codes 1 and 6 (up,
        // pointer up) become 1, and others such as 2 (move) pass through.
        pointerCount = ((action & 65280) >> 8) + 1;
        int pc = event.getPointerCount();
        action &= 255;
        switch (action) {
        case 0:
        case 5:
            action = 0;
            break;
        case 1:
        case 6:
            action = 1;
            break;
        default:
            break;
        }
        activePointers = pc;
        // True whenever more than one pointer is down; recordMove reads it to decide whether
        // pointer 1 exists.
        hasMoved = activePointers > 1;
        startPoints[0].x = (int) event.getX();
        startPoints[0].y = (int) event.getY();
        startPoints[1].x = hasMoved ? (int) event.getX(1) : 0;
        if (hasMoved) {
            i = (int) event.getY(1);
        }
        startPoints[1].y = i;
        // Only a plain ACTION_DOWN copies the start into end point 0; a pointer-down does not.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // SoftKeyboardView takes the end point as the touch position.
            endPoints[0].set(startPoints[0].x, startPoints[0].y);
        }
    }

    @Override
    public void recordMove(MotionEvent event) {
        int action = event.getAction() & 255;
        int pidx = (event.getAction() & 65280) >> 8;
        if (hasMoved) {
            // When one of two pointers lifts, the remaining one becomes end point 0. If pointer 0
            // lifts, pointer 1's position is taken, and if pointer 1 lifts (index 1), getX() for
            // pointer 0 is used.
            if (action == 1 || action == 6) {
                if (pidx == 0) {
                    endPoints[0].x = (int) event.getX(1);
                    endPoints[0].y = (int) event.getY(1);
                } else {
                    endPoints[0].x = (int) event.getX();
                    endPoints[0].y = (int) event.getY();
                }
                endPoints[1].x = 0;
                endPoints[1].y = 0;
            } else {
                endPoints[0].x = (int) event.getX();
                endPoints[0].y = (int) event.getY();
                endPoints[1].x = (int) event.getX(1);
                endPoints[1].y = (int) event.getY(1);
            }
        } else {
            endPoints[0].x = (int) event.getX();
            endPoints[0].y = (int) event.getY();
            endPoints[1].x = 0;
            endPoints[1].y = 0;
        }
    }
}
