/*
 * Runnable that swaps the controller's bitmap and asks the view to redraw either the controller's
 * dirty rectangle or, when there is none, the whole view. It then posts the controller's delayed
 * task on the controller's handler 80 ms later.
 */
package com.baidu.input.ime;

class HandWritingRedrawTask implements Runnable {
    final HandWritingController handWritingController;

    public HandWritingRedrawTask(final HandWritingController controller,
            HandWritingView handWritingView) {
        this.handWritingController = controller;
        this.view = handWritingView;
    }

    private HandWritingView view;

    @Override
    public void run() {
        handWritingController.swapBitmap();
        if (this.view != null) {
            // A null dirty rectangle falls back to invalidating the entire view.
            if (null != handWritingController.dirtyRect) {
                view.postInvalidate(handWritingController.dirtyRect.left,
                        handWritingController.dirtyRect.top,
                        handWritingController.dirtyRect.right,
                        handWritingController.dirtyRect.bottom);
            } else {
                view.postInvalidate();
            }
        }
        // Nothing is scheduled unless both the handler and the delayed task exist.
        if (null != handWritingController.handler
                && null != handWritingController.delayedTask) {
            handWritingController.handler.postDelayed(
                    handWritingController.delayedTask, 80);
        }
    }
}
