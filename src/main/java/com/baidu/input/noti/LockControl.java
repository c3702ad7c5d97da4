/*
 * Two callbacks that bracket NotiManager's edits to its list.
 */
package com.baidu.input.noti;

/**
 * Told by NotiManager when it starts and ends changing its item list.
 */
public interface LockControl {
	void lockOn();

	void lockOff();
}
