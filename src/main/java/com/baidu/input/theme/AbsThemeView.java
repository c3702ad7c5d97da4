/*
 * Base view for theme and skin pages that drives one download, one theme/skin switch and one share
 * upload at a time. It shows results through a static preview dialog built around a static detail
 * view. Background tasks report back through the toUI callbacks, which forward results as messages
 * to a ThemeMessageHandler. downloadTarget and installTarget act as busy guards: while either is
 * set, new requests of that kind are ignored. Subclasses supply init, checkDownload and
 * checkInstall. init is called from the constructor.
 */
package com.baidu.input.theme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.DownloadTask;
import com.baidu.NetworkTask;
import com.baidu.ShareImageTask;
import com.baidu.TaskHost;
import com.baidu.TaskHost2;
import com.baidu.ThemeApplyTask;
import com.baidu.ThemeImageUtil;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input.pub.SystemInfo;
import com.baidu.input_baidutv.ImeThemeActivity;

import java.net.URLEncoder;

/**
 * 主题或皮肤页界面的父类，实现一些通用的方法。
 */
public abstract class AbsThemeView extends FrameLayout implements DialogInterface.OnDismissListener, TaskHost, TaskHost2 {
    /**
     * 预览对话框
     */
    protected static AlertDialog previewDialog;

    /**
     * 主题或皮肤详情页面
     */
    protected static View detailView;

    /**
     * Non-null only while a download runs. toUI clears it on completion (handle 10), and
     * cancelDownload clears it on cancel. getDetailView and showPreview also read it to choose
     * between showing a progress bar and a download button.
     */
    private NetworkTask downloadTask = null; // 下载任务

    /**
     * 主题或皮肤切换任务
     */
    ThemeApplyTask themeLoader = null;

    /**
     * 准备切换或下载的目标
     * installTarget:切换 downloadTarget:下载
     */
    SkinInfo installTarget = null;
    /**
     * A non-null value blocks downloadRes. It is cleared here on cancel, on a missing SD card, and
     * when there is no network.
     */
    SkinInfo downloadTarget = null;

    /**
     * 分享图片上传任务
     */
    private ShareImageTask shareTask = null;

    /**
     * 切换主题／皮肤反馈信息
     */
    private Handler handler = new ThemeMessageHandler(this);

    /**
     * Both listeners receive this view so the dialog buttons can call back into startDownload or
     * startInstall.
     */
    DialogInterface.OnClickListener downloadClickListener = new ThemeDialogClickListener(this);        // 下载皮肤点击事件
    DialogInterface.OnClickListener applyClickListener = new ThemeDialogClickListener2(this);    // 应用皮肤点击事件

    protected Context mContext;

