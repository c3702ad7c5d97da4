/*
 * Holds the candidate bar's header values: each field's id and raw bytes go to parseField, which
 * fills the matching member, and scale then multiplies the size members by the given factors.
 */
package com.baidu;

/**
 * 候选栏配置文件的头部("GLO"段): 各部分的配色方案号与尺寸
 */
public final class ItemInfo extends BaseConfig
{
    //背景方案
    public short backgroundSchemeId;
    //文字方案
    public short textSchemeId;
    //首选文字方案
    public short firstTextSchemeId;
    //首选背景方案
    public short firstBackSchemeId;
    //按键方案
    public short itemSchemeId;
    //候选方案
    public short candSchemeId;
    //翻页箭头方案
    public short arrowSchemeId;
    //内边距: 左上右下
    public int[] padding = new int[4];
    //按键数
    public int itemCount;
    //替换按键数
    public int alternateCount;
    //图标宽度
    public int iconWidth;
    //候选间距
    public short itemPadding;
    //侧栏宽度
    public int sidePanelWidth;
    //候选宽度
    public short itemWidth;

    /**
     * Unknown field ids are ignored, leaving the member at its default. Scheme ids, itemPadding
     * and itemWidth keep only the low 16 bits of the value read; e.g. 65537 becomes 1.
     */
    public final void parseField(int field, byte[] data, int length)
    {
        switch (field)
        {
            case 6:
                backgroundSchemeId = (short)readInt(data, length);
                break;
            case 7:
                textSchemeId = (short)readInt(data, length);
                break;
            case 8:
                firstTextSchemeId = (short)readInt(data, length);
                break;
            case 9:
                firstBackSchemeId = (short)readInt(data, length);
                break;
            case 52:
                itemSchemeId = (short)readInt(data, length);
                break;
            case 12:
                candSchemeId = (short)readInt(data, length);
                break;
            case 13:
                arrowSchemeId = (short)readInt(data, length);
                break;
            case 10:
                // Replaces the default four-element array with the one readIntArray returns.
                padding = readIntArray(data, length, 4);
                break;
            case 14:
                itemCount = readInt(data, length);
                break;
            case 15:
                alternateCount = readInt(data, length);
                break;
            case 16:
                iconWidth = readInt(data, length);
                break;
            case 17:
                itemPadding = (short)readInt(data, length);
                break;
            case 18:
                sidePanelWidth = readInt(data, length);
                break;
            case 19:
                itemWidth = (short)readInt(data, length);
                break;
        }
    }

    /**
     * 按比例缩放尺寸
     * @param hScale 横向比例
     * @param vScale 纵向比例
     */
    public final void scale(float hScale, float vScale)
    {
        // Each compound assignment multiplies in float and truncates toward zero; e.g. 7 * 1.5
        // gives 10. Horizontal factors go to indices 0 and 2, vertical ones to 1 and 3. Counts and
        // scheme ids are not scaled, and a second call scales again.
        padding[0] *= hScale;
        padding[1] *= vScale;
        padding[2] *= hScale;
        padding[3] *= vScale;
        iconWidth *= hScale;
        itemPadding *= hScale;
        sidePanelWidth *= hScale;
        itemWidth *= hScale;
    }
}
