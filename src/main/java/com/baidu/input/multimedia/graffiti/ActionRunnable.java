/*
 * Calls the painter's saveIfNeeded, then sends an empty message from its workHandler, so that
 * handler runs after the save step.
 */
package com.baidu.input.multimedia.graffiti;

import android.os.Message;

/**
 * 存储任务
 */
class ActionRunnable implements Runnable {
	final GraffitiPainter owner;

	ActionRunnable(GraffitiPainter peoplegraffitivk) {
		owner = peoplegraffitivk;
	}

	@Override
	public void run() {
		owner.saveIfNeeded();
		Message message = owner.workHandler.obtainMessage();
		owner.workHandler.sendMessage(message);
	}
}
