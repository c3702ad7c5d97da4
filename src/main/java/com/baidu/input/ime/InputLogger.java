/*
 * Buffers small binary log records in memory and appends them to a log file at AppState.dataPath
 * plus ResourceCache.dirs[44], encrypted with AppState.cipher. The write methods append tagged
 * records to a 4096-byte buffer and drop any record that won't fit. flush and start write the
 * buffer out once it holds 2048 bytes or when forced, and readLog forces a flush before returning
 * the whole file. Each flush appends one block: a 4-byte little-endian size followed by the
 * encrypted bytes.
 */
package com.baidu.input.ime;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceCache;

public final class InputLogger {
    
    private boolean started;
    
    private int bufferLength;
    private byte[] buffer;
    private String logPath;
    
    public InputLogger() {
        started = false;
        bufferLength = 0;
        buffer = new byte[4096];
        logPath = AppState.dataPath + ResourceCache.dirs[44];
    }

    private final void flushToFile() {
        try {
            byte[] tmp = new byte[bufferLength];
            System.arraycopy(buffer, 0, tmp, 0, bufferLength);

            tmp = AppState.cipher.encryptAes(tmp);
            // Only output of at least 128 bytes is written; the buffer is emptied below either
            // way, so a shorter or failed batch is dropped.
            if (tmp != null && tmp.length >= 128) {
                int size = tmp.length;

                File file = new File(logPath);
                if (!file.exists()) {
                    file.createNewFile();
                } else if (file.length() > 15 * 1024) {
                    file.delete();
                    file.createNewFile();
                }

                FileOutputStream fOutput = new FileOutputStream(file, true);
                // Size header with the low byte first and the top two bytes zero; for example 304
                // is written as 0x30, 0x01, 0, 0.
                fOutput.write(size & 0x0ff);
                fOutput.write((size >> 8) & 0x0ff);
                fOutput.write(0);
                fOutput.write(0);
                fOutput.write(tmp, 0, size);

                fOutput.close();
            }
        } catch (Exception e) {
        }

        bufferLength = 0;
    }
    
    public final void writeRecord(byte id, byte[] text) {
        // Record layout is [5, id, length, text]; a record that would pass 4096 bytes is refused,
        // e.g. 4090 bytes used plus 3 + 4 for a 4-byte text gives 4097.
        if (id <= 0 || text == null || text.length <= 0
                || (bufferLength + 2 + text.length + 1) > buffer.length) {
            return;
        }

        buffer[bufferLength++] = 5;
        buffer[bufferLength++] = id;
        // The length is kept in a single byte.
        buffer[bufferLength++] = (byte) text.length;
        System.arraycopy(text, 0, buffer, bufferLength, text.length);
        bufferLength += text.length;
    }

    public byte[] readLog() {
        flush(true);

        byte[] result = null;
        File file = new File(logPath);
        if (file.exists()) {
            try {
                FileInputStream fInput = new FileInputStream(file);
                int size = fInput.available();
                if (size > 0) {
                    result = new byte[size];
                    fInput.read(result);
                }
                fInput.close();
            } catch (Exception e) {
            }
        }
        return result;
    }

    public final void writeTriple(byte id, byte tag, byte param) {
        if (id <= 0 || tag <= 0 || bufferLength + 3 > buffer.length)
            return;

        // Layout [tag, id, param], 3 bytes in all.
        buffer[bufferLength++] = tag;
        buffer[bufferLength++] = id;
        buffer[bufferLength++] = param;
    }
    
    public final void writeTimeValue(byte id, long msTime) {
        if (id <= 0 || bufferLength + 3 + 4 > buffer.length)
            return;

        buffer[bufferLength++] = 10;
        buffer[bufferLength++] = id;
        buffer[bufferLength++] = 4;

        // Milliseconds are cut to whole seconds and stored low byte first.
        int time = (int) (msTime / 1000); // 每一条记录占用 7 bytes的空间！
        buffer[bufferLength++] = (byte) (time & 0xFF);
        buffer[bufferLength++] = (byte) ((time >> 8) & 0xFF);
        buffer[bufferLength++] = (byte) ((time >> 16) & 0xFF);
        buffer[bufferLength++] = (byte) ((time >> 24) & 0xFF);
    }
    
    public final void flush(boolean now) {
        if (now || bufferLength >= 2048) {
            flushToFile();

            started = false;
        }
    }
    
    public final void start() {
        // Flushes only if a session was already started; the first start never writes.
        if (started && bufferLength >= 2048) {
            flushToFile();
        }
        started = true;
    }
    /** Logs text typed on the keyboard of the given kind (InputHandler). */
    public final void record(String text, int kind) {
        if (text != null) {
            // Text is logged as UTF-8 and kind is cast to a byte; writeRecord then drops empty
            // text and kinds at or below 0.
            writeRecord((byte) kind, text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
    }
}
