/*
 * Dialog button listener: removes the detail view's item from NotiManager by key, saves the
 * records, and switches the activity back to the list.
 */
package com.baidu.input.noti;

import android.content.DialogInterface;

import com.baidu.input.pub.AppState;
import com.baidu.input_baidutv.ImeNotiCenterActivity;

/**
 * Confirms the delete of the item shown in a detail view, then returns to the list.
 */
final class NotiDeleteListener implements DialogInterface.OnClickListener {
	final NotiDetailView view;

	NotiDeleteListener(NotiDetailView view) {
		this.view = view;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		NotiManager manager = AppState.notiManager;
		if (manager != null && view.info != null) {
			// The index is looked up by key at click time rather than stored when the view opened.
			manager.removeVisible(manager.indexOfKey(view.info.key));
			manager.saveRecords();
			// Clearing info means a later click saves nothing more; it only returns to the list.
			view.info = null;
		}
		((ImeNotiCenterActivity) view.getContext()).showList();
	}
}
