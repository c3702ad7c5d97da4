/*
 * Requests a download link only to read the response headers, then reports the file's size, final
 * URL, checksum and name through toUI with the given type. A false return from handle marks the
 * request as failed.
 */
package com.baidu;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.HttpRequest;

/**
 * Resolves a download link without fetching the file: reports {size, url, md5, name} of what the
 * link (after redirects) serves, md5 being null when the server gives none.
 */
public final class DownloadRequest extends NetworkTask {

    public DownloadRequest(TaskHost2 cb, String dlink, int type) {
        super(cb);
        this.taskType = (byte) type;
        this.url = dlink;
        this.appendParams = false;
        this.delayFirst = false;
        setCheckHtml(false);
    }

    @Override
    protected boolean handle(HttpRequestBase request, HttpResponse response, HttpContext httpContext) {
        // Aborting right away means the body is never downloaded; only the status and headers are
        // used.
        request.abort();
        if (response.getStatusLine().getStatusCode() != 200 || isHtml(response)) {
            return false;
        }
        long size = response.getEntity() != null ? response.getEntity().getContentLength() : -1;
        // An unknown length (-1) or an empty body fails the request.
        if (size <= 0) {
            return false;
        }
        String finalUrl = url;
        HttpHost host = (HttpHost) httpContext.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
        HttpRequest last = (HttpRequest) httpContext.getAttribute(ExecutionContext.HTTP_REQUEST);
        // After redirects, the context holds the last target host and request; a relative URI such
        // as /f/a.zip?x=1 is joined to the host, and without them the original url stays.
        if (host != null && last != null) {
            String uri = last.getRequestLine().getUri();
            finalUrl = uri.startsWith("http") ? uri : host.toURI() + uri;
        }
        String md5 = null;
        Header header = response.getFirstHeader("Content-MD5");
        if (header != null) {
            md5 = header.getValue();
        }
        String name = null;
        header = response.getFirstHeader("Content-Disposition");
        if (header != null) {
            // Takes the part after filename= with the quotes removed, so filename="a.zip" gives
            // a.zip.
            int idx = header.getValue().indexOf("filename=");
            if (idx >= 0) {
                name = header.getValue().substring(idx + 9).replace("\"", "").trim();
            }
        }
        if (name == null) {
            String path = finalUrl;
            int q = path.indexOf('?');
            if (q >= 0) {
                path = path.substring(0, q);
            }
            // Without that header, the name is the last path segment of the final URL without its
            // query, so /f/a.zip?x=1 gives a.zip; a URL ending in / gives an empty name.
            name = path.substring(path.lastIndexOf('/') + 1);
        }
        // An aborted request reports nothing but still counts as handled.
        if (callback != null && !isAborted()) {
            callback.toUI(taskType, new String[]{Long.toString(size), finalUrl, md5, name});
        }
        return true;
    }
}
