/*
 * Saves a settings snapshot as plain text and as a counted record in a small binary file.
 * writeCache optionally appends the payload to buildSignature's output, hashes the text, and scans
 * the record file. A matching hash bumps that record's count and the file is rewritten; otherwise
 * a compressed record is appended, or the file is created. buildSignature reads static state from
 * AppState, ThemeRenderer and ImeService, and clears AppState.coreFileInfo.
 */
package com.baidu.input.pub;

import android.content.Context;

import com.baidu.ThemeRenderer;
import com.baidu.input_baidutv.ImeService;
import com.baidu.util.NetworkUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * 缓存文件写入器
 *
 */
public final class CacheFileWriter {
    private Context appContext;
    /**
     * Text stored by writeCache; with signing on, it goes after the signature lines.
     */
    private String payload;

    /**
     * 构造函数
     *
     * @param context 上下文
     * @param data    输出数据
    */
    public CacheFileWriter(Context context, String data) {
        appContext = context;
        payload = data;
    }

    /**
     * 生成指纹
     *
     * @param prefix 附加在末尾的内容
     * @return 指纹
     */
    public static final String buildSignature(String prefix) {
        // The output lines are the pipe-delimited environment values, an optional key-state line,
        // workBuffer, coreConfig and an optional coreFileInfo line, then the caller's text with no
        // newline added after it.
        StringBuilder finger = new StringBuilder();
        finger.append(AppState.urlParams);
        finger.append("|t:");
        finger.append(ThemeRenderer.skinMode);
        finger.append("|s:");
        // Written as 0 when skinFallback is true, the opposite of the gpuEnabled encoding below.
        finger.append(AppState.skinFallback ? 0 : 1);
        finger.append("|k:");
        finger.append(AppState.sdkVersion);
        finger.append("|g:");
        finger.append(AppState.gpuEnabled ? 1 : 0);
        finger.append("|c:");
        finger.append(AppState.cpuInfo);
        finger.append("|a:");
        finger.append(System.getProperty("os.arch", ""));
        finger.append("|n:");
        finger.append(System.getProperty("os.version", ""));
        finger.append('\n');
        if (ImeService.keyState != null && ImeService.keyState.codeBuffer != null) {
            String imeInfo = new String(ImeService.keyState.codeBuffer);
            // The text is cut at the first NUL char. With no NUL, or one at index 0, nothing goes
            // before the pipe; a buffer holding "ab" followed by NULs yields "ab".
            int last = imeInfo.indexOf(0);
            finger.append((last > 0 && last < imeInfo.length()) ? imeInfo.substring(0, last) : "");
            finger.append("|");
            finger.append(ImeService.keyState.codeLength);
            finger.append('\n');
        }
        finger.append(Arrays.toString(AppState.workBuffer));
        finger.append('\n');
        finger.append(Arrays.toString(AppState.coreConfig));
        finger.append('\n');
        if (AppState.coreFileInfo != null) {
            finger.append(Arrays.toString(AppState.coreFileInfo));
            finger.append('\n');
        }
        // Cleared on every call, so each file-info array appears in the next signature only.
        AppState.coreFileInfo = null;
        if (prefix != null)
            finger.append(prefix);
        return finger.toString();
    }

