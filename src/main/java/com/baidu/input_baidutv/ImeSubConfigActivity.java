/*
 * Hosts the input method's preference screens. onCreate first sets up the shared state: resources,
 * directories, AppState.settings, screen metrics, the engine and the request headers. It then
 * builds a SettingsPreferenceHelper for the "settype" byte from the intent, and that helper
 * receives every preference click. Clicks on the two network-dictionary entries are remembered, so
 * that a later activity result with request code 9 or 10 can run their action. The activity
 * finishes itself when stopped unless pendingReturn was set, and it saves AppState.settings when
 * destroyed.
 */
package com.baidu.input_baidutv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.baidu.input.pref.CleanNetWorkCiKuPref;
import com.baidu.input.pref.SettingsPreferenceHelper;
import com.baidu.input.pref.SynNetWorkCiKuPref;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.AssetFiles;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input.pub.SettingsStore;
import com.baidu.input.pub.SystemInfo;
import com.baidu.util.AccountLoader;

/**
 * 输入法设置界面
 * 
 */
public final class ImeSubConfigActivity extends PreferenceActivity {
	public boolean initialized;
	public boolean showMenuLogo;
	public boolean pendingReturn;

	private SettingsPreferenceHelper prefHandler; // 实际的处理类
	private CleanNetWorkCiKuPref cleanPref;
	private SynNetWorkCiKuPref synPref;
	
	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The action runs only when the result is RESULT_OK and the returned intent carries
		// "result" as true; a null intent counts as false.
		boolean demo = false;
		if (null != data) {
			demo = data.getBooleanExtra("result", false);
		}

		if (Activity.RESULT_OK == resultCode && demo) {
			switch (requestCode) {
			// Code 9 goes to the sync entry and code 10 to the clean entry. Each field stays null
			// until its entry has been clicked, so a result that arrives before that click does
			// nothing.
			case 9:
				if (null != synPref) {
					synPref.excute();
				}
				break;
			case 10:
				if (null != cleanPref) {
					cleanPref.excute();
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ResourceCache.loadResources(this, true);
		SystemInfo.initDirectories(this);
		// A store is created only when no other component has filled the shared field yet, so an
		// existing one is reused.
		if (null == AppState.settings) {
			AppState.settings = new SettingsStore(false);
		}
		SystemInfo.updateScreenMetrics(this.getResources());
		SystemInfo.initAppInfo(this);
		AppState.initEngine(this);
		SystemInfo.initRequestHeaders(this);
		// 获得触发的元素ID
		final Intent intent = getIntent();
		byte type = 0;
		if (null != intent) {
			type = intent.getByteExtra("settype", (byte) 0);
			final String str = intent.getStringExtra("title");
			showMenuLogo = intent.getBooleanExtra("menulogo", false);
			if (null != str && str.length() > 0) {
				setTitle(str);
			}
		}

		if (AppState.sdcardReady) {
			AssetFiles.restoreCopiedAssets(this);
		}

		if (AppState.sdkVersion >= 5) {
			AccountLoader.promptLoginIfNeeded(this);
		}

		// initialized becomes true only after the helper exists, and onDestroy clears it before
		// anything else.
		prefHandler = new SettingsPreferenceHelper(this, type);
		initialized = true;
		SystemInfo.updateNetworkProxy(this);
	}

	@Override
	protected final void onDestroy() {
		initialized = false;
		super.onDestroy();
		if (null != AppState.alertDialog) {
			AppState.alertDialog.dismiss();
			AppState.alertDialog = null;
		}
		// This save runs on every destroy and relies on AppState.settings, which onCreate makes
		// sure is set.
		AppState.settings.save(false);
		System.gc();
	}

	@Override
	public final boolean onPreferenceTreeClick(final PreferenceScreen screen,
			final Preference preference) {

		final String key = preference.getKey();
		if (null != key) {
			// The casts depend on the entries with these keys being of the matching preference
			// classes.
			if (key.equals("CIKUNETWORKCLEAN")) {
				cleanPref = (CleanNetWorkCiKuPref) preference;
			} else if (key.equals("CIKUNETWORKSYN")) {
				synPref = (SynNetWorkCiKuPref) preference;
			}
		}
		// Every click, even on an entry with no key, marks the configuration as changed before the
		// helper handles it.
		AppState.configChanged = true;
		prefHandler.handlePreferenceClick(screen, preference);
		return super.onPreferenceTreeClick(screen, preference);
	}

	@Override
	protected final void onResume() {
		super.onResume();
		final Preference p = findPreference("DEL_BIWORDS");
		if (null != p) {
			// The entry is disabled only when AppState.sdcardReady and AppState.biwordInstalled
			// are both false. The same installed flag then picks the title and summary, and when
			// the data is installed the engine's gram version is appended to the summary.
			if (!AppState.sdcardReady && !AppState.biwordInstalled) {
				p.setEnabled(false);
			} else {
				p.setEnabled(true);
			}
			p.setTitle(AppState.biwordInstalled ? R.string.ciku_del_biword
					: R.string.ciku_install_biword);
			String str = getString(AppState.biwordInstalled ? R.string.ciku_biword_ver
					: R.string.ciku_biword_tell);
			if (AppState.biwordInstalled) {
				str += AppState.imeEngine.PlGetGramVersion();
			}
			p.setSummary(str);
		}
	}

	@Override
	protected final void onStart() {
		super.onStart();
		// Each start clears the flag. A later stop finishes the activity if the flag is still
		// false, or always when showMenuLogo is true; otherwise the stop only clears the flag
		// again.
		pendingReturn = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (!pendingReturn || showMenuLogo) {
			finish();
		} else {
			pendingReturn = false;
		}
	}

}
