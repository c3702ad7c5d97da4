/*
 * A Handler that ignores what each message holds and calls the painter's returnToTab2 for every
 * message it gets.
 */
package com.baidu.input.multimedia.graffiti;

import android.os.Handler;
import android.os.Message;

/**
 * 保存完成后的回调处理
 */
class UpdateHandler extends Handler {
    final GraffitiPainter owner;

    UpdateHandler(GraffitiPainter peoplegraffitivk) {
        owner = peoplegraffitivk;
    }

    @Override
    public void handleMessage(Message message) {
        owner.returnToTab2();
    }
}
