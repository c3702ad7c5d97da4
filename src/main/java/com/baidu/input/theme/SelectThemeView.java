/*
 * Builds the theme screen in code: a preview of the current keyboard with a share button, above a
 * scrolling strip of theme thumbnails with page arrows on both sides. The strip reports clicks,
 * long clicks and its scroll position back through ClipEventListener. Clicks apply a theme or
 * start the photo crop flow, and long clicks delete installed themes. Every change ends in
 * refresh, which finds the current theme's index, selects it and starts a preview render. The
 * render reports back through toUI with 102, which posts PreviewLoader to show the result.
 */
package com.baidu.input.theme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.ThemeImageUtil;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ImeLauncher;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input_baidutv.ImeCropImageActivity;
import com.baidu.input_baidutv.ImeThemeActivity;
import com.baidu.input_baidutv.ImeUserExperienceActivity;
import com.baidu.input_baidutv.R;

/**
 * 主题选择：上方为当前键盘的预览和分享按钮，下方为主题缩略图（第0项内置主题，第1项用照片自定义，其后为已安装的主题）。
 * 当前主题的类型记在设置项33（0内置，1自定义，2已安装），已安装主题的缩略图路径记在偏好selectSavePath。
 */
public final class SelectThemeView extends AbsThemeView implements ClipEventListener, View.OnClickListener {

    /**
     * 当前键盘的预览图
     */
    ImageView previewImage;

    /**
     * 分享按钮，预览图加载完成后可用
     */
    View shareButton;

    private ThemeScrollView themeScroll;
    private TextView leftArrow;
    private TextView rightArrow;

    public SelectThemeView(Context context) {
        super(context);
    }

    @Override
    protected void init() {
        // 8 dp in pixels, shared by the outer padding, the share button and the arrows.
        int padding = (int) (8 * ImeThemeActivity.density);
        LinearLayout viewLinear = new LinearLayout(mContext);
        viewLinear.setOrientation(LinearLayout.VERTICAL);
        viewLinear.setPadding(padding, padding, padding, padding);

        previewImage = new ImageView(mContext);
        previewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        previewImage.setImageResource(R.drawable.theme_default_skin);
        // Height 0 with weight 1 lets the preview take all the height that the button and the
        // strip leave over.
        viewLinear.addView(previewImage, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, 0, 1));

        TextView share = new TextView(mContext);
        share.setText(R.string.theme_share);
        share.setTextColor(0xff000000);
        share.setGravity(Gravity.CENTER);
        share.setBackgroundResource(R.drawable.theme_mark_background);
        share.setPadding(padding, padding, padding, padding);
        share.setFocusable(true);
        share.setOnClickListener(this);
        share.setEnabled(false);
        shareButton = share;
        LinearLayout.LayoutParams shareParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        shareParams.gravity = Gravity.RIGHT;
        shareParams.topMargin = padding;
        viewLinear.addView(shareButton, shareParams);

