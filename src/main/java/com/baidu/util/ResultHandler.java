/*
 * Turns AccountPresenter's messages into the screen's outcome: success, cancel and the delayed
 * finish each notify the activity and then close it.
 */
package com.baidu.util;

import android.os.Handler;
import android.os.Message;

class ResultHandler extends Handler {
    final AccountPresenter owner;

    ResultHandler(AccountPresenter ap) {
        owner = ap;
    }

    @Override
    public void handleMessage(Message msg) {
        boolean result;
        switch(msg.what) {
        case 1:
        case 2:
        case 4:
            // 1 表示成功
            result = 1 == msg.what;
            owner.activity.notifyResult(result);
            owner.activity.finish();
            break;
        default:
        }
    }
}
