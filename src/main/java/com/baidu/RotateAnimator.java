/*
 * Background thread that spins a frame while the owner is started: every 80 ms it rebuilds the
 * owner's flip matrix and asks the popup view to redraw. After a timeout it stops itself by
 * clearing owner.started and sends message 1 to the owner's handler.
 */
package com.baidu;

import android.graphics.Matrix;
import android.os.Message;

class RotateAnimator extends Thread {

    final CandidateOwner owner;

    RotateAnimator(CandidateOwner notify) {
        super();
        owner = notify;
    }

    @Override
    public final void run() {
        super.run();
        // 旋转图片的实现
        int rotateValue = 0;
        // 记录开始时间，如果执行次数超过一系定时间，改变变量,使其终止循环
        long startTime = System.currentTimeMillis();

        while (true == owner.started) {
            owner.flipMatrix = new Matrix();
            if (null != owner.frames[5]) {
                // Each step turns 15 degrees around the centre of frames[5]. Twenty-four steps
                // make a full 360-degree turn, taking about 1.9 s at 80 ms per step.
                owner.flipMatrix.setRotate(rotateValue * 15, owner.frames[5].getWidth() >> 1,
                        owner.frames[5].getHeight() >> 1);
            }
            rotateValue++;
            if (rotateValue == 24) {
                rotateValue = 0;
            }
            try {
                Thread.sleep(80);
            } catch (InterruptedException e) {
            }

            // 根据网络类型决定超时时间
            boolean isTimeOut = false;
            // Network type 3 gets 30 s before giving up; any other type gets 45 s.
            if (com.baidu.input.pub.AppState.networkType == 3) {
                if (System.currentTimeMillis() - startTime > 30000) {
                    isTimeOut = true;
                }
            } else {
                if (System.currentTimeMillis() - startTime > 45000) {
                    isTimeOut = true;
                }
            }
            // After the timeout the loop still invalidates once more, then exits because started
            // is now false.
            if (isTimeOut) {
                // 旋转图片的实现,退出，
                owner.started = false;
                Message msg = new Message();
                msg.what = 1;
                owner.handler.sendMessage(msg);
            }
            // 刷新
            owner.popupView.postInvalidate();
        }
    }

}
