/*
 * Exchanges notification and update state with a server as JSON, keeping per-name bookkeeping in
 * four static maps that persist as comma-separated text files. init must run first: it loads the
 * string table whose entries serve as JSON keys and fills the maps from disk, and buildReport and
 * parseNotifications read both without null checks. buildReport gathers client, engine and stored
 * version data into one JSON string. parseNotifications checks the reply's error code, applies
 * global settings (including a hex-encoded flag block), merges namespace times, turns the reply's
 * object entries, update object and arrays into NotiItem objects, then rewrites every file.
 * recordItem is the common sink for parsed items; it advances the stored version, time and count
 * for each name and starts downloads for types 9 and 10.
 */
package com.baidu.input.noti;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.baidu.SaveFileTask;
import com.baidu.UpdateRequest;
import com.baidu.VersionTask;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.AssetFiles;
import com.baidu.input.pub.CellInfo;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input.pub.SystemInfo;
import com.baidu.input_baidutv.ImeUpdateActivity;
import com.baidu.util.Base64Encoder;
import com.baidu.util.account.AccountSession;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so the maps and settings below are shared by every caller in the
 * process.
 */
public final class NotiParser {
    /**
     * Name to highest version seen (Integer); read from and written to msgVer.txt, and defaults to
     * 0 for absent names wherever it is read.
     */
    private static Map versions = null;
    /**
     * Name to time in seconds (Long); recordItem stores item.timestamp / 1000 and multiplies by
     * 1000 again before comparing.
     */
    private static Map times = null;
    /**
     * Name to how many times the stored highest version has been received; a newer version resets
     * the count to 1.
     */
    private static Map records = null;
    /**
     * Name to Long timestamp, sent under keyTable[70] when requested and persisted to the "ns"
     * file under AppState.dataPath.
     */
    private static Map namespaceTimes = null;
    /**
     * Strings read from the "notiparse" asset table; each index is used as a JSON key, so the
     * table's order must match the server format.
     */
    private static String[] keyTable = null;
    /**
     * Set before the files are read, so loadState runs at most once until reset clears it, even if
     * reading fails.
     */
    private static boolean loaded = false;
    /**
     * Milliseconds, taken from the reply's seconds value; fillItem copies it into each parsed
     * item.
     */
    private static long serverTime = 0;
    public static int interval = 0;
    /**
     * Set by readErrorCode or on a JSON failure and never cleared on success, so it can hold a
     * message from an earlier call.
     */
    public static String errorMessage = null;

    /**
     * The table is loaded only when null, and loadState does nothing after its first run, so
     * repeated calls cost little.
     */
    public static void init(Context context) {
        if (keyTable == null)
            keyTable = AssetFiles.readAssetTable(context, "notiparse");
        loadState();
    }

