/*
 * Builds one of several input-method settings screens on a PreferenceActivity and turns taps on
 * its preferences into actions. The constructor picks a layout by the screen type byte. It then
 * tunes the sliders and disables or removes entries depending on the hardware keyboard, tablet
 * status and card readiness. handlePreferenceClick maps a tapped key to its position in the key
 * table, then shows a dialog, sets shared AppState flags, or builds an Intent that is started
 * directly, redirected to a sub-settings screen, or held behind a logo screen. On the main screen
 * the account entry is registered with LoginShareListener; update refreshes it and onDestroy
 * removes the registration.
 */
package com.baidu.input.pref;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.baidu.input.ime.editor.MenuDialogLayout;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.SystemInfo;
import com.baidu.input.pub.ImeLauncher;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input_baidutv.ImeCellManActivity;
import com.baidu.input_baidutv.ImeInputChooserActivity;
import com.baidu.input_baidutv.ImeMainConfigActivity;
import com.baidu.input_baidutv.ImeMyPhraseActivity;
import com.baidu.input_baidutv.ImeSpEditActivity;
import com.baidu.input_baidutv.ImeSubConfigActivity;
import com.baidu.input_baidutv.ImeThemeActivity;
import com.baidu.input_baidutv.ImeUpdateActivity;
import com.baidu.input_baidutv.ImeUserExperienceActivity;
import com.baidu.input_baidutv.R;
import com.baidu.util.account.LoginShareListener;

import java.io.File;

public final class SettingsPreferenceHelper {

    /**
     * Keys of the preferences this helper handles, looked up by position. findKeyIndex returns the
     * position, and both initPreferences and the click switch name entries by that number, so
     * inserting or reordering entries shifts every case and must be done together with them. The
     * highest position, 62, still fits the byte indices used throughout.
     */
    private static final String[] prefKeys = {
        "BDPHONE",              //0
        "CANDSIZE",             //1
        "CANDWORDSIZE",         //2
        "CELLMAN",              //3
        "CIKULISTPREF",         //4
        "CLOUDOPTIMIZATION",    //5
        "COMMD",                //6
        "DEL_BIWORDS",          //7
        "HASHARD",              //8
        "HELP",                 //9
        "HWbrush",              //10
        "HWspeed",              //11
        "IMEUPDATE",            //12
        "KEYWAV",               //13
        "LANDINPUT",            //14
        "PHONEDN",              //15
        "PORTINPUT",            //16
        "SKTHEME",              //17
        "SOFTH",                //18
        "USEREXP",              //19
        "VIBRATE",              //20
        "WORDUPDATE",           //21
        "about",                //22
        "advanced_setting",     //23
        "ci_edit",              //24
        "ciku",                 //25
        "general_setting",      //26
        "handwriting",          //27
        "hard_keyboard",        //28
        "help",                 //29
        "impt1",                //30
        "impt2",                //31
        "impt3",                //32
        "impt4",                //33
        "impt5",                //34
        "impt_contact",         //35
        "login",                //36
        "noti",                 //37
        "phrase",               //38
        "shuangpin",            //39
        "",                     //40
        "spedit2",              //41
        "spedit6",              //42
        "update",               //43
        "virtual",              //44
        "zishiying",            //45
        "expt2",                //46
        "expt3",                //47
        "expt4",                //48
        "expt5",                //49
        "reset1",               //50
        "reset2",               //51
        "reset3",               //52
        "reset4",               //53
        "default_setting",      //54
        "HKChooser",            //55
        "CIKUBACKUPRECOVER",    //56
        "CIKUSYN",              //57
        "CIKULISTCLEAN",        //58
        "FEEDBACK",             //59
        "APP_RECOMMAND",        //60
        "TRACEOPT1",            //61
        "TRACEOPT2",            //62
    };

    /**
     * Host screen whose preference hierarchy is inflated, queried and trimmed; every lookup and
     * removal goes through it.
     */
    private PreferenceActivity activity;
    /**
     * Screen type from the caller; it selects the layout in initPreferences and, when not 0,
     * enables the CIKULIST check after each click.
     */
    private byte settingsType;
    /**
     * Same object as activity, held as a Context for resources, dialogs and starting activities.
     * markConfigChanged and startActivityWithLogo cast it to ImeSubConfigActivity, so those paths
     * need that kind of host.
     */
    private Context mContext;

