/*
 * Static network helpers. getTrafficKb sums received bytes for selected interfaces from the
 * kernel's per-process network statistics and returns kilobytes. deflate compresses a buffer
 * behind a 4-byte little-endian length header. getNetworkType and getNetworkName classify the
 * active connection through ConnectivityManager.
 */
package com.baidu.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;

/**
 * 网络工具类，包括了GPRS网络流量获取、网络状态检测、网络类型获取、网络数据压缩
 *
 */
public class NetworkUtil {
    /**
     * 获取GPRS网络流量(kb)
     * @return 流量值(kb)，读取失败时返回0
     */
    public static final long getTrafficKb() {
        FileReader fileReader;
        BufferedReader brInput;
        long fReturn = 0;
        try {
            fileReader = new FileReader("/proc/self/net/dev");
            brInput = new BufferedReader(fileReader, 2048);
            long total = 0;
            String line = null;
            int i,j,k;
            long m;
            while (true) {
                line = brInput.readLine();
                if (null == line) break;
                byte []bt = line.getBytes();
                // k ends as the index of the last byte 58 in the line; if there is none, or it
                // sits at index 0, k stays 0 and the line is skipped.
                k = 0;
                for (i=0; i<bt.length; ++i) {
                    if (58 == bt[i])
                        k = i;
                }
                if (0 == k) continue;
                // Finds the first byte in the range 97 to 122 before k, so any padding before the
                // interface name is passed over.
                for (i=0; i<k; ++i) {
                    if ((bt[i] >= 97) && (bt[i] <= 122))
                        break;
                }
                j = i;
                // pdp
                if (   (112 == bt[j]) && (100 == bt[j+1]) && (112 == bt[j+2])
                // rmnet
                    || (114 == bt[j]) && (109 == bt[j+1]) && (110 == bt[j+2])
                // ethX
                    || (101 == bt[j]) && (116 == bt[j+1]) && (104 == bt[j+2]) ) {
                    m = 0;
                    // Only the first number after the colon (received bytes) is read.
                    for (i=k+1; i<bt.length; ++i) {
                        // 48 to 57 are '0' to '9'; leading spaces are skipped and the number
                        // ends at the first non-digit after a digit.
                        if ((bt[i] >= 48) && (bt[i] <= 57))
                            m = m * 10 + (bt[i] - 48);
                        else if ((i > k+1) && (bt[i-1] >= 48) && (bt[i-1] <= 57))
                            break;
                    }
                    // For example, counters "  1536   20 ..." add 1536.
                    total += m;
                }
            }
            brInput.close();
            fileReader.close();
            // Shifting by 10 divides by 1024, so 1536 bytes gives 1.
            return total >> 10;
        } catch (Exception e) {
        }
        // Any read failure returns 0.
        return fReturn;
    }

    /**
     * 数据压缩
     * @param btSrc 输入源数据
     * @return 压缩后的数据，如果为null，则表示压缩失败
     */
    public static final byte[] deflate(byte[] btSrc) {
        int iLen = btSrc.length;
        byte []btOutput;
        try {
            java.util.zip.Deflater dfl = new java.util.zip.Deflater();
            dfl.setStrategy(java.util.zip.Deflater.DEFAULT_STRATEGY);
            dfl.setInput(btSrc);
            // finish marks the input complete, so the loop below runs until all compressed output
            // is drained.
            dfl.finish();
            System.gc();
            byte []buftmp = new byte[1024];
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // 标识原始字节数组大小.
            // write frst bye : length & 0xff
            // write second bye: (length >> 8) & 0xff
            // write third bye: (length >> 16) & 0xff
            // write fourth bye: (length >> 24) & 0xff
            output.write(iLen & 0xff);
            // The header stores the length low byte first; for example 300 (0x12C) becomes 2C 01
            // 00 00.
            output.write((iLen >> 8) & 0xff);
            output.write((iLen >> 16) & 0xff);
            output.write((iLen >> 24) & 0xff);
            int curLen = 0;
            while (!dfl.finished()) {
                // Each call fills at most 1024 bytes, and only the count it returns is appended.
                curLen = dfl.deflate(buftmp);
                output.write(buftmp, 0, curLen);
            } 
            // end frees the native memory held by the Deflater.
            dfl.end();
            buftmp = null;
            dfl = null;
            btOutput = output.toByteArray();
            output.close();
            output = null;
            return btOutput;
        } catch(Exception e) {
        }
        // Null when compression throws.
        return null;
    }

    /**
     * 获取当前网络类型
     * @return 0:不可用, 1:Normal, 2:Roaming, 3:WLan
     */
    public static final byte getNetworkType(Context context) {
        try {
            ConnectivityManager cnnMgr =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cnnMgr.getActiveNetworkInfo(); 
            // No active network gives 0.
            if (null == netInfo) return 0;
            if (netInfo.isAvailable()) {
                boolean bNeedWifi = (ConnectivityManager.TYPE_WIFI == netInfo.getType());
                // Roaming is checked before the type, so a roaming connection gives 2 whatever its
                // kind.
                if (netInfo.isRoaming()) {
                    return 2;
                } else if (netInfo.isConnectedOrConnecting()) {
                    // Wi-Fi gives 3 and any other connected or connecting type gives 1; available
                    // but disconnected gives 0.
                    return (bNeedWifi ? (byte)3 : (byte)1);
                }
            }
        } catch (Exception e) { }

        return 0;
    }

    /**
     * 取当前连接网络名
     * @return "wifi"/extra info
     */
    public static final String getNetworkName(Context context) {
        // Stays null when there is no active network, or a non-Wi-Fi network has no extra info.
        String fReturn = null; 
        ConnectivityManager connMgr =
            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null != connMgr) {
            NetworkInfo inputWlanInfo = connMgr.getActiveNetworkInfo();
            if (null != inputWlanInfo) {
                if (ConnectivityManager.TYPE_WIFI == inputWlanInfo.getType()) {
                    return "wifi";
                } else if (null != inputWlanInfo.getTypeName()) {
                    String extraInfo = inputWlanInfo.getExtraInfo();
                    if (null != extraInfo) {
                        // A non-Wi-Fi network returns its extra info in lower case.
                        fReturn = extraInfo.toLowerCase();
                    }
                }
            }
        }
        return fReturn;
    }
}
