/*
 * Collects encoded handwriting point data from AppState.handWriting in a 4096-byte buffer and
 * appends it, AES-encrypted, to a data file. append and appendError add data, and flush writes the
 * buffer once it holds 128 bytes or more, or when forced; the buffer is emptied after each write
 * attempt.
 */
package com.baidu.input.ime;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceCache;

import java.io.File;
import java.io.FileOutputStream;

public final class HandWritingRecorder {
    /**
     * Buffer fill level at which flush writes without being forced.
     */
    private static final int BLOCK_SIZE = 128;

    private String filePath;
    private int bufferLength = 0;
    private byte[] buffer = new byte[4096];

    public HandWritingRecorder() {
        filePath = AppState.dataPath + ResourceCache.dirs[36];
    }

    /**
     * The file is capped near 20480 bytes: if its length plus the raw buffer length would pass
     * that, the data is dropped. Any exception is swallowed, and bufferLength is reset in every
     * case.
     */
    private final void flushToFile() {
        File file = new File(filePath);
        try {
            if (file.exists()) {
                if (file.length() + bufferLength > 20480) {
                    return;
                }
            } else {
                file.createNewFile();
            }

            byte[] data = new byte[bufferLength];
            System.arraycopy(buffer, 0, data, 0, bufferLength);
            byte[] encoded = AppState.cipher.encryptAes(data);
            if (encoded != null) {
                int len = encoded.length;
                // Ciphertext shorter than 128 bytes is not written. Each block is a two-byte
                // little-endian length, two zero bytes, then the ciphertext; 300 bytes give the
                // header 0x2C, 0x01, 0, 0.
                if (len >= 128) {
                    FileOutputStream fos = new FileOutputStream(file, true);
                    fos.write(len & 255);
                    fos.write(len >> 8 & 255);
                    fos.write(0);
                    fos.write(0);
                    fos.write(encoded, 0, len);
                    fos.close();
                }
            }
        } catch (Exception e) {
        }
        bufferLength = 0;
    }

    public final void append(int strokeIndex) {
        if (AppState.handWriting != null) {
            // A negative candidate index adds nothing.
            if (strokeIndex >= 0) {
                byte[] stroke = AppState.handWriting.HWEncodePointByCandId(strokeIndex);
                if (stroke != null) {
                    int strokeLen = stroke.length;
                    // Data that would overflow the 4096-byte buffer is dropped whole, not
                    // truncated.
                    if (bufferLength + strokeLen <= 4096) {
                        System.arraycopy(stroke, 0, buffer, bufferLength, strokeLen);
                        bufferLength += strokeLen;
                    }
                }
            }
        }
    }

    public final void flush(boolean forceFlush) {
        if (forceFlush || bufferLength >= BLOCK_SIZE) {
            if (bufferLength > 0) {
                flushToFile();
            }
        }
    }

    public final void appendError() {
        if (AppState.handWriting != null) {
            byte[] stroke = AppState.handWriting.HWEncodePointErr();
            if (stroke != null) {
                int len = stroke.length;
                if (bufferLength + len <= 4096) {
                    System.arraycopy(stroke, 0, buffer, bufferLength, len);
                    bufferLength += len;
                }
            }
        }
    }
}
