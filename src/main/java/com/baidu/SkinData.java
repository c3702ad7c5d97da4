/*
 * Holds a skin's layout numbers and per-frame entries, filled by ConfigParser callbacks as the
 * skin resource is parsed. onValue stores scalar fields and key coordinates by section and key
 * code. onSection allocates a BinaryEntry for each frame section. Once loaded, scale resizes every
 * frame's geometry and init prepares each entry.
 */
package com.baidu;

import com.baidu.input.pub.ResourceCache;

public final class SkinData extends ConfigParser {
    public short originX;
    public short originY;
    public short extentX;
    public short extentY;
    public short frameCount;
    public short offsetX;
    /**
     * Five coordinates each, allocated together on the first value of section 4477505. Both stay
     * null if the skin has no such section.
     */
    public short[] keyX = null;
    public short[] keyY = null;
    
    /**
     * Indexed by sectionId from 1 to frameCount. Slot 0 is allocated, but getFrame never returns
     * it.
     */
    private BinaryEntry[] frames;
    
    /**
     * Reads the skin resource for name as resource type 9 and parses it into a new instance. That
     * instance is returned even if parsing filled nothing.
     */
    public static final SkinData load(String name) {
        SkinData skinData = new SkinData();
        skinData.load(ConfigParser.readResource(ResourceCache.buildSkinPath(name, false), (byte)9), true);
        return skinData;
    }

    public final BinaryEntry getFrame(int index) {
        // Valid indices run from 1 to frameCount. An index of 0, a negative or larger index, or a
        // table that was never allocated gives null.
        return (null != frames && index > 0 && index <= frameCount) ? frames[index] : null;
    }
    
    /**
     * Multiplies both intervals, both offsets and all four values of each entry by value; a factor
     * of 1.5 turns an offset of 20 into 30. Requires frames to have been allocated by parsing.
     */
    public final void scale(float value) {
        for (BinaryEntry entry: frames) {
            if (null != entry) {
                entry.intervals[0] *= value;
                entry.intervals[1] *= value;
                entry.offsets[0] *= value;
                entry.offsets[1] *= value;
                entry.values[0] *= value;
                entry.values[1] *= value;
                entry.values[2] *= value;
                entry.values[3] *= value;
            }
        }
    }

    public final void init() {
        if (null != frames) {
            for (BinaryEntry entry: frames) {
                if (null != entry) {
                    entry.init();
                }
            }
        }
    }
    
    @Override
    protected final void onSection(int section) {
        switch (section) {
        case 4801359:
            // The table is sized from frameCount once, on the first frame section. So frameCount
            // (section 4672591, key 31) must appear earlier in the resource.
            if (null == frames) {
                frames = new BinaryEntry[frameCount + 1];
            }
            frames[sectionId] = new BinaryEntry();
            break;
        }
    }

    @Override
    protected final void onValue(int section, int key, int value) {
        // Every scalar is parsed with parseDecimal and narrowed to short.
        short kxValue;
        switch (section) {
        case 4737358:
            if (key == 77) {
                offsetX = (short)parseDecimal(value);
            } else if (key == 78) {
                extentY = (short)parseDecimal(value);
            }
            break;
        case 4342098:
            if (key == 77) {
                originX = (short)parseDecimal(value);
            } else if (key == 78) {
                extentX = (short)parseDecimal(value);
            } else if (key == 52) {
                originY = (short)parseDecimal(value);
            }
            break;
        case 4672591:
            if (key == 31) {
                frameCount = (short)parseDecimal(value);
            }
            break;
        case 4801359:
            // The entry for the current sectionId, created by onSection, reads its own fields from
            // the raw line buffer.
            frames[sectionId].readField(key, lineBuffer, value);
            break;
        case 4477505:
            if (null == keyX) {
                keyX = new short[5];
                keyY = new short[5];
            }
            kxValue = (short)parseDecimal(value);
            // Keys 81 to 85 fill keyX[0..4] and keys 86 to 90 fill keyY[0..4]; key 83, for
            // example, sets keyX[2]. Other keys are parsed and dropped.
            switch (key) {
            case 81:
                keyX[0] = kxValue;
                break;
            case 82:
                keyX[1] = kxValue;
                break;
            case 83:
                keyX[2] = kxValue;
                break;
            case 84:
                keyX[3] = kxValue;
                break;
            case 85:
                keyX[4] = kxValue;
                break;
            case 86:
                keyY[0] = kxValue;
                break;
            case 87:
                keyY[1] = kxValue;
                break;
            case 88:
                keyY[2] = kxValue;
                break;
            case 89:
                keyY[3] = kxValue;
                break;
            case 90:
                keyY[4] = kxValue;
                break;
            }
        }
    }
}
