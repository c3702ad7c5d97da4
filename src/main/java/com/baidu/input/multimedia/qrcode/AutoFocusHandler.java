/*
 * Sends message 6 to the set handler one second after a successful camera auto-focus; a failed
 * focus, or no handler set, sends nothing.
 */
package com.baidu.input.multimedia.qrcode;

import android.hardware.Camera;
import android.os.Handler;

public final class AutoFocusHandler implements Camera.AutoFocusCallback {
    private Handler handler;
    @Override
    public final void onAutoFocus(boolean success, Camera camera) {
        if (!success||this.handler==null) return;
        handler.sendMessageDelayed(handler.obtainMessage(6), 1000L);
     } 
    public final void setHandler(Handler handler) {
        this.handler=handler;
    } 
}
