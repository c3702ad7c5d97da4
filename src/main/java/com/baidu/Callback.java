/*
 * Implemented by callers of AccountClient.login, which calls onResult at most once per attempt.
 */
package com.baidu;

/**
 * Receives the result of an account request: the auth token, or null on failure or cancel.
 */
public interface Callback {
	void onResult(String result);
}
