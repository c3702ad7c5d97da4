/*
 * Entry settings screen: onCreate prepares shared resources, directories, the settings store and
 * the engine. It then either hands the current input-method state to ImeGuiderActivity and
 * finishes, or builds the preference list through SettingsPreferenceHelper. Clicks mark the
 * configuration changed before the helper handles them, and onResume refreshes the shown values.
 * onDestroy releases the helper, drops any shared dialog and saves the settings. onStop closes the
 * screen unless pendingReturn was set for a screen opened from it.
 */
package com.baidu.input_baidutv;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.baidu.input.pref.SettingsPreferenceHelper;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.AssetFiles;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input.pub.SettingsStore;
import com.baidu.input.pub.SystemInfo;
import com.baidu.util.AccountLoader;

import java.util.List;

/**
 * Main settings screen (layout setr, SettingsPreferenceHelper type 0); every other settings
 * screen opens from here. Started from the launcher, the keyboard menu and the guide's notice;
 * unless "checkimestate" is false, an input method that is not yet enabled or not the default
 * sends the user to the guide first.
 */
public final class ImeMainConfigActivity extends PreferenceActivity {
    /** Text size (sp) and colour of the SeekBarPref labels, taken from this screen's theme. */
    public static float prefTextSize = 18;
    /**
     * Public static so the SeekBarPref labels can read them; the defaults stand until
     * readTextStyle runs.
     */
    public static int prefTextColor = 0xffc0c0c0;

    /** Set while a screen opened from here is in front, so onStop keeps this one. */
    public boolean pendingReturn;

    private SettingsPreferenceHelper prefHandler;

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ResourceCache.loadResources(this, true);
        SystemInfo.initDirectories(this);
        // Created only when absent, so every activity shares one store.
        if (null == AppState.settings) {
            AppState.settings = new SettingsStore(false);
        }
        SystemInfo.updateScreenMetrics(this.getResources());
        SystemInfo.initAppInfo(this);
        AppState.initEngine(this);
        SystemInfo.initRequestHeaders(this);

        final Intent intent = getIntent();
        // A missing intent is treated as a request to check.
        if (null == intent || intent.getBooleanExtra("checkimestate", true)) {
            final int state = imeState();
            // State 0 or 1 travels as "state" to the guide; this screen finishes so Back does not
            // return to it.
            if (state != 2) {
                final Intent guide = new Intent(this, ImeGuiderActivity.class);
                guide.putExtra("state", state);
                startActivity(guide);
                finish();
                return;
            }
        }

        if (AppState.sdcardReady) {
            AssetFiles.restoreCopiedAssets(this);
        }
        if (AppState.sdkVersion >= 5) {
            AccountLoader.promptLoginIfNeeded(this);
        }
        readTextStyle();
        prefHandler = new SettingsPreferenceHelper(this, (byte) 0);
        SystemInfo.updateNetworkProxy(this);
    }

    /** 0 not enabled, 1 enabled but not the default, 2 enabled and the default. */
    private int imeState() {
        final List<InputMethodInfo> list = ((InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE)).getEnabledInputMethodList();
        boolean enabled = false;
        if (list != null) {
            for (int i = 0; i < list.size(); ++i) {
                // Matched by package name alone, so any input method from this package counts as
                // enabled.
                if (getPackageName().equals(list.get(i).getPackageName())) {
                    enabled = true;
                    break;
                }
            }
        }
        if (!enabled) {
            return 0;
        }
        final String def = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD);
        // Default only when the secure setting equals the exact component string, e.g. package p
        // needs "p/.ImeService"; a null setting yields 1.
        return (def != null && def.equals(getPackageName() + "/.ImeService")) ? 2 : 1;
    }

    private void readTextStyle() {
        // attributes in ascending id order, as obtainStyledAttributes expects
        final android.content.res.TypedArray a = obtainStyledAttributes(new int[] {
                android.R.attr.textColorSecondary, android.R.attr.textSize });
        prefTextColor = a.getColor(0, 0xffc0c0c0);
        final float px = a.getDimension(1, 0);
        // TextView.setTextSize takes sp
        prefTextSize = px > 0 ? px / getResources().getDisplayMetrics().scaledDensity : 18;
        a.recycle();
    }

    @Override
    public final boolean onPreferenceTreeClick(final PreferenceScreen screen,
            final Preference preference) {
        // Set for every click, before the helper acts.
        AppState.configChanged = true;
        prefHandler.handlePreferenceClick(screen, preference);
        return super.onPreferenceTreeClick(screen, preference);
    }

    @Override
    protected final void onResume() {
        super.onResume();
        // Null when onCreate left early for the guide.
        if (null != prefHandler) {
            prefHandler.update();
        }
    }

    @Override
    protected final void onStart() {
        super.onStart();
        // Cleared at each start so a flag left from an earlier round cannot keep the screen alive.
        pendingReturn = false;
    }

    @Override
    protected final void onStop() {
        super.onStop();
        // Any other stop, such as Home or another app, finishes the screen; a flagged stop keeps
        // it once and clears the flag.
        if (!pendingReturn) {
            finish();
        } else {
            pendingReturn = false;
        }
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();
        // The helper is released and dropped only if onCreate got far enough to build it.
        if (null != prefHandler) {
            prefHandler.onDestroy();
            prefHandler = null;
        }
        if (null != AppState.alertDialog) {
            AppState.alertDialog.dismiss();
            AppState.alertDialog = null;
        }
        if (null != AppState.settings) {
            // Runs on every destroy, including the early finish to the guide.
            AppState.settings.save(false);
        }
    }
}
