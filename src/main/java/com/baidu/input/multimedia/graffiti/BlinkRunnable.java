/*
 * Drives the painter's blinking cursor. Each run flips cursorVisible and invalidates the cursor
 * area plus a same-size area one row lower at startX, if that area lies within the canvas. It then
 * reposts itself on refreshHandler, so it repeats every 800 ms.
 */
package com.baidu.input.multimedia.graffiti;

import android.graphics.Rect;

class BlinkRunnable
        implements Runnable {
    final GraffitiPainter owner;

    BlinkRunnable(GraffitiPainter peoplegraffitivk) {
        owner = peoplegraffitivk;
    }

    @Override
    public void run() {
        if (owner.view.pendingPicIndex != -1)
            owner.view.picDirty = true;
        // The bitmap must exist here, because its size sets the invalidated areas below.
        if (owner.cursorBitmap == null || owner.cursorBitmap.isRecycled())
            owner.ensureCursorBitmap();
        owner.cursorVisible = !owner.cursorVisible;
        owner.view.invalidate(new Rect(owner.cursorX
                , owner.cursorY
                , owner.cursorX + owner.cursorBitmap.getWidth()
                , owner.cursorY + owner.cursorBitmap.getHeight()));

        // The next row's top edge; it is skipped when past the canvas bottom.
        int i = owner.cursorY + owner.rowHeight;
        if (i <= owner.view.canvasRect.bottom)
            owner.view.invalidate(new Rect(owner.startX
                    , i
                    , owner.startX + owner.cursorBitmap.getWidth()
                    , i + owner.cursorBitmap.getHeight()));
        owner.refreshHandler.postDelayed(this, 800L);
    }
}
