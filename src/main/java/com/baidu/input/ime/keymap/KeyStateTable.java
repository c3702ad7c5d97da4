/*
 * Builds 128 KeyState objects up front, all sharing the host table; reset clears each one in place
 * instead of replacing it.
 */
package com.baidu.input.ime.keymap;

class KeyStateTable {

	KeyState[] states;
	final KeyMapTable host;

	KeyStateTable(KeyMapTable table) {
		host = table;
		states = new KeyState[128];
		for (int i = 0; i < states.length; i++) {
			states[i] = new KeyState(host);
		}
	}

	//清空所有的按键状态
	void reset() {
		for (int i = 0; i < states.length; i++) {
			states[i].reset();
		}
	}
}
