/*
 * Holds string tables and labels in static fields, filled from app resources and assets by
 * loadResources, and offers small helpers that index into them. Most tables load only while still
 * null, so repeated calls keep the first values, but defaultLabel and keymapNames are read again
 * each time. getInfoText, findExtIndex, appendExt and buildSkinPath index these arrays directly,
 * so loadResources must run before them.
 */
package com.baidu.input.pub;

import android.content.Context;
import android.content.res.Resources;

import com.baidu.input_baidutv.R;

/**
 * 资源缓存
 *
 */
public final class ResourceCache {
    public static String[] iptFiles;
    public static String[] sysFiles;

    public static String[] hwFiles;
    public static String[] extraFiles;

    public static String[] dirs;
    public static String[] uris;
    public static String[] infos;
    public static String[] shareInfos;
    public static String[] backupList;
    public static String[] reserveList;

    public static String[] bdsktNames;
    public static String[] exts;
    public static String[] prefixes;
    public static String[] keymapNames;
    public static String[] skinResources;

    public static String waitingText;

    public static String commonLabel;
    public static String emojiLabel;
    public static String defaultLabel;

    public static final String getInfoText(byte infoType) {
        // infos is loaded only when loadResources ran with readInfo true. The entry and
        // waitingText are joined by a newline.
        return infos[infoType] + "\n" + waitingText;
    }

    public static final String stripKnownPrefix(String defName) {
        if (prefixes != null) {
            byte i;
            int length = prefixes.length;
            for (i = 0; i < length; i++) {
                // The first entry that starts with defName is returned minus its first two chars.
                // With no match or null prefixes, defName comes back unchanged.
                if (prefixes[i].startsWith(defName)) {
                    defName = prefixes[i].substring(2);
                    break;
                }
            }
        }
        return defName;
    }

    /**
     * 查找扩展名对应的下标
     *
     * @param name 名字
     * @return 下标
     */
    public static final byte findExtIndex(String name) {
        byte index = 0;
        int length = exts.length;
        byte i;
        // The loop starts at 1, so 0 stays free as the "no extension" result that appendExt skips.
        // The first match wins: a name ending in exts[2] gives 2.
        for (i = 1; i < length; i++) {
            if (name.endsWith(exts[i])) {
                index = i;
                break;
            }
        }
        return index;
    }

    public static final String appendExt(String name, byte extIndex) {
        if (extIndex != 0)
            name += exts[extIndex];
        return name;
    }

    /**
     * 加载资源
     *
     * @param context 上下文
     * @param readInfo 是否读取info信息
     */
    public static final void loadResources(Context context, boolean readInfo) {
        Resources rs = context.getResources();
        if (exts == null)
            exts = rs.getStringArray(R.array.EXTS);
        // 资源列表赋值
        if (iptFiles == null)
            iptFiles = rs.getStringArray(R.array.IPTFILES);
        if (sysFiles == null)
            sysFiles = rs.getStringArray(R.array.SYSFILES);
        if (hwFiles == null)
            hwFiles = rs.getStringArray(R.array.HWFILES);
        if (dirs == null)
            dirs = rs.getStringArray(R.array.DIRS);
        if (uris == null)
            uris = AssetFiles.readAssetTable(context, "uri");
        if (readInfo) {
            if (infos == null)
                infos = AssetFiles.readAssetStrings(context, "infos");
        }
        if (shareInfos == null)
            shareInfos = AssetFiles.readAssetStrings(context, "share");
        if (skinResources == null)
            skinResources = rs.getStringArray(R.array.SKINRES);

        // keymapNames and, below, defaultLabel are read again on every call, unlike the
        // null-guarded fields.
        loadKeymapNames(rs);

        if (bdsktNames == null)
            bdsktNames = rs.getStringArray(R.array.BDSKT);

        // 标签
        defaultLabel = rs.getString(R.string.label_def);

        //等待
        if (waitingText == null)
            waitingText = rs.getString(R.string.waiting);

        // 通用
        if (commonLabel == null)
            commonLabel = rs.getString(R.string.common);

        // emoji
        if (emojiLabel == null)
            emojiLabel = rs.getString(R.string.emoji);
    }

    /**
     * 加载键盘名
     *
     * @param rs 资源
     */
    public static final void loadKeymapNames(Resources rs) {
        keymapNames = rs.getStringArray(R.array.keymapnames);
        // With altKeymapLabel set, entry 3 takes entry 5's text. The array is fetched again on
        // each call before the swap.
        if (AppState.altKeymapLabel)
            keymapNames[3] = keymapNames[5];
    }

    /**
     * 替换井号
     *
     * @param info 字符串
     * @param value 信息
     * @return 新字符串
     */
    public static final String replaceHash(String info, int value) {
        if (info == null)
            return null;
        // Only the first # is replaced by the decimal value, so "Saved # of #" with 12 gives
        // "Saved 12 of #". Text without # is returned as is.
        int pos = info.indexOf('#');
        String infoReplace = info;
        if (pos >= 0) {
            StringBuffer buffer = new StringBuffer(info);
            buffer.deleteCharAt(pos);
            buffer.insert(pos, value);
            infoReplace = buffer.toString();
        }
        return infoReplace;
    }

    public static final String buildSkinPath(String skinName, boolean hasNine) {
        StringBuilder sb = new StringBuilder();
        if (AppState.skinFallback) {
            // Taken together, the three density checks choose index 9 only for density 3.0 or
            // above; 2.0 still uses 6.
            int index = 6;
            // 以下为选取图片规则
            if (!(AppState.density < 1.5) && !(AppState.density < 2.0) && !(AppState.density < 3.0))
                index = 9;
            sb.append(skinResources[index]);
            // With fallback, the nine-patch part is the next entry for portrait or the one after
            // it for landscape. Density 3.0 in portrait gives skinResources[9], skinResources[10],
            // then skinName.
            if (hasNine) {
                if (AppState.isPortrait)
                    // 竖屏
                    index += 1;
                else
                    index += 2;
                sb.append(skinResources[index]);
            } else {
                if (AppState.isPortrait)
                    sb.append(dirs[9]);
                else
                    sb.append(dirs[10]);
            }
        } else {
            // Without fallback, the path is dataPath, then the orientation directory dirs[9] or
            // dirs[10], then dirs[24] when hasNine, then skinName.
            sb.append(AppState.dataPath);
            if (AppState.isPortrait)
                sb.append(dirs[9]);
            else
                sb.append(dirs[10]);
            if (hasNine)
                sb.append(dirs[24]);
        }

        sb.append(skinName);
        return sb.toString();
    }

}
