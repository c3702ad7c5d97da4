/*
 * Applies an input-method skin on a background task, choosing the work by the theme's type.
 * execute returns 2 for a null theme or context and 1 for a second run while one is active.
 * Otherwise applyByType resets to defaults, restores a local or remote skin, or unpacks an
 * installed theme archive into portrait and landscape directories. Choices are kept in shared
 * preferences, the settings store and token files. Status 0 or 8 counts as success; other values
 * are error bits, with 64 for any exception.
 */
package com.baidu;

import android.content.Context;
import android.content.SharedPreferences;

import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input.pub.AssetFiles;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.SystemInfo;
import com.baidu.input.pub.SettingsStore;
import com.baidu.input.pub.ZipReader;
import com.baidu.input.theme.SkinDirectory;
import com.baidu.input.theme.SkinInfo;
import com.baidu.input_baidutv.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 皮肤应用任务
 */
public final class ThemeApplyTask extends BackgroundTask {
	/** 待应用的主题 */
	private SkinInfo theme;

	/**
	 * Static, so every instance shares it: while one task is applying, any other ends at once with
	 * status 1.
	 */
	private static boolean running2 = false;

	private Context mContext;

	private int resultCode = 0;
	
	public ThemeApplyTask(TaskHost host, SkinInfo curThemeDialog, Context mContext) {
		super(host, 101);
		this.theme = curThemeDialog;
		this.mContext = mContext;
	}

	/**
	 * 保存当前选择的皮肤路径
	 * @param path 当前选择的缩略图路径
	 * @param resultCode 写入设置项33的值
	 * @param token 口令，为null时删除口令文件
	 */
	private final void saveSelectedPath(String path, byte resultCode, String token) {
		SharedPreferences pref = mContext.getSharedPreferences(mContext.getPackageName() + "_preferences",
				Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("selectSavePath", path);
				editor.commit();
			}
		}

		// Creates the settings store if none is loaded, so byte 33 can be saved.
		if (AppState.settings == null) {
			AppState.settings = new SettingsStore(false);
		}
		AppState.settings.setByte(33, resultCode);
		AppState.settings.save(true);

