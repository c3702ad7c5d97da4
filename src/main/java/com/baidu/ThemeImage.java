/*
 * Holds one theme's parsed colours, geometry and bitmaps. The ConfigParser callbacks onSection and
 * onValue fill the public fields and set bits in flags as sections and keys appear. loadResources
 * resets everything with clean, parses the theme file, then loads the bitmap for each flagged part
 * and clears a part's flag when it ends with neither image nor colour. Afterwards it derives
 * textColor and mode and, in night mode, darkens a set of colours. Callers test flags with hasFlag
 * and hasAllFlags to see which parts a theme supplies.
 */
package com.baidu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;

import java.io.FileInputStream;

public final class ThemeImage extends ConfigParser
{
    public byte barBackgroundType;
    public byte format;
    public byte overlayGravity;
    public byte[] maskBytes;
    public boolean flipped;
    public float scale;
    public int mode;
    public int candSelectedBgColor;
    public int candFirstTextColor;
    // 标志位
    private int flags = 0;
    public int textColor;
    public int barImageColor;
    public int candTextColor;
    public int candSelectedTextColor;
    public int listLabelColor;
    public int listSelectedLabelColor;
    public int rightOffset;
    public int listSelectedBgColor;
    public int listLineColor;
    public int inputAccentColor;
    public int inputFillColor;
    public int inputBorderColor;
    public int dragLineColor;
    public int keyColor;
    public int pressedKeyColor;
    public int keyTextColor;
    public int pressedKeyTextColor;
    public int barColor;
    public int moreCellPressedColor;
    public int moreCellBorderColor;
    public int moreTextColor;
    public int moreSelectedTextColor;
    public int barImageMode;
    public int[] anchorValues;
    public int[] dimensions;
    public int[] offsets;
    public Rect anchorRect;
    private Rect cropRect;
    public Bitmap anchorBitmap;
    public Bitmap overlayBitmap;
    public Bitmap previewBitmap;

