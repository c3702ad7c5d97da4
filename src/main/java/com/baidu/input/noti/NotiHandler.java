/*
 * Action applied to one notification item, returning a flag the implementation defines.
 */
package com.baidu.input.noti;

public abstract interface NotiHandler {
	public abstract boolean handle(NotiItem item);
}
