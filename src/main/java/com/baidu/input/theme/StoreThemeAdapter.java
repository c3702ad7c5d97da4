/*
 * Grid adapter for the skins offered by the store, holding its own list that addSkins fills. For
 * each position, getView binds the name, size, download count and download state, and shows the
 * thumbnail if its file exists. If the file is missing, getView starts one DownloadTask, records
 * it in downloadingFlags and schedules a recheck. onImageLoaded performs that recheck: it shows
 * the image and clears the flag once the file exists, or schedules itself again with delay 300.
 */
package com.baidu.input.theme;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.DownloadTask;
import com.baidu.TaskHost2;
import com.baidu.input_baidutv.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoreThemeAdapter
        extends AbstractThemeAdapter implements TaskHost2 {

    /**
     * Per-position flag, keyed by Integer, telling whether a thumbnail download has been started
     * and not yet seen as finished. It keeps getView from starting a second download for the same
     * position.
     */
    private Map downloadingFlags;

    private List skins;

    private OnClickListener clickListener;

    /**
     * 创建StoreThemeAdapter实例
     * @param context 应用程序环境
     * @param listener 鼠标或者触笔点击事件列侦听
     */
    public StoreThemeAdapter(Context context, OnClickListener listener) {
        super(context);
        skins = new ArrayList();
        downloadingFlags = new HashMap();
        clickListener = listener;
    }

    /**
     * 将皮肤描述信息添加到皮肤列表
     * @param skinInfos <code>SkinInfo[]</code>
     * @param append 指示是否把数据添加到现有数据尾部
     * @return 数据集大小
     */
    public int addSkins(SkinInfo[] skinInfos, boolean append) {
        // Without append the list is replaced. A null array adds nothing, so addSkins(null, false)
        // just empties the list. Observers are notified in every case.
        if (!append) {
            skins.clear();
        }
        for (int i = 0; (skinInfos != null) && (i < skinInfos.length); i++) {
            skins.add(skinInfos[i]);
        }
        notifyDataSetChanged();
        return skins.size();
    }

    @Override
    protected void onImageLoaded(View view, int i, int position) {
        // The position may no longer exist if the list shrank while a load was pending; in that
        // case nothing is shown and no recheck is scheduled.
        if (i < skins.size()) {
            SkinInfo skinInfo = (SkinInfo) skins.get(i);
            if ((new File(skinInfo.thumbnailPath)).exists()) {
                ImageView storeThumbnail = (ImageView)
                        view.findViewById(R.id.store_thumbnail);
                ProgressBar progressBar = (ProgressBar)
                        view.findViewById(R.id.store_progress);
                progressBar.setVisibility(View.INVISIBLE);
                storeThumbnail.setVisibility(View.VISIBLE);
                Bitmap bitmap = BitmapFactory.decodeFile(skinInfo.thumbnailPath);
                if (bitmap == null) {
                    storeThumbnail.setScaleType(ScaleType.FIT_CENTER);
                    storeThumbnail.setImageBitmap(defaultBitmap);
                } else {
                    storeThumbnail.setScaleType(ScaleType.FIT_XY);
                    storeThumbnail.setImageBitmap(bitmap);
                }
                downloadingFlags.put(Integer.valueOf(i), Boolean.valueOf(false));
            } else {
                scheduleLoad(view, i, position, 300);
            }
        }
    }

    public final SkinInfo getSkin(int index) {
        return index >= 0 && index < skins.size()
                ? (SkinInfo) skins.get(index) : null;
    }

    public void refreshStates() {
        for (int i = skins.size() - 1; i >= 0; i--) {
            SkinInfo skin = (SkinInfo) skins.get(i);
            // Only the statuses change here; the list is not notified, so items show the new state
            // when they are next bound.
            skin.status = SkinInfo.getStatus(skin.path);
        }
    }

    @Override
    public int getCount() {
        return skins.size();
    }

    @Override
    public Object getItem(int position) {
        return Integer.valueOf(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {
        LayoutInflater layoutinflater = ((Activity) mContext).getLayoutInflater();
        if (view == null) {
            view = layoutinflater.inflate(R.layout.thm_store_item, null);
        }
        RelativeLayout relativelayout = (RelativeLayout) view.findViewById(R.id.store_Linear);
        ImageView thumbnail = (ImageView) view.findViewById(R.id.store_thumbnail);
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.store_progress);
        // The progress bar takes a quarter of the item height in both directions; a height of 200
        // gives a 50 by 50 bar.
        progressBar.getLayoutParams().width = (itemHeight >> 2);
        progressBar.getLayoutParams().height = (itemHeight >> 2);
        thumbnail.getLayoutParams().width = itemWidth;
        thumbnail.getLayoutParams().height = itemHeight;
        thumbnail.setBackgroundColor(Color.GRAY);
        TextView textViewName = (TextView) view.findViewById(R.id.store_name);
        TextView textViewSize = (TextView) view.findViewById(R.id.store_size);
        TextView textViewHot = (TextView) view.findViewById(R.id.store_downloads);
        View downloadBtn = view.findViewById(R.id.store_download_btn);
        TextView downloadText = (TextView) view.findViewById(R.id.store_download_text);
        ImageView downloadIcon = (ImageView) view.findViewById(R.id.store_download_icon);
        relativelayout.setOnClickListener(clickListener);
        // Both clickable parts carry the position as their tag, so the one shared click listener
        // can tell which item was pressed.
        relativelayout.setTag(Integer.valueOf(i));
        downloadBtn.setTag(Integer.valueOf(i));
        SkinInfo skinInfo = getSkin(i);
        textViewName.setText(skinInfo.name);
        textViewSize.setTextColor(0xff8c8c8c);
        // Shows the size in K with one decimal. For an integral fileSize of 12345, dividing by 100
        // gives 123, and dividing that by 10.0 gives "12.3".
        textViewSize.setText(mContext.getResources().getString(R.string.skin_size) + Float.toString((float) ((float) (skinInfo.fileSize / 100) / 10.0)) + "K");
        textViewHot.setTextColor(0xff404040);
        textViewHot.setText(mContext.getResources().getString(R.string.skin_downloads_time) + skinInfo.sortOrder);
        downloadBtn.setOnClickListener(clickListener);
        // Status 1 or 2 leaves the download button enabled; any other status shows the skin as
        // downloaded and disables the button.
        if (skinInfo.status == 2 || skinInfo.status == 1) {
            downloadBtn.setEnabled(true);
            downloadText.setText(R.string.skin_download_wide);
            downloadText.setTextColor(0xffebebed);
            downloadIcon.setBackgroundResource(R.drawable.theme_mark_download);
        } else {
            downloadBtn.setEnabled(false);
            downloadText.setText(R.string.skin_downloaded);
            downloadText.setTextColor(0xff8c8c8c);
            downloadIcon.setBackgroundResource(R.drawable.theme_mark_downloaded);
        }
        // A recycled view may still have a pending load for its previous position, so that load is
        // cancelled before a new one may be scheduled.
        cancelLoad(view);
        // The flag is created as false the first time a position is bound, so the unboxing below
        // always finds a value.
        if (!downloadingFlags.containsKey(Integer.valueOf(i))) {
            downloadingFlags.put(Integer.valueOf(i), Boolean.valueOf(false));
        }
        if ((new File(skinInfo.thumbnailPath)).exists()) {
            progressBar.setVisibility(View.INVISIBLE);
            thumbnail.setVisibility(View.VISIBLE);
            downloadingFlags.put(Integer.valueOf(i), Boolean.valueOf(false));
            Bitmap bitmap = BitmapFactory.decodeFile(skinInfo.thumbnailPath);
            if (bitmap == null) {
                thumbnail.setScaleType(ScaleType.FIT_CENTER);
                thumbnail.setImageBitmap(defaultBitmap);
            } else {
                thumbnail.setScaleType(ScaleType.FIT_XY);
                thumbnail.setImageBitmap(bitmap);
            }
        } else {
            progressBar.setVisibility(View.VISIBLE);
            thumbnail.setVisibility(View.INVISIBLE);
            if (!(Boolean) downloadingFlags.get(Integer.valueOf(i))) {
                downloadingFlags.put(Integer.valueOf(i), Boolean.valueOf(true));
                // The task downloads from the skin's downloadUrl into its thumbnailPath. Because
                // toUI is empty, completion is noticed only when the scheduled recheck finds the
                // file.
                DownloadTask task = new DownloadTask(this,
                        (byte) 34, skinInfo.downloadUrl,
                        skinInfo.thumbnailPath, false, true);
                task.connect();
            }
            scheduleLoad(view, i, 0, 300);
        }
        return view;
    }

    @Override
    public void toUI(int what, String[] message) {
    }
}
