/*
 * Online skin store list. requestData fetches the catalogue as task 33 behind a progress dialog,
 * and parseStoreJson turns it into SkinInfo entries for the adapter. Row clicks either open the
 * detail view for a skin or start its download, and selectedIndex links the list to the detail
 * page through getSkin. The fetch is skipped while the data is loaded and fresh, and it is
 * cancelled when the progress dialog is dismissed or the view is cleaned. Finished downloads join
 * the local skin list and are offered for applying; an install calls changeView(false) on the
 * activity.
 */
package com.baidu.input.theme;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input_baidutv.ImeThemeActivity;
import com.baidu.input_baidutv.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 皮肤商店列表
 * <p>
 * 列表从uris[29]获取，UTF-8的JSON，键名同主题商店（kN为themeparse第N项）：
 * {k12: {k15: 地址前缀, k16: 缩略图目录, k17: [{k18: 名称, k19: 缩略图, k20: 缩略图字节数, k21: 皮肤包,
 * k22: 大小如"245K", k23: 文件名, "downloads": 下载次数, "score": 评分, "desc": 描述, "pics": [详情图片]}]}}。
 * 皮肤包地址为k15+k21，缩略图与详情图片地址为k15+k16+文件名。
 */
public final class StoreSkinView extends AbsThemeView implements DialogInterface.OnDismissListener,
        View.OnClickListener {
    /**
     * 列表在这段时间内不重复请求（毫秒）；AppState.storeLoadTime清零可强制刷新
     */
    private static final long REFRESH_INTERVAL = 30 * 60 * 1000L;

    private ListView skinList; // 皮肤列表
    private StoreThemeAdapter adapter; // 适配器
    private ThemeDataRequest skinRequest; // 皮肤数据请求

    /**
     * 是否已加载过列表数据
     */
    boolean dataLoaded;

    /**
     * 最近点击的皮肤位置，详情页显示它
     */
    private int selectedIndex = -1;

    public StoreSkinView(Context context) {
        super(context);
    }

    @Override
    protected void init() {
        skinList = new ListView(mContext);
        // 8 dp and 10 dp in pixels; the larger one also spaces the rows.
        int adaption = (int) (8 * ImeThemeActivity.density);
        int adaption1 = (int) (10 * ImeThemeActivity.density);
        skinList.setPadding(adaption, adaption1, adaption, adaption1);
        skinList.setDividerHeight(adaption1);
        skinList.setVerticalScrollBarEnabled(false);
        skinList.setBackgroundColor(0xffdddddf);
        skinList.setCacheColorHint(0xffdddddf);

        adapter = new StoreThemeAdapter(mContext, this);
        skinList.setAdapter(adapter);
        // 遥控器可移动到每项的详情与下载按钮
        skinList.setItemsCanFocus(true);
        addView(skinList, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));
    }

    /**
     * 详情页显示的皮肤
     */
    public SkinInfo getSkin() {
        return adapter.getSkin(selectedIndex);
    }

    /**
     * 请求皮肤列表；已加载且未超过刷新间隔时不再请求
     */
    public void requestData() {
        // The interval is 30 * 60 * 1000 = 1,800,000 ms. With data loaded, nothing is sent 10
        // minutes after storeLoadTime, but the list is fetched again after 31 minutes. Before
        // anything is loaded, it always fetches.
        if (dataLoaded && System.currentTimeMillis() - AppState.storeLoadTime < REFRESH_INTERVAL) {
            return;
        }
        // A request still running is abandoned, so two fetches never run together.
        cancelRequest();
        ((ImeThemeActivity) mContext).showProgressDialog((byte) 30, true, this);
        skinRequest = new ThemeDataRequest(this, (byte) 33, ResourceCache.uris[29]);
        skinRequest.connect();
    }

    /**
     * 解析皮肤列表，替换现有数据
     */
    final void parseStoreJson(String result) {
        // Malformed JSON, a missing k12 object or a missing item array leaves the current list
        // untouched.
        JSONObject json;
        try {
            json = new JSONObject(result);
        } catch (JSONException e) {
            return;
        }
        JSONObject context = json.optJSONObject(ImeThemeActivity.themeNames[12]);
        if (context == null) {
            return;
        }
        String url = context.optString(ImeThemeActivity.themeNames[15]);
        String url2 = context.optString(ImeThemeActivity.themeNames[16]);
        JSONArray items = context.optJSONArray(ImeThemeActivity.themeNames[17]);
        if (items == null) {
            return;
        }
        String skinDir = ResourceCache.dirs[8] + ResourceCache.dirs[25];
        String ext = ResourceCache.exts[1];
        List skins = new ArrayList();
        // Non-object entries are skipped rather than failing the whole list.
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String packSize = item.optString(ImeThemeActivity.themeNames[22]);
            int fileSize = 0;
            try {
                // The size is the number before the last K, times 1000: "245K" gives 245000 and
                // "1.5K" gives 1500. A value with no K, or no number, throws and leaves 0.
                fileSize = (int) (Float.parseFloat(packSize.substring(0, packSize.lastIndexOf('K'))) * 1000);
            } catch (RuntimeException e) {
                // 大小未知时不显示
            }
            String base = item.optString(ImeThemeActivity.themeNames[23]);
            String path = skinDir + base + ext;
            // 文件名来自服务器，不在皮肤目录下的丢弃
            if (base.length() == 0 || !StoreThemeView.isInDir(skinDir, path)) {
                continue;
            }
            SkinInfo skin = new SkinInfo((byte) 4);
            skin.path = path;
            skin.thumbnailPath = SkinInfo.stripExtension(path);
            skin.previewPath = SkinInfo.getPreviewPath(path);
            skin.name = item.optString(ImeThemeActivity.themeNames[18]);
            skin.version = base;
            skin.status = SkinInfo.getStatus(path);
            skin.fileSize = fileSize;
            skin.thumbnailSize = item.optInt(ImeThemeActivity.themeNames[20]);
            // remark holds the package address, k15 + k21, while downloadUrl holds the thumbnail
            // address, k15 + k16 + k19.
            skin.remark = url + item.optString(ImeThemeActivity.themeNames[21]);
            skin.downloadUrl = url + url2 + item.optString(ImeThemeActivity.themeNames[19]);
            // Other fields carry store data: sortOrder the download count, scale the score (0 when
            // missing), localDir the description, and fileList the addresses of the detail images.
            skin.sortOrder = item.optInt("downloads");
            skin.scale = (float) item.optDouble("score", 0);
            skin.localDir = item.optString("desc");
            JSONArray pics = item.optJSONArray("pics");
            skin.fileList = new ArrayList();
            for (int j = 0; pics != null && j < pics.length(); j++) {
                skin.fileList.add(url + url2 + pics.optString(j));
            }
            skins.add(skin);
        }
        SkinInfo[] array = new SkinInfo[skins.size()];
        skins.toArray(array);
        // false has the adapter replace rather than append; the list then scrolls back to the top.
        adapter.addSkins(array, false);
        skinList.setSelection(0);
    }

    /**
     * 取消未完成的列表请求
     */
    private void cancelRequest() {
        if (skinRequest != null) {
            skinRequest.setAborted(true);
            skinRequest = null;
        }
    }

    @Override
    protected void checkDownload(SkinInfo info) {
        // 下载完成的皮肤加入本地皮肤列表并提示应用
        ThemeManager.addCachedSkin(info);
        installRes(info, true);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void checkInstall(SkinInfo info) {
        ((ImeThemeActivity) mContext).changeView(false);
    }

    @Override
    public void clean() {
        super.clean();
        // The pending fetch is cancelled along with the parent's cleanup and the adapter's.
        cancelRequest();
        adapter.clean();
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        // Each row's clickable views carry their position as an Integer tag; views without one are
        // ignored.
        if (!(tag instanceof Integer)) {
            return;
        }
        int position = ((Integer) tag).intValue();
        // The view id tells the row itself, which opens the details, from its download button,
        // which starts the download at once.
        switch (v.getId()) {
        case R.id.store_Linear:
            // 打开皮肤详情
            if (adapter.getSkin(position) != null) {
                // Stored before switching, so that getSkin returns this skin when the detail page
                // is built.
                selectedIndex = position;
                ((ImeThemeActivity) mContext).changeView(true);
            }
            break;
        case R.id.store_download_btn:
            downloadRes(adapter.getSkin(position), false);
            break;
        default:
            break;
        }
    }

    // 进度框关闭时取消请求
    @Override
    public void onDismiss(DialogInterface dialog) {
        cancelRequest();
    }

    @Override
    public void toUI(int id, String[] data) {
        super.toUI(id, data);
        // The result is passed on to ShareResultRunnable on the UI thread through post, after the
        // parent has seen it.
        post(new ShareResultRunnable(this, id, data));
    }

    @Override
    public void update() {
        super.update();
        // Same column rule as the local grid: 2 in portrait, 3 otherwise.
        adapter.setColumns(mContext.getResources().getConfiguration().orientation == 1 ? 2 : 3);
        adapter.refreshStates();
        adapter.notifyDataSetChanged();
        // Does nothing while the list is still fresh; see REFRESH_INTERVAL.
        requestData();
    }
}
