/*
 * Builds intents for the IME's own screens, system settings, SMS, package install and browsing,
 * and starts them from a numeric launch key. The two create methods only return update-screen
 * intents for the caller to start. launchActivity hides the soft keyboard first when called from
 * ImeService, fills one intent in a switch, and starts it. Some keys start and return inside the
 * switch; the rest share the flag setup and start logic after it.
 */
package com.baidu.input.pub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.baidu.input_baidutv.ImeCellManActivity;
import com.baidu.input_baidutv.ImeCikuManActivity;
import com.baidu.input_baidutv.ImeInputChooserActivity;
import com.baidu.input_baidutv.ImeMainConfigActivity;
import com.baidu.input_baidutv.ImeNotiCenterActivity;
import com.baidu.input_baidutv.ImeSearchActivity;
import com.baidu.input_baidutv.ImeService;
import com.baidu.input_baidutv.ImeSubConfigActivity;
import com.baidu.input_baidutv.ImeThemeActivity;
import com.baidu.input_baidutv.ImeUpdateActivity;
import com.baidu.input_baidutv.ImeUserExperienceActivity;
import com.baidu.input_baidutv.R;

import java.io.File;

/**
 * 创建Intent并启动相关Activity
 *
 */
public final class ImeLauncher {
    /**
     * 创建升级Intent
     *
     * @param context 上下文
     * @param from 升级来源
     * @param biVer BI版本
     * @param background 是否后台运行
     * @return 返回Intent
     */
    public static final Intent createUpdateIntent(Context context, int from, int biVer, boolean background) {
        // The flag value is set only when the context is not an Activity; when started from an
        // Activity, the intent keeps default flags.
        Intent intent = new Intent(context, ImeUpdateActivity.class);
        // Type 1 tells this apart from the download-link intent's type 17 and from types 3 and 2
        // started by keys 12 and 15, and all of them carry the same key extra.
        intent.putExtra("key", 48424);
        intent.putExtra("type", (byte) 1);
        intent.putExtra("from", from);
        intent.putExtra("bi_ver", biVer);
        intent.putExtra("background", background);
        if (!(context instanceof Activity))
            intent.setFlags(335544320);
        return intent;
    }

    /**
     * 创建下载地址Intent
     *
     * @param context 上下文
     * @param dlink 下载地址
     * @param fileid 任务键值
     * @return 返回Intent
     */
    public static final Intent createDownloadLinkIntent(Context context, String dlink, int fileid) {
        Intent intent = new Intent(context, ImeUpdateActivity.class);
        intent.putExtra("key", 48424);
        intent.putExtra("type", (byte) 17);
        intent.putExtra("dlink", dlink);
        intent.putExtra("task_key", fileid);
        // Unlike createUpdateIntent, this sets the flags whatever the context is, and passes dlink
        // and fileid as extras without checks.
        intent.setFlags(335544320);
        return intent;
    }