        // 缩略图列表，两侧为翻页按钮
        LinearLayout scrollLinear = new LinearLayout(mContext);
        scrollLinear.setOrientation(LinearLayout.HORIZONTAL);
        scrollLinear.setGravity(Gravity.CENTER_VERTICAL);
        leftArrow = createArrow("<");
        rightArrow = createArrow(">");
        themeScroll = new ThemeScrollView(mContext);
        themeScroll.setListener(this);
        scrollLinear.addView(leftArrow, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Width 0 with weight 1 gives the strip all the width between the two arrows.
        scrollLinear.addView(themeScroll, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        scrollLinear.addView(rightArrow, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        viewLinear.addView(scrollLinear, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        addView(viewLinear, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));
    }

    private TextView createArrow(String text) {
        int padding = (int) (8 * ImeThemeActivity.density);
        TextView arrow = new TextView(mContext);
        arrow.setText(text);
        arrow.setTextSize(24);
        arrow.setTextColor(Color.DKGRAY);
        arrow.setGravity(Gravity.CENTER);
        arrow.setPadding(padding, padding, padding, padding);
        arrow.setFocusable(true);
        arrow.setOnClickListener(this);
        return arrow;
    }

    /**
     * 当前主题在列表中的位置
     */
    private int getCurrentIndex() {
        // Setting 33 decides the lookup. Type 1 is always slot 1 and type 2 is searched for.
        // Anything else, or an installed theme that cannot be found, maps to slot 0.
        int type = AppState.settings.getByte(33);
        if (type == 1) {
            return 1;
        }
        if (type == 2) {
            // Read from the file Android uses for the package's default preferences.
            SharedPreferences pref = mContext.getSharedPreferences(mContext.getPackageName() + "_preferences",
                    Context.MODE_PRIVATE);
            String savePath = pref.getString("selectSavePath", null);
            // Searched from the last index down to 2, so slots 0 and 1 are never matched; a null
            // path skips the loop.
            for (int i = ThemeManager.getTotalCount() - 1; savePath != null && i >= 2; i--) {
                SkinInfo skin = ThemeManager.getSkin(i);
                if (skin != null && savePath.equals(skin.thumbnailPath)) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * 刷新列表与选中项，并重新生成预览图
     */
    private void refresh() {
        themeScroll.update();
        int index = getCurrentIndex();
        themeScroll.setSelection(index);
        // Disabled for the length of the render, so that sharing waits for the new preview.
        shareButton.setEnabled(false);
        ThemeImageUtil.startPreview(this, ThemeManager.getSkin(index), mContext);
    }

    @Override
    public void update() {
        super.update();
        refresh();
    }

    @Override
    public void clean() {
        super.clean();
        themeScroll.clean();
        // The image view lets go of its drawable before the shared preview bitmap is cleared.
        previewImage.setImageDrawable(null);
        ThemeImageUtil.clearPreviewBitmap();
    }

    /**
     * 裁剪完成后应用自定义主题
     */
    public void setCustomTheme() {
        // Slot 1 holds the photo theme, whose image the crop screen has just produced.
        installRes(ThemeManager.getSkin(1), false);
    }

    /**
     * 分享当前主题
     */
    public void shareCurrentSkin() {
        int type = AppState.settings.getByte(33);
        // Only installed themes have a file to pass. For the photo theme the flag is true and the
        // path null; for the built-in one they are false and null.
        SkinInfo current = type == 2 ? ThemeManager.getSkin(getCurrentIndex()) : null;
        shareSkin((byte) 2, type == 1, current == null ? null : current.path);
    }

    @Override
    public void onClick(View v) {
        if (v == shareButton) {
            if (AppState.isKeyboardModeActive()) {
                ((ImeThemeActivity) mContext).waitingForExperience = true;
                // In keyboard mode, sharing waits for the user-experience screen, which calls back
                // through ThemeRefreshCallback.
                ImeLauncher.launchActivity(mContext.getApplicationContext(), (byte) 37, "4");
                ImeUserExperienceActivity.listener = new ThemeRefreshCallback(this);
            } else {
                shareCurrentSkin();
            }
        } else if (v == leftArrow) {
            // The arrows move the strip by one page in either direction.
            themeScroll.scrollPage(-1);
        } else if (v == rightArrow) {
            themeScroll.scrollPage(1);
        }
    }

    @Override
    public void onClipClicked(int clickedViewId) {
        // A negative id means no thumbnail was hit.
        if (clickedViewId < 0) {
            return;
        }
        if (clickedViewId == 1) {
            chooseImageSource();
        } else {
            // Any other slot, built-in or installed, is applied directly, with false as the
            // install flag.
            installRes(ThemeManager.getSkin(clickedViewId), false);
        }
    }

    @Override
    public void onClipLongClicked(final int clickedViewId) {
        // 只有已安装的主题可以删除
        if (clickedViewId < 2) {
            return;
        }
        // A stale index with no skin behind it opens no dialog.
        final SkinInfo skin = ThemeManager.getSkin(clickedViewId);
        if (skin == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(ResourceCache.infos[42]);
        builder.setMessage(mContext.getString(R.string.theme_delete) + " " + skin.name);
        builder.setPositiveButton(R.string.bt_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Whether this is the current theme must be known before deleting, because
                // getCurrentIndex looks it up in the list that the deletion changes.
                boolean current = clickedViewId == getCurrentIndex();
                ThemeManager.deleteInstalled(clickedViewId, true);
                if (current) {
                    // 删除的是当前主题时恢复内置主题
                    installRes(ThemeManager.getSkin(0), false);
                } else {
                    // Otherwise only the list and the selection need rebuilding.
                    refresh();
                }
            }
        });
        builder.setNegativeButton(R.string.bt_cancel, null);
        builder.show();
    }

    @Override
    public void onScrollToEnd(int laidOutViewId) {
        // 0 中间，1 最左，2 最右，3 无需滚动
        leftArrow.setEnabled(laidOutViewId == 0 || laidOutViewId == 2);
        // At 1 (far left), the left arrow is disabled and the right one stays enabled; at 3, both
        // are disabled.
        rightArrow.setEnabled(laidOutViewId == 0 || laidOutViewId == 1);
        // The colour mirrors the enabled state, because a TextView keeps a single set colour when
        // it is disabled.
        leftArrow.setTextColor(leftArrow.isEnabled() ? Color.DKGRAY : Color.LTGRAY);
        rightArrow.setTextColor(rightArrow.isEnabled() ? Color.DKGRAY : Color.LTGRAY);
    }

    /**
     * 选择拍照或相册，交给裁剪界面取图并裁剪
     */
    private void chooseImageSource() {
        String[] items = new String[] {
                mContext.getString(R.string.theme_from_camera),
                mContext.getString(R.string.theme_from_gallery)};
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // which is the chosen item, 0 for camera and 1 for gallery. It is passed on as
                // type, so the crop screen knows where to get the image.
                Intent intent = new Intent(mContext, ImeCropImageActivity.class);
                intent.putExtra("key", 48424);
                intent.putExtra("transfer", true);
                intent.putExtra("type", which);
                if (which == 0) {
                    // Only the camera needs a file to write the photo to; the gallery supplies an
                    // existing image.
                    intent.putExtra("output", ResourceCache.dirs[8] + ResourceCache.dirs[29]);
                }
                // 返回时不结束主题界面
                ((ImeThemeActivity) mContext).waitingForExperience = true;
                ((Activity) mContext).startActivityForResult(intent, 1);
            }
        });
        builder.show();
    }

    @Override
    protected void checkDownload(SkinInfo info) {
        // A downloaded theme is registered as installed before refresh, so it appears in the
        // strip.
        ThemeManager.addInstalledSkin(info);
        refresh();
    }

    @Override
    protected void checkInstall(SkinInfo info) {
        refresh();
    }

    /**
     * 切换结果（101）由父类处理；预览生成完成（102）后显示预览图
     */
    @Override
    public void toUI(int flag, int info) {
        super.toUI(flag, info);
        if (flag == 102) {
            // post runs PreviewLoader on this view's UI thread, whatever thread toUI was called
            // on.
            post(new PreviewLoader(this));
        }
    }
}