    /**
     * Both fields must be set before initPreferences runs, since it reads the activity and the
     * type; the screen is built during construction.
     */
    public SettingsPreferenceHelper(PreferenceActivity tempActivity, byte type) {
        activity = tempActivity;
        settingsType = type;

        mContext = activity;
        initPreferences();
    }

    /**
     * Returns the table position of a key, or -1 for a null, empty or unknown key. Any key
     * containing CIKULISTPREF is matched first by substring, so keys that carry extra text after
     * it all map to 4. Other keys need an exact match, and the length is compared first so most
     * entries are skipped without calling equals.
     */
    private byte findKeyIndex(String key) {
        if (key == null || key.equals(""))
            return -1;
        if (key.contains(prefKeys[4]))
            return 4;
        byte stringSize = (byte) prefKeys.length;
        byte keySize = (byte)key.length();
        for (byte i = 0; i < stringSize; ++i) {
            if (prefKeys[i] == null)
                continue;
            if (keySize != prefKeys[i].length())
                continue;
            if(prefKeys[i].equals(key))
                return i;
        }
        return -1;
    }

    private final Preference findPreference(String tmpPreferenceKey) {
        return activity.findPreference(tmpPreferenceKey);
    }

    /**
     * findPreference searches the whole hierarchy, but removePreference on the root screen only
     * removes its direct children.
     */
    private final void removePreferenceByKey(String tmpPreferenceKey) {
        activity.getPreferenceScreen()
                .removePreference(activity.findPreference(tmpPreferenceKey));
    }

    private final void addPreferencesFromResource(int resId) {
        activity.addPreferencesFromResource(resId);
    }