    /**
     * 启动Activity
     *
     * @param context 上下文
     * @param launchKey 要启动的Activity类型
     * @param value 附加的参数
     */
    public static final void launchActivity(Context context, byte launchKey, String value) {
        Intent intent;
        // Key 37 leaves the keyboard shown; every other key hides it when the context is the
        // service.
        if (context instanceof ImeService && launchKey != 37)
            ((ImeService) context).hideSoft();
        // Key 4 sends a key event through the service instead of starting anything; from any other
        // context it does nothing.
        if (launchKey == 4) {
            if (context instanceof ImeService) {
                ((ImeService) context).sendDownUpKeyEvents(84);
            }
        } else {
            intent = new Intent();
            // Set for the system-facing keys 3, 8, 6, 27 and 30, whose start exceptions are
            // swallowed below; other keys let such exceptions propagate.
            boolean needNewTask = false;

            switch (launchKey) {
                case 41:
                    intent.setClass(context, ImeUserExperienceActivity.class);
                    intent.putExtra("key", (byte) 3);
                    intent.putExtra("khtype", (byte) 0);
                    break;
                // Keys 2, 12, 15 and 34 start inside the switch and return, so they skip the flags
                // added after the switch.
                case 2: // 主设置
                    intent.setClass(context, ImeMainConfigActivity.class);
                    intent.putExtra("checkimestate", false);
                    intent.setFlags(268435456);
                    context.startActivity(intent);
                    return;
                case 9: // 启动皮肤管理
                    intent.setClass(context, ImeThemeActivity.class);
                    intent.putExtra("key", 48424);
                    break;
                case 29:
                    intent.setClass(context, ImeCellManActivity.class);
                    intent.putExtra("key", 48424);
                    intent.putExtra("index", (byte) 1);
                    break;
                case 1:
                    intent.setClass(context, ImeCellManActivity.class);
                    intent.putExtra("fromsetting", true);
                    intent.putExtra("key", 48424);
                    intent.putExtra("index", (byte) 1);
                    break;
                case 14:
                    intent.setClass(context, ImeCellManActivity.class);
                    intent.putExtra("key", 48424);
                    intent.putExtra("index", (byte) 2);
                    break;
                case 5: // 词库管理
                    intent.setClass(context, ImeCikuManActivity.class);
                    // value must hold a decimal integer; null or other text makes Integer.parseInt
                    // throw NumberFormatException.
                    intent.putExtra("key", Integer.parseInt(value));
                    break;
                case 11:
                    intent.setClass(context, ImeSubConfigActivity.class);
                    intent.putExtra("settype", (byte) 2);
                    break;
                case 13:
                    intent.setClass(context, ImeSubConfigActivity.class);
                    intent.putExtra("settype", (byte) 11);
                    intent.putExtra("menulogo", true);
                    break;
                case 35:
                    intent.setClass(context, ImeUserExperienceActivity.class);
                    intent.putExtra("key", (byte) 3);
                    intent.putExtra("khtype", (byte) 1);
                    break;
                case 36:
                    intent.setClass(context, ImeUserExperienceActivity.class);
                    intent.putExtra("key", (byte) 4);
                    break;
                case 37:
                    intent.setClass(context, ImeUserExperienceActivity.class);
                    intent.putExtra("key", (byte) 8);
                    // value is passed as the from extra, even when null.
                    intent.putExtra("from", value);
                    break;
                case 31:
                    intent.setClass(context, ImeSubConfigActivity.class);
                    intent.putExtra("settype", (byte) 13);
                    // The title extra is added only for a non-null value, so otherwise the target
                    // sees no title.
                    if (value != null)
                        intent.putExtra("title", value);
                    break;
                case 32:
                    intent.setClass(context, ImeSubConfigActivity.class);
                    intent.putExtra("settype", (byte) 12);
                    if (value != null)
                        intent.putExtra("title", value);
                    break;
                case 3: // 启动短信
                    needNewTask = true;
                    intent.setAction("android.intent.action.VIEW");
                    intent.setType("vnd.android-dir/mms-sms");
                    // value is passed unchanged as the sms_body extra of a view intent with the
                    // SMS MIME type.
                    intent.putExtra("sms_body", value);
                    break;
                case 8: // 安装软件
                    needNewTask = true;
                    intent.setAction("android.intent.action.VIEW");
                    // value is read as a file path, turned into a file URI, and tagged with the
                    // package-archive MIME type.
                    intent.setDataAndType(Uri.fromFile(new File(value)), "application/vnd.android.package-archive");
                    break;
                case 6: // 输入法管理器
                    needNewTask = true;
                    intent.setAction("android.settings.INPUT_METHOD_SETTINGS");
                    break;
                case 27: // 网络设置
                    needNewTask = true;
                    // Newer SDK levels open Wi-Fi settings, older ones the wireless settings.
                    if (AppState.sdkVersion >= 14) // 4.0.X
                        intent.setAction("android.settings.WIFI_SETTINGS");
                    else
                        intent.setAction("android.settings.WIRELESS_SETTINGS");
                    break;
                case 12: // 升级
                    intent.setClass(context, ImeUpdateActivity.class);
                    intent.putExtra("type", (byte) 3);
                    intent.putExtra("key", 48424);
                    context.startActivity(intent);
                    return;
                case 15:// 升级
                    intent.setClass(context, ImeUpdateActivity.class);
                    intent.putExtra("type", (byte) 2);
                    intent.putExtra("key", 48424);
                    context.startActivity(intent);
                    return;
                case 26: // 搜索
                    intent.setClass(context, ImeSearchActivity.class);
                    intent.putExtra("type", (byte) 1);
                    break;
                case 30:
                case 7:    // 启动浏览器
                    try {
                        // The browser target is picked in order: the first package if installed
                        // with versionCode at least 19, else the second with at least 26915240,
                        // else no package so the system chooses. A missing package throws and is
                        // treated as absent.
                        PackageInfo pi = context.getPackageManager().getPackageInfo("com.baidu.browser.apps", 0);
                        if (pi != null && pi.versionCode >= 19) {
                            intent = new Intent();
                            intent.setPackage("com.baidu.browser.apps");
                        } else {
                            intent = null;
                        }
                    } catch (Exception e) {
                        intent = null;
                    }
                    if (intent == null) {
                        try {
                            PackageInfo pi = context.getPackageManager().getPackageInfo("bdmobile.android.app", 0);
                            if (pi != null && pi.versionCode >= 26915240) {
                                intent = new Intent();
                                intent.setPackage("bdmobile.android.app");
                            } else {
                                intent = null;
                            }
                        } catch (Exception e) {
                            intent = null;
                        }
                    }
                    if (intent == null) // 如果为空
                        intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    // value is parsed as the URI to open, with text/html as its type.
                    intent.setDataAndType(Uri.parse(value), "text/html");
                    // Only key 30 takes the swallowed-start path; key 7 lets start failures
                    // propagate.
                    if (30 == launchKey) {
                        needNewTask = true;
                    }
                    break;
                case 33: // 启动消息通知中心
                    intent.setClass(context, ImeNotiCenterActivity.class);
                    intent.putExtra("key", 48424);
                    // notiKey is sent only for a positive index; otherwise the activity gets just
                    // the key extra.
                    if (AppState.latestMessage != null && AppState.latestMessage.index > 0) {
                        // 有通知时传递其index
                        intent.putExtra("notiKey", AppState.latestMessage.index);
                    }
                    break;
                case 34: // 启动输入类型选择
                    intent.setClass(context, ImeInputChooserActivity.class);
                    // This case adds rather than sets the flag, then picks the title and isLand
                    // from AppState.isPortrait.
                    intent.addFlags(268435456);
                    // 判断当前是竖屏还是横屏，以切换输入类型
                    if (AppState.isPortrait) {
                        intent.putExtra("title", context.getString(R.string.portinputtype));
                        intent.putExtra("isLand", false);
                    } else {
                        intent.putExtra("title", context.getString(R.string.landinputtype));
                        intent.putExtra("isLand", true);
                    }
                    context.startActivity(intent);
                    return;
            }
            // Key 26 is started for a result with request code 1. This needs the context to be an
            // Activity, or the cast throws ClassCastException.
            if (launchKey == 26) {
                ((Activity) context).startActivityForResult(intent, 1);
            } else {
                // setFlags sets the first flag value and addFlags adds a second. A key with no
                // matching case reaches this point with an empty intent, and it is still started.
                intent.setFlags(268435456);
                intent.addFlags(134217728);
                if (needNewTask) {
                    try {
                        context.startActivity(intent);
                    } catch (Exception e1) {
                    }
                } else
                    context.startActivity(intent);
            }
        }
    }
}
