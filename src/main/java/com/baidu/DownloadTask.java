/*
 * Downloads a file, resuming a partial one when fresh is false. prepare asks only for the missing
 * bytes, and handle decides from the status whether to append, start over, finish or fail, then
 * streams the body to savePath. done reports the finished file through onResponse, which
 * subclasses can override.
 */
package com.baidu;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.protocol.HttpContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Date;

/**
 * Downloads a URL into a file. Reports {"true", savePath} with its type when done, null on
 * failure; with trackProgress also toUI(40, {percent}) of the bytes of this request, and {"-1"}
 * on 40 when a resumable download was refused by the server (the caller starts again).
 */
public class DownloadTask extends NetworkTask {
    protected String savePath;
    // true: the file is written from scratch; false: a partial file is continued
    private boolean fresh;

    /**
     * @param withParams adds the client parameters to the URL (requests to the own servers)
     * @param fresh      replaces an existing file instead of continuing it
     */
    public DownloadTask(TaskHost2 cb, byte type, String url, String savePath,
                        boolean withParams, boolean fresh) {
        super(cb);
        this.taskType = type;
        this.url = url;
        this.savePath = savePath;
        this.appendParams = withParams;
        this.fresh = fresh;
        this.delayFirst = false;
    }

    /**
     * 0 means downloading from the start: fresh mode, no path, or no file yet.
     */
    private long existingLength() {
        if (fresh || savePath == null) {
            return 0;
        }
        File file = new File(savePath);
        return file.exists() ? file.length() : 0;
    }

    @Override
    protected void prepare(HttpRequestBase request) {
        long offset = existingLength();
        if (offset > 0) {
            request.addHeader("Range", "bytes=" + offset + "-");
            // If-Range with the last modified time makes the server send the whole file (200)
            // instead of the rest when the file has changed since.
            if (resumable && lastModified > 0) {
                request.addHeader("If-Range", DateUtils.formatDate(new Date(lastModified)));
            }
        }
    }

    @Override
    protected boolean handle(HttpRequestBase request, HttpResponse response, HttpContext httpContext)
            throws Exception {
        if (savePath == null) {
            return false;
        }
        int status = response.getStatusLine().getStatusCode();
        long offset = existingLength();
        boolean append = false;
        // The status decides the mode: 416 with a partial file counts as complete, 206 continues
        // it, 200 starts over, and every other status, as well as 206 without a partial file,
        // fails.
        if (status == 416 && offset > 0) {
            // the file already holds everything the server has
            request.abort();
            done();
            return true;
        } else if (status == 206 && offset > 0) {
            append = true;
        } else if (status == 200) {
            // For a download that is not resumable, a 200 simply overwrites the partial file from
            // its start, because append stays false.
            if (offset > 0 && resumable) {
                // the server sends the whole file again: the partial one is no longer valid
                request.abort();
                if (callback != null && !isAborted()) {
                    callback.toUI(40, new String[]{"-1"});
                }
                return true;
            }
        } else {
            return false;
        }
        if (isHtml(response)) {
            return false;
        }
        HttpEntity entity = response.getEntity();
        if (entity == null) {
            return false;
        }
        // This is the length of this response, so after a 206 the percentage counts only the
        // remaining bytes: 250000 received of 1000000 left gives 25.0.
        contentLength = entity.getContentLength();
        File file = new File(savePath);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        InputStream in = entity.getContent();
        FileOutputStream out = new FileOutputStream(file, append);
        long received = 0;
        int lastPercent = -1;
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                // An abort stops between reads, keeps the bytes already written, and reports
                // nothing.
                if (isAborted()) {
                    request.abort();
                    return true;
                }
                out.write(buf, 0, n);
                received += n;
                if (trackProgress && contentLength > 0 && callback != null) {
                    float percent = received * 100f / contentLength;
                    // Reported only when the whole percent changes, so there are at most about 101
                    // progress events per request.
                    if ((int) percent != lastPercent) {
                        lastPercent = (int) percent;
                        callback.toUI(40, new String[]{Float.toString(percent)});
                    }
                }
            }
        } finally {
            // The streams are closed on every path, including the abort return and exceptions.
            out.close();
            in.close();
        }
        // A short body fails but leaves the partial file in place, so a later task that is not
        // fresh can continue it.
        if (contentLength > 0 && received < contentLength) {
            return false;
        }
        if (isAborted()) {
            return true;
        }
        done();
        return true;
    }

    /** Reports the finished file. */
    protected void done() throws Exception {
        onResponse(null);
    }

    @Override
    protected void onResponse(byte[] data) throws Exception {
        if (callback != null) {
            callback.toUI(taskType, new String[]{"true", savePath});
        }
    }
}
