package com.baidu.input.ime;

public final class ImeInputState {
    public String text;
    public String label;
    public short score;

    public int mask;
    public boolean dirty;
    public boolean locked;
    public byte kind;
    public byte mode;
    public boolean enabled;

    public int count;

    /**
     * Copies every field except enabled, and always clears locked.
     */
    public final void copyFrom(ImeInputState src) {
        score = src.score;
        mask = src.mask;
        dirty = src.dirty;
        locked = false;
        mode = src.mode;
        count = src.count;
        text = src.text;
        label = src.label;
        kind = src.kind;
    }

    public final void setMask(int val) {
        // Bits 16 to 19 are always set: 0x12 becomes 0xf0012.
        mask = val | 0xf0000;
        dirty = false;
    }

    /**
     * mode defaults to 2, and locked keeps its value.
     */
    public final void reset() {
        score = 0;
        mask = 0;
        dirty = false;
        mode = 2;
        enabled = false;
        count = 0;
        text = null;
        label = null;
        kind = 0;
    }
}
