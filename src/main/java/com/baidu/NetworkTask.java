/*
 * Base class for every request: connect starts a daemon thread that runs run, which optionally
 * waits and then goes through exchangeHttp and handle, or through exchangePacket, ending in
 * onResponse or onPacket. Subclasses supply the body, headers and reply handling by overriding the
 * protected hooks. The aborted flag is written by the caller's thread and read by the worker at
 * each step, hence volatile. The Context is static and shared by all tasks, and results reach
 * TaskHost2.toUI on the worker thread.
 */
package com.baidu;

import android.content.Context;

import com.baidu.input.pub.AppState;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * One asynchronous request on its own thread: HTTP GET (no body), POST (buildBody gives one, sent
 * as multipart/form-data when multipart is set) or, with useDatagram, one UDP packet and its
 * answer. The reply goes to onResponse; any failure reaches the callback as
 * toUI(taskType, null). An aborted task reports nothing.
 */
public abstract class NetworkTask implements Runnable {
    /** Boundary every multipart body in the code is written with. */
    static final String BOUNDARY = "6261696475696D65";

    /**
     * Shared by all tasks; UploadTask sets it only while it is still null.
     */
    private static Context context;

    protected TaskHost2 callback;
    protected byte taskType;
    protected String url;
    // waits a moment before the first attempt, as background jobs do
    protected boolean delayFirst = true;
    protected boolean multipart;
    protected boolean useDatagram;
    // adds the client parameters (AppState.urlParams) to the query
    protected boolean appendParams = true;
    protected boolean trackProgress;
    protected boolean resumable;
    protected long lastModified;
    // length of the reply body as announced by the server, -1 when unknown
    protected long contentLength = -1;
    private boolean checkHtml = true;
    private boolean skipBody;
    private volatile boolean aborted;

    public NetworkTask(TaskHost2 cb) {
        callback = cb;
    }

    public static void setContext(Context c) {
        // Keeps the application context when there is one, so the static field does not hold on to
        // an Activity.
        Context app = c.getApplicationContext();
        context = (app != null) ? app : c;
    }

    /** True while no context has been handed to the tasks yet. */
    public static boolean needsContext() {
        return context == null;
    }

    /** Starts the request on a new thread and returns at once. */
    public void connect() {
        // Clears any earlier abort, so a task can be started again after setAborted(true); each
        // call starts another thread.
        aborted = false;
        Thread thread = new Thread(this);
        // A daemon thread does not keep the process from exiting while a request waits.
        thread.setDaemon(true);
        thread.start();
    }

    public void setAborted(boolean aborted) {
        this.aborted = aborted;
    }

    public final boolean isAborted() {
        return aborted;
    }

    /** When set, a reply of type text/html (a portal or error page) counts as a failure. */
    public void setCheckHtml(boolean checkHtml) {
        this.checkHtml = checkHtml;
    }

    /** When set, only the reply's headers are read; onResponse gets null. */
    public void setSkipBody(boolean skipBody) {
        this.skipBody = skipBody;
    }

    public void setTrackProgress(boolean trackProgress) {
        this.trackProgress = trackProgress;
    }

