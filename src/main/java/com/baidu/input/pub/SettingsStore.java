package com.baidu.input.pub;

import android.content.Context;

import com.baidu.input_baidutv.R;

import java.io.File;

/**
 * Handles reading and writing of configuration data in a structured format.
 */
public final class SettingsStore {
    /**
     * Main settings must be exactly 2900 bytes and the secondary file 1024 bytes; other sizes are
     * replaced by defaults.
     */
    private byte[] data;
    /**
     * Counts changed bytes; save writes the file once 128 changes have built up unless forced.
     */
    private short changeCount = 0;
    private String filePath;

    /**
     * Constructor
     *
     * @param zTheme selects the 1024-byte secondary settings file instead of
     *               the main settings file.
     */
    public SettingsStore(boolean zTheme) {
        if (!zTheme) {
            filePath = AppState.dataPath + ResourceCache.dirs[0x00];
            loadMainSettings();
        } else {
            filePath = AppState.dataPath + ResourceCache.dirs[0x32];
            loadSmallSettings();
        }
    }

    /**
     * Load main settings.
     */
    private final void loadMainSettings() {
        data = AssetFiles.readFileBytes(filePath, false);
        // 0xB54 is 2900, the required size of the main settings.
        if (data == null || data.length != 2900) {
            data = new byte[0xB54];
            data[0x16] = 0x01;
            setDefaults();
        }
    }

    /**
     * Load the secondary settings.
     */
    private final void loadSmallSettings() {
        data = AssetFiles.readFileBytes(filePath, false);
        if (data == null || data.length != 1024)
            data = new byte[1024];
    }

    /**
     * Set a single byte of settings data.
     *
     * @param index the position of the byte to write to
     * @param v     the new value for the target byte
     */
    public final void setByte(int index, int v) {
        data[index] = (byte) v;
        changeCount++;
    }

    /**
     * Add an integer to a short inside the data array.
     * Will be stored as 2 bytes, LSB first.
     *
     * @param index the index to start reading from
     * @param v     the value to add to the integer
     */
    public final void addToShort(int index, int v) {
        int prev = getShort(index) + v;
        setShort(index, prev);
    }

    /**
     * Set a short value in the data array.
     * Will be stored as 2 bytes, LSB first.
     *
     * @param index index to start writing at
     * @param v     the "short" value to write
     */
    public final void setShort(int index, int v) {
        // Values outside 0 to 31999 are dropped silently, so addToShort and incrementShort stop at
        // 31999.
        if (v >= 0 && v < 32000) {
            data[index + 0] = (byte) v;
            data[index + 1] = (byte) (v >> 8);
            changeCount += 0x2;
        }
    }

    /**
     * Set a long in the data array.
     * Will be stored as 8 bytes, LSB first.
     *
     * @param index the first index to write at
     * @param flag  the "long" value to store
     */
    public final void setLong(short index, long flag) {
        for (short i = 0; i < 8; i++) {
            data[index + i] = (byte) (0XFF & flag);
            flag >>= 8;
        }
        changeCount += 8;
    }

    /**
     * The version string becomes a number with a digit added per dot, e.g. "5.1" gives 510; on a
     * change, the first 1024 bytes are cleared and the number is kept at offset 0.
     */
    public final void applyVersion(String versionName) {

        int flag = 0;
        int len = versionName.length();
        for (int i = 0; i < len; i++) {
            int c = versionName.charAt(i);
            if (c >= '0' && c <= '9') {
                flag = flag * 10 + (c - '0');
            } else if (c == '.') {
                flag *= 10;
            }
        }
        if (getLong((short) 0) == flag) return;

        for (int j = 0; j < 1024; j++) data[j] = 0x00;
        setLong((short) 0, flag);
    }