    @Override
    protected final void onValue(int section, int key, int value)
    {
        // Each key decides whether value goes through parseIntList, parseDecimal or parseHex, and
        // the same key number means different fields in different sections. Unknown sections and
        // keys are ignored.
        switch(section) {
        case 4342098:
            switch(key) {
            case 25:
                // Four numbers x, y, width and height become a Rect with right = x+width and
                // bottom = y+height. Example: 10,20,30,40 gives left 10, top 20, right 40, bottom
                // 60.
                int [] list2 = parseIntList(value, 4);
                anchorRect = new Rect();
                anchorRect.left = list2[0];
                anchorRect.top = list2[1];
                anchorRect.right = list2[0]+list2[2];
                anchorRect.bottom = list2[1]+list2[3];
                break;
            case 27:
                barImageMode = (byte)parseDecimal(value);
                // Bit 4 records that this section names an image, which loadResources then reads.
                // barImageMode is an int but the value is cut to a byte first.
                setFlag(4, true);
                break;
            case 42:
                anchorValues = parseIntList(value, 4);
                break;
            case 91:
                barImageColor = parseHex(value);
                break;
            default:
                break;
            }
            break;
        case 4407630:
            switch(key) {
            case 47:
                candTextColor = parseHex(value);
                break;
            case 48:
                candSelectedTextColor = parseHex(value);
                break;
            case 49:
                candSelectedBgColor = parseHex(value);
                break;
            case 50:
                candFirstTextColor = parseHex(value);
                break;
            case 63:
                mode = parseHex(value);
                break;
            default:
                break;
            }
            break;
        case 4672591:
            if (key == 47) {
                // Only a decimal 1 turns flipped on; any other value sets it false.
                flipped = parseDecimal(value) == 1;
            }
            break;
        case 4801359:
            switch(key) {
            case 11:
                dimensions = parseIntList(value, 2);
                break;
            case 61:
                // Cast to a signed byte, and loadResources loads the overlay only when the result
                // is positive.
                overlayGravity = (byte)parseDecimal(value);
                break;
            default:
                break;
            }
            break;
        case 4804176:
            switch(key) {
            case 47:
                inputAccentColor = parseHex(value);
                break;
            case 49:
                inputFillColor = parseHex(value);
                break;
            case 60:
                inputBorderColor = parseHex(value);
                break;
            default:
                break;
            }
            break;
        case 4932953:
            switch(key) {
            case 47:
                keyColor = parseHex(value);
                // Bit 1048576 is set when either key colour is given, and bit 2097152 when either
                // key text colour is given. Setting just one of the pair still marks both as
                // present.
                setFlag(1048576, true);
                break;
            case 48:
                pressedKeyColor = parseHex(value);
                setFlag(1048576, true);
                break;
            case 49:
                keyTextColor = parseHex(value);
                setFlag(2097152, true);
                break;
            case 50:
                pressedKeyTextColor = parseHex(value);
                setFlag(2097152, true);
                break;
            default:
                break;
            }
            break;
        case 4999502:
            if (key == 49) {
                dragLineColor = parseHex(value);
            }
            break;
        case 4999507:
            switch(key) {
            case 47:
                listLabelColor = parseHex(value);
                break;
            case 48:
                listSelectedLabelColor = parseHex(value);
                break;
            case 49:
                // rightOffset is parsed as hex, like the colours around it.
                rightOffset = parseHex(value);
                break;
            case 50:
                listSelectedBgColor = parseHex(value);
                break;
            case 60:
                listLineColor = parseHex(value);
                // Only listLineColor in this section sets bit 65536. The other four colours leave no
                // flag.
                setFlag(65536, true);
                break;
            default:
                break;
            }
            break;
        case 5066578:
            switch(key) {
            case 47:
                moreCellPressedColor = parseHex(value);
                // Cell colours set bit 16777216 and text colours set bit 33554432, using the same
                // either-of-the-pair rule as the key colours.
                setFlag(16777216, true);
                break;
            case 48:
                moreCellBorderColor = parseHex(value);
                setFlag(16777216, true);
                break;
            case 49:
                moreTextColor = parseHex(value);
                setFlag(33554432, true);
                break;
            case 50:
                moreSelectedTextColor = parseHex(value);
                setFlag(33554432, true);
                break;
            default:
                break;
            }
            break;
        case 5259598:
            switch(key) {
            case 25:
                // Stored the same way as anchorRect. loadResources reads it for the nine-patch
                // when barBackgroundType is 9.
                int[] list = parseIntList(value, 4);
                cropRect = new Rect();
                cropRect.left = list[0];
                cropRect.top = list[1];
                cropRect.right = list[0]+list[2];
                cropRect.bottom = list[1]+list[3];
                break;
            case 27:
                // Bit 16 means a preview image file exists. This key also sets barBackgroundType.
                setFlag(16, true);
                barBackgroundType = (byte)parseDecimal(value);
                break;
            case 47:
                barColor = parseHex(value);
                break;
            default:
                break;
            }
            break;
        case 5461833:
        	// Any key in this section sets format; the key number is not checked.
        	format = (byte)parseDecimal(value);
            break;
        default:
            break;
        }
    }

    @Override
    protected final void onSection(int section)
    {
        // Runs when a section starts. It marks the section and, for two sections, presets
        // zero-filled arrays that a later list key replaces.
        switch(section) {
        case 4342098:
            setFlag(2, true);
            anchorValues = new int[4];
            break;
        case 4407630:
            setFlag(1, true);
            break;
        case 4801359:
            setFlag(8, true);
            dimensions = new int[2];
            break;
        case 4804176:
            setFlag(256, true);
            break;
        case 4999502:
            setFlag(64, true);
            break;
        case 4999507:
            setFlag(131072, true);
            break;
        case 5259598:
            setFlag(32, true);
            break;
        default:
            break;
        }
    }

    /**
     * Returns minus the smaller of offsets[1] and offsets[3]; e.g. offsets[1] 5 and offsets[3] 3
     * give -3. In portrait, when the screen scale is below offsets[4] of ThemeRenderer.themeImage,
     * that instance's offsets[5] is added, so this step reads the shared instance and not this
     * one. Returns 0 while offsets is null, as after clean or a resId 1 load.
     */
    public final int computeOffset(boolean isPortrait) 
    {
        int renderYOffset = 0;

        if (offsets == null) {
            return 0;
        }

        if (offsets[3] < offsets[1]) {
            renderYOffset = 0 - offsets[3];
        } else {
            renderYOffset = 0 - offsets[1];
        }
        if (isPortrait && com.baidu.input.pub.AppState.screenScale<ThemeRenderer.themeImage.offsets[4]) {
            renderYOffset += ThemeRenderer.themeImage.offsets[5];
        }
        return renderYOffset;
    }

