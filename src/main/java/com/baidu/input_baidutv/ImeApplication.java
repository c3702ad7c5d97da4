/*
 * Installs itself as the default uncaught exception handler and starts the login share listener on
 * create, stopping it on terminate; errors from either listener call are swallowed. A crash's
 * stack trace is printed, written through CacheFileWriter, and then the process exits.
 */
package com.baidu.input_baidutv;

import android.app.Application;

import com.baidu.input.pub.CacheFileWriter;
import com.baidu.util.account.LoginShareListener;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Application控制类
 */
public final class ImeApplication extends Application implements
		Thread.UncaughtExceptionHandler
{
	@Override
	public final void onCreate()
	{
		super.onCreate();
		Thread.setDefaultUncaughtExceptionHandler(this);
		try{
			LoginShareListener.init(this.getApplicationContext());
		}catch (Throwable e) {
		}
	}

	@Override
	public final void onTerminate()
	{
		super.onTerminate();
		try{
			LoginShareListener.destroy();
		}catch (Throwable e) {
		}
	}

	@Override
	public final void uncaughtException(Thread thread, Throwable ex)
	{
		ex.printStackTrace();
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);
		ex.printStackTrace(printWriter);
		new CacheFileWriter(this, stringWriter.toString()).writeCache(true);
		// Exiting right after the write ends the process instead of passing the exception to any
		// other handler.
		System.exit(0);
	}
}
