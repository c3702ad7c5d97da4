/*
 * Appends the installed cell version to uris[4], so with no engine loaded the request asks with
 * version 0, that is uris[4] + "0".
 */
package com.baidu;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceCache;

/**
 * Downloads the fresh-words cell (newer than the installed version) into the cell download file
 * dataPath + dirs[20]; the caller imports it on {"true", path}.
 */
public final class VersionTask extends DownloadTask {

    public VersionTask(TaskHost2 cb) {
        super(cb, (byte) 4, ResourceCache.uris[4] + cellVersion(),
                AppState.dataPath + ResourceCache.dirs[20], true, true);
    }

    /**
     * Falls back to 0 when AppState.imeEngine is null.
     */
    private static int cellVersion() {
        return AppState.imeEngine != null ? AppState.imeEngine.PlCellGetVer(0) : 0;
    }
}
