/*
 * Keeps the process-wide skin registry in static fields, guarded by the class lock. init builds
 * three fixed entries and scans an installed and a cached skin directory. Before init, and after
 * release, the other methods return -1, 0 or null or do nothing. Installed indexing puts the
 * built-in skin at 0 and the custom skin at 1, so directory entries start at 2. Cached indexing
 * puts the fallback skin at 0 and directory entries from 1, and the counts include these fixed
 * entries.
 */
package com.baidu.input.theme;

import android.content.Context;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input_baidutv.ImeThemeActivity;
import com.baidu.input_baidutv.R;

import java.io.File;

public class ThemeManager {

	private static boolean initialized = false;

	private static SkinInfo builtInSkin = null;

	private static SkinInfo customSkin = null;

	private static SkinInfo fallbackSkin = null;

	private static SkinDirectory installedSkins = null;

	private static SkinDirectory cachedSkins = null;

	/**
	 * A second call returns at once; after release it rebuilds everything from the directories.
	 */
	public static final synchronized void init(Context context) {
		if (initialized) {
			return;
		}

		builtInSkin = new SkinInfo((byte) 0);
		builtInSkin.name = context.getString(R.string.label_def);
		builtInSkin.thumbnailPath = null;
		builtInSkin.status = 0;

		customSkin = new SkinInfo((byte) 1);
		customSkin.name = null;
		customSkin.thumbnailPath = AppState.dataPath + ResourceCache.dirs[29] ;
		customSkin.status = 0;

		fallbackSkin = new SkinInfo((byte) 3);
		fallbackSkin.name = context.getString(R.string.label_def);
		fallbackSkin.path = context.getString(R.string.label_def);
		fallbackSkin.status = 0;

		loadInstalled();
		
		loadCached();
		
		initialized = true;
	}

	public static final synchronized int addInstalledSkin(SkinInfo si) {
		if (!initialized) {
			return -1;
		}

		return installedSkins.addSkin(si);
	}

	public static final synchronized int removeCachedSkin(SkinInfo si, boolean attachFile) {
		if (!initialized || si == null) {
			return -1;
		}

		// The cached skin is looked up by name and version, and attachFile is passed to removeSkin
		// unchanged.
		return cachedSkins.removeSkin(cachedSkins.getIndex(si.name, si.version), attachFile);
	}

	public static final synchronized SkinInfo getCachedSkin(int index) {
		if (!initialized) {
			return null;
		}

		switch (index) {
		case 0:
			return fallbackSkin;
		default:
			// Index 1 maps to directory entry 0.
			return cachedSkins.getSkin(index - 1);
		}
	}

	public static final synchronized SkinInfo getSkin(int index) {
		if (!initialized) {
			return null;
		}

		switch (index) {
		case 0:
			return builtInSkin;
		case 1:
			return customSkin;
		default:
			// Index 2 maps to directory entry 0.
			return installedSkins.getSkin(index - 2);
		}
	}

	public static final synchronized int addCachedSkin(SkinInfo skin) {
		if (!initialized) {
			return -1;
		}

		return cachedSkins.addSkin(skin);
	}

	public static final synchronized int getTotalCount() {
		if (!initialized) {
			return 0;
		}

		// Adds 2 for the built-in and custom entries.
		return installedSkins.getCount() + 2;
	}

	private static final int loadInstalled() {
		String dir = ResourceCache.dirs[8] + ResourceCache.dirs[31];
		String ext = ResourceCache.exts[11];
		installedSkins = new SkinDirectory(dir, ext, (byte) 2 );
		return installedSkins.getCount();
	}

	private static final int loadCached() {
		String dir = ResourceCache.dirs[8] + ResourceCache.dirs[25];
		String ext = ResourceCache.exts[1];
		cachedSkins = new SkinDirectory(dir, ext, (byte) 4 );
		return cachedSkins.getCount();
	}

	public static final synchronized int getCachedCount() {
		if (!initialized) {
			return 0;
		}

		// Adds 1 for the fallback entry.
		return cachedSkins.getCount() + 1;
	}

	public static final synchronized void cleanCache() {
		if (!initialized) {
			return;
		}

		SkinInfo skin;
		// Walks backwards over the cached skins and passes each file larger than 160 bytes to
		// renameByName.
		for (int i = cachedSkins.getCount() - 1; i >= 0; i--) {
			skin = cachedSkins.getSkin(i);
			if ((new File(skin.path)).length() > 160) {
				SkinDirectory.renameByName(skin.path);
			}
		}

		String dir = ResourceCache.dirs[8] + ResourceCache.dirs[25];
		String ext = ResourceCache.exts[1];
		// For each of five name pairs, themeNames[i] and themeNames[i+5]: when both files exist,
		// it keeps the first if it is over 160 bytes and deletes the second, else it deletes the
		// first. For example, a 100-byte file for themeNames[0] is deleted.
		for (int i = 0; i < 5; i++) {
			String src = ImeThemeActivity.themeNames[i];
			String bcp = dir + ImeThemeActivity.themeNames[i + 5] + ext;
			String fn = dir + src + ext;

			File f1, f2;
			f1 = new File(bcp);
			f2 = new File(fn);
			if (f1.exists() && f2.exists()) {
				if ((f2).length() > 160L) {
					f1.delete();
				} else {
					f2.delete();
				}
			}
		}

		// Reloads only after all renames and deletions are done.
		cachedSkins.loadSkins();
	}

	public static final synchronized int deleteInstalled(int index, boolean isAll) {
		if (!initialized) {
			return -1;
		}

		// Subtracts the two fixed entries to get the directory index.
		return installedSkins.removeSkin(index - 2, isAll);
	}

	public static final synchronized void release() {
		if (!initialized) {
			return;
		}

		// Drops every reference, and a later init creates new SkinDirectory objects.
		initialized = false;
	
		builtInSkin = null;
		customSkin = null;
		fallbackSkin = null;
		installedSkins = null;
		cachedSkins = null;
	}
}
