/*
 * Holds one phrase group's offset, CRC, id, phrase count, open flag and text. The open flag is
 * stored as a boolean but crosses the set_int and getIs_open boundary as 1 or 0.
 */
package com.baidu.input.pub;

public final class PhraseGPInfo {
	public int group_OFF;
	public int group_CRC;
	public int group_id;
	public int phrase_cnt;
	public boolean is_open;
	public String word;
	public String summary;
	public int index;

	/**
	 * Resets to "no group" with group_id -1 and an empty word. summary and index keep their
	 * values.
	 */
	public final void clear() {
		group_OFF = group_CRC = phrase_cnt = 0;
		group_id = -1;
		is_open = false;
		word = new String("");
	}

	public final int getGroup_CRC() {
		return group_CRC;
	}

	public final int getGroup_OFF() {
		return group_OFF;
	}

	public final int getGroup_id() {
		return group_id;
	}

	public final int getIs_open() {
		if (is_open == true)
			return 1;
		else
			return 0;
	}

	public final int getPhrase_cnt() {
		return phrase_cnt;
	}

	public final String getWord() {
		return word;
	}

	/**
	 * Only open == 1 marks the group open. Any other value, such as 2, leaves it closed.
	 */
	public final void set_int(int group_OFF, int group_CRC, int group_id, int phrase_cnt, int open) {
		this.group_OFF = group_OFF;
		this.group_CRC = group_CRC;
		this.group_id = group_id;
		this.phrase_cnt = phrase_cnt;
		if (open == 1)
			is_open = true;
		else
			is_open = false;
	}

	public final void set_str(String word) {
		this.word = word;
	}

}