    public final void loadResources(int resId)
    {
        this.clean();
        // resId 0 only clears the theme.
        if (resId==0) return;
        try {
            StringBuilder stringBuff = new StringBuilder();
            FileInputStream layoutFis;
            if (resId == 1) {
                // resId 1 uses only the stored preview file. It picks barBackgroundType 3 or 4 by screen
                // size and skips the config parse and the offsets array.
                setFlag(32, true);
                previewBitmap = BitmapFactory.decodeStream(appContext
                       .openFileInput(com.baidu.input.pub.ResourceCache.dirs[29]));
                if (null!=previewBitmap) {
                    if (com.baidu.input.pub.SystemInfo.isSmallScreen(previewBitmap.getWidth(),
                                         previewBitmap.getHeight())) {
                        barBackgroundType = 3;
                    } else {
                        barBackgroundType = 4;
                    }
                }
            } else {
                // Theme files sit under dataPath plus dirs[31]: dirs[33] is the config, and
                // dirs[16], dirs[17] and dirs[18] are the preview, anchor and overlay images.
                stringBuff.append(com.baidu.input.pub.AppState.dataPath);
                stringBuff.append(com.baidu.input.pub.ResourceCache.dirs[31]);
            	data = com.baidu.input.pub.AssetFiles.readFileBytes(stringBuff.toString()+com.baidu.input.pub.ResourceCache.dirs[33],
                                     false);
                // After this parse, the flags tested below are those set by onSection and onValue.
                load(data, true);
                if (hasFlag(32)) {
                    if (hasFlag(16)) {
                        // A missing file throws FileNotFoundException, which the catch at the end
                        // of this method handles.
                        layoutFis = new FileInputStream(stringBuff.toString()+com.baidu.input.pub.ResourceCache.dirs[16]);
                        if (null==layoutFis) {
                            setFlag(16, false);
                        } else {
                            previewBitmap = BitmapFactory.decodeStream(layoutFis);
                        }
                        // barBackgroundType 9 builds nine-patch data from cropRect and the
                        // preview's size, so it needs key 25 of section 5259598 and a decoded
                        // preview.
                        if (barBackgroundType == 9) {
                            NinePatchLoader.initPatchData(cropRect.left, cropRect.right, cropRect.top, cropRect.bottom, previewBitmap.getWidth(), previewBitmap.getHeight());
                            maskBytes = NinePatchLoader.patchData;
                        }
                    }
                    // With no preview file, a nonzero barColor keeps the section on as barBackgroundType
                    // 10. Otherwise the section is turned off.
                    if (!hasFlag(16)) {
                        if (barColor == 0) {
                            setFlag(32, false);
                        } else {
                            barBackgroundType = 10;
                        }
                    }
                }
                if (hasFlag(2)) {
                    if (hasFlag(4)) {
                        layoutFis = new FileInputStream(stringBuff.toString()+com.baidu.input.pub.ResourceCache.dirs[17]);
                        if (null==layoutFis) {
                            setFlag(4, false);
                        } else {
                            anchorBitmap = BitmapFactory.decodeStream(layoutFis);
                            if (anchorRect==null) {
                                // Without an explicit anchor rect, mode 3 uses the whole bitmap
                                // and any other mode is forced to 1.
                                if (barImageMode==3) {
                                    anchorRect = new Rect(0, 0, anchorBitmap.getWidth(), anchorBitmap.getHeight());
                                } else {
                                    barImageMode = 1;
                                }
                            }
                        }
                    }
                    // Same fallback as for the preview: a nonzero barImageColor keeps the section
                    // as barImageMode 10, otherwise the section is turned off.
                    if (!hasFlag(4)) {
                        if (barImageColor==0) {
                            setFlag(2, false);
                        } else {
                            barImageMode = 10;
                        }
                    }
                }
                if (hasFlag(8)) {
                    // An overlay is loaded only for a positive gravity, a signed byte,
                    // so values cast above 127 count as negative and turn the section off.
                    if (overlayGravity > 0) {
                        layoutFis = new FileInputStream(stringBuff.toString()+com.baidu.input.pub.ResourceCache.dirs[18]);
                        if (null != layoutFis) {
                            overlayBitmap = BitmapFactory.decodeStream(layoutFis);
                        } else {
                            setFlag(8, false);
                        }
                    } else {
                        setFlag(8, false);
                    }
                }
                // Only this branch allocates offsets, filled with zeros.
                offsets = new int[6];
            }
            // 根据颜色亮度选择黑色或白色文字
            if (ThemeRenderer.grayLevel(keyTextColor)>127) {
                textColor = Color.BLACK;
            } else {
                textColor = Color.WHITE;
            }
            // A mode of 0 counts as unset and takes candSelectedBgColor.
            if (mode == 0) mode = candSelectedBgColor;
            // Runs after textColor and mode are set, so textColor is darkened too. The
            // black-or-white choice above uses keyTextColor before darkening.
            if (com.baidu.input.ime.ImeSettings.nightMode) normalizeValues();
        }
        catch (Exception e) {
            setFlag(32, false);
            setFlag(2, false);
            previewBitmap = null;
        }
    }

