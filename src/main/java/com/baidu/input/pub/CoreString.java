/*
 * Mutable holder for one candidate string and its metadata, overwritten in place rather than
 * reallocated. copy fills one instance from another, and the is and can queries all test bits of
 * flag through hasFlag. setPinyin keeps the pinyin array and FLAG_PINYIN in agreement.
 */
package com.baidu.input.pub;

/**
 * A string handed out by the input or hand-writing core. The natives (PlGetStr, HWGetStr) fill
 * value, index and flag and reset emojiIndex to -1 and pinyin to null. Negative indexes are
 * entries made on the Java side (-20 committed text, -19 URL, -18 cloud or more, -17 cloud
 * pending, -15 raw code, -14 placeholder, -13 scored word, -12 reset, -10 extra word, -2/-1
 * notice).
 */
public final class CoreString {
	/** contact entry, or an association may follow */
	public static final short FLAG_CONTACT = 0x1;
	/** pinyin is attached, see getPinyin */
	public static final short FLAG_PINYIN = 0x2;
	/** association candidate */
	public static final short FLAG_LX = 0x4;
	/** symbol association candidate (may be an emoji) */
	public static final short FLAG_SYM_LX = 0x8;
	/** whole-sentence (gram) candidate */
	public static final short FLAG_GRAM_CJ = 0x10;
	/** top prediction */
	public static final short FLAG_TOP_PRED = 0x20;
	/** old-style definite first word */
	public static final short FLAG_BW_OLD_DEF = 0x40;
	/** user phrase */
	public static final short FLAG_PHRASE = 0x80;
	/** English word */
	public static final short FLAG_EN = 0x100;
	/** user word that may be deleted or have its frequency restored */
	public static final short FLAG_CAN_DEL = 0x200;
	/** list item that stays locked */
	public static final short FLAG_LIST_LOCK = 0x400;
	/** long value that may be drawn shortened */
	public static final short FLAG_CAN_LIMIT = 0x800;

	/**
	 * Null for an empty slot; see isAvailable and isOccupted.
	 */
	public String value;
	public int index;
	/**
	 * -1 means no emoji; isEmoji tests for a non-negative value.
	 */
	public byte emojiIndex = -1;
	/** bits FLAG_*, set by the core */
	public short flag;
	/** 0-9 letters, 10 letter count, 11 tone 1-4, 12 position of the tone mark */
	private byte[] pinyin;

	public CoreString() {
	}

	/** Copies another string; null (an empty candidate page) clears this one. */
	public final void copy(CoreString other) {
		if (other == null) {
			value = null;
			index = 0;
			emojiIndex = -1;
			flag = 0;
			pinyin = null;
			return;
		}
		value = other.value;
		index = other.index;
		emojiIndex = other.emojiIndex;
		flag = other.flag;
		// The pinyin array is shared, not duplicated, so both strings see any later change to its
		// bytes.
		pinyin = other.pinyin;
	}

	/**
	 * holds a non-empty value
	 */
	public final boolean isAvailable() {
		return value != null && value.length() > 0;
	}

	/**
	 * takes a candidate slot: a value, or the placeholder entry without one
	 */
	public final boolean isOccupted() {
		// The placeholder index -14 takes a slot even with a null value, unlike isAvailable, which
		// needs text.
		return value != null || index == -14;
	}

	public final boolean isEmoji() {
		return emojiIndex >= 0;
	}

	public final boolean isSymLX() {
		return hasFlag(FLAG_SYM_LX);
	}

	public final boolean isLX() {
		return hasFlag(FLAG_LX);
	}

	public final boolean isGramCJ() {
		return hasFlag(FLAG_GRAM_CJ);
	}

	public final boolean isTopPred() {
		return hasFlag(FLAG_TOP_PRED);
	}

	public final boolean isBW_OldDef() {
		return hasFlag(FLAG_BW_OLD_DEF);
	}

	public final boolean isPhrase() {
		return hasFlag(FLAG_PHRASE);
	}

	public final boolean isEn() {
		return hasFlag(FLAG_EN);
	}

	public final boolean canLimit() {
		return hasFlag(FLAG_CAN_LIMIT);
	}

	public final boolean canDel() {
		return hasFlag(FLAG_CAN_DEL);
	}

	public final boolean isListItemLock() {
		return hasFlag(FLAG_LIST_LOCK);
	}

	public final boolean hasFlag(short mask) {
		// True if any bit of the mask is set, so a combined mask such as FLAG_LX | FLAG_SYM_LX
		// matches either kind.
		return (flag & mask) != 0;
	}

	public final void setFlag(short mask) {
		// Only adds bits. Flags are cleared only by copy and, for FLAG_PINYIN, by setPinyin.
		flag |= mask;
	}

	/**
	 * attach the pinyin of a single character (see PlGetHWPinyin); null removes it
	 */
	public final void setPinyin(byte[] pinyin) {
		// 13 bytes are needed to hold entries 0 to 12 described on the field. A shorter array is
		// treated like null, so the flag never claims pinyin that getPinyin cannot supply.
		if (pinyin != null && pinyin.length >= 13) {
			this.pinyin = pinyin;
			flag |= FLAG_PINYIN;
		} else {
			this.pinyin = null;
			flag &= ~FLAG_PINYIN;
		}
	}

	public final byte[] getPinyin() {
		return pinyin;
	}
}
