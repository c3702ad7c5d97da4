/*
 * Runs in the background to copy a chosen file into app-private storage, under a name set by mode.
 * Except in modes 3 and 8, the input engine is closed before the copy and reloaded afterwards,
 * with both steps synchronized on the engine. Mode 3 then imports the copied symbols, and mode 8
 * refreshes the engine from the copied file. AppState.importing stays true until the 1-or-0 result
 * has been sent to the listener under callbackId.
 */
package com.baidu;

import android.content.Context;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.AssetFiles;
import com.baidu.input.pub.ResourceCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileImportTask extends BackgroundTask {

	//************************************************************************
	// Private members
	//************************************************************************

	private int mode;
	private String path;
	private Context mContext;

	//************************************************************************
	// Constructor
	//************************************************************************

	public FileImportTask(TaskHost host, int event, int mode, String path, Context ctx) {
		super(host, event);
		this.mode = mode;
		this.path = path;
		mContext = ctx;
	}

	//************************************************************************
	// Private methods
	//************************************************************************

	private final int copyFile(String inFile, String outFile) {
		int succ = 1;
		boolean checkUiFile = mode == 4;
		android.content.Context context = this.mContext;
		FileInputStream fis = null;
		FileOutputStream fos = null;
		byte[] data = new byte[2048];
		try {
			File file = new File(inFile);
			fis = new FileInputStream(file);
			// Files reporting 2^24 (16,777,216) available bytes or more are rejected without being
			// copied.
			if (fis.available() >> 24 > 0) succ = 0;
			else {
				fos = context.openFileOutput(outFile, context.MODE_PRIVATE);
				int n;
				while ((n = fis.read(data)) != -1) {
					if (!checkUiFile) {
						fos.write(data, 0, n);
						continue;
					}
					// In mode 4 only the first chunk is checked. It must hold more than 4 bytes,
					// byte 0 must lie in 0..0x3F and bytes 1 to 3 must be zero; after that the
					// flag is cleared and later chunks are written unchecked.
					if (n <= 4 || data[0] < 0 || data[0] > 0x3F ||
						data[1] != 0 || data[2] != 0 || data[3] != 0) {
						succ = 0;
						break;
					} else {
						checkUiFile = false;
						fos.write(data, 0, n);
					}
				}
			}
		} catch (Exception e) {
			succ = 0;
		} finally {
			if (fis != null) {
				try { fis.close(); } catch (Exception e) { }
			}
			if (fos != null) {
				try { fos.close(); } catch (Exception e) { }
			}
		}

		// The copy fails if the source or the target is empty, or if their lengths differ, and
		// then the target is deleted. This also rejects a target left partly written by a rejected
		// header.
		File source = new File(inFile);
		File target = new File(AppState.dataPath + outFile);
		if (source.length() == 0 || target.length() == 0
				|| source.length() != target.length()) {
			target.delete();
			succ = 0;
		}
		return succ;
	}

	//************************************************************************
	// BackgroundTask methods
	//************************************************************************

	@Override
	protected final void execute() {
		int result = 0;
		AppState.importing = true;
		if (mode != 3 && mode != 8) {
			synchronized (AppState.imeEngine) {
				AppState.imeEngine.close();
			}
		}
		switch (mode) {
			case 7:
			case 8:
				{
					// The target name is the part after the last '/'. A path with no slash gives
					// -1 + 1 = 0, so the whole path is used.
					String name = path.substring(path.lastIndexOf('/') + 1);
					result = this.copyFile(path, name);
				}
				break;
			case 4:
				result = this.copyFile(path, ResourceCache.iptFiles[10]);
				break;
			case 3:
				result = this.copyFile(path, ResourceCache.dirs[49]);
				if (result > 0) {
					// The copy counts as a success only if PlSymImport then returns a positive
					// value.
					int suc = AppState.imeEngine.PlSymImport(AppState.dataPath + ResourceCache.dirs[49], true);
					result = suc > 0 ? 1 : 0;
				}
				break;
			default:
				// A detected format of 1 goes to sysFiles[3] and marks the skin as changed. Any
				// other positive format goes to sysFiles[2], and a non-positive one leaves result
				// at 0.
				int fmt = AssetFiles.detectFormat(path);
				if (fmt > 0) {
					int idx = fmt == 1 ? 3 : 2;
					result = this.copyFile(path, ResourceCache.sysFiles[idx]);
					if (idx == 3) {
						AppState.skinChanged = true;
					}
				}
				break;
		}
		if (mode != 3 && mode != 8) {
			synchronized (AppState.imeEngine) {
			    AppState.reloadEngine(mContext);
			}
		} else if (mode == 8) {
			String name = AppState.dataPath + path.substring(path.lastIndexOf('/') + 1);
			synchronized (AppState.imeEngine) {
				// Here success is a return of 0, and it replaces the result of the copy.
				if (AppState.imeEngine.PlGramRefresh(name) == 0) {
					AppState.dictChanged = true;
					result = 1;
				} else {
					result = 0;
				}
			}
		}
		listener.toUI(callbackId, result);
		AppState.importing = false;
	}
}
