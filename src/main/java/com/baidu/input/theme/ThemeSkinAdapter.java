/*
 * Grid adapter for installed skins, reading its count and items from ThemeManager's cache. getView
 * binds the name and an applied marker, shows a default image and schedules a load on the
 * thumbnail view. onImageLoaded later receives that ImageView and decodes either the built-in
 * sample for position 0 or a subsampled thumbnail file.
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
import android.widget.TextView;

import com.baidu.input_baidutv.ImeThemeActivity;
import com.baidu.input_baidutv.R;

/**
 * 本地皮肤列表适配器
 *
 * @see com.baidu.input_baidutv.ImeThemeActivity
 */
public final class ThemeSkinAdapter extends AbstractThemeAdapter {

    OnClickListener clickListener;

    /**
     * 皮肤适配器
     * @param ctx 应用程序运行环境
     * @param clickListener 鼠标或触笔轻击(touch)侦听
     * @see android.view.View.OnClickListener
     */
    public ThemeSkinAdapter(Context ctx, OnClickListener clickListener) {
        super(ctx);
        this.clickListener = clickListener;
    }

    /**
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return ThemeManager.getCachedCount();
    }

    /**
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        return Integer.valueOf(position);
    }

    /**
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * @see android.widget.Adapter#getView(int, View, ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView skinSample;

        Activity activity = (Activity) mContext;
        LayoutInflater inflater = activity.getLayoutInflater();
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.thm_skin_item, null);
        }
        // Sets the view id to the position, so the click listener receives a view whose id is the
        // item's position.
        convertView.setId(position);
        SkinInfo skinInfo = ThemeManager.getCachedSkin(position);
        String name = skinInfo.name;
        String path = skinInfo.path;
        convertView.setOnClickListener(clickListener);
        // The click listener makes the item focusable; the remote moves through the grid, whose item click takes OK.
        convertView.setFocusable(false);
        skinSample = (ImageView) convertView.findViewById(R.id.skin_thumbnail);
        // Clears any bitmap left over from a recycled item before the default image is set below.
        skinSample.setImageBitmap(null);
        skinSample.setVisibility(View.VISIBLE);
        skinSample.setScaleType(ScaleType.FIT_XY);
        TextView textName = (TextView) convertView.findViewById(R.id.name);
        textName.setTextColor(0xffebebed);
        textName.setText(name);
        View appliedImage = convertView.findViewById(R.id.skin_applied);
        // The applied marker shows only when the skin's path equals the activity's current skin
        // id; a null path never matches.
        if (path != null && path.equals(((ImeThemeActivity) mContext).currentSkinId)) {
            appliedImage.setVisibility(View.VISIBLE);
        } else {
            appliedImage.setVisibility(View.GONE);
        }
        // Cancels any load still pending from the view's previous position, so a late decode
        // cannot overwrite this item.
        cancelLoad(skinSample);
        // 动态调整大小
        skinSample.getLayoutParams().width = itemWidth;
        skinSample.getLayoutParams().height = itemHeight;
        skinSample.setScaleType(ScaleType.CENTER);
        skinSample.setBackgroundColor(Color.GRAY);
        // 显示时重新加载样例图片
        skinSample.setImageBitmap(defaultBitmap);
        // The ImageView itself is passed, which is why onImageLoaded casts convertView to
        // ImageView; the extra argument 0 is not used there.
        scheduleLoad(skinSample, position, 0, 100);
        return convertView;
    }

    @Override
    protected void onImageLoaded(View convertView, int position, int extra) {
        if (convertView == null) {
            return;
        }

        Bitmap bitmap = null;
        // 加载具体的资源
        if (position == 0) {//内置皮肤样例
            bitmap = BitmapFactory.decodeResource(mContext.getResources(),
                    R.drawable.theme_official_skin);
        } else {
            SkinInfo skinInfo = ThemeManager.getCachedSkin(position);
            // A missing cache entry or thumbnail path leaves the default image in place.
            if (skinInfo == null || skinInfo.thumbnailPath == null) {
                return;
            }

            // 先获取图片信息
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            // A bounds-only decode fills outWidth and outHeight without allocating pixels.
            BitmapFactory.decodeFile(skinInfo.thumbnailPath, opts);

            // 计算图片缩放比例
            final int widthRatio = Math.round(opts.outWidth
                    / (float) itemWidth);
            final int heightRatio = Math.round(opts.outHeight
                    / (float) itemHeight);
            opts.inSampleSize = (widthRatio >= heightRatio)
                    ? heightRatio : widthRatio;

            // 按缩放比例解码图片
            opts.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(skinInfo.thumbnailPath, opts);
        }
        // 更新皮肤样例图片
        ((ImageView) convertView).setScaleType(ScaleType.FIT_XY);
        ((ImageView) convertView).setImageBitmap(bitmap);
    }
}
