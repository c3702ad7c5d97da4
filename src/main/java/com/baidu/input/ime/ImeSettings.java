/*
 * Holds the input method's settings as static fields and fills them in loadSettings from the app's
 * default shared preferences file, named by the package name plus "_preferences". With touch set,
 * each preference is read with a default, some values are derived or clamped, a few come from
 * AppState.settings instead, and the MOHU flags and engine configuration are pushed to
 * AppState.imeEngine when it exists. On every call the method then settles the hardware-input
 * state and keyHandMode; a non-touch call reuses values kept from the last touch load. Until a
 * touch load runs, the fields keep their declared defaults.
 */
package com.baidu.input.ime;

import android.content.Context;
import android.content.SharedPreferences;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input.pub.SystemInfo;

public final class ImeSettings {
    
    /**
     * zicifreq字词频率.默认true
     */
    public static boolean zicifreqEnabled;
    /**
     * Set equal to zicifreqEnabled on each touch load.
     */
    public static boolean zicifreqMirror;
    /**
     * showhint tips提示.默认true
     */
    public static boolean showHint;
    /**
     * 显示轨迹
     */
    public static boolean showDragLine;
    public static boolean showPress;
    /**
     * GBK. 选项值为 "2" 时为 true
     */
    public static boolean gbkMode;
    public static boolean addSpace;
    /**
     * 双拼支持
     */
    public static boolean shuangpin;
    /**
     * 自适应上屏. 1表示开,0 关。
     */
    public static byte ziShiYing;
    /**
     * 云输入
     */
    public static byte yunShuRu;
    /**
     * 粤语语音输入
     */
    public static boolean cantoneseVoice = false;
    /**
     * mmPrivate.true 开启,false关闭
     */
    public static boolean mmPrivate;
    /**
     * Makes the menus built in ImeOptionMenu use option code 10 instead of 7 for their third item.
     */
    public static boolean wbpy;
    /**
     * [0] emoji_on_input, [1] emoji_on_lx, [2] 词库自动导入
     */
    public static boolean[] emojiFlags = new boolean[4];
    /**
     * 手写连写方式
     */
    public static byte handWritingLian;
    /**
     * Kept inside the bounds of AppState.colorPalette; a bad or out-of-range preference becomes 0.
     */
    public static int handWritingColorIndex;
    /**
     * 0 whenever hasDash is off, otherwise the HWDashRange preference, 127 by default.
     */
    public static int handWritingDashRange;
    public static byte handWritingBrush;//手写画笔大小
    public static byte handWritingSpeed;//手写延迟速度
    public static boolean traceOption;
    /**
     * 手写连笔显示
     */
    public static boolean hasDash;
    public static boolean popIcon;
    public static boolean keyMask;
    /**
     * force9d强制切换键盘布局. true 开启
     */
    public static boolean force9d;
    public static boolean exView;
    /**
     * 方向键控制
     */
    public static boolean arrowCtrl;
    /**
     * AutoUp连打上屏. true开启
     */
    public static boolean autoUp;
    public static boolean nightMode;
    public static boolean hasHard;
    public static String bdt4;
    /**
     * hardInput T9码盘输入
     */
    public static boolean hardInput;
    /**
     * softInput qwerty键盘输入
     */
    public static boolean softInput;
    public static boolean t9;
    /**
     * juzi 自动联句.true 使用
     */
    public static boolean juzi;
    public static byte keyHandMode;

    /**
     * Stored as the preference value times two plus 10, so the default 2 gives 14.
     */
    public static byte candSize;
    /**
     * enSort英文排序
     */
    public static byte enSort;
    /**
     * 句尾联想.true 使用
     */
    public static boolean space2Lx;
    public static boolean corrected;
    /**
     * juzi 与 mixEnchSentence 同时开启
     */
    public static boolean juziAndMixed;
    public static boolean mixEnchSentence;
    /**
     * 词库 PC 导入
     */
    public static boolean cikuPcImport;
    /**
     * 按键音
     */
    public static byte keyWav;
    /**
     * 按键震动
     */
    public static byte vibrate;
    /**
     * 切词
     */
    public static boolean bhCut;
    /**
     * Clamped to 0..8 and then lowered by 3, so it ranges from -3 to 5.
     */
    public static byte rawLevel;
    public static boolean big5;
    public static byte wordAssCo;
    /**
     * Only a touch load sets this; a non-touch call reuses the last value, or 0 if none was ever
     * loaded.
     */
    private static int keyHandModeSetting;
    public static String skt1;
    public static byte phraseIndex;

    /**
     * Twelve entries, null until the first touch load.
     */
    public static byte[] mohuFlags;
    public static byte slidingSetting;
    /**
     * uploadFrequency
     */
    public static byte upFreq = 7;
    
