/*
 * Runs on the thread that called start and turns upload-thread messages into callback
 * notifications. arg1 1 passes the new network result, 2 passes the text InternetException, and
 * other values are ignored.
 */
package com.baidu.location;

import android.os.Handler;
import android.os.Message;

class NetworkResultHandler extends Handler {
	final LocationService client;
	
	NetworkResultHandler(LocationService locationClient) {
		client = locationClient;
	}
	
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.arg1) {
		case 1: // upload succeeded
			client.notifyResult(client.networkResult);
			break;
		case 2: // upload failed
			client.notifyResult("InternetException");
			break;
		}
	}
}
