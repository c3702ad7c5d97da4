package com.baidu;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.baidu.input_baidutv.R;

/**
 * 输入法Toast提醒
 */
public final class ToastNotifyTask extends BackgroundTask {
	/** 提示文字 */
	private String message;
	/** 上下文环境 */
	private Context context;
	/** 是否使用通知栏 */
	private boolean useNotification;

	public ToastNotifyTask(Context context, String message) {
		super(null, 0);
		this.context = context;
		this.message = message;
	}

	/**
	 * 显示Toast或通知栏提示
	 */
	@Override
	protected final void execute() {
		// Sets up a looper on the worker thread because a Toast needs one; it quits once the Toast
		// has shown, so this task's thread ends.
		Looper.prepare();
		// useNotification is never set in this class, so the Toast branch is the one that runs.
		if (useNotification) {
			NotificationManager notificationManager = (NotificationManager) context.
					getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = new Notification(R.drawable.noti, message,
					System.currentTimeMillis());
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			Intent notificationIntent = new Intent();
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

			notification.setLatestEventInfo(context, context.getString(R.string.app_name), message, contentIntent);
			// Uses the fixed id 34, so a newer notice replaces an older one still on screen.
			notificationManager.notify(34, notification);
		} else {
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}

		final Looper looper = Looper.myLooper();
		// 3.5 s is the longest a Toast shows.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				looper.quit();
			}
		}, 3500);
		Looper.loop();
	}
}
