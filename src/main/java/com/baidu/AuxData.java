package com.baidu;

public class AuxData extends BaseConfig {
    public short offsetX;
    public short offsetY;
    public short cachedValue;
    private boolean hasExplicitValue;

    public AuxData() {
        AuxData src = ThemeRenderer.current != null ? ThemeRenderer.current.inputBar : null;
        if (src != null) {
            this.offsetX = src.offsetX;
            this.offsetY = src.offsetY;
            this.cachedValue = src.cachedValue;
        }
    }

    public void parseField(int tag, byte[] data, int len) {
        switch(tag) {
            case 6: offsetX = (short)readInt(data, len); break;
            case 7:
                offsetY = (short)readInt(data, len);
                if (!hasExplicitValue) {
                    cachedValue = offsetY;
                }
                break;
            case 92:
                hasExplicitValue = true;
                cachedValue = (short)readInt(data, len);
                break;
        }
    }
}