    /**
     * Inflates the layout that belongs to settingsType and adjusts its entries. The MARKS array
     * supplies slider end labels in pairs; for example, entries 6 and 7 label both the key sound
     * and the vibration sliders.
     */
    private final void initPreferences() {
        String[] marks = mContext.getResources().getStringArray(R.array.MARKS);

        switch (settingsType) {
        case 0: {
            addPreferencesFromResource(R.layout.setr);
            // With no hardware keyboard, the hard_keyboard entry is removed from the main screen.
            if (mContext.getResources().getConfiguration().keyboard == android.content.res.Configuration.KEYBOARD_NOKEYS) {
                removePreferenceByKey(prefKeys[28]);
            }

            // The account entry is registered with LoginShareListener here; onDestroy removes the
            // same registration.
            AccountPref accountPref = (AccountPref) findPreference(prefKeys[36]);
            if (accountPref != null) {
                LoginShareListener.registerLinstener(accountPref);
            }
            break;
        }
        case 1:
            addPreferencesFromResource(R.layout.setb);
            break;
        case 2: {
            // the height slider shows the keyboard's level (0 to 8), kept in settings 30 (31 in
            // landscape) as the height popup saves it
            mContext.getSharedPreferences(mContext.getPackageName() + "_preferences", 0).edit()
                    .putInt(prefKeys[18], AppState.settings.getByte(AppState.isPortrait ? 30 : 31)).commit();
            // Inflating after the write above lets the SOFTH slider start from the level just
            // stored rather than from an older persisted value.
            addPreferencesFromResource(R.layout.setv);
            SeekBarPref softhPref = (SeekBarPref) findPreference(prefKeys[18]);
            if (softhPref != null) {
                // Each slider gets its numbers through setParam and its end labels through
                // setLabel; the null checks tolerate a layout that lacks a slider.
                softhPref.setParam(0, 1, 8);
                softhPref.setLabel(marks[0], marks[1]);
            }
            SeekBarPref keyWavPref = (SeekBarPref) findPreference(prefKeys[13]);
            if (keyWavPref != null) {
                keyWavPref.setParam(0, 1, 9);
                keyWavPref.setLabel(marks[6], marks[7]);
            }
            SeekBarPref vibratePref = (SeekBarPref) findPreference(prefKeys[20]);
            if (vibratePref != null) {
                vibratePref.setParam(0, 1, 9);
                vibratePref.setLabel(marks[6], marks[7]);
            }

            // candidate word size is enabled once the keyboard has recorded its skin's size (setting 28)
            boolean disableCloudOpti = (AppState.settings.getByte(28) == 0);
            // CANDWORDSIZE has no null check, so the setv layout must contain it; a zero byte at
            // setting 28 leaves it disabled.
            findPreference(prefKeys[2]).setEnabled(!disableCloudOpti);

            // SKTHEME is disabled while AppState reports the card as not ready.
            if (!AppState.sdcardReady)
                findPreference(prefKeys[17]).setEnabled(false);
            break;
        }
        case 3: {
            addPreferencesFromResource(R.layout.setd);
            SeekBarPref candSizePref = (SeekBarPref) findPreference(prefKeys[1]);
            if (candSizePref != null) {
                candSizePref.setParam(10, 2, 4);
                candSizePref.setLabel(marks[8], marks[9]);
            }
            break;
        }
        case 4: {
            addPreferencesFromResource(R.layout.sete);
            // Only one of the two trace options stays: tablets keep TRACEOPT1 and lose TRACEOPT2,
            // while other devices keep TRACEOPT2.
            if (SystemInfo.isTablet()) {
                removePreferenceByKey(prefKeys[62]);
            } else {
                removePreferenceByKey(prefKeys[61]);
            }
            // Unlike the sliders on the type 2 and 3 screens, these are not null-checked, so the
            // sete layout must define both HWspeed and HWbrush.
            SeekBarPref hwSpeedPref = (SeekBarPref) findPreference(prefKeys[11]);
            hwSpeedPref.setParam(1, 1, 4);
            hwSpeedPref.setLabel(marks[4], marks[5]);
            SeekBarPref hwBrushPref = (SeekBarPref) findPreference(prefKeys[10]);
            hwBrushPref.setParam(1, 1, 4);
            hwBrushPref.setLabel(marks[2], marks[3]);
            break;
        }
        case 5:
            addPreferencesFromResource(R.layout.setc);
            // Without a ready card, the backup/restore entry and DEL_BIWORDS are disabled; neither
            // is null-checked.
            if (!AppState.sdcardReady) {
                findPreference(prefKeys[56]).setEnabled(false);
                findPreference(prefKeys[7]).setEnabled(false);
            }
            break;
        case 6:
            addPreferencesFromResource(R.layout.setu);
            break;
        case 7: {
            addPreferencesFromResource(R.layout.seta);
            if (!AppState.sdcardReady) {
                // Disables expt2 through expt4 (positions 46 to 48); expt5 sits on the type 11
                // screen and is handled there.
                for (int i = 46; i <= 48; ++i) {
                    Preference userPref = findPreference(prefKeys[i]);
                    if (userPref != null) {
                        userPref.setEnabled(false);
                    }
                }
            }
        }
            break;
        case 9:
            addPreferencesFromResource(R.layout.seth);
            break;
        case 11:
            addPreferencesFromResource(R.layout.setp);
            if (!AppState.sdcardReady) {
                Preference userPref = findPreference(prefKeys[49]);
                if (userPref != null) {
                    userPref.setEnabled(false);
                }
            }
            break;
        case 12:
            addPreferencesFromResource(R.layout.setc_local);
            if (!AppState.sdcardReady) {
                // PHONEDN, impt1 and BDPHONE are disabled together when the card is not ready;
                // none is null-checked, so setc_local must contain all three.
                findPreference(prefKeys[15]).setEnabled(false);
                findPreference(prefKeys[30]).setEnabled(false);
                findPreference(prefKeys[0]).setEnabled(false);
            }
            break;
        case 13:
            addPreferencesFromResource(R.layout.setc_network);
            break;
        // Any type without a case, such as 8 or 10, closes the host activity instead of leaving an
        // empty screen.
        default:
            if (activity != null) {
                activity.finish();
            }
            break;
        }
    }

    /**
     * Sets pendingReturn on the host. The cast throws a ClassCastException unless the host is an
     * ImeSubConfigActivity.
     */
    private final void markConfigChanged() {
        ((ImeSubConfigActivity) mContext).pendingReturn = true;
    }

