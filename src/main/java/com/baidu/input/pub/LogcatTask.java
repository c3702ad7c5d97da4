/*
 * Dumps the current system log through a logcat child process and appends it line by line to the
 * crash handler's logBuffer. Reading stops when the handler clears running or when the size cap is
 * reached.
 */
package com.baidu.input.pub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads the system log into the crash handler's buffer while the handler is running.
 */
final class LogcatTask implements Runnable {
	/** at most this many characters of log are kept after the head */
	private static final int MAX_LOG_CHARS = 64 * 1024;

	final CoreCrashHandler crashHandler;

	LogcatTask(CoreCrashHandler handler) {
		crashHandler = handler;
	}

	@Override
	public final void run() {
		Process process = null;
		BufferedReader reader = null;
		try {
			process = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "-v", "time" });
			reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			// The cap is measured from the buffer's length at the start: 1,000 characters already
			// present give a limit of 66,536.
			int limit = crashHandler.logBuffer.length() + MAX_LOG_CHARS;
			String line;
			while (crashHandler.running && (line = reader.readLine()) != null) {
				// A line that would reach the cap is dropped whole rather than cut.
				if (crashHandler.logBuffer.length() + line.length() >= limit) {
					break;
				}
				crashHandler.logBuffer.append('\n').append(line);
			}
		} catch (IOException e) {
			// no log can be read
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
			if (process != null) {
				// Destroying the process ends logcat even when reading stopped early or failed.
				process.destroy();
			}
		}
	}
}