    public void setResumable(boolean resumable) {
        this.resumable = resumable;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    /** The request body; null sends a GET. */
    protected byte[] buildBody() {
        return null;
    }

    /**
     * Handles the reply body. The default hands the announced length of the reply to the
     * callback as its only value.
     */
    protected void onResponse(byte[] data) throws Exception {
        // Used by tasks such as FeedbackDialog's, whose reply body is ignored: the callback gets
        // {contentLength}, e.g. {"-1"} when the server gave no length.
        if (callback != null) {
            callback.toUI(taskType, new String[]{Long.toString(contentLength)});
        }
    }

    protected byte[] buildPacketPayload() {
        return null;
    }

    protected DatagramPacket buildPacket(byte[] data) {
        return null;
    }

    protected void onPacket(byte[] data) {
    }

    @Override
    public void run() {
        boolean ok = false;
        try {
            if (delayFirst) {
                // Waits 511 ms; an abort during the wait is seen by the check below, and the task
                // then reports nothing.
                Thread.sleep(511);
            }
            if (!aborted) {
                ok = useDatagram ? exchangePacket() : exchangeHttp();
            }
        } catch (Throwable e) {
            ok = false;
        }
        if (!ok && !aborted) {
            fail();
        }
    }

    /** Reports a network error to the callback. */
    protected void fail() {
        if (callback != null) {
            callback.toUI(taskType, null);
        }
    }

    private boolean exchangePacket() throws Exception {
        DatagramPacket packet = buildPacket(buildPacketPayload());
        if (packet == null) {
            return false;
        }
        DatagramSocket socket = new DatagramSocket();
        try {
            // receive gives up after 5000 ms with an exception, which run turns into fail().
            socket.setSoTimeout(5000);
            socket.send(packet);
            // An answer longer than 4096 bytes is cut to this size by DatagramPacket.
            byte[] buf = new byte[4096];
            DatagramPacket answer = new DatagramPacket(buf, buf.length);
            socket.receive(answer);
            if (aborted) {
                return true;
            }
            byte[] data = new byte[answer.getLength()];
            // Copies only getLength bytes, so onPacket never sees the unused tail of buf.
            System.arraycopy(buf, answer.getOffset(), data, 0, data.length);
            onPacket(data);
        } finally {
            socket.close();
        }
        return true;
    }

    /** The URL with the client parameters added to its query. */
    protected String requestUrl() {
        // Examples: url "h/p" with params "&a=1" gives "h/p?a=1"; "h/p?x=1" with "a=1" gives
        // "h/p?x=1&a=1"; "h/p?" with "&a=1" drops the leading '&' to give "h/p?a=1".
        String params = AppState.urlParams;
        if (!appendParams || params == null || params.length() == 0) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url);
        // Reads the last character, so url must be non-empty; exchangeHttp checks that before
        // calling.
        char last = url.charAt(url.length() - 1);
        if (url.indexOf('?') < 0) {
            sb.append('?');
            last = '?';
        } else if (last != '?' && last != '&' && params.charAt(0) != '&') {
            sb.append('&');
        }
        if ((last == '?' || last == '&') && params.charAt(0) == '&') {
            sb.append(params, 1, params.length());
        } else {
            sb.append(params);
        }
        return sb.toString();
    }

    private boolean exchangeHttp() throws Exception {
        // A missing url fails the task without any network use.
        if (url == null || url.length() == 0) {
            return false;
        }
        byte[] body = buildBody();
        HttpRequestBase request;
        // A null body selects GET; any body, even an empty one, is POSTed.
        if (body == null) {
            request = new HttpGet(requestUrl());
        } else {
            HttpPost post = new HttpPost(requestUrl());
            ByteArrayEntity entity = new ByteArrayEntity(body);
            entity.setContentType(multipart
                    ? "multipart/form-data; boundary=" + BOUNDARY
                    : "application/x-www-form-urlencoded");
            post.setEntity(entity);
            request = post;
        }
        prepare(request);
        ConfiguredHttpClient client = new ConfiguredHttpClient(context, null);
        try {
            HttpContext httpContext = new BasicHttpContext();
            HttpResponse response = client.execute(request, httpContext);
            // The reply is dropped unread when an abort came in during execute, and true keeps run
            // from reporting a failure.
            if (aborted) {
                request.abort();
                return true;
            }
            return handle(request, response, httpContext);
        } finally {
            // Closes the client on every path, including aborts and exceptions from handle.
            client.close();
        }
    }

    /** Adds headers to the request before it is sent. */
    protected void prepare(HttpRequestBase request) {
    }

    /**
     * Checks the reply and reads it. Returns false when the reply counts as a failure.
     */
    protected boolean handle(HttpRequestBase request, HttpResponse response, HttpContext httpContext)
            throws Exception {
        int status = response.getStatusLine().getStatusCode();
        HttpEntity entity = response.getEntity();
        // Any status other than 200, and text/html replies while checkHtml is set, return false,
        // which run turns into fail().
        if (status != 200 || isHtml(response)) {
            return false;
        }
        // Also -1 when the server sent no length; the default onResponse passes this value on.
        contentLength = (entity != null) ? entity.getContentLength() : -1;
        byte[] data = null;
        if (skipBody) {
            // Aborting the request releases the connection without reading the body; data stays
            // null.
            request.abort();
        } else {
            // A body is required unless skipBody is set.
            if (entity == null) {
                return false;
            }
            InputStream in = entity.getContent();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            try {
                while ((n = in.read(buf)) != -1) {
                    // Checked after each read of up to 8192 bytes, so a long download stops soon
                    // after setAborted(true) and reports nothing.
                    if (aborted) {
                        request.abort();
                        return true;
                    }
                    out.write(buf, 0, n);
                }
            } finally {
                in.close();
            }
            data = out.toByteArray();
        }
        if (aborted) {
            return true;
        }
        onResponse(data);
        return true;
    }

    protected final boolean isHtml(HttpResponse response) {
        if (!checkHtml) {
            return false;
        }
        Header type = response.getFirstHeader("Content-Type");
        // Matches the start case-insensitively, so "text/html; charset=utf-8" counts too.
        return type != null && type.getValue().toLowerCase().startsWith("text/html");
    }
}