    /**
     * Resolves the tapped key to its table position, and the switch prepares one of three
     * outcomes. It may show a dialog or change a flag with intent set to null, store a
     * sub-settings type in index, or leave a ready Intent, optionally with a logo id in
     * menuLogoId. AppState.configChanged is set at the end unless the sub-settings dispatch
     * returns early.
     */
    public void handlePreferenceClick(PreferenceScreen preferenceScreen,
            final Preference preference) {
        final String key = preference.getKey();
        if (key != null) {
            byte preferenceIndex = findKeyIndex(key);
            Intent intent = new Intent();
            // index stays -1 unless the tap opens another sub-settings screen; its value becomes
            // the settype extra, so general_setting gives 1.
            byte index = -1;
            // A menuLogoId of -1 means no logo screen; any other value is passed as text to
            // launcher action 37 below.
            int menuLogoId = -1;

            switch (preferenceIndex) {
            case 2:
                // The layout both fills the dialog and handles its confirm button; the shown
                // dialog is kept in AppState.alertDialog.
                final MenuDialogLayout menuDialogLayout = new MenuDialogLayout(mContext);
                menuDialogLayout.init((byte) 27);
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setView(menuDialogLayout);
                builder.setTitle(R.string.candsize);
                builder.setPositiveButton(R.string.bt_confirm, menuDialogLayout);
                AppState.alertDialog = builder.create();
                AppState.alertDialog.show();
                intent = null;
                break;
            case 3:
                intent.setClass(mContext, ImeCellManActivity.class);
                // 48424 is passed unchanged as the key extra, as WORDUPDATE and the theme, phrase
                // and DEL_BIWORDS entries also do.
                intent.putExtra("key", 48424);
                intent.putExtra("index", (byte) 2);
                markConfigChanged();
                break;
            case 21:
                intent.setClass(mContext, ImeCellManActivity.class);
                intent.putExtra("fromsetting", true);
                intent.putExtra("key", 48424);
                intent.putExtra("index", (byte) 1);
                break;
            case 4: {
                markConfigChanged();
                // Drops the first twelve characters, which is the length of CIKULISTPREF, so a key
                // made of that prefix plus a suffix hands only the suffix to launcher action 5.
                String srcPackage = key.substring(12);
                ImeLauncher.launchActivity(mContext, (byte) 5, srcPackage);
                intent = null;
            }
                break;
            case 5:
                intent.putExtra("type", (byte) 3);
                intent.setClass(mContext, ImeUpdateActivity.class);
                menuLogoId = 8;
                break;
            case 6:
                // Shares the text in ResourceCache.infos[18] as plain text; this send intent is
                // the one started below.
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, ResourceCache.infos[18]);
                Intent.createChooser(intent, mContext.getString(R.string.tofriend));
                menuLogoId = 15;
                break;
            case 12:
                intent.putExtra("type", (byte) 7);
                intent.setClass(mContext, ImeUpdateActivity.class);
                menuLogoId = 6;
                break;
            case 15:
                intent.putExtra("type", (byte) 9);
                intent.setClass(mContext, ImeUpdateActivity.class);
                break;
            case 54:
                intent.putExtra("type", (byte) 13);
                intent.setClass(mContext, ImeUpdateActivity.class);
                break;
            // These entries all open ImeSubConfigActivity with the given settype, chosen by table
            // position; for example, update (43) opens type 6 and CIKUSYN (57) opens type 13.
            case 26:
                index = 1;
                break;
            case 29:
                index = 9;
                break;
            case 43:
                index = 6;
                break;
            case 25:
                index = 5;
                break;
            case 38:
                index = 11;
                break;
            case 27:
                index = 4;
                break;
            case 28:
                index = 3;
                break;
            case 23:
                index = 7;
                break;
            case 56:
                index = 12;
                break;
            case 57:
                index = 13;
                break;
            case 44:
                index = 2;
                break;
            case 22:
                intent.setClass(mContext, ImeUserExperienceActivity.class);
                intent.putExtra("key", (byte) 2);
                break;
            case 35:
                markConfigChanged();
                ImeLauncher.launchActivity(mContext, (byte) 15, null);
                intent = null;
                break;
            case 37:
                ((ImeMainConfigActivity) activity).pendingReturn = true;
                intent = null;
                break;
            case 39:
                // Only records that the shuangpin entry was touched; nothing is started.
                AppState.shuangpinTouched = true;
                intent = null;
                break;
            case 55:
                ImeLauncher.launchActivity(mContext, (byte) 41, null);
                intent = null;
                break;
            case 58:
                intent.putExtra("type", (byte) 14);
                intent.setClass(mContext, ImeUpdateActivity.class);
                break;
            case 59:
                intent.setClass(mContext, ImeUpdateActivity.class);
                intent.putExtra("type", (byte) 15);
                menuLogoId = 14;
                break;
            case 7:
            case 17:
            case 24:
                intent.putExtra("key", 48424);
                if (preferenceIndex == 24) {
                    intent.setClass(mContext, ImeMyPhraseActivity.class);
                } else if (preferenceIndex == 17) {
                    intent.setClass(mContext, ImeThemeActivity.class);
                } else {
                    // For DEL_BIWORDS the prepared intent is replaced by one from
                    // createUpdateIntent, so the key extra set above does not travel with it; the
                    // logo is skipped when AppState.skipMenuLogo is set.
                    menuLogoId = AppState.skipMenuLogo ? -1 : 14;
                    intent = ImeLauncher.createUpdateIntent(mContext, 1, -1, false);
                }
                break;
            case 14:
            case 16:
                CharSequence title = preference.getTitle();
                intent.setClass(mContext, ImeInputChooserActivity.class);
                intent.putExtra("title", title);
                // isLand is true only for LANDINPUT (14); PORTINPUT (16) sends false.
                intent.putExtra("isLand", preferenceIndex == 14);
                break;
            case 0:
                intent.putExtra("type", (byte) 10);
                intent.setClass(mContext, ImeUpdateActivity.class);
                break;
            case 33:
            case 34:
            case 30:
            case 31:
            case 32:
                intent.setClass(mContext, ImeUpdateActivity.class);
                intent.putExtra("type", (byte) 8);
                intent.putExtra("name", preference.getTitle());
                // restype counts from 1 within the impt group: impt1 (30) gives 1, impt3 (32)
                // gives 32 - 30 + 1 = 3, and impt5 (34) gives 5.
                intent.putExtra("restype", (byte) (preferenceIndex - 30 + 1));
                break;
            case 19:
                // NO_HISTORY keeps the user-experience screen out of the back stack once the user
                // leaves it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.setClass(mContext, ImeUserExperienceActivity.class);
                intent.putExtra("key", (byte) 1);
                break;
            case 53:
            case 52:
            case 50:
            case 51:
                intent.setClass(mContext, ImeUpdateActivity.class);
                intent.putExtra("type", (byte) 12);
                intent.putExtra("name", preference.getTitle());
                // reset1 to reset4 (positions 50 to 53) give restype 1 to 4; for example, reset3
                // gives 52 - 50 + 1 = 3.
                intent.putExtra("restype", (byte) (preferenceIndex - 50 + 1));
                break;
            case 48:
            case 47:
            case 46:
            case 49:
                intent.setClass(mContext, ImeUpdateActivity.class);
                intent.putExtra("type", (byte) 11);
                intent.putExtra("name", preference.getTitle());
                // The expt group starts at 2: expt2 (46) gives 46 - 46 + 2 = 2 and expt5 (49)
                // gives 5, so restype matches the digit in the key.
                intent.putExtra("restype", (byte) (preferenceIndex - 46 + 2));
                break;
            case 41:
                intent.setClass(mContext, ImeSpEditActivity.class);
                intent.putExtra("key", (byte) 2);
                markConfigChanged();
                break;
            case 42:
                // open the sp editor if the file exists, else show a notice
                File spFile = new File(AppState.dataPath + ResourceCache.sysFiles[3]);
                // The file is checked on each tap, so a file created later opens the editor on the
                // next tap.
                if (!spFile.exists()) {
                    android.app.AlertDialog.Builder scdBulder = new android.app.AlertDialog.Builder(
                            mContext);
                    scdBulder.setTitle(AppState.appTitle);
                    scdBulder.setMessage(ResourceCache.infos[5]);
                    scdBulder.setNeutralButton(R.string.bt_confirm, null);
                    AppState.alertDialog = scdBulder.create();
                    AppState.alertDialog.show();
                    intent = null;
                } else {
                    intent.setClass(mContext, ImeSpEditActivity.class);
                    intent.putExtra("key", (byte) 6);
                }
                break;
            case 45:
                CheckBoxPreference checkBoxPref = (CheckBoxPreference) preference;
                android.app.AlertDialog.Builder builder2 = new android.app.AlertDialog.Builder(
                        mContext);
                builder2.setTitle(AppState.appTitle);

                // The click has already flipped the box, so it is set back to its previous state
                // here and only the Yes listener applies the change. A checked box therefore means
                // the user asked to turn the option on.
                if (checkBoxPref.isChecked()) {
                    checkBoxPref.setChecked(false);
                    builder2.setMessage(R.string.rec_adapt_info);
                    builder2.setPositiveButton(R.string.bt_yes, new CheckBoxEnableListener(this,
                            checkBoxPref));
                } else {
                    checkBoxPref.setChecked(true);
                    builder2.setMessage(R.string.rec_adapt_clear_info);
                    builder2.setPositiveButton(R.string.bt_yes, new CheckBoxDisableListener(this,
                            checkBoxPref));
                }
                builder2.setNegativeButton(R.string.bt_no, null);
                AppState.alertDialog = builder2.create();
                AppState.alertDialog.show();
                intent = null;
                break;
            case 8:
                // Sets bit 0 of AppState.pendingFlags and leaves the other bits as they are.
                AppState.pendingFlags |= 1;
                intent = null;
                break;
            case 9:
                //fall through
            case 60:
                // help and APP_RECOMMAND only mark the host as changed; nothing is started.
                markConfigChanged();
                intent = null;
                break;
            default:
                intent = null;
                break;
            }
            if (intent != null) {
                // When index was set, the intent becomes a redirect to ImeSubConfigActivity
                // carrying settype and, if present, the tapped entry's title.
                if (index >= 0) {
                    intent.setClass(mContext, ImeSubConfigActivity.class);
                    intent.putExtra("settype", index);
                    String subSetTitle = (String) preference.getTitle();
                    if (subSetTitle != null) {
                        intent.putExtra("title", subSetTitle);
                    }
                }

                if (mContext instanceof ImeSubConfigActivity) {
                    // In a sub-settings screen with keyboard mode active, an entry with a logo id
                    // first launches the logo screen and hands the intent to
                    // ImeUserExperienceActivity.listener; otherwise startActivityWithLogo starts
                    // it at once.
                    if (menuLogoId > -1 && AppState.isKeyboardModeActive()) {
                        ImeLauncher.launchActivity(mContext, (byte) 37, menuLogoId + "");
                        // the intent is handed over to the listener
                        ImeUserExperienceActivity.listener = new IntentConfirmListener(this, intent);
                    } else {
                        startActivityWithLogo(intent);
                    }
                    // Returns before the CIKULIST check and the configChanged write below.
                    // startActivityWithLogo sets configChanged itself, but the logo path does not.
                    return;
                } else if (mContext instanceof ImeMainConfigActivity) {
                    ((ImeMainConfigActivity) mContext).pendingReturn = true;
                    // The main screen gets pendingReturn before the start; any other host just
                    // starts the intent.
                    mContext.startActivity(intent);
                } else {
                    mContext.startActivity(intent);
                }
            }
        }

