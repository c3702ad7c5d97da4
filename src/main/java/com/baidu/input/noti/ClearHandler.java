/*
 * Dismisses an item once, cancels its system notification, saves all records, then stamps the
 * parser with the current time; an already dismissed item returns false.
 */
package com.baidu.input.noti;

class ClearHandler implements NotiHandler {
	final NotiManager manager;

	ClearHandler(NotiManager parent) {
		manager = parent;
	}

	public boolean handle(NotiItem item) {
		if (!item.dismissed) {
			item.dismissed = true;
			item.level = 0;
			if (manager.notificationManager != null)
				manager.notificationManager.cancel(item.key);
			manager.saveRecords();
			NotiParser.init(manager.context);
			NotiParser.updateTime(System.currentTimeMillis());
			NotiParser.reset();
			return true;
		}
		return false;
	}
}
