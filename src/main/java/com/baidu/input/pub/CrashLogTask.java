package com.baidu.input.pub;

import java.util.TimerTask;

/**
 * Runs once after the delay. It writes the handler's buffered log and then marks the handler as no
 * longer running.
 */
class CrashLogTask extends TimerTask {
	final CoreCrashHandler crashHandler;
	
	CrashLogTask(CoreCrashHandler handler) {
		crashHandler = handler;
	}

	@Override
	public final void run() {
		// The write is skipped while ResourceCache.dirs is null, but running is still cleared.
		if (ResourceCache.dirs != null) {
			new CacheFileWriter(CoreCrashHandler.mContext, crashHandler.logBuffer.toString()).writeCache(false);
		}
		crashHandler.running = false;
	}
}
