/*
 * On a selection, builds an intent with ImeLauncher.createUpdateIntent using the arguments 2, -1
 * and false, and starts it from the optimizer view's context; a cancel does nothing.
 */
package com.baidu.input.layout.ciku;

import android.content.Intent;

import com.baidu.input.pub.ImeLauncher;
import com.baidu.input_baidutv.ModeListener;

class OptimizerIntentCallback implements ModeListener {
    final CikuOptmizerView optimizerView;

    OptimizerIntentCallback(CikuOptmizerView optimizerView) {
        this.optimizerView = optimizerView;
    }

    @Override
    public void onModeSelected(byte mode) {
        Intent notificationIntent = ImeLauncher.createUpdateIntent(optimizerView.getContext(), 2, -1, false);
        optimizerView.getContext().startActivity(notificationIntent);
    }

    @Override
    public void onModeCanceled(byte mode) {
    }
}
