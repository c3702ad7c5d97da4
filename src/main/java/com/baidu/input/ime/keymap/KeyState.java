/*
 * One key's mode, flags, value and 8-byte data block; copyFrom and reset cover all four, and
 * copyFrom copies exactly 8 bytes.
 */
package com.baidu.input.ime.keymap;

import java.util.Arrays;

//按键状态类

class KeyState {

	byte mode;
	byte flags;

	final KeyMapTable owner;
	byte[] data;
	int value;

	KeyState(KeyMapTable owner2) {
		owner = owner2;
		this.data = new byte[8];
	}

	void copyFrom(KeyState ks) {
		mode = ks.mode;
		flags = ks.flags;
		value = ks.value;
		System.arraycopy(ks.data, 0, data, 0, 8);
	}

	void reset() {
    		Arrays.fill(data, (byte) 0);
		this.mode = 0;
		this.flags =0;
		this.value = 0;
	}
}
