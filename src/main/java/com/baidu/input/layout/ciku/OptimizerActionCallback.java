/*
 * Waits for the launched screen's answer; on a selection it launches activity code 12 from the
 * optimizer view's context with no argument, and a cancel is ignored.
 */
package com.baidu.input.layout.ciku;

import com.baidu.input.pub.ImeLauncher;
import com.baidu.input_baidutv.ModeListener;

class OptimizerActionCallback implements ModeListener {
    final CikuOptmizerView optimizerView;

    OptimizerActionCallback(CikuOptmizerView optimizerView) {
        this.optimizerView = optimizerView;
    }

    @Override
    public void onModeSelected(byte mode) {
        ImeLauncher.launchActivity(optimizerView.getContext(), (byte) 12, null);
    }

    @Override
    public void onModeCanceled(byte mode) {
    }
}
