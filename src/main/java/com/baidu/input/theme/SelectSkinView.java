/*
 * Shows the locally cached skins in a grid and runs the action menu for each skin. A touch on an
 * item view, or the remote's confirm key through onItemClick, builds menuActions for that skin and
 * opens a dialog whose choices map back through it. The chosen action then goes to the parent's
 * installRes, shareSkin or downloadRes. In keyboard mode, share and download first pass through
 * the user-experience screen. checkDownload and checkInstall are the parent's hooks once those
 * finish.
 */
package com.baidu.input.theme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ImeLauncher;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input_baidutv.ImeThemeActivity;
import com.baidu.input_baidutv.ImeUserExperienceActivity;
import com.baidu.input_baidutv.ModeListener;
import com.baidu.input_baidutv.R;

/**
 * 本地皮肤列表：第0项为默认皮肤，其后为皮肤目录中的皮肤。
 * 点击一项弹出操作菜单：应用、分享、删除；未下载完整的皮肤（占位文件，内容为下载地址）可下载。
 */
public final class SelectSkinView extends AbsThemeView implements View.OnClickListener,
        AdapterView.OnItemClickListener, DialogInterface.OnClickListener {

    /**
     * 操作菜单对应的皮肤位置，菜单关闭后为-1
     */
    int clickedViewId = -1;

    ThemeSkinAdapter adapter;
    private GridView skinGrid;

    // 当前菜单的各项操作
    private int[] menuActions;
    /**
     * The order of these codes in menuActions is the order of the dialog items.
     */
    private static final int ACTION_APPLY = 0;
    private static final int ACTION_SHARE = 1;
    private static final int ACTION_DELETE = 2;
    private static final int ACTION_DOWNLOAD = 3;

    public SelectSkinView(Context context) {
        super(context);
    }

    @Override
    protected void init() {
        skinGrid = new GridView(mContext);
        // 8 dp in pixels, used for the padding and both spacings so the gaps match the border.
        int adaption = (int) (8 * ImeThemeActivity.density);
        skinGrid.setPadding(adaption, adaption, adaption, adaption);
        skinGrid.setVerticalSpacing(adaption);
        skinGrid.setHorizontalSpacing(adaption);
        skinGrid.setBackgroundColor(0xffdddddf);
        skinGrid.setCacheColorHint(0xffdddddf);
        adapter = new ThemeSkinAdapter(mContext, this);
        skinGrid.setAdapter(adapter);
        // 遥控器确认键经由列表的点击事件
        skinGrid.setOnItemClickListener(this);
        addView(skinGrid, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));
    }

    /**
     * 列数：竖屏2列，横屏3列
     */
    private int getColumns() {
        // Orientation 1 is portrait in Configuration; any other value, including undefined, gets
        // three columns.
        return mContext.getResources().getConfiguration().orientation == 1 ? 2 : 3;
    }

    @Override
    public void update() {
        super.update();
        int columns = getColumns();
        skinGrid.setNumColumns(columns);
        // The grid and the adapter get the same count, then the items are rebuilt.
        adapter.setColumns(columns);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void clean() {
        super.clean();
        adapter.clean();
    }

    /**
     * 点击皮肤项（视图id为位置），弹出操作菜单
     */
    @Override
    public void onClick(View v) {
        // A menu is already open. Ignoring the click keeps clickedViewId on that skin until the
        // dismiss listener resets it.
        if (clickedViewId != -1) {
            return;
        }
        int position = v.getId();
        // Positions index the cached skin list directly. An unknown position opens nothing and
        // leaves clickedViewId at -1.
        SkinInfo skin = ThemeManager.getCachedSkin(position);
        if (skin == null) {
            return;
        }
        clickedViewId = position;
        // 占位文件（状态2）只能下载或删除；默认皮肤不能删除
        if (skin.status == 2) {
            menuActions = new int[] {ACTION_DOWNLOAD, ACTION_DELETE};
        } else if (position == 0) {
            menuActions = new int[] {ACTION_APPLY, ACTION_SHARE};
        } else {
            menuActions = new int[] {ACTION_APPLY, ACTION_SHARE, ACTION_DELETE};
        }
        // Labels follow the order of menuActions: the default skin at position 0 gets apply, then
        // share.
        String[] labels = new String[menuActions.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = mContext.getString(getActionLabel(menuActions[i]));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(skin.name);
        builder.setItems(labels, this);
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new SkinDismissListener(this));
        dialog.show();
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // The item view is passed on, so its id, not the position argument, picks the skin.
        onClick(view);
    }

    private static int getActionLabel(int action) {
        switch (action) {
        case ACTION_APPLY:
            return R.string.bt_apply;
        case ACTION_SHARE:
            return R.string.theme_share;
        case ACTION_DELETE:
            return R.string.theme_delete;
        // Covers ACTION_DOWNLOAD and any other code.
        default:
            return R.string.bt_download;
        }
    }

    /**
     * 操作菜单的选择
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Uses the skin recorded when the menu opened. An index outside menuActions, or a skin no
        // longer cached, does nothing.
        SkinInfo skin = ThemeManager.getCachedSkin(clickedViewId);
        if (skin == null || menuActions == null || which < 0 || which >= menuActions.length) {
            return;
        }
        // which is the item's index in the dialog. A placeholder skin shows {download, delete}, so
        // which 1 deletes.
        switch (menuActions[which]) {
        case ACTION_APPLY:
            installRes(skin, true);
            break;
        case ACTION_SHARE:
            if (AppState.isKeyboardModeActive()) {
                askUserExperience(new ShareSkinCallback(this, skin));
            } else {
                shareSkin(skin.type, false, skin.path);
            }
            break;
        case ACTION_DELETE:
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(ResourceCache.infos[42]);
            builder.setMessage(mContext.getString(R.string.theme_delete) + " " + skin.name);
            // Removal happens only when this second dialog is confirmed; cancel just closes it.
            builder.setPositiveButton(R.string.bt_confirm, new SkinRemoveListener(this, skin));
            builder.setNegativeButton(R.string.bt_cancel, null);
            builder.show();
            break;
        case ACTION_DOWNLOAD:
            // 占位文件的内容是皮肤包的下载地址
            skin.remark = SkinInfo.readTrimmedText(skin.path);
            // remark is filled before either branch, so the download, immediate or deferred, uses
            // the address just read.
            if (AppState.isKeyboardModeActive()) {
                askUserExperience(new DownloadSkinCallback(this, skin));
            } else {
                downloadRes(skin, false);
            }
            break;
        default:
            break;
        }
    }

    /**
     * 先显示用户体验计划确认，用户同意后由listener继续
     */
    private void askUserExperience(ModeListener listener) {
        ((ImeThemeActivity) mContext).waitingForExperience = true;
        // The activity flag is set before the consent screen opens. The static listener is how
        // that screen hands control back here.
        ImeLauncher.launchActivity(mContext.getApplicationContext(), (byte) 37, "3");
        ImeUserExperienceActivity.listener = listener;
    }

    @Override
    protected void checkDownload(SkinInfo info) {
        // A finished download joins the cached list before installRes is asked to apply it; then
        // the grid is rebuilt to show it.
        ThemeManager.addCachedSkin(info);
        installRes(info, true);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void checkInstall(SkinInfo info) {
        // 刷新“已应用”标记
        adapter.notifyDataSetChanged();
    }
}
