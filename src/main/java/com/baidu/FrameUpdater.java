/*
 * Runs one frame of an eight-frame scroll. It moves the candidate pager, advances the frame
 * counter, refreshes the input context and schedules the next frame.
 */
package com.baidu;

class FrameUpdater implements Runnable {
    final TvKeyNavigator animation;

   FrameUpdater(TvKeyNavigator cviewsAnimation1) {
        animation = cviewsAnimation1;
    }

    @Override
    public void run() {
        int distance = animation.scrollStep;
        // The eighth frame covers whatever distance is left.
        if (animation.scrollFrame + 1 == 8) {
            // With scrollDistance 100 and scrollStep 12, frames 1 to 7 move 12 each and frame 8
            // moves 100 - 84 = 16.
            distance = animation.scrollDistance - 7 * animation.scrollStep;
        }
        animation.candidatePager.onScrollStart(0, 0, 0, distance);
        animation.scrollFrame++;
        animation.inputContext.update();
        animation.scheduleScroll();
    }
}
