/*
 * Receives a notification download's outcome: an item count or error code.
 */
package com.baidu.input.noti;

public abstract interface DownloadListener {
	public abstract void onDownloadSuccess(int count);

	public abstract void onDownloadFail(int error, String message);
}
