/*
 * Collects crash diagnostics for the input core. The constructor starts a LogcatTask thread that
 * shares this object's logBuffer and running flag. saveCrashLog then writes that buffer out after
 * a delay. handleCoreCrash writes a signal report to a file under dataPath, but only after
 * setContext has been called.
 */
package com.baidu.input.pub;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Timer;

public final class CoreCrashHandler {
	static Context mContext = null;
	StringBuilder logBuffer;
	boolean running;
	
	public CoreCrashHandler(String head) {
		logBuffer = new StringBuilder(head);
		startLogcatThread();
	}
	
	/**
	 * Does nothing until setContext has stored a context. When logcat exists, it first clears the
	 * log buffer with "logcat -c"; a failure there is ignored. The report line and signature are
	 * then written even if clearing failed.
	 */
	public static final void handleCoreCrash(int signal) {
		if (mContext != null) {
			if (isLogcatAvailable()) {
				try {
					Runtime.getRuntime().exec(new String[] { "logcat", "-c" });
				} catch (IOException e) {
					// ignore this exception
				}
			}
			String info = CacheFileWriter.buildSignature(null);
			String log = new StringBuilder().append("IME core is terminated by signal (")
					.append(signal).append(')').append('\n')
					.append(info).toString();
			AssetFiles.writeFile(AppState.dataPath + ResourceCache.dirs[51], log.getBytes());
		}
	}

	private static final boolean isLogcatAvailable() {
		return new File("/system/bin/logcat").exists();
	}
	
	/**
	 * No thread is started and running stays false when the logcat binary is absent.
	 */
	private final void startLogcatThread() {
		if (isLogcatAvailable()) {
			LogcatTask task = new LogcatTask(this);
			running = true;
			(new Thread(task)).start();
		}
	}
	
	public static final void setContext(Context c) {
		mContext = c.getApplicationContext();
	}
	
	/**
	 * Each call schedules a single CrashLogTask on a new Timer, which runs after 5000 ms.
	 */
	public final void saveCrashLog() {
		(new Timer()).schedule(new CrashLogTask(this), 5000L);
	}
}
