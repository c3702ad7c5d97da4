package com.baidu.input.ime;

public final class ImeInputState {
    public String text;
    public String label;
    /** Index of the key in its layout, so a repeated press of one key can be told apart. */
    public short keyIndex;

    public int code;
    public boolean isLetterKey;
    public boolean locked;
    public byte source;
    public byte mode;
    public boolean enabled;

    public int count;
    /** Shift state of a key, hardware or soft: bit 1 when the letter is upper case. */
    public byte metaState;
    /** Internal code of a mapped hardware key (KeyMapTable.getMappedCode), 0 if none. */
    public int altCode;
    /** The key's code slots encoded by ImeInputSession.buildKeyCodes (shuangpin). */
    public String mappedResult;

    /**
     * Copies every field except enabled, and always clears locked.
     */
    public final void copyFrom(ImeInputState src) {
        code = src.code;
        isLetterKey = src.isLetterKey;
        locked = false;
        mode = src.mode;
        count = src.count;
        text = src.text;
        label = src.label;
        metaState = src.metaState;
        keyIndex = src.keyIndex;
        altCode = src.altCode;
        mappedResult = src.mappedResult;
        closeAfter = src.closeAfter;
        repeated = src.repeated;
        source = src.source;
    }

    public final void setMask(int val) {
        // Bits 16 to 19 are always set: 0x12 becomes 0xf0012.
        code = val | 0xf0000;
        isLetterKey = false;
    }

    /**
     * mode defaults to 2, and locked keeps its value.
     */
    public final void reset() {
        code = 0;
        isLetterKey = false;
        mode = 2;
        enabled = false;
        count = 0;
        text = null;
        label = null;
        source = 0;
        metaState = 0;
        keyIndex = 0;
        altCode = 0;
        mappedResult = null;
        closeAfter = false;
        repeated = false;
    }
    /** Set by CandidateListView: the list closes after this pick (read by InputHandler). */
    public boolean closeAfter;
    /** An auto-repeated key down: InputHandler does not cycle multi-tap letters on it. */
    public boolean repeated;
}
