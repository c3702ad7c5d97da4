/*
 * Static helpers that read screen configuration, package data, network state and device
 * identifiers into the shared AppState fields. updateScreenMetrics derives orientation, keyboard
 * kind, screen size and scale values from Resources, and initAppInfo sets the version fields and
 * makes sure the settings store exists. initRequestHeaders fills a 14-slot metrics array from
 * screen, package, build, engine and Wi-Fi data, then turns it into AppState.urlParams through
 * buildUrlParams and into the four deviceParams. It reads screenWidth, sdkVersion, versionName,
 * versionCode, dataPath and settings, so updateScreenMetrics, initAppInfo and initDirectories must
 * run before it. The other helpers pick the carrier proxy, keep a persisted generated id, hash to
 * uppercase hex, and map the network name to a platform code.
 */
package com.baidu.input.pub;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.baidu.ClientHelper;
import com.baidu.DeviceInfo;
import com.baidu.LogRequest;
import com.baidu.input_baidutv.R;
import com.baidu.util.Base64Encoder;
import com.baidu.util.NetworkUtil;

import java.io.File;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Random;
import java.util.TimeZone;

/** System and device information helpers. */
public final class SystemInfo extends NetworkUtil {
    /**
     * Null until initRequestHeaders runs; then holds, in order, the cfrom value, the reversed
     * telephony or generated id, the persisted generated id, and the model-device string cut to 10
     * characters.
     */
    public static String[] deviceParams;

    /**
     * Read from the "ap" asset on first use and then kept for later calls.
     */
    private static String[] appList;

    /**
     * Hashes the string's bytes in the platform default charset; like md5Hex, it returns null if
     * the digest cannot be computed.
     */
    public static final char[] md5String(String source) {
        return md5Hex(source.getBytes());
    }

    public static final void checkDailyReport(byte flag, short id) {
        // Turns local time into a day count: the raw zone offset (daylight saving not included) is
        // added, then the sum is divided by the milliseconds in a day.
        long now = System.currentTimeMillis();
        now = (now + TimeZone.getDefault().getRawOffset()) / 86400000; // unit
                                                                       // day
        if (AppState.settings.getLong(id) < now) {
            // The day is stored before the request is sent, so each id triggers at most one
            // request per local day, whether or not it succeeds. For example, with 100 stored and
            // today 101, 101 is saved and a request goes out; a second call on day 101 does
            // nothing.
            AppState.settings.setLong(id, now);
            new LogRequest(flag).connect();
        }
    }

