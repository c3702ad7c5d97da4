package com.baidu.input.multimedia;

/**
 * The multimedia screen a key segment offers: its type (tab) and subtype (template group).
 */
public class MediaType {
    private byte type;

    private byte subtype;

    public MediaType(byte type, byte subtype) {
        this.type = type;
        this.subtype = subtype;
    }

    public final byte getSubtype() {
        return subtype;
    }

    public final byte getType() {
        return type;
    }
}
