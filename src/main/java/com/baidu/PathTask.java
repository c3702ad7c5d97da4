/*
 * Background task that has the engine export words to the given path, then reports the engine's
 * return code to the listener under this task's callback id.
 */
package com.baidu;

import com.baidu.input.pub.AppState;

public final class PathTask extends BackgroundTask {
    private String path;
    public PathTask(TaskHost host, byte taskId, String path) {
        super(host, taskId);
        this.path = path;
    }

    @Override
    protected final void execute() {
        int jniRet = AppState.imeEngine.exportWords(path, (byte) callbackId);
        listener.toUI(callbackId, jniRet);
    }
}