    /**
     * 显示的消息
     */
    final void showErrorMessage(int msgId) {
        // msgId 0 shows nothing. 1 uses themeNames[25], 8 uses infos[50], and every other value
        // falls back to infos[63]. The dialog title is always infos[42].
        StringBuilder msg = new StringBuilder();
        if (msgId != 0) {
            if (msgId == 1) {
                msg.append(ImeThemeActivity.themeNames[25]);
            } else {
                if (msgId == 8)
                    msg.append(ResourceCache.infos[50]);
                else
                    msg.append(ResourceCache.infos[63]);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(ResourceCache.infos[42]);
            builder.setMessage(msg.toString());
            builder.setNegativeButton(com.baidu.input_baidutv.R.string.bt_confirm, null);
            builder.show();
        }
    }

    /**
     * 获取分享的地址
     */
    private final String buildShareUrl(byte bytSkinOrTheme, boolean boolCutomizedSkin, String skinKey, String strVersion) {
        // Example: theme type 2, non-custom, key "a b", version "3" gives uris[22] followed by
        // "type=theme&name=a+b&iscustom=0&token=3". "type=" is appended directly to the base
        // string.
        StringBuilder miscUrl = new StringBuilder(ResourceCache.uris[22]);

        miscUrl.append("type").append('=');

        if (bytSkinOrTheme == 2)
            miscUrl.append("theme");
        else
            miscUrl.append("skin");

        if (skinKey != null) {
            try {
                // URLEncoder encodes a space as '+'. If encoding throws, the name parameter is
                // left out entirely. The token is appended without encoding.
                skinKey = URLEncoder.encode(skinKey, "UTF-8");
                miscUrl.append('&').append("name=" + skinKey);
            } catch (Exception exception) {

            }
        }

        miscUrl.append('&').append("iscustom").append('=');
        if (boolCutomizedSkin)
            miscUrl.append('1');
        else
            miscUrl.append('0');

        if (strVersion != null)
            miscUrl.append('&').append("token=" + strVersion);

        return miscUrl.toString();
    }

    protected abstract void checkDownload(SkinInfo skininfo);

    protected abstract void checkInstall(SkinInfo skininfo);

    /**
     * 构造器
     */
    public AbsThemeView(Context context) {
        super(context);
        mContext = context;
        // This runs before any subclass field initializers, so a subclass's init must not rely on
        // its own initialized fields.
        init();
    }

    /**
     * Clearing the static detailView makes the next getDetailView inflate a fresh layout.
     */
    public void clean() {
        cancelDownload(true);
        dismissPreview();
        detailView = null;
    }

    /**
     * 取消下载
     */
    public final void cancelDownload(boolean isShowToast) {
        if (downloadTask != null) {
            downloadTask.setAborted(true);

            if (isShowToast) {
                Toast toast = Toast.makeText(mContext, com.baidu.input_baidutv.R.string.skin_download_cancelled,
                        Toast.LENGTH_SHORT);
                toast.show();
            }

        }
        // Both fields are cleared even when no task was running, which also releases the
        // downloadRes guard.
        downloadTarget = null;
        downloadTask = null;

    }

    /**
     * 预览关闭
     */
    public void dismissPreview() {
        if (previewDialog != null) {
            previewDialog.dismiss();
            previewDialog = null;
        }

    }

    /**
     * 下载主题或皮肤
     */
    protected void downloadRes(SkinInfo info, boolean flag) {
        // A download already pending or running makes this call a no-op. With flag set, the
        // preview dialog comes first, and its Download button leads to startDownload.
        if (downloadTarget != null)
            return;
        if (info != null) {
            downloadTarget = info;
            if (flag)
                showPreview(downloadTarget, (byte) 1);
            else
                startDownload();
        }
    }

    /**
     * 响应下载点击事件
     */
    final void startDownload() {
        // The SD card is checked before the network, and either failure clears downloadTarget so a
        // later request can proceed.
        SystemInfo.initDirectories(mContext);
        if (!AppState.sdcardReady) {
            Toast.makeText(getContext(), com.baidu.input_baidutv.R.string.sdcard_removed, Toast.LENGTH_SHORT).show();
            downloadTarget = null;
            return;
        }
        SystemInfo.updateNetworkProxy(mContext);
        if (AppState.networkType <= 0) {
            Toast toast = Toast.makeText(mContext, ResourceCache.infos[40], Toast.LENGTH_SHORT);
            toast.show();
            downloadTarget = null;
            return;
        }
        // Type 10 is the handle that toUI(int, String[]) later receives when this download
        // finishes.
        downloadTask = new DownloadTask(this, (byte) 10, downloadTarget.remark, downloadTarget.path, false, true);

        downloadTask.setTrackProgress(true);
        // The task is created before the preview opens, so the dialog shows the progress bar and
        // omits the Download button.
        showPreview(downloadTarget, (byte) 1);

        downloadTask.connect();

    }

    /**
     * 更新下载进度
     */
    final void updateDownloadProgress(int progress, boolean flag) {
        if (detailView != null) {
            ProgressLine progressLine = (ProgressLine) detailView.findViewById(com.baidu.input_baidutv.R.id.detail_downloading);
            // A value of 100 is never drawn here.
            if (progress != 100) {
                progressLine.setProgress(progress);
            }
        }
    }

    /**
     * 取detail
     */
    public View getDetailView(SkinInfo skininfo, Bitmap bitmap) {
        // mContext must be an Activity, because the cast throws otherwise.
        Activity activity = (Activity) mContext;
        LayoutInflater layoutinflater = activity.getLayoutInflater();

        // The static detail view is reused only within the same context. Otherwise it is
        // re-inflated. A reused view is detached from the wrapper added by the previous call.
        if (detailView == null || detailView.getContext() != mContext) {
            detailView = layoutinflater.inflate(com.baidu.input_baidutv.R.layout.thm_skin_detail, null);
        } else {
            LinearLayout mLineLayout = (LinearLayout) detailView.getParent();
            if (mLineLayout != null) {
                mLineLayout.removeView(detailView);
            }
        }
        detailView.setTag(skininfo);

        View skinLayout = detailView.findViewById(com.baidu.input_baidutv.R.id.detail_skin_des);
        int pageWidth;
        int pageHeight;
        int paddingTop;
        int paddingBottom;
        if (SystemInfo.isTablet()) {
            // Example at density 2: tablet gives 320×256 px with padding 16/8, and phone gives
            // 280×224 px with padding 4/0.
            pageWidth = (int) (160.0F * ImeThemeActivity.density);
            paddingTop = (int) (8F * ImeThemeActivity.density);
            paddingBottom = (int) (4F * ImeThemeActivity.density);
            skinLayout.setVisibility(View.VISIBLE);
            pageHeight = (int) ((float) pageWidth * 0.8F);
        } else {
            pageWidth = (int) (140F * ImeThemeActivity.density);
            paddingTop = (int) (2.0F * ImeThemeActivity.density);
            paddingBottom = (int) (0.0F * ImeThemeActivity.density);
            skinLayout.setVisibility(View.GONE);
            pageHeight = (int) ((float) pageWidth * 0.8F);
        }
        ImageView pageView = (ImageView) detailView.findViewById(com.baidu.input_baidutv.R.id.detail_page);
        pageView.getLayoutParams().width = pageWidth;
        pageView.getLayoutParams().height = pageHeight;
        pageView.setPadding(0, paddingTop, 0, paddingBottom);

        pageView.setBackgroundResource(0);

        TextView nameTextView = (TextView) skinLayout.findViewById(com.baidu.input_baidutv.R.id.detail_skin_name);
        TextView sizeTextView = (TextView) skinLayout.findViewById(com.baidu.input_baidutv.R.id.detail_skin_size);

        nameTextView.setText(skininfo.name);
        if (skininfo.fileSize > 160) {
            // Integer division drops the last two digits before the float division. For example,
            // fileSize 12345 gives 123 / 10.0 = 12.3, shown as "12.3K". Sizes of 160 or less leave
            // the old text in place.
            String strSize = (float) (skininfo.fileSize / 100) / 10.0 + "K";
            sizeTextView.setText(mContext.getString(com.baidu.input_baidutv.R.string.skin_size) + strSize);
        }
        // With no bitmap passed in, the thumbnail file is decoded. If that also yields nothing,
        // the default skin drawable is shown centered instead of stretched.
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeFile(skininfo.thumbnailPath, null);
        }
        if (bitmap != null) {
            pageView.setImageBitmap(bitmap);
            pageView.setScaleType(ImageView.ScaleType.FIT_XY);
        } else {
            pageView.setImageResource(com.baidu.input_baidutv.R.drawable.theme_default_skin);
            pageView.setScaleType(ImageView.ScaleType.CENTER);
        }

        ProgressLine progressLine = (ProgressLine) detailView.findViewById(com.baidu.input_baidutv.R.id.detail_downloading);

        if (downloadTask != null) {
            progressLine.setVisibility(View.VISIBLE);
            progressLine.setProgress(0);
        } else {
            progressLine.setVisibility(View.GONE);
        }

        // A new wrapper is made on every call. The reuse branch above removes detailView from the
        // old wrapper, because a view cannot have two parents.
        LinearLayout linelayout = new LinearLayout(mContext);

        linelayout.addView(detailView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));

