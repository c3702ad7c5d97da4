/*
 * Runs when a press lasts long enough. It marks the scroll as long-pressed and, if there is an
 * edit text, triggers its long-click handling.
 */
package com.baidu.input.multimedia.graffiti;

class LongPressRunnable
        implements Runnable {
    final GraScroll scroll;

    LongPressRunnable(GraScroll graphicoderscroll) {
        scroll = graphicoderscroll;
    }

    @Override
    public void run() {
        scroll.longPressed = true;
        if (scroll.editText != null) {
            scroll.editText.performLongClick();
        }
    }
}
