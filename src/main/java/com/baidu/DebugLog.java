/*
 * Writes debug-level log lines, and writes nothing unless the static debugEnabled flag has been
 * set to true.
 */
package com.baidu;

import android.util.Log;

public final class DebugLog {
    public static boolean debugEnabled = false; // 调试关闭

    public static void log(String type, String msg) {
        if (debugEnabled)
            Log.d(type, msg);
    }
    
}
