/*
 * Fixes DownloadTask's type to 9 and its target to the cell download file, the same path
 * VersionTask writes, so only the link varies per call.
 */
package com.baidu;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceCache;

/**
 * Saves the cell file at a link from the server into the cell download file dataPath + dirs[20];
 * the caller imports it on {"true", path}.
 */
public final class SaveFileTask extends DownloadTask {

    public SaveFileTask(TaskHost2 cb, String url) {
        super(cb, (byte) 9, url, AppState.dataPath + ResourceCache.dirs[20], false, true);
    }
}
