/*
 * Carries a keyboard table set: a list of dictionary ids, a source URL, a local path and four
 * short settings. New instances copy from the current theme's moreTables, then parseField replaces
 * single fields by tag.
 */
package com.baidu;

public final class KeyboardTables extends BaseConfig {
    public int[] dictIds;
    public String sourceUrl;
    public String localPath;
    public short rowCount;
    public short columnCount;
    public short flags;
    public short mode;

    public KeyboardTables() {
        KeyboardTables o = ThemeRenderer.current != null ? ThemeRenderer.current.moreTables : null;
        if (o != null) {
            // The same array object is shared with the source instance; tag 69 replaces the
            // reference rather than writing into it.
            this.dictIds = o.dictIds;
            this.sourceUrl = o.sourceUrl;
            this.localPath = o.localPath;
            this.rowCount = o.rowCount;
            this.columnCount = o.columnCount;
            this.flags = o.flags;
            this.mode = o.mode;
        }
    }

    public final void parseField(int tag, byte[] data, int len) {
        switch(tag) {
            case 69: dictIds = readIntArray(data, len, 2); break;
            // Strings take the first len bytes in the platform default charset.
            case 39: localPath = new String(data, 0, len); break;
            case 62: sourceUrl = new String(data, 0, len); break;
            // Values are narrowed to short, so readInt results outside the short range wrap;
            // unknown tags are ignored.
            case 7: columnCount = (short)readInt(data, len); break;
            case 52: rowCount = (short)readInt(data, len); break;
            case 79: flags = (short)readInt(data, len); break;
            case 80: mode = (short)readInt(data, len); break;
        }
    }
}