    /**
     * Resets settings to their defaults when the version changes.
     *
     * @param fVersion    file version.
     * @param theContext  for loading the list of files to be deleted.
     */
    public final void upgradeFromVersion(String fVersion, Context theContext) {
        // Same version number as applyVersion; runs only when it differs from the stored one.
        int flag = 0;
        int len = fVersion.length();
        for (int i = 0; i < len; i++) {
            int c = fVersion.charAt(i);
            if (c >= '0' && c <= '9') {
                flag = flag * 10 + (c - '0');
            } else if (c == '.') {
                flag *= 10;
            }
        }
        if (getLong((short) 0) == flag) return;

        // Only 0x100 to 0x784 is cleared, which keeps the key counts area and later bytes.
        for (int j = 0x100; j <= 0x784; j++) data[j] = 0x00;
        data[0x708] = 0x1;
        data[0x709] = 0x1;
        data[0x763] = 0x5;
        data[0x75d] = 0x5;
        data[0x75e] = 0x5;
        data[0x75f] = 0x1;
        data[0x761] = 0x5;
        data[0x760] = 0x0;
        data[0x762] = 0x1;
        data[0x72a] = 0x1;
        setShort(0x764, 0x168);
        data[0x759] = 0x3;
        data[0x70d] = 0x1;
        // 1728000000 ms is 20 days, so this time is set 20 days in the past.
        setLong((short) 0x748, System.currentTimeMillis() - 1728000000L);
        // Turns on the one-time asset restore that AssetFiles.restoreCopiedAssets checks.
        data[0x72c] = 0x1;
        data[0x72b] = 0x3;
        data[0x72f] = 0x1;
        data[0x758] = 0x1;
        data[0x72e] = 0x1;
        // Flag 1723 is set when the user stops the tutorial; clear, the keyboard's first show starts it.
        data[0x6bb] = 0x00;

        byte[] flags = AssetFiles.readAssetBytes(theContext,
                ResourceCache.dirs[0x30]);
        int i = 0;
        // The file is written only unless its first eight bytes are all 0x66; a missing asset also
        // leads here with null.
        if (flags != null) for (; i < 0x08; i++) if (flags[i] != 0x66) break;
        if (i != 0x08) {
            AssetFiles.writeFile(AppState.dataPath + ResourceCache.dirs[0x1c], flags);
            String fl = AppState.dataPath + ResourceCache.dirs[0x30];
            File file = new File(fl);
            if (!file.exists()) AssetFiles.writeFile(fl, flags);
        }

        data[0x713] = 0x1;
        data[0x715] = 0x1;
        data[0x716] = 0x1;
        data[0x717] = 0x1;
        data[0x710] = 0x1E;
        data[0x711] = 0x0;
        data[0x70e] = 0x1E;
        data[0x70f] = 0x0;
        data[0x866] = (byte) (data[0x866] + 0x1);
        String sPaths[] = theContext.getResources().getStringArray(R.array.DELFILES);
        int nFNames = sPaths.length;
        // On the first install the time is stored in seconds; otherwise the last two entries of
        // the delete list are kept.
        if (getLong((short) 0x22) == 0) setLong((short) 0x22, System.currentTimeMillis() / 1000);
        else nFNames -= 0x2;

        for (i = 0; i < nFNames; i++)
            theContext.deleteFile(sPaths[i]);
        File file = theContext.getFileStreamPath(ResourceCache.dirs[0xd]);
        if (file != null && file.exists()) file.delete();

        setLong((short) 0x0, flag);
        // Version is stored last, so a failure before this runs the upgrade again next time.
        save(true);
    }

    /**
     * Utility method to read a flag from the configuration data.
     *
     * @param i the index where the flag is stored
     * @return whether the value for the index != 0
     */
    public final boolean isFlagSet(int i) {
        return data[i] != 0x00;
    }

    /**
     * Get the byte value at the given index of the data array.
     *
     * @param i index of requested value
     * @return the requested byte value
     */
    public final byte getByte(int i) {
        return data[i];
    }

    /**
     * Add one to the short in the data array at the given index.
     * Will be stored as 2 bytes, LSB first.
     *
     * @param i the index to start reading from
     */
    public final void incrementShort(int i) {
        int flag = getShort(i);
        flag++;
        setShort(i, flag);
    }

    /**
     * Read a short from the given index.
     * Will be stored as 2 bytes, LSB first.
     *
     * @param i the index to start reading from
     * @return the "short" value read
     */
    public final int getShort(int i) {
        return ((data[i + 0] & 0XFF) | (data[i + 1] & 0XFF) << 8);
    }

    /**
     * If the value at i is <255, increment.
     *
     * @param i the index to access and increment
     */
    public final void incrementByteCapped(int i) {
        int flag = data[i] & 0XFF;
        if (flag < 0XFF) {
            flag++;
            data[i] = (byte) flag;
            ++changeCount;
        }
    }

