/*
 * Holds a table of KeyLayout entries filled in by the ConfigParser callbacks: a value under key
 * 4672591 sizes the table, each section 4932953 opens a new entry, and values under 4932953 go to
 * the current entry's readField. Once loaded, lookups scan the entries in order and stop at the
 * first null slot. applyKeyMaps then pushes each entry's codes into the IME engine.
 */
package com.baidu;

import com.baidu.input.pub.AppState;

public final class KeyMapTable extends ConfigParser {

	public short selectedIndex;
	private int keyCount;
	private int currentIndex;
	public KeyLayout[] keys;

	/**
	 * Scans every entry without breaking, so when several entries share the flags the last match
	 * wins; returns 0 if none match. A nonzero contextType picks code type 5, otherwise a nonzero
	 * invert picks type 6, and either mode set to 2 falls back to type 2 when the result has bits
	 * in 0xFF0000.
	 */
	public final int findValue(int flags, byte contextType, byte invert) {
		int value = 0;
		for (byte index = 0; index < keyCount && keys[index] != null; ++index) {
			if (keys[index].flags == flags) {
				if (contextType != 0) {
					value = keys[index].getCodeByType((byte) 5);
					if ((contextType == 2) && ((value & 0xFF0000) != 0))
						value = keys[index].getCodeByType((byte) 2);
				} else if (invert != 0) {
					value = keys[index].getCodeByType((byte) 6);
					if ((invert == 2) && ((value & 0xFF0000) != 0))
						value = keys[index].getCodeByType((byte) 2);
				} else {
					value = keys[index].getCodeByType((byte) 2);
				}
			}
		}
		return value;
	}

	@Override
	protected final void onValue(int keyId, int valLen, int valStart) {
		switch (keyId) {
		case 4672591:
			// Only a 12-byte value sizes the table. currentIndex goes to -1 so that the first
			// onSection call fills slot 0.
			if (valLen == 12) {
				keyCount = parseDecimal(lineBuffer, valStart);
				keys = new KeyLayout[keyCount];
				currentIndex = -1;
			}
			break;
		case 4932953:
			if (currentIndex < keyCount)
				keys[currentIndex].readField(valLen, lineBuffer, valStart);
			break;
		default:
			break;
		}
	}

	protected final int parseDecimal(byte[] chars, int offset) {
		int value = 0;
		for (byte i = 0; i < offset; ++i) {
			value *= 10;
			value += (chars[i] & 0x0F);
		}
		return value;
	}

	public final void clean() {
		loaded = false;
		keys = null;
	}

	/**
	 * An apostrophe maps to itself. Any other code returns the type-7 code of the first entry
	 * whose typeValue equals it, or 0 when no entry matches.
	 */
	public final int getMappedCode(int code) {
		if (code == '\'') {
			return '\'';
		}
		int count = 0;
		for (byte index = 0; index < keyCount && keys[index] != null; ++index) {
			if (keys[index].typeValue == code) {
				count = keys[index].getCodeByType((byte) 7);
				break;
			}
		}
		return count;
	}

	public final KeyLayout selectKey(int flags) {
		for (short index = 0; index < keyCount && keys[index] != null; ++index) {
			if (keys[index].flags == flags) {
				selectedIndex = index;
				return keys[index];
			}
		}
		// A miss also resets selectedIndex to 0, besides returning null.
		selectedIndex = 0;
		return null;
	}

	public final boolean isReady() {
		return loaded && keyCount > 0;
	}

	public final void applyKeyMaps() {
		for (byte index = 0; index < keyCount; ++index) {
			if ((this.keys[index] != null) && (this.keys[index].hasText)) {
				int code = this.keys[index].repeatDelay;
				// Only codes 1 to 127 are kept, and anything else is cleared to 0. Example: 'a'
				// (97) becomes 65, is stored back, and all five of the entry's codes are
				// registered under 65.
				if ((code > 0) && (code < 128)) {
					if (code == '\'') {
						this.keys[index].repeatDelay = 0;
					} else {
						// lower-case letters are mapped by their upper-case code
						if ((code >= 97) && (code <= 122)) {
							code -= 32;
							this.keys[index].repeatDelay = code;
						}
						AppState.imeEngine.PlSetKeyMap(code,
								(char) this.keys[index].typeValue);
						AppState.imeEngine.PlSetKeyMap(code,
								(char) this.keys[index].hintCode);
						AppState.imeEngine.PlSetKeyMap(code,
								(char) this.keys[index].longPressCode);
						AppState.imeEngine.PlSetKeyMap(code, (char) this.keys[index].altCode);
						AppState.imeEngine.PlSetKeyMap(code, (char) this.keys[index].shiftCode);
					}
				} else
					this.keys[index].repeatDelay = 0;
			}
		}
	}

	@Override
	protected final void onSection(int flags) {
		switch (flags) {
		case 4932953:
			// The index is advanced before the entry is created, so the -1 set in onValue makes
			// the first section slot 0.
			++currentIndex;
			keys[currentIndex] = new KeyLayout();
			keys[currentIndex].flags = sectionId;
			break;
		default:
			break;
		}
	}
}
