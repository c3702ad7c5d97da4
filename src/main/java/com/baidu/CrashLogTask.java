/*
 * Background task that reads the crash record file under the data directory and, when it exists,
 * passes its text to CoreCrashHandler to save a crash log. The static running flag makes a run
 * started during another one return at once.
 */
package com.baidu;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.AssetFiles;
import com.baidu.input.pub.CoreCrashHandler;
import com.baidu.input.pub.ResourceCache;

/**
 * 保存崩溃日志
 */
public final class CrashLogTask extends BackgroundTask
{
    public static boolean running;

    public CrashLogTask()
    {
        super(null, 0);
    }

    @Override
    protected final void execute()
    {
        if (running) return;
        running = true;
        final byte[] array = AssetFiles.readFileBytes(AppState.dataPath
            + ResourceCache.dirs[51], true);
        if (array != null)
        {
            final CoreCrashHandler campaignCrashHandler = new CoreCrashHandler(
                new String(array));
            campaignCrashHandler.saveCrashLog();
        }
        running = false;
    }
}