    public static final void updateScreenMetrics(Resources res) {
        Configuration config = res.getConfiguration();
        AppState.isPortrait = (config.orientation == Configuration.ORIENTATION_PORTRAIT);

        // A 12-key pad maps to 1, no keys to 0, and every other value (including qwerty and
        // undefined) maps to 2.
        switch (config.keyboard) {
        case Configuration.KEYBOARD_12KEY:
            AppState.keyboardType = 1;
            break;
        case Configuration.KEYBOARD_NOKEYS:
            AppState.keyboardType = 0;
            break;
        default:
            AppState.keyboardType = 2;
        }
        AppState.isHardKeyboard =
            (config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO);

        // When a hard keyboard is forced, a 12-key pad stays 1, any other kind becomes 2, and a
        // hard keyboard counts as present even if the configuration says it is hidden.
        if (AppState.hardKeyboardForced) {
            if (AppState.keyboardType != 1)
                AppState.keyboardType = 2;
            AppState.isHardKeyboard = true;
        }

        DisplayMetrics metrics = res.getDisplayMetrics();
        // The short casts keep only 16 bits, so sizes above 32767 pixels would not survive.
        AppState.screenWidth = (short) metrics.widthPixels;
        AppState.screenHeight = (short) metrics.heightPixels;
        // A large screen (a TV's, a tablet's, either way up) gets the keyboard menu's wide pages and its
        // entry for the docked keyboard (PopupTypeTwoHandler).
        AppState.wideScreen = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
            >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        // The keyboard's popups (KeymapPopupView) cover the whole screen.
        AppState.viewWidth = AppState.screenWidth;
        AppState.viewHeight = AppState.screenHeight;
        // On the TV the candidate bar takes the remote's focus (TvKeyNavigator -> CandidateView
        // editPos 2, which CandidateView.init grants only to a floating bar, displayMode 2); it
        // floats the width of the screen, and so does its background (barLeft..barRight, which
        // CandidateRenderer.layoutWindow insets only for side margins).
        AppState.displayMode = 2;
        AppState.floatLeft = AppState.barLeft = 0;
        AppState.floatRight = AppState.barRight = AppState.screenWidth;
        // Pictures are decoded at most at the longer screen side (twice that in large-picture mode).
        AppState.picMaxSize = (short) Math.max(metrics.widthPixels, metrics.heightPixels);
        // Doubled with a shift and cast back to short, so a longer side above 16383 pixels leaves
        // no valid large-picture limit.
        AppState.largePicMaxSize = (short) (AppState.picMaxSize << 1);
        AppState.baseWidth = AppState.screenWidth;

        // Width is rated with the current orientation and height with the opposite one, and the
        // smaller rating wins. For 1920x1080 landscape, densityFor(1920,false) gives 4.0 and
        // densityFor(1080,true) gives 3.3, so scale is 3.3.
        float density1 = densityFor(AppState.screenWidth, AppState.isPortrait);
        float density2 = densityFor(AppState.screenHeight, !AppState.isPortrait);
        AppState.scale = (density1 < density2) ? density1 : density2;
        // density1 is reused from here on to hold the system display density rather than the table
        // value.
        density1 = metrics.density;
        AppState.density = density1;
        // The skin state (ThemeRenderer.updateSkinState) derives the density from this base.
        AppState.baseDensity = density1;

        AppState.scaleOverride = false;
        if (AppState.scaleOverride)
            AppState.scale = (AppState.scale + density1) / 2;

        // A 16 dp touch slop, rounded to whole pixels; a density of 2.0 gives 32.
        AppState.touchSlop = (byte)Math.round(16 * density1);
        AppState.padding = (byte) (2.5 * AppState.scale);

        AppState.fontSize = 18;
        density2 = metrics.scaledDensity;
        AppState.textScale = density2;
        if (density1 != density2) {
            // The 18 base is scaled by density over scaledDensity. With density 2.0 and a user
            // font scale that makes scaledDensity 2.5, this gives 2.0*18/2.5 = 14.4, which becomes
            // 14.
            AppState.fontSize = (byte) (density1 * AppState.fontSize / density2);
        }

        AppState.candGap = (byte) (12 * AppState.scale);
        AppState.density150 = (short) (150 * AppState.scale);

        // initialized is set only after every field above has been written.
        AppState.sdkVersion = Short.parseShort(Build.VERSION.SDK);
        AppState.initialized = true;
    }

    /**
     * Reads the carrier proxy of the given network into AppState.
     * Returns true when the network needs no proxy.
     */
    private static boolean updateProxy(Context ctx, NetworkInfo info) {
        // true means "use no proxy"; the caller clears the proxy fields on true and keeps what
        // this method wrote on false.
        boolean noProxy = true;

        // Without extra info on the network, nothing is read and the proxy fields are left
        // untouched.
        if (info != null && info.getExtraInfo() != null) {
            AppState.proxyHost = Proxy.getDefaultHost();
            AppState.proxyPort = Proxy.getDefaultPort();

            String in = info.getExtraInfo().toLowerCase();
            if (in != null) {
                // Names with one of these four prefixes keep the system default host but are
                // forced to port 80, and need a proxy.
                if (in.startsWith("cmwap") || in.startsWith("uniwap") ||
                    in.startsWith("3gwap") || in.startsWith("ctwap")) {
                    AppState.proxyPort = 80;
                    return false;
                }
                // Names with one of these four prefixes are direct and need no proxy, even if a
                // default host is set.
                if (in.startsWith("cmnet") || in.startsWith("uninet") ||
                    in.startsWith("ctnet") || in.startsWith("3gnet")) {
                    return noProxy;
                }
            }

            // For any other name, a non-empty default host means a proxy is used. Either of the
            // two listed hosts gets port 80; any other host keeps the default port. A null or
            // empty host leaves the result true.
            if (AppState.proxyHost != null && AppState.proxyHost.length() > 0) {
                if ("10.0.0.172".equals(AppState.proxyHost.trim())) {
                    AppState.proxyPort = 80;
                    noProxy = false;
                } else if ("10.0.0.200".equals(AppState.proxyHost.trim())) {
                    AppState.proxyPort = 80;
                    noProxy = false;
                } else {
                    noProxy = false;
                }
            }
        }

        return noProxy;
    }

