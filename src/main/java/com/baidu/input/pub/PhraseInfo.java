/*
 * Holds one phrase's offset, CRC, position, group id, code and word. These are filled by set_int
 * and set_str and read back through getters.
 */
package com.baidu.input.pub;

public final class PhraseInfo {
	public int phrase_OFF;
	public int phrase_CRC;
	public int pos;
	public int group_id;
	public String code;
	public String word;

	/**
	 * A reset phrase has pos -1, group_id 0, and empty code and word, not null.
	 */
	public final void clear() {
		phrase_OFF = phrase_CRC = 0;
		pos = -1;
		group_id = 0;
		code = new String("");
		word = new String("");
	}

	public final String getCode() {
		return code;
	}

	public final int getGroup_id() {
		return group_id;
	}

	public final int getPhrase_CRC() {
		return phrase_CRC;
	}

	public final int getPhrase_OFF() {
		return phrase_OFF;
	}

	public final int getPos() {
		return pos;
	}

	public final String getWord() {
		return word;
	}

	public final void set_int(int phrase_OFF, int phrase_CRC, int pos, int group_id) {
		this.phrase_OFF = phrase_OFF;
		this.phrase_CRC = phrase_CRC;
		this.pos = pos;
		this.group_id = group_id;
	}

	public final void set_str(String code, String word) {
		this.code = code;
		this.word = word;
	}

}
