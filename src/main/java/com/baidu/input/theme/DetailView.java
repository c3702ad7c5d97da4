/*
 * Store page for a single skin. update fills labels from the current SkinInfo, sets the download
 * button state, and fetches missing gallery images as numbered files next to the skin's thumbnail
 * path. Each task callback reaches toUI, which lets the base class post its handler message and
 * then posts a DownloadCompleteTask to this view's own handler. When a download finishes,
 * checkDownload caches the skin, offers the install preview and refreshes the button. clean
 * deletes the fetched images.
 */
package com.baidu.input.theme;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.DownloadTask;
import com.baidu.TaskHost2;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input.pub.SystemInfo;
import com.baidu.input_baidutv.ImeThemeActivity;

import java.io.File;

public class DetailView extends AbsThemeView implements View.OnClickListener, AdapterView.OnItemSelectedListener, TaskHost2 {
    /**
     * 文件路径
     */
    public String[] skinFiles;

    /**
     * 皮肤图片更新
     */
    Handler uiHandler = new Handler();

    /**
     * 需要网络加载图片数量,加载图片存放页
     */
    int pendingCount, downloadedCount, galleryIndex;

    /**
     * 皮肤层叠显示
     */
    private GalleryView gallery;

    /**
     * 皮肤图片适配器
     */
    GalleryAdapter galleryAdapter;

    /**
     * 皮肤下载按钮 下载文字 下载图片
     */
    private LinearLayout downloadButton;
    private TextView downloadText;
    private ImageView downloadIcon;

    /**
     * 皮肤信息
     */
    private SkinInfo skinInfo;

    /**
     * 页码指示
     */
    PageFooterView pageFooter;

    public DetailView(Context context) {
        super(context);
    }

    /**
     * 加载皮肤图片
     */
    private void loadSkinImages() {
        // Nothing is fetched without an SD card, and the gallery keeps its previous data.
        SystemInfo.initDirectories(mContext);
        if (!AppState.sdcardReady)
            return;

        gallery.setSelection(0);
        if (skinInfo.fileList != null) {
            ((ImeThemeActivity) mContext).showProgressDialog((byte) 49, false, null);

            int count = skinInfo.fileList.size();
            skinFiles = new String[count];
            pendingCount = 0;
            downloadedCount = 0;
            for (int i = 0; i < count; i++) {
                // Example: thumbnailPath "/sd/skin_" with three files gives "/sd/skin_1",
                // "/sd/skin_2" and "/sd/skin_3". Only missing files are downloaded, as type 35.
                skinFiles[i] = skinInfo.thumbnailPath + (i + 1);
                File file = new File(skinFiles[i]);
                if (!file.exists()) {
                    String strFileUrl = (String) skinInfo.fileList.get(i);
                    new DownloadTask(this, (byte) 35, strFileUrl, skinFiles[i], false, true).connect();
                    pendingCount++;
                }
            }

            // When every image is already on disk, the gallery fills right away. Otherwise the
            // progress dialog stays open, and the gallery is left to the callbacks that toUI
            // posts.
            if (pendingCount == 0) {
                ((ImeThemeActivity) mContext).dismissProgress();
                galleryAdapter.setData(skinFiles.length, skinFiles);
                pageFooter.setCount(skinFiles.length);
            }
        }
    }

    /**
     * Runs when a skin download completes. It offers the install preview (flag true) and refreshes
     * the button, whose label depends on skinInfo.status.
     */
    protected void checkDownload(SkinInfo info) {
        ThemeManager.addCachedSkin(info);
        installRes(info, true);
        updateButton();
    }

    protected void checkInstall(SkinInfo info) {
    }

    public void clean() {
        super.clean();
        cleanImages();
    }

    /**
     * 清理图片
     */
    public void cleanImages() {
        // Empties the gallery before deleting its files. Without skinFiles, only the gallery is
        // emptied.
        galleryAdapter.setData(0, null);

        if (skinFiles != null) {
            for (int count = 0; count < skinFiles.length; count++) {
                if (skinFiles[count] != null) {
                    File file = new File(skinFiles[count]);
                    if (file.exists())
                        file.delete();
                }
            }
        }
    }

