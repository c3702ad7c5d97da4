/*
 * Holds three style numbers for an input bar, seeded from the current theme's inputBar and then
 * overwritten by tagged fields. cachedValue follows textStyleId until tag 92 supplies its own
 * value; after that, tag 7 no longer touches it.
 */
package com.baidu;

public class AuxData extends BaseConfig {
    public short backgroundStyleId;
    public short textStyleId;
    public short cachedValue;
    /**
     * The flag is never copied from the source, so tag 7 overwrites a copied cachedValue until tag
     * 92 is seen.
     */
    private boolean hasExplicitValue;

    public AuxData() {
        AuxData src = ThemeRenderer.current != null ? ThemeRenderer.current.inputBar : null;
        if (src != null) {
            this.backgroundStyleId = src.backgroundStyleId;
            this.textStyleId = src.textStyleId;
            this.cachedValue = src.cachedValue;
        }
    }

    /**
     * Values are narrowed to short, so readInt results outside the short range wrap. Unknown tags
     * are ignored.
     */
    public void parseField(int tag, byte[] data, int len) {
        switch(tag) {
            case 6: backgroundStyleId = (short)readInt(data, len); break;
            case 7:
                textStyleId = (short)readInt(data, len);
                if (!hasExplicitValue) {
                    cachedValue = textStyleId;
                }
                break;
            case 92:
                hasExplicitValue = true;
                cachedValue = (short)readInt(data, len);
                break;
        }
    }
}