    private static final char toHexChar(final int n) {
        // Maps 0–9 to '0'–'9' and 10–15 to uppercase 'A'–'F'; for example, 11 gives 'B'.
        return (n < 10) ? (char) ('0' + n) : (char) ('A' + (n - 10));
    }

    /**
     * Builds the query string of device parameters.
     */
    private static final void buildUrlParams(
                                             final String metrics[]) {
        // Builds the query in a fixed order: optional env/cen, then ua, uc, cuid, mac, cfrom, from
        // and rid. When the encoder version is not positive, the env part is left out and the
        // string starts with '&'.
        StringBuilder sb = new StringBuilder();
        if (Base64Encoder.getVersion() > 0) {
            sb.append("env=2");
            sb.append("&cen=");
            sb.append("ua_cuid_uc_mac");
        }

        sb.append('&');
        sb.append("ua");
        sb.append('=');
        StringBuilder param = new StringBuilder();
        /* first segment */
        param.append("bd");
        param.append('_');
        param.append(metrics[0]).append('_').append(metrics[1]).append('_').append(metrics[2]).append('_').append(metrics[3]);
        param.append('_');
        param.append(metrics[4]);
        sb.append(Base64Encoder.encodeString(param.toString(), "UTF-8"));

        sb.append('&');
        sb.append("uc");
        sb.append('=');
        param.setLength(0);
        // uc is the SDK level, Android release, engine core version, engine cell version and
        // package versionCode, joined with '_' before encoding.
        param.append(AppState.sdkVersion).append('_').append(metrics[10]).append('_').append(metrics[11]);
        param.append('_');
        param.append(metrics[12]).append('_').append(AppState.versionCode);
        sb.append(Base64Encoder.encodeString(param.toString(), "UTF-8"));

        sb.append('&');
        sb.append("cuid");
        sb.append('=');
        sb.append(Base64Encoder.encodeString(metrics[8], "UTF-8"));

        sb.append('&');
        sb.append("mac");
        sb.append('=');
        sb.append(Base64Encoder.encodeString(metrics[13], "UTF-8"));

        sb.append('&');
        sb.append("cfrom");
        sb.append('=');
        // cfrom, from and rid are added without encoding here: cfrom and from were URL-encoded
        // when read, and rid holds only digits.
        sb.append(metrics[9]);

        sb.append('&');
        sb.append("from");
        sb.append('=');
        sb.append(metrics[6]);

        sb.append('&');
        sb.append("rid");
        sb.append('=');
        sb.append(metrics[7]);

        AppState.urlParams = sb.toString();
    }

    private static final String generateDeviceId() {
        // The id is kept in the settings bytes: byte 8 marks that it exists, and bytes 9 to 18
        // hold its 10 characters.
        byte[] dest = new byte[10];
        int i, j, k;

        k = 8;
        int count = AppState.settings.getByte(k);
        if (count == 0) {
            long now = System.currentTimeMillis();
            // The current time in uppercase hex. If it has fewer than 7 characters, random digits
            // are appended; OR-ing '0' with a value 0–9 gives '0'–'9'.
            String number = Long.toHexString(now).toUpperCase();
            int len = number.length();
            if (len < 7) {
                Random rand = new Random();
                while (len < 7) {
                    number += (char)('0' | rand.nextInt(10));
                    ++len;
                }
            }

            byte ret = 0;
            j = len - 1;
            k = 2;
            // Interleaves characters read back from the end with characters read forward from
            // index 2. For "123456789AB" this gives B,3,A,4,9,5,8,6,7,7.
            for (i = 0; i < 5; ++i) {
                dest[ret] = (byte) number.charAt(j--);
                dest[ret + 1] = (byte) number.charAt(k++);
                ret += 2;
            }

            // The marker is written first, and ++k below then writes the characters to indexes 9
            // through 18.
            AppState.settings.setByte(8, 1);
            k = 8;
            for (i = 0; i < 10; ++i) {
                // Keeping the low 3 bits and OR-ing with '0' turns any non-digit into '0'–'7'; in
                // the example above 'B' becomes '2' and 'A' becomes '1', giving "2314958677".
                if (dest[i] < '0' || dest[i] > '9') { // map non-digit characters to digits
                    dest[i] &= 0x07;
                    dest[i] |= '0';
                }
                AppState.settings.setByte(++k, dest[i]);
            }
        } else {
            // Later calls read back the stored characters, so the id stays the same for as long as
            // the settings last.
            k = 9;
            for (i = 0; i < 10; ++i) {
                dest[i] = AppState.settings.getByte(k++);
            }
        }

        return new String(dest);
    }

