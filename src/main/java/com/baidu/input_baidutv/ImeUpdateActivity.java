/*
 * Runs one install, download, backup or dialog task chosen by the launching intent, and keeps the
 * device awake while visible. onCreate sets up the shared state, then works out a type byte: the
 * INSTALL action with option 1 gives type 1, otherwise the "type" extra is used, and a type of 0
 * is inferred from the data string's file extension. A switch builds the matching
 * InstallDialogBase, and an unknown type finishes the activity at once. Every stop releases the
 * wake lock, cleans the task and finishes, so the task lives only while the activity is visible.
 */
package com.baidu.input_baidutv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.baidu.BackupListDialog;
import com.baidu.CandidateHandler2;
import com.baidu.CloudSyncDialog;
import com.baidu.ConfirmDialog;
import com.baidu.ConfirmDialog2;
import com.baidu.ConfirmDialogOwner;
import com.baidu.CoreDictInstallDialog;
import com.baidu.DictExportDialog;
import com.baidu.DownloadInstallDialog;
import com.baidu.FeedbackDialog;
import com.baidu.FileBrowserDialog;
import com.baidu.ImeUpgradeDialog;
import com.baidu.SettingsResetDialog;
import com.baidu.InstallDialogBase;
import com.baidu.NetworkTask;
import com.baidu.ReduceWordsDialog;
import com.baidu.UpgradeProgressDialog;
import com.baidu.DictUpdateProgress;
import com.baidu.ThemeDownloadTask;
import com.baidu.ThemeInstaller;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input.pub.SettingsStore;
import com.baidu.input.pub.SystemInfo;

/**
 * 升级和下载
 *
 */
public final class ImeUpdateActivity extends Activity {
	private InstallDialogBase updateTask;
	private WakeLock wakeLock;

	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("");
		// 初始化
		ResourceCache.loadResources(this, true);
		SystemInfo.initDirectories(this);
		if (null == AppState.settings) {
			AppState.settings = new SettingsStore(false);
		}
		SystemInfo.updateScreenMetrics(this.getResources());
		SystemInfo.initAppInfo(this);
		// NetworkTask gets this activity as its context only when it reports that it needs one, so
		// an existing context is kept.
		if (NetworkTask.needsContext()) {
			NetworkTask.setContext(this);
		}
		AppState.initEngine(this);
		// 选择任务
		final Intent intent = getIntent();
		if (null != intent) {
			byte type = 0;
			String fileName = null;
			String filePath = null;
			boolean exhibit = false;
			// Any other option leaves type 0, which reaches the default case and finishes. On this
			// path filePath stays null.
			if ("com.baidu.input.action.INSTALL".equals(intent.getAction())) {
				final int option = intent.getIntExtra("option", 0);
				switch (option) {
				case 1:
					type = 1;
					break;
				default:
					break;
				}
			} else {
				type = intent.getByteExtra("type", (byte) 0);
				fileName = intent.getStringExtra("name");
				// With no type extra, the data string becomes the path and its extension index
				// picks the type: 1 gives 4, 8 gives 6 and 11 gives 5. Any other extension leaves
				// 0 and the activity finishes. Non-zero types take their path from "dlink"
				// instead.
				if (type == 0) {
					final String dataString = intent.getDataString();
					if (null != dataString) {
						byte extIndex = ResourceCache
								.findExtIndex(dataString);
						filePath = dataString;
						switch (extIndex) {
						case 1:
							type = 4;
							break;
						case 8:
							type = 6;
							break;
						case 11:
							type = 5;
							break;
						default:
							break;
						}
					}
				} else {
					filePath = intent.getStringExtra("dlink");
				}
			}

			switch (type) {
			case 1:
				final int from = intent.getIntExtra("from", 0);
				final boolean background = intent.getBooleanExtra("background",
						false);
				// A background request uses CandidateHandler2 with "from". Otherwise
				// CoreDictInstallDialog gets "bi_ver" (default -1), "from_apk" and the path, which
				// is null when the request came through the INSTALL action.
				if (background) {
					updateTask = new CandidateHandler2(this, from);
				} else {
					final int version = intent.getIntExtra("bi_ver", -1);
					final boolean fromApk = intent.getBooleanExtra("from_apk",
							false);
					updateTask = new CoreDictInstallDialog(this, version,
							filePath, fromApk, from);
				}
				break;
			case 2:
				updateTask = new BackupListDialog(this);
				break;
			case 3:
				updateTask = new CloudSyncDialog(this);
				break;
			case 4:
				// Types 4 and 5 read the same extras: "exhibit", which defaults to false, and
				// "ask", which defaults to true.
				exhibit = intent.getBooleanExtra("exhibit", false);
				final boolean ask3 = intent.getBooleanExtra("ask", true);
				updateTask = new ThemeDownloadTask(this, filePath, fileName,
						exhibit, ask3);
				break;
			case 5:
				exhibit = intent.getBooleanExtra("exhibit", false);
				final boolean ask4 = intent.getBooleanExtra("ask", true);
				updateTask = new ThemeInstaller(this, filePath, fileName,
						exhibit, ask4);
				break;
			case 6:
				updateTask = new ConfirmDialogOwner(this, filePath, fileName);
				break;
			case 7:
				final boolean keyboardShowing = intent.getBooleanExtra(
						"from_keyboard", false);
				final String token = intent.getStringExtra("token");
				final boolean autoUpdate = intent.getBooleanExtra("auto", false);
				updateTask = new ImeUpgradeDialog(this, keyboardShowing, autoUpdate,
						token);
				break;
			case 8:
				// resType is declared in this case but stays in scope for cases 11 and 12, which
				// assign it again; all three read "restype" with a default of 1.
				byte resType = intent.getByteExtra("restype", (byte) 1);
				updateTask = new FileBrowserDialog(this, resType, fileName);
				break;
			case 9:
				updateTask = new UpgradeProgressDialog(this);
				break;
			case 10:
				updateTask = new DictUpdateProgress(this);
				break;
			case 11:
				resType = intent.getByteExtra("restype", (byte) 1);
				updateTask = new DictExportDialog(this, resType, fileName);
				break;
			case 12:
				resType = intent.getByteExtra("restype", (byte) 1);
				updateTask = new ConfirmDialog(this, resType, fileName);
				break;
			case 13:
				updateTask = new SettingsResetDialog(this);
				break;
			case 14:
				updateTask = new ReduceWordsDialog(this);
				break;
			case 15:
				updateTask = new FeedbackDialog(this);
				break;
			case 17:
				final String downloadPath = intent.getStringExtra("dlink");
				// "task_key" defaults to 102 here but to 0 for type 18. There is no case 16, so
				// type 16 finishes.
				final int businessId = intent.getIntExtra("task_key", 102);
				updateTask = new DownloadInstallDialog(this, downloadPath,
						businessId);
				break;
			case 18:
				final int info = intent.getIntExtra("task_key", 0);
				updateTask = new ConfirmDialog2(this, info);
				break;
			default:
				finish();
				return;
			}
		} else {
			finish();
			return;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The lock is taken on every start and released on every stop, so it is held only while
		// the activity is visible; FULL_WAKE_LOCK keeps the screen and keyboard lit.
		final PowerManager manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = manager.newWakeLock(
				PowerManager.FULL_WAKE_LOCK,
				"lzk");
		wakeLock.acquire();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (null != wakeLock) {
			wakeLock.release();
			wakeLock = null;
		}
		if (null != updateTask) {
			updateTask.clean();
		}
		// Every stop ends the activity after the task is cleaned, so it never comes back to a task
		// that has already been cleaned.
		finish();
	}
}