    /**
     * Called from the base constructor before this class's field initializers run, so uiHandler is
     * still null here. The fields assigned here have no initializers and so are not overwritten
     * afterwards.
     */
    public void init() {
        Activity activity = (Activity) mContext;
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        LinearLayout linearlayout = (LinearLayout) layoutInflater.inflate(com.baidu.input_baidutv.R.layout.thm_store_detail, null);

        LinearLayout linearlayout1 = (LinearLayout) linearlayout.findViewById(com.baidu.input_baidutv.R.id.store_pics);
        pageFooter = new PageFooterView(mContext, ImeThemeActivity.screenWidth);
        linearlayout1.setGravity(Gravity.CENTER_HORIZONTAL);
        linearlayout1.addView(pageFooter);
        addView(linearlayout);

        float density = mContext.getResources().getDisplayMetrics().density;
        galleryAdapter = new GalleryAdapter(mContext);
        // Sizes are rounded to the nearest pixel. For example, density 1.5 gives 300×225 px.
        galleryAdapter.setSize((int) (200F * density + 0.5F), (int) (150F * density + 0.5F));
        galleryAdapter.setData(0, null);
        gallery = (GalleryView) findViewById(com.baidu.input_baidutv.R.id.store_gallery);
        gallery.setAdapter(galleryAdapter);
        gallery.setClickable(true);
        gallery.setOnItemSelectedListener(this);
        gallery.setSpacing((int) (60F * ImeThemeActivity.density));

        downloadButton = (LinearLayout) findViewById(com.baidu.input_baidutv.R.id.store_download);
        downloadText = (TextView) findViewById(com.baidu.input_baidutv.R.id.store_download_text);
        downloadIcon = (ImageView) findViewById(com.baidu.input_baidutv.R.id.store_download_icon);

    }

    public void onClick(View view) {
        switch (view.getId()) {
            case com.baidu.input_baidutv.R.id.store_download:
                // Flag false starts the download at once, with no preview first.
                downloadRes(skinInfo, false);
                break;
        }
    }

    public void onItemSelected(AdapterView adapterview, View view, int i, long l) {
        pageFooter.setSelection(i);
    }

    public void onNothingSelected(AdapterView adapterview) {
    }

    public void setInfo(SkinInfo info) {
        skinInfo = info;
    }

    public void toUI(int i, String strInfo[]) {
        super.toUI(i, strInfo);
        // The base class runs first. A DownloadCompleteTask is then posted for every handle, not
        // only completed downloads.
        uiHandler.post(new DownloadCompleteTask(this, i, strInfo));
    }

    /**
     * 更新
     */
    public void update() {
        SystemInfo.updateNetworkProxy(mContext);
        // With no network, the page switches away and none of the fields below are filled.
        if (AppState.networkType <= 0) {
            Toast toast = Toast.makeText(mContext, ResourceCache.infos[40], Toast.LENGTH_SHORT);
            toast.show();
            ((ImeThemeActivity) mContext).changeView(false);
            return;
        }
        super.update();
        if (skinInfo != null) {
            TextView nameTextView = (TextView) findViewById(com.baidu.input_baidutv.R.id.store_skin_name);
            TextView sizeTextView = (TextView) findViewById(com.baidu.input_baidutv.R.id.store_skin_size);
            TextView downloadsTextView = (TextView) findViewById(com.baidu.input_baidutv.R.id.store_skin_downloads);
            TextView descriptionTextView = (TextView) findViewById(com.baidu.input_baidutv.R.id.store_description);
            RatingBar ratingBar = (RatingBar) findViewById(com.baidu.input_baidutv.R.id.store_skin_rating);
            nameTextView.setText(skinInfo.name);
            // Same rounding as in AbsThemeView. For example, fileSize 2048 becomes 20 / 10.0,
            // shown as "2.0K".
            String strSize = Float.toString((float) ((float) (skinInfo.fileSize / 100) / 10.0)) + "K";
            sizeTextView.setText(getResources().getString(com.baidu.input_baidutv.R.string.skin_size) + strSize);
            downloadsTextView.setText(getResources().getString(com.baidu.input_baidutv.R.string.skin_downloads_time) + skinInfo.sortOrder);
            ratingBar.setRating(skinInfo.scale);
            descriptionTextView.setText(skinInfo.localDir);
            updateButton();
            loadSkinImages();
        }
    }

    /**
     * 皮肤下载按钮更新
     */
    public void updateButton() {
        // skinInfo must be non-null once the button exists, because its status is read without a
        // check.
        if (downloadButton != null)
            if (skinInfo.status != 3) {
                downloadButton.setOnClickListener(this);
                downloadButton.setEnabled(true);
                downloadText.setText(com.baidu.input_baidutv.R.string.skin_download_wide);
                // -1 is opaque white. In the downloaded state, -7566196 (0xFF8C8C8C) is opaque
                // grey.
                downloadText.setTextColor(-1);
                downloadIcon.setBackgroundResource(com.baidu.input_baidutv.R.drawable.theme_mark_download);
            } else {
                downloadButton.setOnClickListener(null);
                downloadButton.setEnabled(false);
                downloadText.setText(com.baidu.input_baidutv.R.string.skin_downloaded);
                downloadText.setTextColor(-7566196);
                downloadIcon.setBackgroundResource(com.baidu.input_baidutv.R.drawable.theme_mark_downloaded);
            }
    }
}
