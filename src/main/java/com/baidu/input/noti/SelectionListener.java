/*
 * Callback given an index when a selection changes.
 */
package com.baidu.input.noti;

public abstract interface SelectionListener {
	public abstract void onSelectionChanged(int index);
}