		if (token == null) {
			AssetFiles.deleteFile(AppState.dataPath + "theme.version");
		} else {
			AssetFiles.writeFile(AppState.dataPath + "theme.version", token.getBytes());
		}
	}

	/**
	 * 载入皮肤
	 * @param skinPath 皮肤路径
	 * @param skinName 皮肤名称
	 * @param token 口令，为null时删除口令文件
	 */
	private final void applySkin(String skinPath, String skinName, String token) {
		// Commits the skin path and name under SKT1 and SKT1_name, then reloads metrics and
		// settings, clears cached key maps and resets the renderer. All of it is skipped when the
		// preferences are null.
		SharedPreferences pref = mContext.getSharedPreferences(mContext.getPackageName() + "_preferences",
				Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("SKT1", skinPath);
			editor.putString("SKT1_name", skinName);
			editor.commit();
			SystemInfo.updateScreenMetrics(mContext.getResources());
			ImeSettings.loadSettings(mContext, true);
			// 清除虚拟键盘缓存
			if (AppState.imeService != null) {
				AppState.imeService.cleanKeyMaps(true);
			}
			ThemeRenderer.setInstance((byte) 0, true);

			if (token == null) {
				AssetFiles.deleteFile(AppState.dataPath + "skin.token");
			} else {
				AssetFiles.writeFile(AppState.dataPath + "skin.token", token.getBytes());
			}
		}
	}

	/**
	 * 根据安装结果和主题口令更新设置中的标志位42
	 * @param resultCode 任务状态码
	 */
	private void refreshState(int resultCode) {
		// Flag 42 is set only when the install returned 0 or 8 and the theme version is non-null
		// and equals AppState.currentVersion.
		boolean curThemeSelected = (resultCode == 0 || resultCode == 8) && theme.version != null 
		&& theme.version.equals(AppState.currentVersion);
		AppState.settings.setFlag(42, curThemeSelected);
	}

	/**
	 * 安装皮肤的处理流程
	 * @param theme 待安装的皮肤信息
	 * @return 安装状态的按位或数值。0或8视为安装成功，其他为错误码。
	 * @throws IOException
	 */
	private static int installTheme(SkinInfo theme) throws IOException {
		// Returns 4 when the file cannot be read and 16 when its bytes are not a readable archive.
		byte[] oem = AssetFiles.readFileBytes(theme.path, false);
		if (oem == null) {
			return 4;
		}
		String port = AssetFiles.resetDirectory(true, ResourceCache.dirs[9]);
		String land = AssetFiles.resetDirectory(true, ResourceCache.dirs[10]);
		ZipReader book = new ZipReader();
		book.input = new ByteArrayInputStream(oem);
		if (!book.ready()) {
			book.clean();
			return 16;
		}
		int result = 0;
		// Loads the config entry and parses it into five slots; slot 3 holds a number and slot 4 a
		// type.
		String configFile = ResourceCache.appendExt(ResourceCache.dirs[23], (byte) 6);
		book.seekEntry(configFile);
		String[] userDefined = new String[5];
		AssetFiles.parseConfigText(book.entryData, userDefined);
		
		//check apiLevel
		String apiLine = userDefined[4];
		// Sets bit 8 unless the type contains 'a' with a number of 1 or less. Type "A" with "2"
		// sets it, "a" with "1" does not, and an unparsable number counts as 0.
		if (apiLine != null && apiLine.toLowerCase().contains("a")) {
			Integer num = 0;
			try {
				num = Integer.parseInt(userDefined[3]);
			} catch (NumberFormatException e) {
			}

			if (num > 1) {
				result |= 8;
			}
		} else {
			result |= 8;
		}

		boolean isAnimationVer = false;

		if (book.ready()) {
			ArrayList<String> itemlist = new ArrayList<String>();// 所有文件的列表
			ArrayList<Integer> dirlist = new ArrayList<Integer>();// 所有数字目录的列表

			//1.遍历zip文件内所有文件和目录，装入ArrayList
			String entryname = null;
			while ((entryname = book.nextEntryName()) != null) {
				if (entryname.endsWith(File.separator)) {// 当前是目录
					int ver1 = 0;
					char[] items = entryname.toCharArray();// 数字
					int len1 = items.length - 1;// 排除末尾的"/"
					// Turns an all-digit directory name into its number: "120/" gives 120, while
					// "12a/" or "1/port/" hit a non-digit and give 0, which is never listed.
					for (int n = 0; n < len1; n++) {
						//版本是数字，检测内的所有字母
						if (items[n] >= '0' && items[n] <= '9') {
							ver1 = ver1 * 10 + items[n] - '0';
						} else {
							ver1 = 0;//版本含其他字符
							break;
						}
					}
					if (ver1 > 0) {
						dirlist.add(ver1);
					}
				} else {//将文件放入列表中，并在列表的文件名前加上"/"符号
					// The leading separator lets these names match the target prefixes below,
					// which all start with one.
					itemlist.add(new StringBuilder(File.separator).append(entryname).toString());
				}
			}
			//2.检测版本
			String apitype = userDefined[4];
			isAnimationVer = apitype != null && apitype.toLowerCase().contains("a");
			if (isAnimationVer) {
				//包含a，并且版本大于1
				Integer num = 0;
				try {
					num = Integer.parseInt(userDefined[3]);
				} catch (NumberFormatException e) {
				}

				if (num > 1) {
					result |= 8;
				}
			} else {
				result |= 8;
			}

			//3.筛选一个最接近的目录
			int minver = 10000, theone = 0;
			// Picks the version directory closest to AppState.targetNumber; with none found theone
			// stays 0 and the lookups use "/0/".
			for (int i = dirlist.size() - 1; i >= 0; i--) {
				// With targetNumber 160 and directories 120 and 240, the distances are 40 and 80,
				// so 120 wins. The scan runs from the end with a strict comparison, so on a tie
				// the later-listed directory wins.
				int tmp = Math.abs(AppState.targetNumber - dirlist.get(i));
				if (tmp < minver) {
					minver = tmp;
					theone = dirlist.get(i);
				}
			}

			String theone0 = new StringBuilder().append(File.separator).append(theone).append(File.separator).toString();
			String[] targetDirs = new String[4];
			String[] targetPaths = new String[4];
			String[] targetDirs90 = new String[4];
			String[] targetPaths90 = new String[4];

			// Indexes 0 to 3 run from most to least specific: "/120/port/", "/120/", "/port/", "/"
			// for portrait, with land in place of port for landscape. The res paths add "res/" to
			// each.
			targetDirs[3] = targetDirs90[3] = File.separator;
			targetDirs[2] = new StringBuilder().append(targetDirs[3]).append("port/").toString();
			targetDirs90[2] = new StringBuilder().append(targetDirs90[3]).append("land/").toString();
			targetDirs90[1] = targetDirs[1] = theone0;
			targetDirs[0] = new StringBuilder().append(targetDirs[1]).append("port/").toString();
			targetDirs90[0] = new StringBuilder().append(targetDirs90[1]).append("land/").toString();

			targetPaths[3] = targetPaths90[3] = new StringBuilder().append(File.separator).append("res/").toString();
			targetPaths[2] = new StringBuilder().append(targetDirs[2]).append("res/").toString();
			targetPaths90[2] = new StringBuilder().append(targetDirs90[2]).append("res/").toString();
			targetPaths90[1] = targetPaths[1] = new StringBuilder().append(theone0).append("res/").toString();
			targetPaths[0] = new StringBuilder().append(targetDirs[0]).append("res/").toString();
			targetPaths90[0] = new StringBuilder().append(targetDirs90[0]).append("res/").toString();

			final ArrayList<String> listA = new ArrayList<String>();// 竖屏文件路径列表
			final ArrayList<String> listA1 = new ArrayList<String>();// 竖屏文件名列表
			final ArrayList<String> listA90 = new ArrayList<String>();// 横屏文件名列表
			final ArrayList<String> listA2 = new ArrayList<String>();// 横屏文件路径列表
			final ArrayList<String> listB = new ArrayList<String>();// 竖屏res文件路径列表
			final ArrayList<String> listB1 = new ArrayList<String>();// 竖屏res文件名列表
			final ArrayList<String> listB90 = new ArrayList<String>();// 横屏res文件名列表
			final ArrayList<String> listB2 = new ArrayList<String>();// 横屏res文件路径列表

			//遍历竖屏目录，得到listA和listA1
			for (String dir : targetDirs) {
				for (String tmpPath : itemlist) {
					//文件位于当前目录下
					if (tmpPath.startsWith(dir) && tmpPath.lastIndexOf(File.separator) == dir.length() - 1) {
						String shortName = tmpPath.substring(tmpPath.lastIndexOf(File.separator) + 1);// 去路径获取文件名
						// Directories are scanned from most specific, so the first file with a
						// given name wins and later ones are skipped.
						if (!listA1.contains(shortName)) {
							listA1.add(shortName);
							listA.add(tmpPath);
						}
					}
				}
			}
			//遍历横屏目录，得到listA2和listA90
			for (String dir : targetDirs90) {
				for (String tmpPath : itemlist) {
					//文件位于当前目录下
					if (tmpPath.startsWith(dir) && tmpPath.lastIndexOf(File.separator) == dir.length() - 1) {
						String shortName = tmpPath.substring(tmpPath.lastIndexOf(File.separator) + 1);// 去路径获取文件名
						if (!listA90.contains(shortName)) {
							listA90.add(shortName);
							listA2.add(tmpPath);
						}
					}
				}
			}

			//遍历竖屏res目录，得到listB和listB1
			for (String dir : targetPaths) {
				for (String tmpPath : itemlist) {
					//文件位于当前目录下
					if (tmpPath.startsWith(dir) && tmpPath.lastIndexOf(File.separator) == dir.length() - 1) {
						String shortName = tmpPath.substring(tmpPath.lastIndexOf(File.separator) + 1);
						if (!listB1.contains(shortName)) {
							listB1.add(shortName);
							listB.add(tmpPath);
						}
					}
				}
			}

			//遍历横屏res目录，得到listB2和listB90
			for (String dir : targetPaths90) {
				for (String tmpPath : itemlist) {
					//文件位于当前目录下
					if (tmpPath.startsWith(dir) && tmpPath.lastIndexOf(File.separator) == dir.length() - 1) {
						String shortName = tmpPath.substring(tmpPath.lastIndexOf(File.separator) + 1);
						if (!listB90.contains(shortName)) {
							listB90.add(shortName);
							listB2.add(tmpPath);
						}
					}
				}
			}

			// Without default.css in the portrait, landscape or portrait res lists, returns 0x20
			// plus any bit 8 already set, for example 40.
			if (!listA90.contains("default.css") &&
					!listA1.contains("default.css") &&
					!listB1.contains("default.css")) {
				book.clean();
				result |= 0x20;
				return result;
			}

			//4.开始解压
			boolean hasGendat = false;
			int noImages = 0, noImages2 = 0;
			if (!book.ready()) {
				book.clean();
				return result | 0x10;
			}
			// Reads the entries again, now with their data. One entry can go to several outputs:
			// "/default.css" matches the "/" prefix of both orientations. Removing a name from a
			// list after writing keeps a repeated name from being written twice.
			while ((entryname = book.readNextEntry()) != null) {// 开始解压
				byte[] data = book.entryData;
				entryname = new StringBuilder(File.separator).append(entryname).toString();
				String tempstr = entryname.substring(entryname.lastIndexOf(File.separator) + 1);
				if (tempstr.equals("gen.ini")) {
					hasGendat = true;
				}
				if (listA.contains(entryname)) {
					listA.remove(entryname);// 避免重复
					AssetFiles.writeFile(port + tempstr, data);
					if (tempstr.endsWith(ResourceCache.exts[3])) {
						noImages++;
					}
				}
				if (listA2.contains(entryname)) {
					listA2.remove(entryname);// 避免重复
					AssetFiles.writeFile(land + tempstr, data);
					if (tempstr.endsWith(ResourceCache.exts[3])) {
						noImages2++;
					}
				}
				if (listB.contains(entryname)) {
					listB.remove(entryname);// 避免重复
					AssetFiles.writeFile(port + ResourceCache.dirs[24] + tempstr, data);
				}
				if (listB2.contains(entryname)) {
					listB2.remove(entryname);// 避免重复
					AssetFiles.writeFile(land + ResourceCache.dirs[24] + tempstr, data);
				}
			}
			// Completion needs a gen.ini entry and more than 15 exts[3] files in each orientation.
			// Otherwise result is 0 or 8 here, so 8 is returned, which execute still counts as
			// success.
			if (hasGendat && noImages > 15 && noImages2 > 15) {
				book.clean();
			} else {
				book.clean();
				return result | 8;
			}
		} else {
			// A failed second readiness check adds 16.
			book.clean();
			result |= 0x10;
		}
		return result;
	}

	/**
	 * 恢复默认皮肤
	 * @return 任务状态码
	 */
	private byte applyDefaultTheme() {
		// Clears the saved thumbnail path, writes 0 to byte 33, deletes theme.version and resets
		// dirs[31] with false.
		saveSelectedPath(null, (byte) 0, null);
		AssetFiles.resetDirectory(false, ResourceCache.dirs[31]);
		return 0;
	}

	/**
	 * 使用本地皮肤
	 * @return 任务状态码
	 */
	private byte applyLocalTheme() {
		byte result;

		// Falls back to the default skin and reports 4 when the thumbnail is gone.
		if (new File(theme.thumbnailPath).exists()) {
			saveSelectedPath(theme.thumbnailPath, (byte) 1, null);
			result = 0;
		} else {
			applyDefaultTheme();
			result = 4;
		}

		return result;
	}

	/**
	 * 载入皮肤文件
	 * @return 任务状态码
	 */
	private byte loadRemoteTheme() {
		byte result;
		AssetFiles.deleteFile(AppState.dataPath + "theme.version");
		// A null result from renameByName gives 4. Otherwise the archive is unpacked into a
		// freshly reset dirs[31], and the theme type and version are saved through
		// saveSelectedPath.
		String path = SkinDirectory.renameByName(theme.path);

		if (path == null) {
			result = 4;
		} else {
			theme.loadFrom(path, true);
			String name = AssetFiles.resetDirectory(true, ResourceCache.dirs[31]);
			AssetFiles.unzipFile(theme.path, name);
			result = 0;
			saveSelectedPath(theme.thumbnailPath, theme.type, theme.version);
		}
		return result;
	}

	/**
	 * 恢复默认标签的皮肤设置
	 * @return 执行状态
	 */
	private final byte applyLabelDefault() {
		// Uses label_def as both skin path and name, drops the skin token and resets the portrait
		// and landscape directories with false.
		String path = mContext.getString(R.string.label_def);
		applySkin(path, path, null);
		AssetFiles.resetDirectory(false, ResourceCache.dirs[9]);
		AssetFiles.resetDirectory(false, ResourceCache.dirs[10]);
		return 0;
	}

	private int applyInstalledTheme() throws IOException {
		//安装过程
		int status = 0;
		String path = SkinDirectory.renameByName(theme.path);
		if (path == null) {
			status = 4;
		} else {
			theme.loadFrom(path, true);
			status = installTheme(theme);
			// On failure the default label skin is applied again. On 0 or 8 the installed theme
			// becomes the skin, with its version saved as the token.
			if (status != 0 && status != 8) {
				applyLabelDefault();
			} else {
				applySkin(theme.path, theme.name, theme.version);
			}
		}
		return status;
	}

	/**
	 * 执行皮肤应用任务
	 */
	@Override
	protected final void execute() {
		int status;

		if (theme == null || mContext == null) {
			status = 2;
		} else if (running2) {
			status = 1;
		} else {
			// suspendCount is raised for the whole apply and lowered afterwards whether
			// applyByType returns or throws; running2 is cleared on both paths too.
			AppState.suspendCount++;
			running2 = true;

			try {
				status = applyByType();

				running2 = false;
			} catch (Exception e) {
				status =  64;
			}

			running2 = false;
			// These reload and redraw markers are set after every attempt, failed ones included.
			AppState.reloadFlags |= 2;
			AppState.configChanged = true;
			AppState.needsRedraw = true;
			AppState.suspendCount--;
		}

		// Only 0 and 8 report success: a status of 40 (0x20 with bit 8) reports 0.
		int success = status == 0 || status == 8 ? 1 : 0;
		resultCode = status;
		if (listener != null) {
			listener.toUI(callbackId, success);
		}
	}
	
	public int getResultCode(){
		return resultCode;
	}

	/**
	 * 根据应用的主题类型，分发任务
	 * @return 任务状态码
	 * @throws IOException
	 */
	public final int applyByType() throws IOException {
		int status;

		// Types 3 and 4 first restore the default skin. Type 4 also resets the label skin before
		// installing, then updates flag 42 from the install status. Any other type gives 2.
		switch (theme.type) {
			case 0:
				status = applyDefaultTheme();
				break;
			case 1:
				status = applyLocalTheme();
				break;
			case 2:
				status = loadRemoteTheme();
				break;
			case 3:
				applyDefaultTheme();//恢复默认皮肤
				status = applyLabelDefault();//恢复默认标签
				break;
			case 4:
				applyDefaultTheme();//恢复默认皮肤
				applyLabelDefault();
				status = applyInstalledTheme();//安装主题
				refreshState(status);
				break;
			default:
				status = 2;
				break;
		}
		return status;
	}
}
