/*
 * Receives a response string, the cached one, or the InternetException text.
 */
package com.baidu.location;

public interface LocationResultListener {
	public void onReceive(String jsonResponse);
}