    /**
     * Any exception, including the NullPointerException thrown when init has not run, is swallowed
     * and makes the method return null.
     */
    public static String buildReport(boolean withNamespaces) {
        try {
            JSONObject report = new JSONObject();
            report.put(keyTable[37], AppState.clientId);
            report.put(keyTable[38], Base64Encoder.encodeString(Build.MODEL, "UTF-8"));
            // Dimensions are truncated to int before joining, so a 1920.0 by 1080.0 screen becomes
            // "1920x1080" before Base64 encoding.
            report.put(keyTable[39], Base64Encoder.encodeString("" + (int) AppState.screenWidth + "x" + (int) AppState.screenHeight, "UTF-8"));
            report.put(keyTable[40], AccountSession.readField((byte) 0));
            report.put(keyTable[53], Base64Encoder.encodeString(Build.MANUFACTURER, "UTF-8"));
            report.put(keyTable[55], Base64Encoder.encodeString(SystemInfo.deviceParams[1], "UTF-8"));
            report.put(keyTable[57], Base64Encoder.encodeString("0", "UTF-8"));
            report.put(keyTable[60], SystemInfo.deviceParams[0]);
            // Joins the key names of the five Base64-encoded fields with '|', so the value names
            // which fields the receiver must decode.
            report.put(keyTable[56], keyTable[38] + "|" + keyTable[39] + "|" + keyTable[53] + "|" + keyTable[55] + "|" + keyTable[57]);
            JSONObject namespaceObject;
            // Namespace times are sent only on request; each value is the Long stored by
            // loadNamespaces or loadNamespaceTimes.
            if (withNamespaces) {
                namespaceObject = new JSONObject();
                Set entrySet = namespaceTimes.entrySet();
                Iterator iterator = entrySet.iterator();
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    namespaceObject.put((String) entry.getKey(), entry.getValue());
                }
                report.put(keyTable[70], namespaceObject);
            }
            JSONObject updateObject = new JSONObject();
            int updateVersion = 0;
            // Each lookup falls back to 0 when the name has never been recorded, so a fresh
            // install reports version, time and count as zero.
            if (versions.containsKey(keyTable[30]))
                updateVersion = ((Integer) versions.get(keyTable[30])).intValue();
            long lastUpdateTime = 0L;
            if (times.containsKey(keyTable[30]))
                lastUpdateTime = ((Long) times.get(keyTable[30])).longValue();
            int updateRecord = 0;
            if (records.containsKey(keyTable[30]))
                updateRecord = ((Integer) records.get(keyTable[30])).intValue();
            // Dots in the version name become dashes, so "1.2.3" is sent as "1-2-3".
            updateObject.put(keyTable[41], AppState.versionName.replace('.', '-'));
            updateObject.put(keyTable[45], SystemInfo.deviceParams[0]);
            updateObject.put(keyTable[42], updateVersion);
            updateObject.put(keyTable[43], lastUpdateTime);
            updateObject.put(keyTable[44], updateRecord);
            updateObject.put(keyTable[58], "apk");
            updateObject.put(keyTable[59], 3);
            if (AppState.packageName != null)
                updateObject.put(keyTable[62], AppState.packageName);
            // Setting 44 is sent only when its absolute value is at least 1000, since smaller
            // values divide to zero.
            if (AppState.settings.getLong((short) 44) / 1000L != 0L)
                updateObject.put(keyTable[63], AppState.settings.getLong((short) 44));
            report.put(keyTable[30], updateObject);
            JSONObject cellsObject = new JSONObject();
            cellsObject.put("pcver", 0);
            // Every slot gets a CellInfo before the engine call, which fills the objects already
            // in the array.
            int cellCount = AppState.imeEngine.PlCellCount();
            CellInfo[] cells = new CellInfo[cellCount];
            int n = 0;
            while (n < cellCount) {
                CellInfo cell = new CellInfo();
                cells[n] = cell;
                n++;
            }
            // The engine is locked while it fills the cells; the count it returns, not
            // PlCellCount, bounds the loop below.
            synchronized (AppState.imeEngine) {
                cellCount = AppState.imeEngine.PlCellGetinfo(cells);
            }
            int index = 0;
            while (index < cellCount) {
                JSONObject cellObject = new JSONObject();
                int guid = cells[index].server_guid;
                int innerVer = cells[index].inner_ver;
                int cellVersion = 0;
                long cellTime = 0L;
                int cellRecord = 0;
                // Cell entries are keyed "w" plus the server guid, so guid 5 becomes "w5"; the
                // same key reads the stored version, time and count.
                String cellKey = "w" + guid;
                if (versions.containsKey(cellKey))
                    cellVersion = ((Integer) versions.get(cellKey)).intValue();
                if (times.containsKey(cellKey))
                    cellTime = ((Long) times.get(cellKey)).longValue();
                if (records.containsKey(cellKey))
                    cellRecord = ((Integer) records.get(cellKey)).intValue();
                cellObject.put(keyTable[41], innerVer);
                cellObject.put(keyTable[42], cellVersion);
                cellObject.put(keyTable[43], cellTime);
                cellObject.put(keyTable[44], cellRecord);
                cellsObject.put(cellKey, cellObject);
                index++;
            }
            JSONObject sysObject = new JSONObject();
            int sysVer = AppState.imeEngine.PlCellGetSysVER();
            int coreVer = AppState.imeEngine.PlCellGetVer(1);
            int sysVersion = 0;
            long sysTime = 0L;
            int sysRecord = 0;
            // The system entry's flags are 2, or 3 when ImeSettings.autoUp is on.
            int sysFlags = 2;
            String sysKey = "w" + sysVer;
            if (versions.containsKey(sysKey))
                sysVersion = ((Integer) versions.get(sysKey)).intValue();
            sysTime = 0L;
            if (times.containsKey(sysKey))
                sysTime = ((Long) times.get(sysKey)).longValue();
            sysRecord = 0;
            if (records.containsKey(sysKey))
                sysRecord = ((Integer) records.get(sysKey)).intValue();
            if (ImeSettings.autoUp)
                sysFlags++;
            sysObject.put(keyTable[41], coreVer);
            sysObject.put(keyTable[42], sysVersion);
            sysObject.put(keyTable[43], sysTime);
            sysObject.put(keyTable[44], sysRecord);
            sysObject.put(keyTable[61], sysFlags);
            cellsObject.put(sysKey, sysObject);
            long now = System.currentTimeMillis();
            long lastCheck = AppState.settings.getLong((short) 1840);
            // upFreq counts days, so 7 gives 604800000 ms; a zero or negative value makes the
            // interval non-positive and the base entry is never sent.
            long checkInterval = 86400000L * ImeSettings.upFreq;
            // Setting 1840 holds the last check time in milliseconds; the base entry appears only
            // once a full interval has passed since then.
            if ((checkInterval > 0L) && (now - lastCheck >= checkInterval)) {
                JSONObject baseObject = new JSONObject();
                int baseVer = AppState.imeEngine.PlCellGetVer(0);
                int baseVersion = 0;
                long baseTime = 0L;
                int baseRecord = 0;
                // Yields "w1000", the name typeOf maps to type 10 when it arrives back as an
                // object entry.
                String baseKey = "w" + 1000;
                if (versions.containsKey(baseKey))
                    baseVersion = ((Integer) versions.get(baseKey)).intValue();
                baseTime = 0L;
                if (times.containsKey(baseKey))
                    baseTime = ((Long) times.get(baseKey)).longValue();
                baseRecord = 0;
                if (records.containsKey(baseKey))
                    baseRecord = ((Integer) records.get(baseKey)).intValue();
                baseObject.put(keyTable[41], baseVer);
                baseObject.put(keyTable[42], baseVersion);
                baseObject.put(keyTable[43], baseTime);
                baseObject.put(keyTable[44], baseRecord);
                cellsObject.put(baseKey, baseObject);
            }
            JSONObject gramObject = new JSONObject();
            int gramVer = AppState.imeEngine.PlGetGramVersion();
            int gramSetting = (int) AppState.settings.getLong((short) 60);
            int gramVersion = 0;
            long gramTime = 0L;
            int gramRecord = 0;
            // The fixed name "wdu" is kept apart from cell guids; as an object entry its "du"
            // suffix makes typeOf return 11.
            if (versions.containsKey("wdu"))
                gramVersion = ((Integer) versions.get("wdu")).intValue();
            gramTime = 0L;
            if (times.containsKey("wdu"))
                gramTime = ((Long) times.get("wdu")).longValue();
            gramRecord = 0;
            if (records.containsKey("wdu"))
                gramRecord = ((Integer) records.get("wdu")).intValue();
            gramObject.put(keyTable[41], gramVer);
            gramObject.put(keyTable[46], gramSetting);
            gramObject.put(keyTable[42], gramVersion);
            gramObject.put(keyTable[43], gramTime);
            gramObject.put(keyTable[44], gramRecord);
            gramObject.put(keyTable[66], 1);
            cellsObject.put("wdu", gramObject);
            report.put(keyTable[29], cellsObject);
            // The six list versions stored under keyTable[31] to keyTable[36] are reported under
            // keyTable[47] to keyTable[52], each 0 when absent.
            int cellListVersion = 0;
            if (versions.containsKey(keyTable[31]))
                cellListVersion = ((Integer) versions.get(keyTable[31])).intValue();
            report.put(keyTable[47], cellListVersion);
            int packListVersion = 0;
            if (versions.containsKey(keyTable[32]))
                packListVersion = ((Integer) versions.get(keyTable[32])).intValue();
            report.put(keyTable[48], packListVersion);
            int resourceListVersion = 0;
            if (versions.containsKey(keyTable[33]))
                resourceListVersion = ((Integer) versions.get(keyTable[33])).intValue();
            report.put(keyTable[49], resourceListVersion);
            int type32Version = 0;
            if (versions.containsKey(keyTable[34]))
                type32Version = ((Integer) versions.get(keyTable[34])).intValue();
            report.put(keyTable[50], type32Version);
            int type33Version = 0;
            if (versions.containsKey(keyTable[35]))
                type33Version = ((Integer) versions.get(keyTable[35])).intValue();
            report.put(keyTable[51], type33Version);
            int type48Version = 0;
            if (versions.containsKey(keyTable[36]))
                type48Version = ((Integer) versions.get(keyTable[36])).intValue();
            report.put(keyTable[52], type48Version);
            return report.toString();
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Decodes a hex string into bytes and, if the length fields agree, copies header bits and
     * trailing byte pairs into numbered settings. Layout: 4-byte little-endian length of the rest,
     * 2-byte little-endian header size, header bytes starting at 6, two single bytes, a
     * length-prefixed block to skip, then up to five optional byte pairs. Any check that fails
     * returns before the remaining settings are written.
     */
    private static void applyHexConfig(String hexString) {
        // An empty or odd-length string cannot hold whole bytes, so nothing is applied.
        if ((hexString == null) || (hexString.length() == 0) || (hexString.length() % 2 != 0))
            return;
        byte[] bytes = new byte[hexString.length() / 2];
        String lower = hexString.toLowerCase();
        for (int i = 0; i < lower.length(); i++) {
            // Digits map to 0 to 9 directly; 'a' is 49 past '0', minus 39 gives 10, so "c" gives
            // 12. Any other character lands outside 0 to 15 and aborts the decode.
            int j = (char) (lower.charAt(i) - '0');
            if (j > 9)
                j = (char) (j - 39);
            if ((j < 0) || (j > 15))
                return;
            // Each byte takes two characters, high nibble first: for "1f" the first pass stores 1,
            // the second shifts it to 0x10 and adds 15, giving 0x1F.
            bytes[i / 2] = (byte) (bytes[i / 2] << 4);
            bytes[i / 2] = (byte) (j + bytes[(i / 2)]);
        }
        // Six bytes are the minimum to hold the length field and the header size.
        if (bytes.length < 6)
            return;
        // The first four bytes must equal the count of bytes after them; a 10-byte array needs
        // "06000000" as its first eight characters.
        if (((0xFF & bytes[0]) | (0xFF & bytes[1]) << 8 | (0xFF & bytes[2]) << 16 | (0xFF & bytes[3]) << 24) + 4 != bytes.length)
            return;
        int value;
        int offset;
        // A header size below 2 cannot hold both flag bytes, so no setting is touched and nothing
        // is saved.
        int headerSize = (0xFF & bytes[4]) | (0xFF & bytes[5]) << 8;
        if (headerSize >= 2) {
            // The header plus the length field, size field and two following bytes must fit; for
            // header size 2 the array needs at least 10 bytes.
            if (headerSize + 8 > bytes.length)
                return;
            // Each setting receives the masked value itself (for example 0x80 or 0), not a 0 or 1.
            value = 0x80 & bytes[6];
            AppState.settings.setByte(1810, value);
            value = 0x40 & bytes[6];
            AppState.settings.setByte(1811, value);
            value = 0x10 & bytes[6];
            AppState.settings.setByte(1813, value);
            value = 0x8 & bytes[6];
            AppState.settings.setByte(1814, value);
            value = 0x4 & bytes[6];
            AppState.settings.setByte(1815, value);
            value = 0x1 & bytes[6];
            AppState.settings.setByte(1817, value);
            value = 0x80 & bytes[7];
            AppState.settings.setByte(1818, value);
            value = 0x40 & bytes[7];
            AppState.settings.setByte(1819, value);
            value = 0x20 & bytes[7];
            AppState.settings.setByte(1820, value);
            value = 0x10 & bytes[7];
            AppState.settings.setByte(1821, value);
            value = 0x8 & bytes[7];
            AppState.settings.setByte(1822, value);
            value = 0x4 & bytes[7];
            AppState.settings.setByte(1823, value);
            value = 0x2 & bytes[7];
            AppState.settings.setByte(1824, value);
            // The header starts at byte 6, so the two bytes right after it sit at headerSize + 6;
            // header size 2 puts them at bytes 8 and 9, which the earlier size check keeps in
            // range.
            offset = headerSize + 6;
            value = bytes[offset];
            AppState.settings.setByte(1808, value);
            value = bytes[offset + 1];
            AppState.settings.setByte(1809, value);
            offset += 2;
            // The skip needs its own 2-byte length; if it is missing, the method returns before
            // the save below, and the settings set above are not saved here.
            if (offset + 2 > bytes.length)
                return;
            // skip a length-prefixed block
            offset = offset + 2 + ((0xFF & bytes[offset]) | (0xFF & bytes[offset + 1]) << 8);
            // After the skip, offset points past the block: from offset 10 with length bytes 03 00
            // it moves to 15. Each following pair is written only when both of its bytes are
            // inside the array, so a short tail leaves the later settings unchanged.
            if (offset + 2 <= bytes.length) {
                value = bytes[(offset + 0)];
                AppState.settings.setByte(1806, value);
                value = bytes[(offset + 1)];
                AppState.settings.setByte(1807, value);
            }
            if (offset + 4 <= bytes.length) {
                value = bytes[(offset + 2)];
                AppState.settings.setByte(1892, value);
                value = bytes[(offset + 3)];
                AppState.settings.setByte(1893, value);
            }
            if (offset + 6 <= bytes.length) {
                value = bytes[(offset + 4)];
                AppState.settings.setByte(1894, value);
                value = bytes[(offset + 5)];
                AppState.settings.setByte(1895, value);
            }
            if (offset + 8 <= bytes.length) {
                value = bytes[(offset + 6)];
                AppState.settings.setByte(1896, value);
                value = bytes[(offset + 7)];
                AppState.settings.setByte(1897, value);
            }
            if (offset + 10 <= bytes.length) {
                value = bytes[(offset + 8)];
                AppState.settings.setByte(1926, value);
                value = bytes[(offset + 9)];
                AppState.settings.setByte(1927, value);
            }
            offset += 12;
            if (offset <= bytes.length) {
                // bytes past this point are not read
            }
            // Reached only when the length-prefix check passed; the argument false is passed
            // straight to the settings store.
            AppState.settings.save(false);
        }
    }

    /**
     * Maps a name to a numeric type code: names under the keyTable[29] prefix are sorted by their
     * suffix, and exact matches of keyTable[30] to keyTable[36] give 16 to 19, 32, 33 and 48.
     * Anything else, including null, yields 0.
     */
    private static int typeOf(String name) {
        int i = 0;
        if (name != null) {
            if (name.startsWith(keyTable[29])) {
                // The suffix starts two characters past the first '.', skipping the character
                // after it; with a dot-free prefix, an entry named "w1000" gives "1000".
                String suffix = name.substring(name.indexOf(".") + 2);
                if (suffix.equals("pc"))
                    return 8;
                if (suffix.equals("du"))
                    return 11;
                // An unparsable suffix leaves number at 0, which matches none of the checks below
                // and falls through to the exact-name tests.
                int number = 0;
                try {
                    number = Integer.parseInt(suffix);
                } catch (NumberFormatException e) {
                }
                // Exactly 1000 is type 10, 100000 or more is 12, and 1001 to 99999 is 9; numbers
                // up to 999 fall through.
                if (number == 1000)
                    return 10;
                if (number >= 100000)
                    return 12;
                if (number > 1000)
                    return 9;
            }
            if (name.equals(keyTable[30])) {
                i = 16;
            } else if (name.equals(keyTable[31])) {
                i = 17;
            } else if (name.equals(keyTable[32])) {
                i = 18;
            } else if (name.equals(keyTable[33])) {
                i = 19;
            } else if (name.equals(keyTable[34])) {
                i = 32;
            } else if (name.equals(keyTable[35])) {
                i = 33;
            } else if (name.equals(keyTable[36])) {
                i = 48;
            }
        }
        return i;
    }

    /**
     * Combines version, type and, for type 9 only, the number in the name: "w1234" at type 9,
     * version 3 gives 3 * 2000 + 9 + 1234 = 7243. Only type 9 reads the name, so callers that pass
     * null must not pass type 9.
     */
    private static int makeKey(String name, int type, int version) {
        int i = 0;
        if (type == 9)
            i = Integer.parseInt(name.replace("w", ""));
        return version * 2000 + type + i;
    }

    /**
     * Returns the size of the whole list after parsing, which includes any items it held
     * beforehand; a server error gives the negated code (5 becomes -5), a JSON failure gives -1,
     * and a null argument gives 0.
     */
    public static int parseNotifications(String str, List list) {
        int i = 0;
        if ((str != null) && (list != null)) {
            try {
                JSONObject json = new JSONObject(str);
                int errorCode = readErrorCode(json);
                // On a server error the reply is not applied and no file is written.
                if (errorCode != 0) {
                    return -errorCode;
                }
                // Globals run first so serverTime is set before fillItem copies it into the items
                // collected below.
                applyGlobals(json);
                loadNamespaceTimes(json);
                collectEntries(json, list);
                collectUpdate(json, list);
                collectArrays(json, list);
                // Files are rewritten only on this success path; an exception leaves the maps
                // changed in memory but unsaved by this call.
                int j = list.size();
                saveAll();
                return j;
            } catch (Exception e) {
                errorMessage = new String("json format error");
                i = -1;
            }
        }
        return i;
    }

    /**
     * A missing or zero code counts as success; a nonzero code also stores the reply's message, or
     * null when it has none.
     */
    private static int readErrorCode(JSONObject json) {
        int i = 0;
        if (json == null) {
            i = -1;
        } else {
            i = json.optInt(keyTable[68]);
            if (i == 0) {
                return i;
            } else {
                errorMessage = json.optString(keyTable[69], null);
            }
        }
        return i;
    }

    /**
     * Copies the common fields and a type-specific payload into the item and returns the value
     * under keyTable[67] (1 when absent); callers add the item to their list only when the result
     * is nonzero.
     */
    private static int fillItem(JSONObject json, NotiItem item) {
        int i = 0;
        if ((json == null) || (item == null)) {
            return i;
        }
        i = json.optInt(keyTable[67], 1);
        item.priority = json.optInt(keyTable[4]);
        item.level = json.optInt(keyTable[10]);
        item.maxCount = json.optInt(keyTable[9]);
        // Every item parsed in one reply shares the reply's server time; a reply without one
        // reuses the previous value.
        item.timestamp = serverTime;
        // The reply gives expiry in seconds, stored here in milliseconds.
        item.expireTime = (1000 * json.optLong(keyTable[3]));
        item.group = json.optString(keyTable[8], null);
        item.text = json.optString(keyTable[1], null);
        item.title = json.optString(keyTable[2], null);
        item.filePath = json.optString(keyTable[5], null);
        item.htmlContent = json.optString(keyTable[6], null);
        item.url = json.optString(keyTable[11], null);
        item.extra = json.optString(keyTable[7], null);
        // With Android's org.json, putting a null value removes the key, so missing strings are
        // left out of the payload.
        JSONObject payload = new JSONObject();
        // Type 10 carries two numbers and a word list that handleType10 reads back, type 16 comes
        // from collectUpdate, and types 17 to 19 from collectArrays; other types get no payload.
        switch (item.type) {
            case 10:
                try {
                    int first = json.optInt(keyTable[64]);
                    payload.put(NotiItem.keys[18], first);
                    int second = json.optInt(keyTable[65]);
                    payload.put(NotiItem.keys[19], second);
                    String third = json.optString(keyTable[26], null);
                    payload.put(NotiItem.keys[17], third);
                } catch (JSONException e) {
                }
                break;
            case 16:
                try {
                    String first = json.optString(keyTable[17], null);
                    payload.put(NotiItem.keys[26], first);
                    String second = json.optString(keyTable[19], null);
                    payload.put(NotiItem.keys[27], second);
                    String third = json.optString(keyTable[20], null);
                    payload.put(NotiItem.keys[25], third);
                } catch (JSONException e) {
                }
                break;
            case 17:
                try {
                    int first = json.optInt(keyTable[27], 0);
                    payload.put(NotiItem.keys[20], first);
                    String second = json.optString(keyTable[28], null);
                    payload.put(NotiItem.keys[21], second);
                } catch (JSONException e) {
                }
                break;
            case 18:
                try {
                    String first = json.optString(keyTable[21], null);
                    payload.put(NotiItem.keys[22], first);
                    String second = json.optString(keyTable[23], null);
                    payload.put(NotiItem.keys[23], second);
                    String third = json.optString(keyTable[24], null);
                    payload.put(NotiItem.keys[24], third);
                    String fourth = json.optString(keyTable[25], null);
                    payload.put(NotiItem.keys[25], fourth);
                } catch (JSONException e) {
                }
                break;
            case 19:
                try {
                    String first = json.optString(keyTable[22], null);
                    payload.put(NotiItem.keys[22], first);
                    String second = json.optString(keyTable[23], null);
                    payload.put(NotiItem.keys[23], second);
                    String third = json.optString(keyTable[24], null);
                    payload.put(NotiItem.keys[24], third);
                    String fourth = json.optString(keyTable[25], null);
                    payload.put(NotiItem.keys[25], fourth);
                } catch (JSONException e) {
                }
                break;
        }
        // An empty payload leaves jsonPayload as it was rather than storing "{}".
        if (payload.length() != 0)
            item.jsonPayload = payload.toString();
        return i;
    }

    /**
     * Turns each child object under keyTable[29] into an item; returns how many were added to the
     * list.
     */
    private static int collectEntries(JSONObject json, List list) {
        int i = 0;
        if ((json == null) || (list == null))
            return i;
        // A reply without this object, or with children that are not objects, adds nothing.
        JSONObject entries = json.optJSONObject(keyTable[29]);
        if (entries != null) {
            JSONArray names = entries.names();
            for (int j = 0; (names != null) && (j < names.length()); j++) {
                String name = names.optString(j, null);
                JSONObject entry = entries.optJSONObject(name);
                if (entry == null)
                    continue;
                NotiItem item = new NotiItem();
                item.name = name;
                // The child name is prefixed as typeOf expects, so "wdu" becomes type 11 and
                // "w1000" type 10.
                item.type = typeOf(keyTable[29] + "." + item.name);
                // Type 12 entries are dropped without being recorded when markEnabled returns
                // true, which also sets flag 1882.
                if ((item.type == 12) && (markEnabled()))
                    continue;
                item.version = entry.optInt(keyTable[16]);
                item.key = makeKey(item.name, item.type, item.version);
                if (fillItem(entry, item) != 0) {
                    list.add(item);
                    i++;
                }
                // Items are recorded whether or not fillItem allowed them into the list, so
                // versions and counts still advance.
                recordItem(item);
                if (item.type == 11)
                    saveNotification(item);
            }
        }
        return i;
    }

    /**
     * Clears the version, time and count maps, the key table and the loaded flag so the next init
     * reloads from disk; namespaceTimes is kept, so a later load merges the file into the existing
     * map.
     */
    public static void reset() {
        versions = null;
        times = null;
        records = null;
        keyTable = null;
        errorMessage = null;
        loaded = false;
        System.gc();
    }

    /**
     * Builds a path from fixed ResourceCache directory and extension entries; null or empty names
     * give false without touching the file system.
     */
    private static boolean isPackExists(String str) {
        boolean flag = false;
        if (!((str == null) || (str.equals("")))) {
            // The name sits between the directory parts and the extension, so only an exact
            // file-name match counts.
            String str2 = ResourceCache.dirs[8] + ResourceCache.dirs[25] + str + ResourceCache.exts[1];
            flag = new File(str2).exists();
        }
        return flag;
    }

    /**
     * Same as isPackExists but with the resource directory and extension entries.
     */
    private static boolean isResourceExists(String str) {
        boolean flag = false;
        if (!((str == null) || (str.equals("")))) {
            String str2 = ResourceCache.dirs[8] + ResourceCache.dirs[31] + str + ResourceCache.exts[11];
            flag = new File(str2).exists();
        }
        return flag;
    }

    /**
     * Reads the word list and both numbers back from the type 10 payload and starts a version
     * request; any failure, including a missing payload, is swallowed.
     */
    private static void handleType10(String payload) {
        try {
            JSONObject object = new JSONObject(payload);
            if (object != null) {
                String words = object.optString(NotiItem.keys[17]);
                int secondValue = object.optInt(NotiItem.keys[19]);
                int firstValue = object.optInt(NotiItem.keys[18]);
                // The value under keys[19] is passed before the one under keys[18].
                UpdateRequest.buildWordsText(new JSONArray(words), secondValue, firstValue);
                new VersionTask(new NotiDownloadCallback()).connect();
            }
        } catch (JSONException e) {
        } catch (Exception e) {
        }
    }

    /**
     * The item's extra text is used as the download address; null or empty skips the download.
     */
    private static void handleType9(String url) {
        if ((url != null) && (url.length() > 0)) {
            SaveFileTask task = new SaveFileTask(new NotiDownloadCallbackAlt(), url);
            task.connect();
        }
    }

    /**
     * Builds one item from the object under keyTable[30]; the count returned stays 0 because this
     * item never goes into the list.
     */
    private static int collectUpdate(JSONObject json, List list) {
        int i = 0;
        if ((json != null) && (list != null)) {
            String name = keyTable[30];
            JSONObject update = json.optJSONObject(name);
            if (update != null) {
                NotiItem item = new NotiItem();
                item.name = name;
                item.version = update.optInt(keyTable[18]);
                // typeOf gives 16 for this exact name, so makeKey ignores the null name.
                item.type = typeOf(item.name);
                item.key = makeKey(null, item.type, item.version);
                // When fillItem returns nonzero, the update screen is opened from the service
                // instead of listing the item.
                if (fillItem(update, item) != 0) {
                    Intent intent = new Intent();
                    intent.putExtra("type", (byte) 7);
                    intent.putExtra("auto", true);
                    // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK, which Android requires when
                    // starting an activity from a context that is not an activity.
                    intent.setFlags(268435456);
                    intent.setClass(AppState.imeService, ImeUpdateActivity.class);
                    AppState.imeService.startActivity(intent);
                }
                // Recording happens even when the screen is not opened, so the update's version
                // and count still advance.
                recordItem(item);
            }
        }
        return i;
    }

    /**
     * Applies reply-wide values: the notice count, the hex flag block, the server time and the
     * interval.
     */
    private static void applyGlobals(JSONObject json) {
        if (json != null) {
            int i = json.optInt(keyTable[15]);
            // A positive count is stored in setting 20 and marks a notice as pending; zero, a
            // negative value or an absent key stores 0 and leaves the pending flag as it was.
            if (i > 0) {
                AppState.settings.setShort(20, i);
                AppState.noticePending = true;
            } else {
                AppState.settings.setShort(20, 0);
            }
            // optString returns "" when the key is absent, which applyHexConfig rejects before
            // changing anything.
            String str = json.optString(keyTable[12]);
            applyHexConfig(str);
            // Seconds from the reply become milliseconds; when the key is absent, the previous
            // server time is kept.
            if (json.has(keyTable[14]))
                serverTime = (1000L * json.optLong(keyTable[14]));
            // The current interval is the fallback, so a value that cannot be read as a number
            // leaves it unchanged.
            if (json.has(keyTable[13]))
                interval = json.optInt(keyTable[13], interval);
        }
    }

    /**
     * Asks the engine for its installed cells, as buildReport does, and reports whether any has
     * this server guid; a guid of 0 or less is never matched.
     */
    private static boolean hasCellGuid(int guid) {
        boolean flag = false;
        if (guid > 0) {
            int k = AppState.imeEngine.PlCellCount();
            CellInfo[] cells = new CellInfo[k];
            for (int l = 0; l < k; l++) {
                CellInfo cell = new CellInfo();
                cells[l] = cell;
            }
            int count;
            synchronized (AppState.imeEngine) {
                count = AppState.imeEngine.PlCellGetinfo(cells);
            }
            // The loop reuses k but is bounded by the count the engine filled, not the array size.
            for (k = 0; k < count; k++) {
                if (guid == cells[k].server_guid) {
                    flag = true;
                    break;
                }
            }
        }
        return flag;
    }

    /**
     * Scans every top-level key whose value is an array and turns each object element into an item
     * typed by the key's name; elements for content already on the device are skipped without
     * being recorded.
     */
    private static int collectArrays(JSONObject json, List list) {
        int i = 0;
        if ((json == null) || (list == null)) {
            return i;
        }
        JSONArray names = json.names();
        if (names == null) {
            return i;
        }
        for (int j = 0; j < names.length(); j++) {
            String name = names.optString(j);
            // Non-array values, such as the objects handled by collectEntries and collectUpdate,
            // are skipped here.
            JSONArray array = json.optJSONArray(name);
            if (array == null)
                continue;
            // Names that typeOf does not know get type 0 and are still recorded, with no existence
            // check.
            int type = typeOf(name);
            for (int l = 0; l < array.length(); l++) {
                JSONObject entry = array.optJSONObject(l);
                if (entry == null)
                    continue;
                int guid = entry.optInt(keyTable[27], 0);
                String fileName = entry.optString(keyTable[25], null);
                switch (type) {
                    // Type 17 skips an installed guid and otherwise goes on to the pack-file
                    // check, so it is also skipped when the named pack exists.
                    case 17:
                        if (hasCellGuid(guid))
                            continue;
                        // falls through to the pack check
                    case 18:
                        // continue applies to the inner loop, moving to the next element without
                        // recording this one.
                        if (isPackExists(fileName))
                            continue;
                        break;
                    case 19:
                        if (isResourceExists(fileName))
                            continue;
                        break;
                    default:
                }
                NotiItem item = new NotiItem();
                item.name = name;
                item.type = type;
                // Array entries take their version from keyTable[0], unlike object entries
                // (keyTable[16]) and the update (keyTable[18]).
                item.version = entry.optInt(keyTable[0]);
                item.key = makeKey(null, item.type, item.version);
                if (fillItem(entry, item) != 0) {
                    list.add(item);
                    i++;
                }
                // As in collectEntries, recording does not depend on fillItem's result.
                recordItem(item);
            }
        }
        return i;
    }

    /**
     * Merges the reply's namespace times into the map, overwriting equal names; a value that is
     * not a number is stored as 0.
     */
    private static void loadNamespaceTimes(JSONObject json) {
        if (json != null) {
            JSONObject namespaces = json.optJSONObject(keyTable[70]);
            if (namespaces != null) {
                JSONArray names = namespaces.names();
                if (names != null)
                    for (int i = 0; i < names.length(); i++) {
                        String s = names.optString(i, null);
                        long l = namespaces.optLong(s);
                        namespaceTimes.put(s, Long.valueOf(l));
                    }
            }
        }
    }

    /**
     * Takes milliseconds, stores seconds under the update name, and rewrites every file, not only
     * the times file.
     */
    public static void updateTime(long l) {
        times.put(keyTable[30], Long.valueOf(l / 1000L));
        saveAll();
    }

    /**
     * Updates the stored time, version and count for the item's name, then runs the type 9 or 10
     * download on every call, whatever the version.
     */
    private static void recordItem(NotiItem item) {
        int i = 0;
        long l = 0;
        // Stored times are seconds, so they are scaled to milliseconds before comparing with the
        // item's timestamp.
        if (times.containsKey(item.name))
            l = 1000L * ((Long) times.get(item.name)).longValue();
        if (item.timestamp > l)
            times.put(item.name, item.timestamp / 1000);
        // i holds the stored version from before this call; the comparisons below must use it, not
        // the value just written.
        if (versions.containsKey(item.name))
            i = ((Integer) versions.get(item.name)).intValue();
        if (item.version > i)
            versions.put(item.name, item.version);
        int i1 = 0;
        if (records.containsKey(item.name))
            i1 = ((Integer) records.get(item.name)).intValue();
        // With stored version 3 and count 2: version 3 makes the count 3, version 4 resets it to
        // 1, and version 2 leaves it at 2.
        if (item.version == i)
            i1++;
        else if (item.version > i)
            i1 = 1;
        records.put(item.name, i1);
        if (item.type == 10)
            handleType10(item.jsonPayload);
        if (item.type == 9)
            handleType9(item.extra);
    }

    /**
     * Creates any missing map, then reads the four files in a fixed order.
     */
    private static void loadState() {
        if (!loaded) {
            // The flag is set before reading, so a failed read is not retried until reset.
            loaded = true;
            if (versions == null)
                versions = new HashMap();
            if (records == null)
                records = new HashMap();
            if (times == null)
                times = new HashMap();
            if (namespaceTimes == null)
                namespaceTimes = new HashMap();
            // One try block covers all four reads, so a failure in one skips those after it and
            // keeps whatever was already loaded.
            try {
                loadVersions();
                loadRecords();
                loadTimes();
                loadNamespaces();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads "name,value" lines into versions, replacing any entry with the same name.
     */
    private static void loadVersions() throws IOException {
        File file = new File(NotiManager.baseDir + "msgVer.txt");
        if ((!file.exists()) || (!file.canRead()))
            return;
        BufferedReader reader = new BufferedReader(new FileReader(file));
        String line;
        do {
            line = reader.readLine();
            if (line == null)
                break;
            // Lines without a comma are ignored.
            if (line.indexOf(',') < 0)
                continue;
            // The name ends at the first comma, so names with commas cannot round-trip through
            // these files.
            String key = line.substring(0, line.indexOf(','));
            int i = 0;
            try {
                // A value that is not an integer is stored as 0 rather than skipping the line.
                i = Integer.parseInt(line.substring(1 + line.indexOf(',')));
            } catch (NumberFormatException ex) {
            }
            versions.put(key, i);
        } while (true);
        reader.close();
    }

    /**
     * Same line format as loadVersions, read into records.
     */
    private static void loadRecords() throws IOException {
        File file = new File(NotiManager.baseDir + "msgRecord.txt");
        if ((!file.exists()) || (!file.canRead()))
            return;
        BufferedReader reader = new BufferedReader(new FileReader(file));
        String line;
        do {
            line = reader.readLine();
            if (line == null)
                break;
            if (line.indexOf(',') < 0)
                continue;
            String key = line.substring(0, line.indexOf(','));
            int i = 0;
            try {
                i = Integer.parseInt(line.substring(1 + line.indexOf(',')));
            } catch (NumberFormatException ex) {
            }
            records.put(key, i);
        } while (true);
        reader.close();
    }

    /**
     * Same line format, with Long values read into times.
     */
    private static void loadTimes() throws IOException {
        File file = new File(NotiManager.baseDir + "msgTime.txt");
        if ((!file.exists()) || (!file.canRead()))
            return;
        BufferedReader reader = new BufferedReader(new FileReader(file));
        String line;
        do {
            line = reader.readLine();
            if (line == null)
                break;
            if (line.indexOf(',') < 0)
                continue;
            String key = line.substring(0, line.indexOf(','));
            long l = 0L;
            try {
                l = Long.parseLong(line.substring(1 + line.indexOf(',')));
            } catch (NumberFormatException ex) {
            }
            times.put(key, l);
        } while (true);
        reader.close();
    }

    /**
     * Same line format, with Long values read into namespaceTimes from the data directory.
     */
    private static void loadNamespaces() throws IOException {
        File file = new File(AppState.dataPath + "ns");
        if ((!file.exists()) || (!file.canRead()))
            return;
        BufferedReader reader = new BufferedReader(new FileReader(file));
        String line;
        do {
            line = reader.readLine();
            if (line == null)
                break;
            if (line.indexOf(',') < 0)
                continue;
            String key = line.substring(0, line.indexOf(','));
            long l = 0L;
            try {
                l = Long.parseLong(line.substring(1 + line.indexOf(',')));
            } catch (NumberFormatException ex) {
            }
            namespaceTimes.put(key, l);
        } while (true);
        reader.close();
    }

    /**
     * Writes the four files in order; a failure stops the later writes and is swallowed.
     */
    private static void saveAll() {
        try {
            saveVersions();
            saveRecords();
            saveTimes();
            saveNamespaces();
        } catch (Exception e) {
        }
    }

    /**
     * Rewrites the whole file from the map; a null map, as after reset, leaves the file as it was.
     */
    private static void saveVersions() throws IOException {
        if (versions == null)
            return;
        File file = new File(NotiManager.baseDir + "msgVer.txt");
        if (!file.exists())
            file.createNewFile();
        // FileWriter truncates the file, so entries missing from the map disappear from disk.
        BufferedWriter writer = new BufferedWriter(new FileWriter(file));
        Set entrySet = versions.entrySet();
        Iterator iterator = entrySet.iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String key = (String) entry.getKey();
            // Writes "name,value" in the map's iteration order, the same format the loaders split
            // at the first comma.
            String line = key + String.valueOf(',') + entry.getValue();
            writer.write(line);
            writer.newLine();
        }
        writer.close();
    }

    /**
     * Same format as saveVersions, for the counts.
     */
    private static void saveRecords() throws IOException {
        if (records == null)
            return;
        File file = new File(NotiManager.baseDir + "msgRecord.txt");
        if (!file.exists())
            file.createNewFile();
        BufferedWriter writer = new BufferedWriter(new FileWriter(file));
        Set entrySet = records.entrySet();
        Iterator iterator = entrySet.iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String key = (String) entry.getKey();
            String line = key + String.valueOf(',') + entry.getValue();
            writer.write(line);
            writer.newLine();
        }
        writer.close();
    }

    /**
     * Same format, for the times in seconds.
     */
    private static void saveTimes() throws IOException {
        if (times == null)
            return;
        File file = new File(NotiManager.baseDir + "msgTime.txt");
        if (!file.exists())
            file.createNewFile();
        BufferedWriter writer = new BufferedWriter(new FileWriter(file));
        Set entrySet = times.entrySet();
        Iterator iterator = entrySet.iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String key = (String) entry.getKey();
            String line = key + String.valueOf(',') + entry.getValue();
            writer.write(line);
            writer.newLine();
        }
        writer.close();
    }

    /**
     * Same format, written to the "ns" file in the data directory.
     */
    private static void saveNamespaces() throws IOException {
        if (namespaceTimes == null)
            return;
        File file = new File(AppState.dataPath + "ns");
        if (!file.exists())
            file.createNewFile();
        BufferedWriter writer = new BufferedWriter(new FileWriter(file));
        Set entrySet = namespaceTimes.entrySet();
        Iterator iterator = entrySet.iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String key = (String) entry.getKey();
            String line = key + String.valueOf(',') + entry.getValue();
            writer.write(line);
            writer.newLine();
        }
        writer.close();
    }

    /**
     * Returns whether ImeSettings.autoUp is on and, when it is, sets flag 1882 as a side effect.
     */
    private static boolean markEnabled() {
        boolean flag = true;
        if (ImeSettings.autoUp)
            AppState.settings.setFlag(1882, true);
        else
            flag = false;
        return flag;
    }

    /**
     * Only items with a positive level are saved: the title goes to the "notification" file in the
     * data directory and the level to setting 1913.
     */
    private static void saveNotification(NotiItem item) {
        if (item.level > 0) {
            String path = AppState.dataPath + "notification";
            // A null title is appended as the text "null".
            StringBuilder builder = new StringBuilder().append(item.title);
            try {
                AssetFiles.writeFile(path, builder.toString().getBytes("UTF-16LE"));
            } catch (Exception e) {
            }
            // The level is stored even if the file write failed.
            AppState.settings.setByte(1913, item.level);
            // Zeroing the level stops a second call for the same item from writing again.
            item.level = 0;
        }
    }
}