    public static boolean enabled = true;
    
    public static final void loadSettings(Context context, boolean touch) {
        // Stays false on non-touch calls, so the step that writes settings byte 1801 only runs
        // after a touch load.
        boolean keyWriteMode = false;

        if (touch) {
            SharedPreferences sharedPreferences =
                context.getSharedPreferences(context.getPackageName()
                    + "_preferences", Context.MODE_PRIVATE);
            // Returning here also skips the hard-input step at the end.
            if (sharedPreferences == null) {
                return;
            }

            mmPrivate = sharedPreferences.getBoolean("is_mm_private", true);   
            emojiFlags[0] = sharedPreferences.getBoolean("emoji_on_input", false);
            emojiFlags[1] = sharedPreferences.getBoolean("emoji_on_lx", false);
            zicifreqEnabled = sharedPreferences.getBoolean("zicifreq", true);
            zicifreqMirror = zicifreqEnabled;
            showHint = sharedPreferences.getBoolean("showhint", true);
            showDragLine = sharedPreferences.getBoolean("showdragline", true);
            showPress = sharedPreferences.getBoolean("showpress", true);
            // Any stored value other than "2" turns GBK mode off.
            gbkMode = sharedPreferences.getString("GBK", "2").equals("2");
            addSpace = sharedPreferences.getBoolean("addspace", false);
            shuangpin = sharedPreferences.getBoolean("shuangpin", false);
            // Read only while ziShiYing is below 1, so once it has been 1 a later load does not
            // turn it off.
            if (ziShiYing < 1) {
                ziShiYing = (byte) (sharedPreferences.getBoolean("zishiying", false)
                    ? 1 : 0);
            }
            cantoneseVoice = "1".equals(sharedPreferences.getString("cantonese_voice_input", "0"));

            t9 = sharedPreferences.getBoolean("T9", true);
            // 联想联句修正
            juzi = sharedPreferences.getBoolean("JUZI", true);
            corrected = sharedPreferences.getBoolean(
                    "CORRECTED", false);
            mixEnchSentence = sharedPreferences.getBoolean(
                    "MIXENCH_SENTENCE", true);
            juziAndMixed = juzi & mixEnchSentence;
            big5 = sharedPreferences.getBoolean("BIG5", false);
            // 智能切词
            bhCut = sharedPreferences.getBoolean(
                        "BHCUT", true);
            keyWav = (byte) sharedPreferences.getInt("KEYWAV", 0);
            vibrate = (byte) sharedPreferences.getInt(
                    "VIBRATE", 0);
            wbpy = sharedPreferences.getBoolean("WBPY", true);
            // Only the first character is used as a digit: the default "1" gives 1, and "12" would
            // also give 1.
            yunShuRu = (byte) (sharedPreferences.getString("YUNSHURU",
                    "1").charAt(0) - '0');

            skt1 = sharedPreferences.getString("SKT1",
                    ResourceCache.defaultLabel);
            // True when SKT1 equals ResourceCache.defaultLabel, including when the key is unset.
            AppState.skinFallback = skt1.equals(ResourceCache.defaultLabel);
            bdt4 = sharedPreferences.getString("BDT4",
                    ResourceCache.defaultLabel);

            wordAssCo = (byte) (sharedPreferences.getString(
                    "wordassco", "2").charAt(0) - '0');
            // 空格联想
            space2Lx = sharedPreferences.getBoolean(
                    "SPACE2LX", true);

            emojiFlags[2]
                = sharedPreferences.getBoolean("CIKUAUTOIMPORT", true);
            cikuPcImport = sharedPreferences.getBoolean("CIKUPCIMPORT", true);

            // A fresh zeroed array on each load; the keys MH0 to MH11 fill it only when MOHU is
            // on.
            mohuFlags = new byte[12];
            if (sharedPreferences.getBoolean("MOHU", false)) {
                for (byte i = 0; i < 12; i++) {
                    String istr = "MH" + i;
                    mohuFlags[i] = sharedPreferences.getBoolean(istr, false) ? (byte) 1
                            : (byte) 0;
                }
            }
            // 硬件键盘
            hasHard = sharedPreferences.getBoolean("HASHARD",
                    true);

            // 候选字大小
            candSize = (byte) ((sharedPreferences.getInt("CANDSIZE", 2) << 1) + 10);

            hardInput = sharedPreferences.getBoolean(
                    "HARDINPUT", false);
            softInput = sharedPreferences.getBoolean(
                    "SOFTINPUT", true);

            enSort = Byte.parseByte(sharedPreferences.getString("ENSORT",
                    String.valueOf(0)));

            // Portrait from 30 and landscape from 31, as KeymapHeightPopup saves them.
            if (AppState.isPortrait) {
                rawLevel = AppState.settings.getByte(30);
            } else {
                rawLevel = AppState.settings.getByte(31);
            }
            // Example: a stored 10 is clamped to 8 and becomes 5; a stored -2 becomes 0 and then
            // -3.
            if (rawLevel < 0) {
                rawLevel = 0;
            } else if (rawLevel > 8) {
                rawLevel = 8;
            }
            rawLevel -= 3;

            keyMask = sharedPreferences.getBoolean("KEYMASK", false);
            force9d = sharedPreferences.getBoolean("FORCE9D", true);
            exView = sharedPreferences.getBoolean("EXVIEW", false);
            popIcon = sharedPreferences.getBoolean("POPICON", true);
            
            handWritingSpeed = (byte) sharedPreferences.getInt("HWspeed", 2);
            try {
                // A value that doesn't parse or falls outside the palette resets the index to 0.
                handWritingColorIndex = Integer.parseInt(sharedPreferences.getString("HWcolorIdx", "0"));
                if (handWritingColorIndex < 0 || handWritingColorIndex >= AppState.colorPalette.length) {
                    handWritingColorIndex = 0;
                }
            }
            catch (NumberFormatException e) {
                handWritingColorIndex = 0;
            }
            
            handWritingBrush= (byte)sharedPreferences.getInt("HWbrush", 2);

            arrowCtrl = sharedPreferences.getBoolean("ARROWCTRL", false);// 方向键的控制

            // Tablets and other devices read different keys with opposite defaults.
            if (SystemInfo.isTablet()) {
                traceOption = sharedPreferences.getBoolean("TRACEOPT1", true); 
            } else {
                traceOption = sharedPreferences.getBoolean("TRACEOPT2", false); 
            }

            hasDash = sharedPreferences.getBoolean("HASDASH", false); 
            if (hasDash) {
                handWritingDashRange = sharedPreferences.getInt("HWDashRange", 127);
            } else {
                handWritingDashRange = 0;
            }
            handWritingLian = (byte) (sharedPreferences.getString("HWLIAN", "2")
                    .charAt(0) - '0');//手写连写

            keyHandModeSetting = sharedPreferences.getInt("KEYHANDMODE", 2);
            keyWriteMode = sharedPreferences.getBoolean("KEYWRIATE", false);

            autoUp = sharedPreferences.getBoolean("AUTOUP", true);
            // Read from AppState.settings flag 32, not from the preferences.
            nightMode = AppState.settings.isFlagSet(32);

            // CPIDX, default "3", is used only while PHRASE is on; otherwise the index is 0.
            if (sharedPreferences.getBoolean("PHRASE", true)) {
                phraseIndex = Byte.parseByte(sharedPreferences.getString(
                    "CPIDX", "3"));
            } else {
                phraseIndex = 0;
            }
            
            slidingSetting = (byte) (sharedPreferences.getString("SLIDINGSETTING", "1").charAt(0) - '0');
            
            // Only a positive stored value replaces the dictionary time; the slot is the time
            // divided by 6, so 45 gives slot 7.
            int dictTime = AppState.settings.getShort(20);
            if (dictTime > 0) {
                AppState.dictTimeSlot = (byte) (dictTime / 6);
                AppState.dictTime = (short) dictTime;
            }
            String freqPreference = sharedPreferences.getString("UPFREQ", String.valueOf(7));
            try {
                // Any parse failure falls back to 7; the byte cast keeps only the low 8 bits, so
                // "300" gives 44.
                upFreq = (byte) Integer.parseInt(freqPreference);
            } catch (Exception e) {
                upFreq = 7;
            }
            
            // Skipped while no engine exists; the engine object is locked while the MOHU flags are
            // passed to it.
            if (AppState.imeEngine != null) {
                synchronized (AppState.imeEngine) {
                    AppState.imeEngine.PlConfig(mohuFlags, 3);
                }
                // The rest of the engine's settings (shuangpin and pinyin correction among them), as the mode keys
                // push them.
                AppState.pushConfig(AppState.stateFlags[5], true);
            }
        }
        // Runs on every call: without a hardware keyboard, and unless keepHardMode is set,
        // hardware input is switched off.
        if ((!hasHard) && (!AppState.keepHardMode)) {
            AppState.hardInputType = 0;
            AppState.hardInputActive = false;
        }
        // Active hardware input forces keyHandMode 2; otherwise the stored setting is used.
        if (AppState.hardInputActive) {
            keyHandMode = 2;
        } else {
            keyHandMode = (byte) keyHandModeSetting;
            // Writes 2 into settings byte 1801 only when its flag is set, key writing is on and
            // the mode is 2.
            if (AppState.settings.isFlagSet(1801) && keyWriteMode && keyHandMode == 2) {
                AppState.settings.setByte(1801, 2);
            }
        }
    }
}
