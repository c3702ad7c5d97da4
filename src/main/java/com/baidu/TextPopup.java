/*
 * Network task of type 101 for the given URL, created with setSkipBody enabled.
 */
package com.baidu;

public final class TextPopup extends NetworkTask {

    public TextPopup(TaskHost2 handler, String path) {
        super(handler);
        taskType = 101;
        this.url = path;
        setSkipBody(true);
    }

}