        return linelayout;
    }

    protected abstract void init();

    /**
     * 切换主题或皮肤
     */
    public final void installRes(SkinInfo info, boolean flag) {
        // Same guard pattern as downloadRes, but for switching. The flag chooses between opening
        // the preview and starting at once.
        if (installTarget != null)
            return;
        if (info != null) {
            installTarget = info;
            if (flag)
                showPreview(installTarget, (byte) 2);
            else
                startInstall();
        }
    }

    /**
     * 响应切换主题／皮肤点击事件
     */
    final void startInstall() {
        SystemInfo.initDirectories(mContext);
        if (!AppState.sdcardReady) {
            Toast toast = Toast.makeText(mContext, com.baidu.input_baidutv.R.string.sdcard_removed, Toast.LENGTH_SHORT);
            toast.show();
            installTarget = null;
            return;
        } else {
            ((ImeThemeActivity) mContext).showProgressDialog((byte) 49, false, null);
            // The task's result comes back through toUI(101, info).
            themeLoader = new ThemeApplyTask(this, installTarget, mContext);
            themeLoader.start();
            return;
        }
    }

    /**
     * 对话框关闭时操作
     */
    public void onDismiss(DialogInterface dialogInterface) {
        // This is the DialogInterface dismiss callback, and it aborts any share upload in
        // progress.
        cancelShare();
    }

    /**
     * 更新详情页布局
     */
    private void updateDetailLayout() {
        // Repeats the size rules of getDetailView so an existing detail view can be resized
        // without rebuilding it.
        if (detailView != null) {
            View skinLayout = detailView.findViewById(com.baidu.input_baidutv.R.id.detail_skin_des);
            int pageWidth;
            int pageHeight;
            int paddingTop;
            int paddingBottom;
            if (SystemInfo.isTablet()) {
                pageWidth = (int) (160F * ImeThemeActivity.density);
                paddingTop = (int) (8F * ImeThemeActivity.density);
                paddingBottom = (int) (4F * ImeThemeActivity.density);
                skinLayout.setVisibility(View.VISIBLE);
                pageHeight = (int) ((float) pageWidth * 0.8F);

            } else {
                pageWidth = (int) (140F * ImeThemeActivity.density);
                paddingTop = (int) (2.0F * ImeThemeActivity.density);
                paddingBottom = (int) (0.0F * ImeThemeActivity.density);
                skinLayout.setVisibility(View.GONE);
                pageHeight = (int) ((float) pageWidth * 0.8F);
            }

            ImageView pageView = (ImageView) detailView.findViewById(com.baidu.input_baidutv.R.id.detail_page);
            pageView.getLayoutParams().width = pageWidth;
            pageView.getLayoutParams().height = pageHeight;
            pageView.setPadding(0, paddingTop, 0, paddingBottom);
        }

    }

    /**
     * 取消分享任务
     */
    private void cancelShare() {
        if (shareTask != null) {
            shareTask.setAborted(true);
            shareTask = null;
        }
    }

    /**
     * 分享皮肤
     *
     * @param type          皮肤或主题
     * @param isCustomskin  自定义皮肤
     * @param installedName 已安装皮肤
     */
    public void shareSkin(byte type, boolean isCustomskin, String installedName) {
        SystemInfo.updateNetworkProxy(mContext);

        // Network is checked before the SD card, which is the reverse of startDownload.
        if (AppState.networkType <= 0) {
            Context context = mContext;
            String strTip = ResourceCache.infos[40];
            Toast.makeText(context, strTip, Toast.LENGTH_SHORT).show();
            return;
        } else {
            SystemInfo.initDirectories(mContext);
            if (!AppState.sdcardReady) {
                Toast.makeText(mContext, com.baidu.input_baidutv.R.string.sdcard_removed, Toast.LENGTH_SHORT).show();
                return;
            }

            String strName = null;
            String strVersion = null;
            Bitmap bitmap = null;

            bitmap = ThemeImageUtil.getPreviewBitmap();
            // A null name, or the default skin's label, shares under the fixed name "android_bdt".
            // The built-in official image is used when no preview bitmap exists.
            if (installedName == null || installedName.equals(getContext().getString(com.baidu.input_baidutv.R.string.label_def))) {
                strName = "android_bdt";
                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(mContext.getResources(), com.baidu.input_baidutv.R.drawable.theme_official_skin);
                }
            } else {
                SkinInfo info = new SkinInfo(type);
                info.loadFrom(installedName, true);
                strName = info.name;
                strVersion = info.version;
                // For type 4 the thumbnail decode replaces the preview bitmap, even when the
                // decode returns null.
                if (type == 4) {
                    bitmap = BitmapFactory.decodeFile(info.thumbnailPath);
                }
            }
            // Without an image nothing is uploaded, and toast infos[73] is shown.
            if (bitmap == null) {
                Toast.makeText(mContext, ResourceCache.infos[73], Toast.LENGTH_SHORT).show();
                return;
            } else {
                String strShareUrl = buildShareUrl(type, isCustomskin, strName, strVersion);

                ((ImeThemeActivity) mContext).showProgressDialog((byte) 72, true, this);

                // The result arrives in toUI with handle 50.
                shareTask = new ShareImageTask(this, strShareUrl, bitmap);
                shareTask.connect();
                return;
            }
        }
    }

    /**
     * 预览
     */
    public void showPreview(SkinInfo info, byte flag) {
        if (info != null) {
            // Only one preview exists at a time, shared by all instances through the static field.
            if (previewDialog != null)
                dismissPreview();
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setCancelable(false);

            builder.setView(getDetailView(info, null));
            switch (flag) {
                // 下载
                case 1:
                    // The Download button is added only when no download is running. Back is
                    // always present and uses the same listener as the other button.
                    if (downloadTask == null)
                        builder.setPositiveButton(com.baidu.input_baidutv.R.string.bt_download, downloadClickListener);
                    builder.setNeutralButton(com.baidu.input_baidutv.R.string.bt_back, downloadClickListener);
                    break;

                // 切换
                case 2:
                    builder.setPositiveButton(com.baidu.input_baidutv.R.string.bt_apply, applyClickListener);
                    builder.setNeutralButton(com.baidu.input_baidutv.R.string.bt_back, applyClickListener);
                    break;
            }
            previewDialog = builder.create();
            if (previewDialog.isShowing() == false) {
                previewDialog.show();

                // The width is applied after show(). For example, density 1.5 gives a 450 px wide
                // dialog.
                Window window = previewDialog.getWindow();
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = (int) (300 * ImeThemeActivity.density);
                window.setAttributes(lp);
            }
        }
    }

    /**
     * UI处理
     */
    public void toUI(int flag, int info) {
        if (flag == 101) {
            // Sends message 2 with info as arg1 and the task's result code as arg2. Then
            // themeLoader is released.
            handler.obtainMessage(2, info, themeLoader.getResultCode()).sendToTarget();
            themeLoader = null;
        }
    }

    /**
     * 任务结果反馈
     */
    public void toUI(int handle, String[] strInfo) {
        if (handle == 40) {
            // Download progress arrives as a decimal string and is truncated. For example, "42.7"
            // is sent as 42 in message 4.
            handler.obtainMessage(4, (int) Float.parseFloat(strInfo[0]), 0).sendToTarget();
        } else if (handle == 10) {
            downloadTask = null;
            // Handle 10 (download finished) becomes message 1 and handle 50 (share result) becomes
            // message 3. Both carry the string array as obj.
            handler.obtainMessage(1, 0, 0, strInfo).sendToTarget();
        } else if (handle == 50) {
            handler.obtainMessage(3, 0, 0, strInfo).sendToTarget();
        }
    }

    public void update() {
        updateDetailLayout();
    }
}
