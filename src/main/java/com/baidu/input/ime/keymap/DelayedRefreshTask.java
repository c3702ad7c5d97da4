/*
 * Hides the key map's thumb on the given candidate view, then queues a redraw with postInvalidate,
 * which can be called from any thread.
 */
package com.baidu.input.ime.keymap;

class DelayedRefreshTask implements Runnable {
    final MoreCandidateWordView candidateView;
    DelayedRefreshTask(MoreCandidateWordView candidateView) {
        this.candidateView = candidateView;
    }

    @Override
    public final void run() {
        candidateView.keyMap.setShowThumb(false);
        candidateView.postInvalidate();
    }
}
