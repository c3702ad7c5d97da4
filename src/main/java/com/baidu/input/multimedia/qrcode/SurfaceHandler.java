/*
 * Runs surface work for CameraPreviewManager on this handler's thread: message 1 attaches the
 * given holder, and message 2 starts the configured preview.
 */
package com.baidu.input.multimedia.qrcode;

import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

class SurfaceHandler extends Handler {
	final CameraPreviewManager owner;

	SurfaceHandler(final CameraPreviewManager owner) {
		this.owner = owner;
	}

	@Override
	public void handleMessage(final Message message) {

		if (message.what == 1) {
			owner.attachSurface((SurfaceHolder) message.obj);

		} else if (message.what == 2) {
			// CameraPreviewManager.previewing is polled every 50 ms until it is set.
			if (CameraPreviewManager.previewing) {
				owner.configureAndStartPreview();
			} else {
				// retry shortly until the preview is ready
				final Message msg = new Message();
				msg.what = 2;
				sendMessageDelayed(msg, 50);
			}
		}
		super.handleMessage(message);

	}
}
