/*
 * Runnable that turns off the view's stick-scroll-bar flag and then requests a redraw through
 * postInvalidate.
 */
package com.baidu.input.ime;

class SoftViewRefreshTask implements Runnable {

    SoftViewRefreshTask(AbsSoftView parent) {
        this.view = parent;
    }

    final AbsSoftView view;

    @Override
    public final void run() {
        view.setNeedStickScrollBar(false);
        view.postInvalidate();
    }
}