    /**
     * If the value at i is >0, decrement.
     *
     * @param i the index to access and decrement
     */
    public final boolean decrementByte(int i) {
        boolean zedune = false;
        // Signed compare: bytes of 0x80 and above count as negative and are not decremented.
        if (data[i] > 0x0) {
            data[i]--;
            ++changeCount;
            zedune = true;
        }
        return zedune;
    }

    /**
     * Increment the data value associated with the key number n.
     *
     * @param n the key number to count
     */
    public final void incrementKeyCount(byte s, int n) {
        // Only s from 1 to 14 count; each has an 88-byte block from 0x100, e.g. s = 2 starts at
        // 0x158.
        if (s <= 0) return;
        if (s > 14) return;
        final int index = 0x100 + 22 * 4 * (s - 1);
        incrementByteCapped(index + (0XFFFF & n));
    }

    /**
     * Read a long from the data array starting at the given position.
     * Will be stored as 8 bytes, LSB first.
     *
     * @param index the first index to read from
     * @return long value read
     */
    public final long getLong(short index) {
        long flag = 0;
        for (short i = 0; i < 8; i++)
            flag += ((long) (data[index + i] & 0XFF) << (i << 3));
        return flag;
    }

    public final void setFlag(int i, boolean d) {
        if (d) data[i] = 0x01;
        else data[i] = 0x00;
        ++changeCount;
    }

    /**
     * Convert a screen shape ratio to an integer level.
     *
     * @param ratio the screen aspect ratio
     * @return range from 6~2 from large to smaller final fit level
     */
    public final byte getScaleCode(float ratio) {
        // Ratios of 1.75 or more give 6, 1.64 gives 5, 1.58 gives 4, 0.625 or less gives 2, others
        // 3.
        final double A = 1.75;
        final double B = 1.64;
        final double C = 1.58;
        final double D = 0.625;
        byte level = 0x3;
        if (ratio >= A) level = 0x6;
        else if (ratio >= B) level = 0x5;
        else if (ratio >= C) level = 0x4;
        else if (ratio <= D) level = 0x2;
        return level;
    }

    /**
     * Write settings to ROM.
     *
     * @param forced whether to save the data if change counts < frequency
     */
    public final void save(boolean forced) {
        if (forced || changeCount >= 128) {
            changeCount = 0x0;
            AssetFiles.writeFile(filePath, data);
        }
    }

    /**
     * Initialize settings with default values.
     */
    public final void setDefaults() {
        final int gray = 0x11;
        data[0x80] = 0x10;
        data[0x80 + 1] = (byte) 0x11;
        data[0x80 + 2] = 0x00;
        data[0x80 + 3] = 0x01;
        data[0x80 + 4] = 0x00;
        data[0x80 + 5] = 0x00;
        data[0x80 + 6] = gray;
        data[0x80 + 7] = gray;
        data[0x80 + 8] = 0x00;
        data[0x80 + 9] = 0x01;
        data[0x80 + 10] = 0x00;
        data[0x80 + 11] = 0x00;

        data[0x1a] = 0x01;
        data[0x1b] = 0x00 + 0x2;
        setByte(0x18, 111);
        setByte(0x18 + 1, 0x10 - 1);
        if (!AppState.isPortrait) {
            // Offset 0x1e stores the level for the long side over the short side and 0x1f the
            // opposite, in either orientation.
            float ratio = (float) AppState.screenWidth / AppState.screenHeight;
            data[0x1e] = getScaleCode(ratio);
            ratio = (float) AppState.screenHeight / AppState.screenWidth;
            data[0x1f] = getScaleCode(ratio);
        } else {
            float ratio = (float) AppState.screenHeight / AppState.screenWidth;
            data[0x1e] = getScaleCode(ratio);
            ratio = (float) AppState.screenWidth / AppState.screenHeight;
            data[0x1f] = getScaleCode(ratio);
        }
        setByte(0x9d, 1);
        setByte(0x9d + 1, 0x21);
        setByte(0x9d - 1, 0x20);

        setByte(0xa1, 1);
        setByte(0xa1 + 1, 0x21);
        setByte(0xa1 - 1, 0x20);

        setByte(0xa5, 1);
        setByte(0xa5 + 1, 0x21);
        setByte(0xa5 - 1, 0x20);

        for (int i = 0; i < 17; i++)
            setByte(0xb4 + i, 0);

        for (int i = 0; i < 4; i++)
            setByte(0x44 + i, 0);
    }
}
