/*
 * Builds an HTTP client set up from shared app state. It routes through the global proxy when one
 * is set, uses 30-second connect and read timeouts and an 8192-byte socket buffer, applies an
 * optional User-Agent, and turns off Expect: 100-continue. Callers release its connections with
 * close, which shuts the connection manager down at most once.
 */
package com.baidu;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.input.pub.AppState;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public final class ConfiguredHttpClient extends DefaultHttpClient {

    private RuntimeException creationTrace;
    
    public ConfiguredHttpClient(Context context, String userAgent) {
        super();
        // A non-null value marks the client as open; close clears it, so a second close does
        // nothing.
        creationTrace = new IllegalStateException();

        if (AppState.proxyHost != null) {
            HttpHost proxy = new HttpHost(AppState.proxyHost, AppState.proxyPort);
            getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
        }

        // 30 * 1000 ms gives 30 seconds for connecting and 30 seconds for each socket read.
        HttpConnectionParams.setConnectionTimeout(getParams(), 30 * 1000);
        HttpConnectionParams.setSoTimeout(getParams(), 30 * 1000);
        HttpConnectionParams.setSocketBufferSize(getParams(), 8192);

        // A null or empty agent leaves the User-Agent in the default parameters unchanged.
        if (!TextUtils.isEmpty(userAgent)) {
            HttpProtocolParams.setUserAgent(getParams(), userAgent);
        }
    }

    @Override
    protected HttpParams createHttpParams() {
        HttpParams params = super.createHttpParams();
        HttpProtocolParams.setUseExpectContinue(params, false);
        return params;
    }

    public final void close() {
        if (creationTrace != null) {
            getConnectionManager().shutdown();
            creationTrace = null;
        }
    }

    @Override
    protected final void finalize() throws Throwable {
        super.finalize();
    }
}
