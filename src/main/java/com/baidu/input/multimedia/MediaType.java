package com.baidu.input.multimedia;

/**
 * Holds a type and subtype byte; no setter exists, so both stay 0 unless set by reflection or a
 * subclass.
 */
public class MediaType {
    private byte type;

    private byte subtype;

    public final byte getSubtype() {
        return subtype;
    }

    public final byte getType() {
        return type;
    }
}