    public final void normalizeValues()
    {
        // Night mode darkens only these eleven colours; the candidate, input, drag-line, bar and
        // other list colours keep their parsed values.
        listLineColor = ColorScheme.darken(listLineColor);
        keyColor = ColorScheme.darken(keyColor);
        pressedKeyColor = ColorScheme.darken(pressedKeyColor);
        keyTextColor = ColorScheme.darken(keyTextColor);
        pressedKeyTextColor = ColorScheme.darken(pressedKeyTextColor);
        moreCellPressedColor = ColorScheme.darken(moreCellPressedColor);
        moreCellBorderColor = ColorScheme.darken(moreCellBorderColor);
        moreTextColor = ColorScheme.darken(moreTextColor);
        moreSelectedTextColor = ColorScheme.darken(moreSelectedTextColor);
        textColor = ColorScheme.darken(textColor);
        barImageColor = ColorScheme.darken(barImageColor);
    }

    public final void clean()
    {
        // Resets every field declared in this class: scale goes to 1.0f, and everything else,
        // including flags, goes to 0, false or null.
        flags = 0;
        flipped = false;
        scale = 1.0f;
        candTextColor = 0;
        candSelectedTextColor = 0;
        candSelectedBgColor = 0;
        candFirstTextColor = 0;
        mode = 0;
        format = 0;
        overlayGravity = 0;
        textColor = 0;
    
        listLabelColor = 0;
        listSelectedLabelColor = 0;
        rightOffset = 0;
        listSelectedBgColor = 0;
        listLineColor = 0;
        inputAccentColor = 0;
        inputFillColor = 0;
        inputBorderColor = 0;
        dragLineColor = 0;
        cropRect = null;
        barBackgroundType = 0;
        barColor = 0;
        keyColor = 0;
        pressedKeyColor = 0;
        keyTextColor = 0;
        pressedKeyTextColor = 0;
        moreCellPressedColor = 0;
        moreCellBorderColor = 0;
        moreTextColor = 0;
        moreSelectedTextColor = 0;
        barImageMode = 0;
        anchorRect = null;
        anchorValues = null;
        barImageColor = 0;
        dimensions = null;
        overlayBitmap = null;
        previewBitmap = null;
        maskBytes = null;
        anchorBitmap = null;
        offsets = null;
    }

    public final void setFlag(int flag, boolean on)
    {
        // flag may hold several bits, and all of them are set or cleared together.
        if(on) {
            flags |= flag;
        } else {
            flags &= (~flag);
        }
    }

    public final boolean hasFlag(int flag)
    {
        // True when any bit of the mask is set, so hasFlag(1048576 | 2097152) holds with just one
        // of them.
        return (flags & flag) != 0;
    }

    public final boolean hasAllFlags(int checks)
    {
        // True only when every bit of the mask is set, and a mask of 0 always passes.
        return (flags & checks) == checks;
    }
}
