/*
 * Marks an item dismissed with level 0 and cancels its system notification, only the first time;
 * later calls return false.
 */
package com.baidu.input.noti;

class CancelHandler implements NotiHandler {
	final NotiManager manager;

	CancelHandler(NotiManager parent) {
		manager = parent;
	}

	public boolean handle(NotiItem item) {
		if (!item.dismissed) {
			item.dismissed = true;
			item.level = 0;
			if (manager.notificationManager != null)
				manager.notificationManager.cancel(item.key);
			return true;
		}
		return false;
	}
}
