/*
 * Parses a candidate bar configuration file through the ConfigParser callbacks. onSection creates
 * the object for each item or alternate section, and onValue routes each field's bytes in
 * lineBuffer to the header, item or alternate it belongs to. Items and alternates are numbered
 * from 1 by sectionId, and their arrays are sized from the header's counts. CandidateData loads a
 * file, calls init, and later calls scale.
 */
package com.baidu;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceCache;

/**
 * 候选栏配置文件: 头部"GLO"(ItemInfo), 按键"ICO1".."ICOn"与替换按键"ALT1".."ALTn"(BinaryEntry).
 * 按键的intervals是相对锚点的位置, offsets是宽高, groupId是锚点(1..9, 九宫格方位).
 */
public final class CandidateSkin extends ConfigParser
{
    //头部段
    private static final int SECTION_HEADER = 4672591;
    //按键段
    private static final int SECTION_ITEM = 4801359;
    //替换按键段
    private static final int SECTION_ALTERNATE = 4279380;

    //锁定按键方案
    public short lockSchemeId;
    //锁定按键文字方案
    public short lockTextSchemeId;

    private final ItemInfo config = new ItemInfo();
    private BinaryEntry[] entries;
    /**
     * Both stay null until their first section, so for a file with only a header, getEntry and
     * getAlternate return null.
     */
    private BinaryEntry[] alternates;

    /**
     * 读入皮肤中的候选栏配置文件
     * @param name 文件名
     * @return 文件不存在时为null
     */
    public static final CandidateSkin load(String name)
    {
        // The path comes from ResourceCache.buildSkinPath with the inverse of
        // AppState.skinFallback; a missing file gives null rather than an empty skin.
        final byte[] bytes = readResource(ResourceCache.buildSkinPath(name,
                !AppState.skinFallback), (byte)0);
        if (bytes == null)
            return null;
        final CandidateSkin skin = new CandidateSkin();
        skin.load(bytes, false);
        return skin;
    }

    public final ItemInfo getConfig()
    {
        return config;
    }

    /** 按键, 序号从1到itemCount */
    public final BinaryEntry getEntry(int index)
    {
        // Index 0, numbers beyond the header's count, and sections that never appeared in the file
        // all give null.
        return (entries != null && index > 0 && index < entries.length) ? entries[index] : null;
    }

    /** 替换按键, 序号从1到alternateCount */
    public final BinaryEntry getAlternate(int index)
    {
        return (alternates != null && index > 0 && index < alternates.length) ? alternates[index] : null;
    }

    public final void init()
    {
        initAll(entries);
        initAll(alternates);
    }

    private static void initAll(BinaryEntry[] list)
    {
        if (list != null)
        {
            for (BinaryEntry entry : list)
            {
                if (entry != null)
                    entry.init();
            }
        }
    }

    /**
     * 按比例缩放全部尺寸
     * @param hScale 横向比例
     * @param vScale 纵向比例
     * @param textScale 文字比例(候选栏尺寸不含文字, 不使用)
     */
    public final void scale(float hScale, float vScale, float textScale)
    {
        config.scale(hScale, vScale);
        scaleAll(entries, hScale, vScale);
        scaleAll(alternates, hScale, vScale);
    }

    private static void scaleAll(BinaryEntry[] list, float hScale, float vScale)
    {
        if (list != null)
        {
            for (BinaryEntry entry : list)
            {
                if (entry != null)
                {
                    entry.init();
                    entry.intervals[0] *= hScale;
                    entry.intervals[1] *= vScale;
                    entry.offsets[0] *= hScale;
                    entry.offsets[1] *= vScale;
                }
            }
        }
    }

    @Override
    protected final void onSection(int section)
    {
        switch (section)
        {
            case SECTION_ITEM:
                // The header with the counts must come before the first item.
                if (entries == null)
                    entries = new BinaryEntry[config.itemCount + 1];
                // The arrays hold count + 1 slots so that ids index them directly: itemCount 5
                // gives 6 slots, ICO1 to ICO5 are kept, and an ICO6 or ICO0 section is skipped.
                if (sectionId > 0 && sectionId < entries.length)
                    entries[sectionId] = new BinaryEntry();
                break;
            case SECTION_ALTERNATE:
                // Alternates follow the same rule with alternateCount, so the header must also
                // come before the first ALT section.
                if (alternates == null)
                    alternates = new BinaryEntry[config.alternateCount + 1];
                if (sectionId > 0 && sectionId < alternates.length)
                    alternates[sectionId] = new BinaryEntry();
                break;
        }
    }

    @Override
    protected final void onValue(int section, int field, int length)
    {
        switch (section)
        {
            case SECTION_HEADER:
                // Fields 20 and 21 of the header are the lock scheme ids; every other header field
                // goes to ItemInfo.
                if (field == 20)
                    lockSchemeId = (short)parseDecimal(length);
                else if (field == 21)
                    lockTextSchemeId = (short)parseDecimal(length);
                else
                    config.parseField(field, lineBuffer, length);
                break;
            case SECTION_ITEM:
                // Fields of a skipped section fail the same range check and are dropped.
                if (entries != null && sectionId > 0 && sectionId < entries.length)
                    entries[sectionId].readField(field, lineBuffer, length);
                break;
            case SECTION_ALTERNATE:
                if (alternates != null && sectionId > 0 && sectionId < alternates.length)
                    alternates[sectionId].readField(field, lineBuffer, length);
                break;
        }
    }
}