        // On any screen but the main one, a click inside the CIKULIST screen marks the host as
        // changed, even when the entry itself did nothing.
        if (settingsType != 0) {
            String prefScreenKey = preferenceScreen.getKey();
            if (prefScreenKey != null && prefScreenKey.equals("CIKULIST")) {
                markConfigChanged();
            }
        }

        // Reached by every click that does not return early, including keys that have no action.
        AppState.configChanged = true;
    }

    /**
     * Passes the host's showMenuLogo as the menulogo extra and sets pendingReturn before starting
     * the activity, then marks AppState as changed.
     */
    protected void startActivityWithLogo(Intent intent) {
        intent.putExtra("menulogo", ((ImeSubConfigActivity) mContext).showMenuLogo);
        ((ImeSubConfigActivity) mContext).pendingReturn = true;
        mContext.startActivity(intent);
        AppState.configChanged = true;
    }

    /**
     * Removes the LoginShareListener registration made for the main screen; nothing happens when
     * the screen has no account entry.
     */
    public void onDestroy() {
        if (activity != null) {
            AccountPref accountPref = (AccountPref) findPreference(prefKeys[36]);
            if (accountPref != null) {
                LoginShareListener.unregisterLinstener(accountPref);
            }
        }
    }

    /**
     * Asks the account entry to refresh what it shows; nothing happens when the entry is absent.
     */
    public void update() {
        if (activity != null) {
            AccountPref accountPref = (AccountPref) findPreference(prefKeys[36]);
            if (accountPref != null) {
                accountPref.updatePreferenceAccount();
            }
        }
    }
}
