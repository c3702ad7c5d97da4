/*
 * Runs the periodic startup jobs. It first shows notifications chosen by network type. When
 * storage is ready, the network is up and the sync interval has passed, it requests server time,
 * uploads the record file, sends a daily status and starts a notice download, which ends the run
 * early. Otherwise it starts at most one of: a skin upload, a scheduled upload, a crash-log
 * upload, or a contact sync after a keyState flush. AppState.taskRunning marks work in flight and
 * is cleared at the end, or later by the download callbacks or toUI when a job was left running.
 * lastRunTime is taken once per run and shared by the helper checks.
 */
package com.baidu;

import android.content.Context;

import com.baidu.input.ime.ImeSettings;
import com.baidu.input.noti.DownloadListener;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input.pub.SystemInfo;
import com.baidu.input_baidutv.ImeService;
import com.baidu.input_baidutv.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public final class StartupTask extends BackgroundTask
		implements TaskHost2, DownloadListener {
	private long lastRunTime;
	private Context appContext;
	private boolean busy;

	public StartupTask(Context context, boolean running) {
		super(null, 0);
		appContext = context.getApplicationContext();
	}

	/**
	 * Whether the configured number of days has passed since the time stored
	 * under key; stores the current run time when it has.
	 */
	private final boolean checkDaily(short key) {
		// The time stored under key must be at least a full day old, and the whole number of days
		// must reach the threshold. The threshold comes from setting 1806 on network type 3 and
		// from 1808 otherwise; for example, 3 days against a threshold of 2 passes and stores
		// lastRunTime.
		long diff = lastRunTime - AppState.settings.getLong(key);
		if (diff >= 86400000L && diff / 86400000L >= (AppState.networkType == 3 ?
				AppState.settings.getShort(1806) : AppState.settings.getShort(1808))) {
			AppState.settings.setLong(key, lastRunTime);
			return true;
		}
		return false;
	}

	private final boolean updateHourMark() {
		// Hours since the epoch are kept to 7 bits (0..127), so the value changes every hour; 1000
		// hours gives 104. On a change, the value is stored and setting 1872 is raised to the
		// traffic reading if that is larger, so it keeps the maximum.
		byte value = (byte)(lastRunTime / (60 * 60 * 1000) & 0x7f);
		if (AppState.settings.getByte(1837) != value) {
			AppState.settings.setByte(1837, value);
			long macAddr = SystemInfo.getTrafficKb();
			if (macAddr > AppState.settings.getLong((short)1872)) {
				AppState.settings.setLong((short)1872, macAddr);
			}
			return true;
		}
		return false;
	}

	/**
	 * Runs the periodic startup jobs: status requests, upload of the
	 * recorded entries, scheduled uploads and the contact import.
	 */
	@Override
	protected final void execute() {
		AppState.taskRunning = true;
		busy = false;
		running = false;
		SystemInfo.initPlatformFlag(appContext);
		ResourceCache.loadResources(appContext, false);
		lastRunTime = System.currentTimeMillis();
		int position;
		// The position passed to showNotifications is 4 for network types 1 and 2, 2 for type 3, 6
		// for type 0 and 10 for any other type.
		switch (AppState.networkType) {
			case 1:
			case 2: position = 4; break;
			case 3: position = 2; break;
			case 0: position = 6; break;
			default: position = 10;
		}
		if (AppState.notiManager != null) {
			AppState.notiManager.showNotifications(position, appContext);
		}

		// Setting 1892 is in minutes; for example, 30 gives 1,800,000 ms since the last sync.
		if (AppState.sdcardReady && AppState.networkType > 0 && lastRunTime
			- AppState.lastSyncTime >=
			(AppState.settings.getShort(1892) * 60) * 1000) {
			if (!AppState.settings.isFlagSet(23)) {
				new ServerTimeHandler().connect();
			}

			// upload the lines of the record file, joined by '|'
			try {
				File file = new File(AppState.dataPath +
					ResourceCache.dirs[53]);
				if (file.length() > 0 && file.canRead()) {
					StringBuilder buffer = new StringBuilder();
					BufferedReader bf = new BufferedReader(
						new FileReader(file));
					String line;
					while ((line = bf.readLine()) != null) {
						if (buffer.length() > 0) {
							buffer.append('|');
						}
						buffer.append(line);
					}
					bf.close();
					// The file is deleted once read, so the same lines are not sent again. If
					// reading throws, the exception is swallowed and the file remains.
					file.delete();
					if (buffer.length() > 0) {
						new LogRequest((byte)6,
							buffer.toString()).connect();
					}
					if (AppState.imeService != null) {
						AppState.imeService.unregisterAppRec();
					}
				}
			} catch (Exception e) {}

			// at most once a day
			if (lastRunTime - AppState.lastDailyReport > 86400000L) {
				AppState.lastDailyReport = lastRunTime;
				new StatusRequestTask().connect();
			}

			if (!AppState.skipNotice && AppState.notiManager != null) {
				AppState.notiManager.setListener(this);
				AppState.notiManager.download(ResourceCache.uris[8], true);
				AppState.lastSyncTime = System.currentTimeMillis();
				// This returns with taskRunning still true. onDownloadSuccess or onDownloadFail
				// clears it.
				return;
			}
		}

		if (AppState.settings.isFlagSet(1882) && AppState.networkType > 0) {
			int skinId = AppState.imeEngine.PlCellGetVer(1);
			int symId = AppState.imeEngine.PlCellGetSysVER();
			(new SkinUploadTask(this, skinId, symId)).connect();
			// The flag is one-shot. While it is set, this pass runs only the skin upload and none
			// of the else-branch jobs.
			AppState.settings.setFlag(1882, false);
		} else {
			if (AppState.networkType > 0 && !busy &&
				AppState.settings.isFlagSet(1839)) {
				// The flags are combined with non-short-circuit |. checkDaily runs, and stores a
				// new time, only if one of them is set.
				if ((AppState.settings.isFlagSet(1817) | AppState.settings.isFlagSet(1818) |
					AppState.settings.isFlagSet(1819) | AppState.settings.isFlagSet(1821) |
					AppState.settings.isFlagSet(1823)) && checkDaily((short)1864)) {
					busy = true;
					AppState.taskRunning = true; // flag system is busy
					// The early return leaves taskRunning true until toUI is called.
					new UploadTask(appContext, this).connect();
					return;
				}
				if ((AppState.settings.isFlagSet(1820) | AppState.settings.isFlagSet(1821)) &&
					checkDaily((short)1916)) {
					busy = true;
					AppState.taskRunning = true; // flag system is busy
					new CrashLogUploadTask(appContext, this).connect();
					return;
				}
			}

			if (AppState.settings.isFlagSet(1815)) {
				updateHourMark();
			}
			boolean proceed = true;
			if (ImeSettings.emojiFlags[2]) {
				final long recent = AppState.settings.getLong((short)1826);
				// 2592000000 ms is 30 days since the time stored under 1826. Flag 1890 limits the
				// toast to the first such sync, and proceed = false skips the keyState flush.
				if (BackgroundTask.isIdle() && lastRunTime >= recent
						+ 2592000000L) {
					if (!AppState.settings.isFlagSet(1890)) {
						AppState.settings.setFlag(1890, true);
						(new ToastNotifyTask(appContext,
							appContext.getString(R.string.importing_contacts))).start();
					}
					new DictSyncTask(null, (byte)0, appContext).start();
					proceed = false;
				}
			}
			if (proceed && ImeService.keyState != null) {
				ImeService.keyState.flushIfNeeded(true);
			}
			// This is reached only when no asynchronous upload or download was left pending.
			AppState.taskRunning = false;
			System.gc();
		}
	}

	@Override
	public void onDownloadSuccess(int type) {
		AppState.taskRunning = false;
	}

	@Override
	public void onDownloadFail(int result, String url) {
		AppState.taskRunning = false;
	}

	@Override
	public final void toUI(int id, String[] v) {
		AppState.taskRunning = false;
		// Only id 0x45 also clears busy; every call clears taskRunning.
		if (id == 0x45) {
			busy = false;
		}
	}
}
