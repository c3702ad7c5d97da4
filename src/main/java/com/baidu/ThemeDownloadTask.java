/*
 * Obtains a theme file, either by downloading it over http or from a local path, and copies it
 * into the theme folder. It then applies it with ThemeApplyTask, after a confirmation when asked.
 * The state field drives run: 37 starts the apply, 38 shows the result, 40 processes the file, and
 * 39 marks a download awaiting confirmation. Download and apply callbacks set state, and dialog
 * buttons reach the start methods through shouldFinish.
 */
package com.baidu;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.baidu.input.noti.NotiManager;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.AssetFiles;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input.pub.SystemInfo;
import com.baidu.input.theme.SkinInfo;
import com.baidu.input_baidutv.ImeThemeActivity;
import com.baidu.input_baidutv.R;

import java.io.File;
import java.net.URI;

public class ThemeDownloadTask extends InstallDialogBase {
	private ThemeApplyTask installTask;
	/**
	 * Total reported by onProgressEvent; 1 means the apply succeeded.
	 */
	private int resultCode;
	private boolean launchSettingsAfterApply;
	private boolean confirmApply;
	private String url;
	private String name;
	private String filePath;

	public ThemeDownloadTask(Context context, String url, String name, boolean launchSettingsAfterApply, boolean confirmApply) {
		super(context);
		this.url = url;
		this.name = name;
		this.launchSettingsAfterApply = launchSettingsAfterApply;
		this.confirmApply = confirmApply;

		SystemInfo.initDirectories(context);
		// Without storage the task only shows a toast and finishes.
		if (AppState.sdcardReady) {
			String scheme = null;
			try {
				scheme = URI.create(url).getScheme();
			} catch (Exception e) {
				// ignore
			}
			// Only the exact scheme "http" downloads; any other scheme, or a URL that fails to
			// parse, is treated as a local path taken from its first '/'.
			if (scheme != null && scheme.equals("http")) {
				this.filePath = new StringBuilder(ResourceCache.dirs[8])
						.append(ResourceCache.dirs[25])
						.append(name)
						.append(ResourceCache.exts[1])
						.toString();
				// An existing file asks the user first; its positive button reaches shouldFinish,
				// which starts the download.
				if (new File(filePath).exists()) {
					this.state = 39;
					buildAlert((byte) 40,
							context.getString(R.string.noti_already_downloaded),
							R.string.bt_download, R.string.bt_cancel, 0);
				} else {
					startDownload();
				}
			} else {
				this.filePath = decodeUrl(url.substring(url.indexOf('/')));
				this.state = 40;
				// Posting run with state 40 processes the local file through excute.
				handler.post(this);
			}
		} else {
			Toast.makeText(context, R.string.sdcard_removed, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	private void excute() {
		// Uses the description read from the file when it has no '/'; otherwise it uses the file
		// name without its extension, so a path ending in /blue.xyz gives "blue".
		String fileName = filePath.substring(filePath.lastIndexOf('/') + 1);
		String readName = SkinInfo.readDescription(filePath, null);
		if (readName != null && readName.indexOf('/') < 0) {
			fileName = readName;
		} else if (fileName.lastIndexOf('.') >= 0) {
			fileName = fileName.substring(0, fileName.lastIndexOf('.'));
		}
		String folder = new StringBuilder(ResourceCache.dirs[8])
				.append(ResourceCache.dirs[25])
				.toString();
		String newPath = new StringBuilder(folder)
				.append(fileName)
				.append(ResourceCache.exts[1])
				.toString();
		String rcPath = new StringBuilder(folder)
				.append(fileName)
				.append(ResourceCache.exts[6])
				.toString();
		String skinName = SkinInfo.readName(filePath, rcPath);
		// The shown name prefers the skin name, then the name passed in, then the file name.
		if (skinName != null) {
			name = skinName;
		} else if (name == null) {
			name = fileName;
		}
		// Copies the file into the theme folder under the new name unless it is already there; the
		// second readFileBytes argument says whether the source lies inside that folder.
		if (!newPath.equals(filePath)) {
			AssetFiles.writeFile(newPath, AssetFiles.readFileBytes(filePath, filePath.startsWith(folder)));
			filePath = newPath;
		}
		dismissProgress(true);
		// With confirmApply the user must press apply, which goes through shouldFinish; without it
		// the apply starts at once.
		if (confirmApply) {
			message = new StringBuilder(strings[4])
					.append("\n")
					.append(strings[49])
					.toString();
			state = 37;
			buildAlert((byte) 51, message, R.string.bt_apply, R.string.bt_cancel, 0);
		} else {
			startApplyTask();
		}
		if (AppState.notiManager == null) {
			AppState.notiManager = new NotiManager(context.getApplicationContext());
			AppState.notiManager.loadRecords();
		}
		// Removes notification records of kind 18 matching readName, creating and loading the
		// manager first if needed.
		AppState.notiManager.removeMatching(18, 0, readName);
	}

	private void startDownload() {
		this.progressStyleDirty = true;
		buildProgress((byte) 51, ResourceCache.getInfoText((byte) 21));
		this.downloadTask = new DownloadTask(this, (byte) 10, url, filePath, false, true);
		this.downloadTask.setTrackProgress(true);
		this.downloadTask.connect();
	}

	private void startApplyTask() {
		if (AppState.imeService != null) {
			AppState.imeService.hideSoft();
		}
		buildProgress((byte) 51, ResourceCache.getInfoText((byte) 21));
		// The apply task gets a SkinInfo of type 4 pointing at the copied file.
		SkinInfo info = new SkinInfo((byte) 4);
		info.path = filePath;
		installTask = new ThemeApplyTask(this, info, context);
		installTask.start();
	}

	private void showApplyResult() {
		String msg;
		// Failure shows the theme name followed by one of two messages chosen by bit 0x10 of the
		// apply task's result code.
		if (resultCode != 1) {
			int result = installTask.getResultCode();
			msg = new StringBuilder(name)
					.append(((result & 0x10) != 0) ? strings[46] : strings[47])
					.toString();
			buildAlert((byte) 40, msg, 0, 0, R.string.bt_confirm);
		} else {
			Toast.makeText(context, context.getString(R.string.skin_applied, name), Toast.LENGTH_SHORT).show();
			// On success the theme settings activity can be opened with fixed key and index
			// extras.
			if (launchSettingsAfterApply) {
				Intent intent = new Intent(context, ImeThemeActivity.class);
				intent.putExtra("key", 0xBD28);
				intent.putExtra("index", 1);
				context.startActivity(intent);
			}
			finish();
		}
	}

	@Override
	protected void onResult(int taskId, String[] urls) {
		if (taskId == 10) {
			// Download task 10 reports "false" in its first value on failure, moving to state 3
			// for the base run; anything else moves on to processing.
			if (!urls[0].equals("false")) {
				this.state = 40;
			} else {
				this.state = 3;
			}
		}
	}

	@Override
	protected void onCancelled() {
		// Deletes whatever file filePath names at this point, then runs the base cancellation.
		File file = new File(filePath);
		if (file.exists()) {
			file.delete();
		}
		super.onCancelled();
	}

	@Override
	protected void onProgressEvent(int current, int total) {
		// Only the total is kept; current is ignored.
		this.resultCode = total;
		this.state = 38;
	}

	@Override
	public final void run() {
		// Does nothing once the task has stopped running.
		if (!running) {
			return;
		}
		if (state == 37) {
			startApplyTask();
		} else if (state == 38) {
			showApplyResult();
		} else if (state == 40) {
			excute();
		} else {
			super.run();
		}
	}

	@Override
	protected boolean shouldFinish(int eventType) {
		// Positive in state 39 or 37 starts the download or apply and returns false to keep the
		// task alive; every other event returns true.
		if (eventType == DialogInterface.BUTTON_POSITIVE) {
			if (this.state == 39) {
				this.startDownload();
				return false;
			}
			if (this.state == 37) {
				this.startApplyTask();
				return false;
			}
		}
		return true;
	}
}
