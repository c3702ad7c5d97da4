/*
 * Keeps a table of looked-up words with six 16-bit counters each, and a log of timestamped
 * records; both live in byte arrays loaded from and saved to one AES-encrypted file. lookupWord
 * finds or appends a word's entry by its String hash, bumps its first counter and logs a record;
 * findEntry and getRecords read counters and records back. lookupWord also returns the word's
 * position in the "pks" asset table. lastWord, lastIndex and lastOffset cache the latest lookup,
 * and bumpCount works only on that entry. flush saves once the looked-up characters since the last
 * save reach 1024, or when forced.
 */
package com.baidu.input.ime;

import android.content.Context;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceCache;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public final class PhraseCache {
    /**
     * Capacity of the entry table; the record log gets five times this, 92160 bytes, room for
     * 10240 nine-byte records.
     */
    private static final int MAX_DATA_SIZE = 18432;
    private static final int SAVE_THRESHOLD = 1024;

    private Context mContext;
    // Entry count byte, then per entry: 4 hash bytes, a length byte, the chars and 12 counter bytes
    private byte[] dataBuffer = null;
    // Records of 9 bytes: entry index, 4-byte timestamp, 4-byte value
    private byte[] recordBuffer = null;
    /**
     * Starts at 1 because byte 0 holds the entry count.
     */
    private int dataLength = 0;
    private int recordLength = 0;
    /**
     * Holds the chars of a new word; 64 matches the longest trimmed word lookupWord accepts.
     */
    private char[] charBuffer = new char[64];
    /**
     * Hashes and lengths of the asset words, paired by position; lookupWord needs both to match.
     */
    private int[] wordHashes;
    private byte[] wordLengths;
    private String lastWord;
    private int lastIndex;
    /**
     * Offset of the 12 counter bytes of the latest looked-up entry; 0 means none, and bumpCount
     * then refuses.
     */
    private int lastOffset;
    /**
     * Sum of trimmed word lengths looked up since the last save, compared with SAVE_THRESHOLD.
     */
    private int unsavedBytes;

    public PhraseCache(Context context) {
        mContext = context;
        resetState();
        init();
        loadWordHashes();
    }

    /**
     * Timestamp and value are stored little-endian and the index as one byte; timestamp 258 gives
     * bytes 2, 1, 0, 0. A record that would pass the log capacity is silently dropped.
     */
    private final void writeRecord(short wordIdx, long timestamp, long value) {
        int len = 9;
        if (recordLength + len <= MAX_DATA_SIZE * 5) {
            recordBuffer[recordLength] = (byte) wordIdx;
            recordLength += 1;
            recordBuffer[recordLength] = (byte) (timestamp);
            recordBuffer[recordLength + 1] = (byte) (timestamp >> 8);
            recordBuffer[recordLength + 2] = (byte) (timestamp >> 16);
            recordBuffer[recordLength + 3] = (byte) (timestamp >> 24);
            recordLength += 4;
            recordBuffer[recordLength] = (byte) (value);
            recordBuffer[recordLength + 1] = (byte) (value >> 8);
            recordBuffer[recordLength + 2] = (byte) (value >> 16);
            recordBuffer[recordLength + 3] = (byte) (value >> 24);
            recordLength += 4;
        }
    }

    /**
     * Walks the entries by their length bytes to find where the table ends. For example, one
     * 3-char entry moves the offset from 1 to 5, reads length 3, and ends at 5+1+3+12 = 21. Only
     * whole 9-byte records are taken from the rest, so a partial tail is dropped. Any index error
     * from truncated data or an oversized table resets both parts to empty.
     */
    private final void init() {
        dataBuffer = new byte[MAX_DATA_SIZE];
        recordBuffer = new byte[MAX_DATA_SIZE * 5];
        lastOffset = 0;
        unsavedBytes = 0;
        dataLength = 1;
        recordLength = 0;

        byte[] fileData = com.baidu.input.pub.AssetFiles.readFileBytes(AppState.dataPath + ResourceCache.dirs[35], false);
        if (fileData != null) {
            byte[] decoded = com.baidu.input.pub.AppState.cipher.decryptAes(fileData);
            if (decoded != null) {
                try {
                    int entryCount = decoded[0] & 0xFF;
                    int offset = 1;
                    for (int i = 0; i < entryCount; i++) {
                        // skip 4-byte hash
                        offset += 4;
                        // read length byte
                        int descLen = decoded[offset] & 0xFF;
                        offset += 1 + descLen + 12;
                    }
                    dataLength = offset;

                    System.arraycopy(decoded, 0, dataBuffer, 0, dataLength);
                    int remaining = decoded.length - offset;
                    if (remaining >= 9) {
                        recordLength = remaining / 9 * 9;
                        System.arraycopy(decoded, offset, recordBuffer, 0, recordLength);
                    }
                } catch (Exception e) {
                    dataLength = 1;
                    recordLength = 0;
                }
            }
        }
    }

    /**
     * Writes the table and then the records as one encrypted file. unsavedBytes is reset even when
     * the write fails.
     */
    private final void saveData() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
        try {
            baos.write(dataBuffer, 0, dataLength);
            baos.write(recordBuffer, 0, recordLength);
        } catch (Exception e) {
        }
        byte[] data = baos.toByteArray();
        try {
            baos.close();
        } catch (Exception e) {
        }
        if (data != null) {
            byte[] encoded = com.baidu.input.pub.AppState.cipher.encryptAes(data);
            com.baidu.input.pub.AssetFiles.writeFile(AppState.dataPath + ResourceCache.dirs[35], encoded);
        }
        unsavedBytes = 0;
    }

    /**
     * Keeps only each word's hash and length; the string references are dropped.
     */
    private final void loadWordHashes() {
        String[] words = com.baidu.input.pub.AssetFiles.readAssetTable(mContext, "pks");
        if (words != null && words.length > 0) {
            byte count = (byte) words.length;
            wordHashes = new int[count];
            wordLengths = new byte[count];
            for (int i = 0; i < count; i++) {
                wordHashes[i] = words[i].hashCode();
                wordLengths[i] = (byte) words[i].length();
                words[i] = null;
            }
        }
    }

    private final void resetState() {
        lastWord = "";
        lastIndex = -1;
        lastOffset = 0;
    }

    /**
     * Returns up to count (capped at 512) 8-byte timestamp-and-value pairs for the given entry
     * index, in log order, or null for bad arguments or no match. For example, count 2 with three
     * matching records returns 16 bytes from the first two.
     */
    public final byte[] getRecords(int wordIdx, int count) {
        if (wordIdx < 0 || count <= 0) {
            return null;
        }
        if (count > 512) {
            count = 512;
        }
        byte[] result = new byte[count * 8];
        int found = 0;
        for (int offset = 0, resultOffset = 0; offset < recordLength; offset += 9) {
            short idx = (short)(recordBuffer[offset] & 0xFF);
            if (idx == wordIdx) {
                System.arraycopy(recordBuffer, offset + 1, result, resultOffset, 8);
                resultOffset += 8;
                count--;
                found++;
                if (count == 0) {
                    break;
                }
            }
        }
        if (found == 0) {
            return null;
        }
        byte[] trimmed = new byte[found * 8];
        System.arraycopy(result, 0, trimmed, 0, trimmed.length);
        return trimmed;
    }

    /**
     * Returns the entry's position in the table, or -1, and fills values with its six counters
     * read big-endian (the record log is little-endian); values needs room for six ints.
     */
    public final int findEntry(int hash, int[] values) {
        byte b3 = (byte)(hash >> 24);
        byte b2 = (byte)(hash >> 16);
        byte b1 = (byte)(hash >> 8);
        byte b0 = (byte)hash;
        int idx = -1;
        for (int i = 1; i < dataLength; ) {
            idx++;
            idx = (short)idx;
            if (b3 == dataBuffer[i] && b2 == dataBuffer[i + 1] && b1 == dataBuffer[i + 2] && b0 == dataBuffer[i + 3]) {
                int descStart = i + 4 + 1;
                int descLen = dataBuffer[i + 4];
                int valStart = descStart + descLen;
                for (int j = 0; j < 12; j += 2) {
                    values[j >> 1] = ((dataBuffer[valStart] & 255) << 8) + (dataBuffer[valStart + 1] & 255);
                    valStart += 2;
                }
                return idx;
            }
            i = i + 4 + 1 + dataBuffer[i + 4] + 12;
        }
        return -1;
    }

    /**
     * Returns -2 for null, blank or longer-than-64 input. Otherwise it returns the 1-based
     * position in the asset table, or 0 when the word is not there. A word whose hash equals the
     * last one returns the cached index without being counted or logged again.
     */
    public final int lookupWord(String word) {
        if (word == null) {
            lastOffset = 0;
            return -2;
        }
        String trimmed = word.trim();
        if (trimmed.length() == 0 || trimmed.length() > 64) {
            lastOffset = 0;
            return -2;
        }
        int hash = trimmed.hashCode();
        if (hash == lastWord.hashCode()) {
            return lastIndex;
        }
        int index = 0;
        if (wordHashes != null) {
            if (wordLengths != null) {
                for (int i = 0; i < wordHashes.length; i++) {
                    if (hash == wordHashes[i] && trimmed.length() == wordLengths[i]) {
                        index = i + 1;
                        break;
                    }
                }
            }
        }
        lastIndex = index;
        lastWord = trimmed;
        // Timestamps are in whole seconds.
        long time = System.currentTimeMillis() / 1000L;

        int wordLen = trimmed.length();
        unsavedBytes += wordLen;

        int recIdx = -1;
        byte b3 = (byte)(hash >> 24);
        byte b2 = (byte)(hash >> 16);
        byte b1 = (byte)(hash >> 8);
        byte b0 = (byte)hash;
        // 3 means not found and 4 means found; only the value 4 is tested.
        int found = 3;
        int offset = 1;
        while (offset < dataLength) {
            recIdx++;
            recIdx = (short)recIdx;
            if (b3 == dataBuffer[offset] && b2 == dataBuffer[offset + 1] && b1 == dataBuffer[offset + 2] && b0 == dataBuffer[offset + 3]) {
                // Points lastOffset at the matching entry's counters so the bumpCount call below
                // updates this entry.
                lastOffset = offset + 1 + 3 + 1 + dataBuffer[offset + 4];
                found = 4;
                break;
            }
            offset = offset + 1 + 3 + 1 + dataBuffer[offset + 4] + 12;
        }
        if (found == 4) {
            short recordIndex = (short) recIdx;
            short count = (short) bumpCount((byte) 0, trimmed);
            // A record is logged only while the first counter is 1 to 512, so lookups past 512
            // still count but add no records; a counter overflow (-1) logs nothing.
            if (recordIndex != -1 && count > 0 && count <= 512) {
                writeRecord(recordIndex, time, 0L);
            }
            return index;
        }
        // With 255 entries or too little space, the word is not stored, and lastOffset keeps its
        // earlier value.
        boolean hasRoom = (dataBuffer[0] & 255) < 255;
        boolean fits = wordLen + 4 + 1 + 12 + dataLength < MAX_DATA_SIZE;
        if (!hasRoom || !fits) {
            return index;
        }
        // New entry: count byte incremented, hash big-endian, length, then the low byte of each
        // char. For example, "ab" adds 4+1+2+12 = 19 bytes.
        dataBuffer[0] = (byte)(dataBuffer[0] + 1);
        dataBuffer[dataLength] = b3;
        dataLength++;
        dataBuffer[dataLength] = b2;
        dataLength++;
        dataBuffer[dataLength] = b1;
        dataLength++;
        dataBuffer[dataLength] = b0;
        dataLength++;
        dataBuffer[dataLength] = (byte) wordLen;
        dataLength++;
        Arrays.fill(charBuffer, (char) 0);
        trimmed.getChars(0, wordLen, charBuffer, 0);
        for (int i = 0; i < wordLen; i++) {
            dataBuffer[dataLength] = (byte) charBuffer[i];
            dataLength++;
        }
        lastOffset = dataLength;
        for (int i = 0; i < 12; i++) {
            dataBuffer[dataLength] = 0;
            dataLength++;
        }
        // Sets the low byte of the first counter, so a new entry starts with a count of 1.
        dataBuffer[lastOffset + 1] = 1;
        // The walk left recIdx at the last existing entry, or -1 on an empty table, so adding one
        // gives the new entry's index.
        recIdx++;
        short recordIndex = (short) recIdx;
        if (recordIndex == -1) {
            return index;
        }
        writeRecord(recordIndex, time, 0L);
        return index;
    }

    /**
     * field is a byte offset into the 12 counter bytes, and 0 selects the first counter. key must
     * hash like the last looked-up word. The value stops below 32500: 258 (0x01, 0x02) becomes 259
     * (0x01, 0x03), but 32499 returns -1 and stays unchanged.
     */
    public final int bumpCount(byte field, String key) {
        if (lastOffset == 0 || lastWord == null || key.hashCode() != lastWord.hashCode()) {
            return -1;
        }
        int pos = lastOffset + field;
        int value = ((dataBuffer[pos] & 255) << 8) + (dataBuffer[pos + 1] & 255);
        value++;
        if (value < 32500) {
            dataBuffer[pos] = (byte)(value >> 8);
            dataBuffer[pos + 1] = (byte)value;
            return value;
        }
        return -1;
    }

    public final int getLastIndex() {
        return lastIndex;
    }

    /**
     * Empties only the in-memory data; the file keeps its contents until the next save. lastOffset
     * becomes 0, so bumpCount fails until the next lookup.
     */
    public final void clear() {
        unsavedBytes = 0;
        dataBuffer[0] = 0;
        dataLength = 1;
        recordLength = 0;
        resetState();
    }

    public final void flush(boolean force) {
        if (force || unsavedBytes >= SAVE_THRESHOLD) {
            saveData();
        }
    }
}
