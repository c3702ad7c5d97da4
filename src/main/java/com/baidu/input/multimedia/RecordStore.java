/*
 * Keeps up to 500 five-byte usage records in an in-memory buffer that mirrors one file under the
 * data path, and writes it back in batches. init loads the file or starts empty, and must run
 * before reset; addRecord, getData and save do nothing until it has. addRecord appends a flag byte
 * with a timestamp, getData copies out the stored records, and save writes only when forced or
 * after 32 unsaved changes. Bytes 0 and 1 hold the record count big-endian, and record n sits at
 * byte 5·n, so slot 0 is the header.
 */
package com.baidu.input.multimedia;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.AssetFiles;
import com.baidu.input.pub.ResourceCache;

public final class RecordStore {

    private static final int MAX_STORE_COUNT = 500; // max store count
    private static final int MAX_BUFLEN = MAX_STORE_COUNT * 5 + 5; // 5 bytes per
                                                                // record
    private static final int MAX_DIRTYCOUNT = 8 * 4; // dirty data count for
                                                        // flush

    private byte[] buffer;
    private int count; // total count saved
    private int dirtyCount; // dirty data count

    private String filePath;

    public RecordStore(byte type) {
        if (type == 1) {
            filePath = AppState.dataPath + ResourceCache.dirs[41];
        } else {
            filePath = AppState.dataPath + ResourceCache.dirs[42];
        }
    }

    /**
     * 记录一条记录
     * 
     * @param flags
     */
    public final void addRecord(int flags) {
        if (buffer == null) {
            return;
        }
        dirtyCount++;
        count++;
        if (count <= MAX_STORE_COUNT) {
            // Records are 1-based: the first call has count 1 and writes bytes 5 to 9. Calls past
            // 500 still raise count but store nothing, and getData caps its copy at 500 records.
            int offset = 5 * count;
            long u = System.currentTimeMillis() / 1000L; // in seconds
            // Add 4 byte number
            buffer[offset++] = (byte) (flags);
            // The seconds value goes in low byte first, so 0x12345678 is stored as 78 56 34 12.
            buffer[offset++] = (byte) (u & 0xff);
            buffer[offset++] = (byte) ((u >>= 8) & 0xff);
            buffer[offset++] = (byte) ((u >>= 8) & 0xff);
            buffer[offset++] = (byte) ((u >>= 8) & 0xff);
        }
    }

    public final byte[] getData() {
        if (count == 0 || buffer == null) {
            return null;
        }
        byte[] data = new byte[Math.min(count, MAX_STORE_COUNT) * 5];
        System.arraycopy(buffer, 5, data, 0, data.length);
        return data;
    }

    /**
     * load old record
     */
    public final void init() {
        if (buffer == null) {
            buffer = AssetFiles.readFileBytes(filePath, false);
            // A missing file, or one of any size other than 2505 bytes, is replaced by a zeroed
            // buffer, which reads back as count 0.
            if (buffer == null || buffer.length != MAX_BUFLEN) {
                buffer = new byte[MAX_BUFLEN];
                count = 0;
            }
            count = (buffer[0] << 8) | (buffer[1] & 0xff);
            dirtyCount = 0;
        }
    }

    public final void reset(){
    	// Setting dirtyCount to 1 makes the next save(true) write the cleared header; the buffer
    	// must already exist.
    	dirtyCount = 1;
        count = 0;
        buffer[0] = 0;
        buffer[1] = 0;
    }
    
    /**
     * record store size, if >=threshold, do real save
     */
    public final void save(boolean withoutDelay) {
        if (buffer != null && (withoutDelay || dirtyCount >= MAX_DIRTYCOUNT)) {
            if (dirtyCount > 0) {
                dirtyCount = 0;
                buffer[1] = (byte) (count & 0xff);
                buffer[0] = (byte) ((count >> 8) & 0xff);
                AssetFiles.writeFile(filePath, buffer);
            }
        }
    }
}
