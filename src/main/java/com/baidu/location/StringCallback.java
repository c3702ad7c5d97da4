/*
 * LocationEngine stores these as its update dispatchers for background mode, each added only once.
 */
package com.baidu.location;

/**
 * Receives a location result as a JSON string.
 */
public interface StringCallback {
	void onResult(String result);
}