    /**
     * 写入缓存文件
     *
     * @param sign 是否附加指纹信息
     */
    public final void writeCache(boolean sign) {
        String outputData = payload;
        if (sign)
            outputData = buildSignature(outputData);
        // The String.hashCode of the final text is the record key, so distinct texts with equal
        // hashes share one counter.
        int hash = outputData.hashCode();

        AssetFiles.writeFile(ResourceCache.dirs[8] + ResourceCache.dirs[51], outputData.getBytes());

        //一般缓存文件
        File f = new File(AppState.dataPath + ResourceCache.dirs[51]);
        byte[] fileData = null;
        byte writeMode = 0; // 0--不写入，1--新建文件，2--追加模式（无匹配项），3--重写模式（找到相同hash，修改其计数）
        // A missing or empty file gets mode 1, while a file of 102400 bytes or more keeps mode 0
        // and is left untouched.
        if (!f.exists() || f.length() <= 0) {
            writeMode = 1;
        } else {
            // 缓存文件
            if (f.length() < 102400) {
                writeMode = 2;
                int findCount = 0;
                try {
                    FileInputStream fis = new FileInputStream(f);
                    // If opening the file throws, findCount stays 0 and the record is appended.
                    findCount = fis.available();
                    fileData = new byte[findCount];
                    findCount = fis.read(fileData);
                    fis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (findCount <= 0) {
                    // 未读到数据，追加写入
                    writeMode = 2;
                } else {
                    int offset = 0;
                    // Example: take a 30-byte file holding one record with a 20-byte payload and
                    // another hash. Offset moves 0, 4, 6, 10, then 30, and since 30 + 10 > 30 the
                    // scan ends in append mode.
                    while (offset + 10 <= findCount) {
                        // Records are little-endian: a 4-byte hash, then a 2-byte count, then a
                        // 4-byte length that is skipped over with the payload. A last record too
                        // short to hold its header ends the scan.
                        int cV = (fileData[offset++] & 0xFF) | ((fileData[offset++] & 0xFF) << 8) | ((fileData[offset++] & 0xFF) << 16) | ((fileData[offset++] & 0xFF) << 24);
                        if (cV != hash) {
                            // 未匹配，跳过
                            offset += 2;
                            cV = (fileData[offset++] & 0xFF) | ((fileData[offset++] & 0xFF) << 8) | ((fileData[offset++] & 0xFF) << 16) | ((fileData[offset++] & 0xFF) << 24);
                            offset += cV;
                            continue;
                        }
                        // 找到相同hash，计数加一
                        int count = (fileData[offset] & 0xFF) | ((fileData[offset + 1] & 0xFF) << 8);
                        if (count < 32000) // 计数未超过上限，增加之
                            ++count;
                        fileData[offset++] = (byte) (count & 0xFF);
                        fileData[offset] = (byte) ((count >> 8) & 0xFF);
                        // 写模式切换为重写
                        writeMode = 3;
                        break;
                    }
                }
            }
        }
        FileOutputStream fos = null;
        // Exceptions while opening or writing are swallowed, so writeCache gives the caller no
        // sign of failure.
        try {
            switch (writeMode) {
                case 0:
                    break;
                case 1:
                    // Mode 1 opens the file by the name dirs[51] through the context in private
                    // mode, not through f.
                    fos = appContext.openFileOutput(ResourceCache.dirs[51], Context.MODE_PRIVATE);
                    break;
                case 2:
                    fos = new FileOutputStream(f, true);
                    break;
                case 3:
                    // Mode 3 truncates the file and writes back the edited buffer, so only the
                    // bumped count differs.
                    fos = new FileOutputStream(f, false);
                    break;
            }
            if (fos != null) {
                // 追加模式只写入新记录，不重写已有数据
                if (writeMode != 2 && fileData != null)
                    fos.write(fileData);
                fileData = null;
                /* 每条记录的存储结构：
                 *   + 0：数据hash，int
                 *   + 4：计数，short
                 *   + 6：压缩后数据长度，int
                 *   + 10：压缩后数据
                 */
                if (writeMode != 3) {
                    // Modes 1 and 2 write a fresh record whose count starts at 1; mode 3 adds no
                    // record.
                    byte[] zippedData = NetworkUtil.deflate(outputData.getBytes());
                    byte[] prefix = new byte[10];
                    // Hash and length are stored little-endian, the same order the scan reads them
                    // in.
                    prefix[0] = (byte) (hash & 0xFF);
                    prefix[1] = (byte) ((hash >> 8) & 0xFF);
                    prefix[2] = (byte) ((hash >> 16) & 0xFF);
                    prefix[3] = (byte) ((hash >> 24) & 0xFF);
                    prefix[4] = 1;
                    int dataSize = zippedData.length;
                    prefix[5] = 0;
                    prefix[6] = (byte) (dataSize & 0xFF);
                    prefix[7] = (byte) ((dataSize >> 8) & 0xFF);
                    prefix[8] = (byte) ((dataSize >> 16) & 0xFF);
                    prefix[9] = (byte) ((dataSize >> 24) & 0xFF);
                    fos.write(prefix);
                    fos.write(zippedData);
                }
                fos.close();
            }
        } catch (Exception e) {
        }
    }
}
