/*
 * Background thread that posts one location request, plus an optional cached entry, as a form to a
 * fixed URI and reports the outcome to the UI handler. On HTTP 200 it stores the body as
 * networkResult and cachedResult, records the request as lastRequest, and posts arg1 1. Any
 * exception posts arg1 2, while other statuses clear networkResult and post nothing. The shared
 * uploading flag allows only one thread to upload at a time.
 */
package com.baidu.location;

import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import com.baidu.input.pub.ResourceCache;

class LocationUploadThread extends Thread {
	final LocationService client;
	
    final String locationData;
    final String uploadParam;
    
    LocationUploadThread(LocationService locationClient, String jsonRequest, String param) {
    	client = locationClient;
    	locationData = jsonRequest;
    	uploadParam = param;
    }
	
	@Override
    public void run() {
    	
    	// While another upload is running, this thread returns without sending anything or posting
    	// a message, so no callback hears about this request.
    	if (client.uploading)
    		return;
		
    	client.uploading = true;
		
    	HttpPost request = new HttpPost(ResourceCache.uris[13]);
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        // Sent as URL-encoded UTF-8 form fields: bloc always, and up only when a cached entry was
        // taken.
        pairs.add(new BasicNameValuePair("bloc", locationData));
        if (uploadParam != null)
        	pairs.add(new BasicNameValuePair("up", uploadParam));
    	try {
    		request.setEntity(new UrlEncodedFormEntity(pairs, "utf-8"));
    		HttpClient clnt = new DefaultHttpClient();
    		// Connect and read timeouts of 15000 ms; a timeout throws and is reported as failure
    		// 2.
    		clnt.getParams().setParameter("http.connection.timeout", 15000);
    		clnt.getParams().setParameter("http.socket.timeout", 15000);
    		// Type 1 is set by detectNetworkType together with the proxy host and port it chose.
    		if (LocationService.networkType == 1) {
    			// wap networks go through the carrier proxy
    			HttpHost proxy = new HttpHost(LocationService.proxyHost, LocationService.proxyPort, "http");
    			clnt.getParams().setParameter("http.route.default-proxy", proxy);
    		}
    		HttpResponse resp = clnt.execute(request);
    		if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
    			// remember the request and the most recent result
    			client.lastRequest = locationData;	
    			client.networkResult = EntityUtils.toString(resp.getEntity(), "utf-8");
    			client.cachedResult = client.networkResult;
    			// post an event to the UI thread
				Message msg = Message.obtain();
				msg.arg1 = 1;
				// uiHandler is created by start, which requestLocation requires before this thread
				// exists.
				client.uiHandler.sendMessage(msg);
    		} else {
				// No message is posted for a non-200 reply, so callbacks are not notified.
				client.networkResult = null;
    		}
    	} catch (Exception e) {
			Message msg = Message.obtain();
			msg.arg1 = 2;
			client.uiHandler.sendMessage(msg);
    	} finally {
    		// Cleared after success, failure or an exception, so the next upload is not blocked.
    		client.uploading = false;
    	}
    }
}
