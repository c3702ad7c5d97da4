/*
 * Turns a download reply into one DownloadListener call, clearing the syncing and downloading
 * flags first so a new download can start even with no listener.
 */
package com.baidu.input.noti;

import com.baidu.TaskHost2;
import com.baidu.input.pub.AppState;

class DownloadResultCallback implements TaskHost2 {
	final NotiManager manager;

	DownloadResultCallback(NotiManager parent) {
		manager = parent;
	}

	public void toUI(int id, String data[]) {
		AppState.isSyncing = false;
		NotiManager.downloading = false;
		if (manager.listener == null)
			return;
		// Codes -1, -2 and -3 mark a different task id, a reply with fewer than two fields, and a
		// status other than success.
		if (id != 102)
			manager.listener.onDownloadFail(-1, manager.mErrorMessage);
		else if (data == null || data.length < 2)
			manager.listener.onDownloadFail(-2, manager.mErrorMessage);
		else if (!data[0].equals("success"))
			manager.listener.onDownloadFail(-3, manager.mErrorMessage);
		else {
			// A negative count is passed on negated, so "-5" gives onDownloadFail(5, ...).
			int result = Integer.parseInt(data[1]);
			if (result < 0)
				manager.listener.onDownloadFail(-result, manager.mErrorMessage);
			else
				manager.listener.onDownloadSuccess(result);
		}
	}
}