    public static final boolean isTablet() {
        return !AppState.scaleOverride && AppState.scale >= 1.5;
    }

    /**
     * Produces 32 uppercase hex characters from the 16-byte digest, high nibble first. A byte
     * below 16 gets a leading '0' (0x0A gives "0A", 0xF3 gives "F3"). Any exception, including a
     * missing MD5 algorithm, returns null.
     */
    public static final char[] md5Hex(byte[] source) {
        char[] hexString = null;
        try {
            int j = 0;
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(source);
            byte[] digestString = digest.digest();
            int length = digestString.length;
            hexString = new char[length << 1];
            for (int i = 0; j < length * 2; ++i) {
                int n = digestString[i] & 0xFF;
                if (n < 16) {
                    hexString[j++] = '0';
                    hexString[j++] = toHexChar(n);
                } else {
                    hexString[j++] = toHexChar(n >> 4);
                    hexString[j++] = toHexChar(n & 15);
                }
            }
        } catch (Exception e) {
            hexString = null;
        }

        return hexString;
    }

    /**
     * A step table of scale factors by pixel size, with separate thresholds for the portrait and
     * landscape side; anything past the last step gets 4.0. For example, portrait 720 gives 2.25
     * and landscape 1280 gives 2.5.
     */
    public static final float densityFor(int dimension, boolean portrait) {
        if (portrait) {
            if (dimension <= 240)
                return 0.75f;
            if (dimension < 360)
                return 1.0f;
            if (dimension < 480)
                return 1.2f;
            if (dimension < 600)
                return 1.5f;
            if (dimension < 720)
                return 2.0f;
            if (dimension < 800)
                return 2.25f;
            if (dimension < 960)
                return 2.5f;
            if (dimension < 1080)
                return 3.0f;
            if (dimension < 1152)
                return 3.3f;
            if (dimension < 1280)
                return 3.6f;
        } else {
            if (dimension <= 430)
                return 0.75f;
            if (dimension <= 480)
                return 1.0f;
            if (dimension <= 640)
                return 1.25f;
            if (dimension < 960)
                return 1.5f;
            if (dimension <= 1024)
                return 2.0f;
            if (dimension <= 1280)
                return 2.5f;
            if (dimension < 1600)
                return 3.0f;
            if (dimension < 1920)
                return 3.5f;
        }

        return 4.0f;
    }

    public static final void initAppInfo(Context ctx) {
        PackageInfo info = null;
        try {
            info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            AppState.versionCode = info.versionCode;
            AppState.versionName = info.versionName;
            AppState.appTitle = ctx.getString(R.string.app_name);
            int index = AppState.versionName.indexOf('.', 3);
            if (index > 0) {
                AppState.appTitle += (" " + AppState.versionName.substring(0, index));
            }
        } catch (Exception e) {
        }
        // The settings store is created if it is missing, and the upgrade step runs even when the
        // package lookup above failed.
        if (AppState.settings == null)
            AppState.settings = new SettingsStore(false);
        AppState.settings.upgradeFromVersion(AppState.versionName, ctx);
    }

