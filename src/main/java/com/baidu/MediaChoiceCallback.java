/*
 * Mode listener for the media panel: whatever mode is picked, it marks the stored intent with type
 * 1, points it at ImeMultiMediaActivity using the panel's service as context, and has the panel
 * open it. Cancelling does nothing.
 */
package com.baidu;

import android.content.Intent;

import com.baidu.input_baidutv.ImeMultiMediaActivity;
import com.baidu.input_baidutv.ModeListener;

/**
 * 界面显示模式回调函数
 */
class MediaChoiceCallback implements ModeListener
{
    final Intent intent;
    final MediaPanel owner;

    MediaChoiceCallback(MediaPanel owner, Intent intent)
    {
        this.owner = owner;
        this.intent = intent;
    }

    @Override
    public void onModeSelected(byte mode)
    {
        this.intent.putExtra("type", (byte)1);
        this.intent.setClass(this.owner.imeService, ImeMultiMediaActivity.class);
        owner.openActivity(intent);
    }

    @Override
    public void onModeCanceled(byte mode)
    {
    }
}