    public static final void initRequestHeaders(Context ctx) {
        // The client and the manifest "platcode" meta-data are fetched only once and then reused.
        if (AppState.client == null) {
            AppState.client = ClientHelper.create(ctx);
        }
        if (AppState.platCode == null) {
            try {
                ApplicationInfo appInfo =
                    ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(),
                                                              PackageManager.GET_META_DATA);
                AppState.platCode = appInfo.metaData.getString("platcode");
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        // Slots: 0/1 screen size, 2 model, 3 version, 4 platcode, 5 reversed device id, 6 from, 7
        // rid, 8 device key, 9 cfrom, 10 Android release, 11/12 engine versions, 13 MAC hash.
        String metrics[] = new String[14];
        metrics[0] = String.valueOf(AppState.screenWidth);
        metrics[1] = String.valueOf(AppState.screenHeight);
        metrics[4] = AppState.platCode;
        // Spaces, underscores and slashes become '-' so the model cannot break the '_'-separated
        // ua field.
        metrics[2] = Build.MODEL + '-' + Build.DEVICE;
        metrics[2] = metrics[2].replace(' ', '-');
        metrics[2] = metrics[2].replace('_', '-');
        metrics[2] = metrics[2].replace('/', '-');

        // The version is cut at its first space and its dots become dashes: "5.1.2 beta" becomes
        // "5-1-2".
        int n = AppState.versionName.indexOf(' ');
        if (n < 0)
            n = AppState.versionName.length();
        metrics[3] = AppState.versionName.substring(0, n);
        metrics[3] = metrics[3].replace('.', '-');

        metrics[5] = getDeviceId(ctx);
        if (metrics[5] != null) {
            n = metrics[5].length();
            StringBuilder sb = new StringBuilder();
            // The id is reversed character by character ("12345" becomes "54321"); it goes only
            // into deviceParams, not into the URL.
            while (--n >= 0) {
                sb.append(metrics[5].charAt(n));
            }
            metrics[5] = sb.toString();
        }

        metrics[7] = generateDeviceId();
        // A from file in the data directory takes priority over the one bundled in the assets; the
        // text is trimmed, then URL-encoded.
        byte[] vendor = AssetFiles.readFileBytes(AppState.dataPath + ResourceCache.dirs[48], false);
        if (vendor == null) {
            vendor = AssetFiles.readAssetBytes(ctx, ResourceCache.dirs[48]);
        }

        if (vendor != null) {
            metrics[6] = new String(vendor).trim();
            metrics[6] = URLEncoder.encode(metrics[6]);
        }

        vendor = AssetFiles.readFileBytes(AppState.dataPath + ResourceCache.dirs[28], false);
        // Without its own file, cfrom reuses the already encoded from value.
        if (vendor == null) {
            metrics[9] = metrics[6];
        } else {
            metrics[9] = new String(vendor).trim();
            metrics[9] = URLEncoder.encode(metrics[9]);
        }
        metrics[10] = Build.VERSION.RELEASE.replace('_', '-');
        if (AppState.imeEngine != null) {
            metrics[11] =
                String.valueOf(AppState.imeEngine.PlGetCoreVersion());
            metrics[12] =
                String.valueOf(AppState.imeEngine.PlCellGetSysVER());
        } else {
            metrics[11] = String.valueOf(0);
            metrics[12] = String.valueOf(0);
        }
        // The MAC address is sent only as its MD5 hex; "0" stands in when Wi-Fi or its address is
        // unavailable.
        WifiManager wm = (WifiManager)(ctx.getSystemService(Context.WIFI_SERVICE));
        if (wm != null) {
            WifiInfo wifiInfo = wm.getConnectionInfo();
            if (wifiInfo != null && wifiInfo.getMacAddress() != null)
                metrics[13] = new String(md5String(wifiInfo.getMacAddress()));
            else
                metrics[13] = "0";
        } else {
            metrics[13] = "0";
        }

        deviceParams = new String[4];
        deviceParams[0] = metrics[9];
        deviceParams[1] = metrics[5];
        deviceParams[2] = metrics[7];
        if (metrics[2].length() > 10)
            deviceParams[3] = metrics[2].substring(0, 10);
        else
            deviceParams[3] = metrics[2];

        // Encoding happens after deviceParams[3] was copied, so deviceParams keeps the raw model
        // text while the URL gets the encoded one.
        metrics[2] = URLEncoder.encode(metrics[2]);
        metrics[8] = DeviceInfo.getDeviceKey(ctx);
        metrics[8] = URLEncoder.encode(metrics[8]);
        buildUrlParams(metrics);
    }

    public static final void initDirectories(Context ctx) {
        // Both paths end with '/' so that file names can be appended directly.
        AppState.dataPath = ctx.getFilesDir().getPath() + '/';
        AppState.cacheDir = ctx.getCacheDir().getPath() + '/';

        try {
            File f = new File(ResourceCache.dirs[7]);
            boolean ret = f.exists();
            // sdcardReady depends only on whether dirs[7] exists or can be created; failing to
            // create the subdirectories below does not clear it, while any exception does.
            if (!ret) {
                ret = f.mkdir();
            }

            if (ret) {
                f = new File(ResourceCache.dirs[8]);
                if (!f.exists()) {
                    f.mkdir();
                }
                f = new File(ResourceCache.dirs[8] + ResourceCache.dirs[25]);
                if (!f.exists())
                    f.mkdir();

                f = new File(ResourceCache.dirs[8] + ResourceCache.dirs[11]);
                if (!f.exists())
                    f.mkdir();

                f = new File(ResourceCache.dirs[8] + ResourceCache.dirs[31]);
                if (!f.exists())
                    f.mkdir();

                AppState.sdcardReady = true;
            } else
                AppState.sdcardReady = false;
        } catch (Exception e) {
            AppState.sdcardReady = false;
        }
    }

    public static final void updateNetworkProxy(Context context) {
        // Only network types 1 and 2 look for a carrier proxy; every other value, zero and
        // negatives included, clears the proxy settings.
        AppState.networkType = getNetworkType(context);
        if (AppState.networkType <= 0 || AppState.networkType >= 3) {
            AppState.proxyHost = null;
            AppState.proxyPort = 0;
        } else {
            ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean noProxy = updateProxy(context, cm.getActiveNetworkInfo());
            // When a proxy is needed, host and port stay as updateProxy set them.
            if (noProxy) {
                AppState.proxyHost = null;
                AppState.proxyPort = 0;
            }
        }
    }

    public static final boolean isSmallScreen(int width, int height) {
        return (width < 150 || height < 150);
    }

    /**
     * Returns the telephony device id, or a generated id when none is usable.
     *
     * @return String
     */
    public static final String getDeviceId(Context ctx) {
        // Reset on each call and set again only when the telephony id has at least two characters.
        AppState.deviceIdFromPhone = false;
        TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
        String id = null;
        if (tm == null) {
            id = generateDeviceId();
        } else {
            id = tm.getDeviceId();
            if (id != null && id.length() >= 2) {
                int len = id.length();
                char old = id.charAt(0);
                int i;
                // Stops at the first character that differs from the first; reaching the end means
                // the id is one repeated character (such as "000000") and is replaced by the
                // generated id.
                for (i = 1; i < len; ++i) {
                    if (old != id.charAt(i))
                        break;
                }
                if (i >= len)
                    id = generateDeviceId();
                AppState.deviceIdFromPhone = true;
            } else {
                id = generateDeviceId();
            }
        }
        return id;
    }

    public static final void initPlatformFlag(Context ctx) {
        // 12 is the default code, used when the name is empty, unlisted or fails to load.
        int ret = 12;
        try {
            String name = getNetworkName(ctx);
            if (name != null && name.length() > 0) {
                name = name.toLowerCase();
                if (appList == null)
                    appList = AssetFiles.readAssetStrings(ctx, "ap");

                byte i;
                // A match makes the list index the platform code; the first matching entry wins.
                for (i = 0; i < appList.length; ++i) {
                    if (name.equals(appList[i])) {
                        ret = i;
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }
        // The flag is true only for codes 1, 4, 8 and 9.
        AppState.platformFlag = (ret == 1 || ret == 4 || ret == 8 || ret == 9);
        AppState.platformCode = (byte) ret;
    }
}
