/*
 * Shows a paged, category-filtered list of downloadable store skins. requestData builds a URL from
 * the chosen category's tag and a page number and starts a ThemeDataRequest. toUI posts the result
 * back through ThemeResultRunnable, and parseResponse turns the JSON into SkinInfo rows, the
 * footer's visibility and any extra category names. requestType and requestPage record what was
 * asked for, while currentType and currentPage change only when a pagination block arrives.
 * typeNames and typeTags are parallel lists, and init must run before update, requestData or any
 * parse method, since it creates the list, the adapter and both lists.
 */
package com.baidu.input.theme;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.TaskHost2;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input_baidutv.ImeThemeActivity;
import com.baidu.input_baidutv.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 商店皮肤列表
 *
 */
public final class StoreThemeView extends AbsThemeView implements
                                                 DialogInterface.OnDismissListener, View.OnClickListener, View.OnTouchListener, TaskHost2 {
    private ListView themeList; // 皮肤列表
    private StoreAdapter adapter; // 适配器
    private View footerView; // 加载更多
    private TextView footerText; // 加载更多文字
    private ThemeDataRequest themeRequest; // 皮肤数据请求

    /**
     * Type and page of the last request sent; the parse methods read them to decide the adapter
     * flag and to commit the type as current.
     */
    private int requestType; // 请求的皮肤类别
    private int requestPage; // 请求的皮肤页面
    /**
     * Type and page confirmed by the last response with pagination; the footer click asks for
     * currentPage + 1, and currentPage 0 means nothing has loaded yet, so update fetches page 1.
     */
    int currentType; // 当前选择的皮肤类别
    int currentPage; // 当前选择的皮肤页面

    private TypeView typePopup; // 皮肤类别弹出显示window
    private View typeTabLayout; // 皮肤类别
    private View typeOneUnderline; // 皮肤类别1下划线
    private View typeTwoUnderline; // 皮肤类别2下划线
    private View typeThreeUnderline; // 皮肤类别3下划线

    /**
     * Index i of typeNames is the display name for the URL tag at index i of typeTags; indices 0
     * to 2 are filled from resources in init, and later ones come from parseTypes.
     */
    private List typeNames; // 皮肤类别1、2、3、备用文字名称
    private List typeTags; // 皮肤类别1、2、3、备用文字对应URL标签
    private int windowTop; // 显示皮肤类别的window的top
    private final StoreThemeView self;

    // 构造
    public StoreThemeView(Context context) {
        super(context);
        self = this;
    }

    // 解析response
    final void parseResponse(String result) {
        // Malformed JSON returns before any parsing, so the list, footer and categories keep what
        // the previous response set.
        JSONObject json = null;
        try { // 解析成功
            json = new JSONObject(result);
        } catch (JSONException e) { // 解析失败
            return;
        }
        // Themes are parsed before pagination because parsePagination compares the server total
        // with the adapter count, which must already include the new rows.
        parseThemes(json);
        parsePagination(json);
        parseTypes(json);

        if (requestPage == 1) {
            // 加载第一页数据后让列表滚动到顶部
            themeList.setSelection(0);
        }
    }

    // 解析皮肤数据
    private void parseThemes(JSONObject json) {
        if (json == null) {
            return;
        }
        // A missing block or a missing array leaves the adapter untouched.
        JSONObject context = json.optJSONObject(ImeThemeActivity.themeNames[12]);
        if (context == null) {
            return;
        }
        String url = context.optString(ImeThemeActivity.themeNames[15]);
        String url2 = context.optString(ImeThemeActivity.themeNames[16]);
        JSONArray themes = context.optJSONArray(ImeThemeActivity.themeNames[17]);
        if (themes == null) {
            return;
        }
        // Each skin's local file is themeDir + theme name + ext; the theme name comes from the
        // response, so isInDir below drops any entry whose path resolves outside themeDir.
        String themeDir = 
            ResourceCache.dirs[8] + ResourceCache.dirs[31];
        String ext = ResourceCache.exts[11];
        int count = themes.length();
        // skins is sized for every entry, but n counts only accepted ones, so rejected entries
        // leave no gaps before the trim below.
        SkinInfo[] skins = new SkinInfo[count];
        int n = 0;
        JSONObject item;

        for (int i = 0; i < count; i++) {
            item = themes.optJSONObject(i);

            // 皮肤名（包括扩展名）
            String name = item.optString(ImeThemeActivity.themeNames[18]);

            String remark = item.optString(ImeThemeActivity.themeNames[19]);

            // 缩略图大小
            int thumbSize = item.optInt(ImeThemeActivity.themeNames[20]);

            String langs = item.optString(ImeThemeActivity.themeNames[21]);

            // 安装包大小（如：245K）
            String packSize = item.optString(ImeThemeActivity.themeNames[22]);

            // 皮肤名（不包括扩展名）
            String theme = item.optString(ImeThemeActivity.themeNames[23]);

            // 字符转化成正确的大小
            int fileSize =
                (int) (Float.parseFloat(packSize.substring(0, packSize
                                                           .lastIndexOf('K'))) * 1000);
            // fileSize above parses the text before the last 'K' and multiplies by 1000, e.g.
            // "245K" gives 245000 and "1.5K" gives 1500.
            String path = themeDir + theme + ext;
            if (!isInDir(themeDir, path)) {
                continue;
            }
            // The constructor value 2 is the same for every store entry; thumbnail, preview path
            // and status are all derived from the local path, so a skin already on disk gets its
            // current status.
            skins[n] = new SkinInfo((byte) 2);
            skins[n].path = path;
            skins[n].thumbnailPath = SkinInfo.stripExtension(skins[n].path);
            skins[n].previewPath = SkinInfo.getPreviewPath(skins[n].path);
            skins[n].name = name;
            skins[n].status = SkinInfo.getStatus(skins[n].path);
            skins[n].fileSize = fileSize;
            skins[n].thumbnailSize = thumbSize;
            // remark and downloadUrl join the base strings read once from the block with per-item
            // fields.
            skins[n].remark = url + langs;
            skins[n].downloadUrl = url + url2 + remark;
            n++;
        }
        // When entries were skipped, the array is cut to the n accepted ones so the adapter never
        // gets null slots; e.g. 12 entries with 2 rejected give a 10-element array.
        if (n < count) {
            SkinInfo[] valid = new SkinInfo[n];
            System.arraycopy(skins, 0, valid, 0, n);
            skins = valid;
        }
        // The flag is false only when page 1 was requested, and true for later pages loaded
        // through the footer.
        adapter.addItems(skins, requestPage != 1);
    }

    // 判断文件路径是否位于指定目录下
    static boolean isInDir(String dir, String path) {
        // Both paths are canonicalised so ".." segments and symbolic links resolve first; the walk
        // starts at the file's parent and climbs to the root, so dir /a/t with path /a/t/x.bin
        // matches at once, while /a/t/../y.bin becomes /a/y.bin and never reaches /a/t.
        try {
            File base = new File(dir).getCanonicalFile();
            File file = new File(path).getCanonicalFile().getParentFile();
            while (file != null) {
                if (file.equals(base)) {
                    return true;
                }
                file = file.getParentFile();
            }
        } catch (IOException e) {
            // A path that cannot be canonicalised counts as outside the directory.
            return false;
        }
        return false;
    }

    // 解析皮肤类别
    private void parseTypes(JSONObject json) {
        if (json == null)
            return;
        // Each key of the block becomes a URL tag and its value a display name, stored from index
        // 3 onward so the three resource categories are never overwritten.
        JSONObject context = json.optJSONObject(ImeThemeActivity.themeNames[10]);
        if (context == null)
            return;
        JSONArray names = context.names();
        // An empty block has no names, so the method returns here and extras from an earlier
        // response are kept.
        if (names == null)
            return;

        int typeNum = names.length();
        int indexBase = 3;
        for (int i = 0; i < typeNum; i++) {
            String key = names.optString(i);
            String value = context.optString(key);
            int index = i + indexBase;
            // Existing slots are overwritten and new ones appended; because i counts up from 0 and
            // each step adds at most one entry, index never exceeds size.
            if (index < typeNames.size()) {
                typeNames.set(index, value);
                typeTags.set(index, key);
            } else {
                typeNames.add(index, value);
                typeTags.add(index, key);
            }
        }
        // Extras beyond the new count are removed from the end backwards; e.g. size 8 with 2 new
        // keys leaves size 5.
        for (int i = typeNames.size() - 1; i >= typeNum + indexBase; i--) {
            // 清除以前可能存在的更多标签
            typeNames.remove(i);
            typeTags.remove(i);
        }
    }

    // 解析页码数据
    private void parsePagination(JSONObject json) {
        if (json == null)
            return;
        JSONObject context = json.optJSONObject(ImeThemeActivity.themeNames[11]);
        if (context == null)
            return;
        // Only a response with a pagination block commits the requested type as current, so a
        // response without one keeps the previous selection.
        currentType = requestType;
        currentPage = context.optInt(ImeThemeActivity.themeNames[13]);
        int totalCount = context.optInt(ImeThemeActivity.themeNames[14]);
        int count = adapter.getItemTotal();
        // The footer shows while the server total exceeds the rows the adapter holds; e.g. a total
        // of 30 with 24 rows shows it, and a total of 24 hides it.
        if (totalCount <= count) { // 无下一页
            footerView.setVisibility(GONE);
        } else {
            footerView.setVisibility(VISIBLE);
        }
    }

    // 更新皮肤类别焦点下划线
    final void updateTypeUnderline() {
        // Types 0 and 1 underline their own tab; type 2 and every extra category chosen from the
        // popup underline the third tab, which opens that popup.
        switch (currentType) {
        case 0:
            typeOneUnderline.setVisibility(VISIBLE);
            typeTwoUnderline.setVisibility(INVISIBLE);
            typeThreeUnderline.setVisibility(INVISIBLE);
            break;
        case 1:
            typeOneUnderline.setVisibility(INVISIBLE);
            typeTwoUnderline.setVisibility(VISIBLE);
            typeThreeUnderline.setVisibility(INVISIBLE);
            break;
        default:
            typeOneUnderline.setVisibility(INVISIBLE);
            typeTwoUnderline.setVisibility(INVISIBLE);
            typeThreeUnderline.setVisibility(VISIBLE);
            break;
        }
    }

    /**
     * 取消所有未发出的连接请求
     */
    protected void cancelRequest() {
        // The request is flagged aborted and the reference is cleared; the next requestData
        // creates a fresh one.
        if (themeRequest != null) {
            themeRequest.setAborted(true);
            themeRequest = null;
        }
    }

    /**
     * 皮肤下载完毕后的回调方法
     * @param info 已下载完全的皮肤信息
     */
    @Override
    protected void checkDownload(SkinInfo info) {
        // 已下载的皮肤暂存到已下载皮肤列表中
        ThemeManager.addInstalledSkin(info);
        // 安装皮肤
        installRes(info, true);
        // The list is redrawn after installRes so rows show the skin's new state.
        adapter.notifyDataSetChanged();
    }

    // 安装完成后回调
    @Override
    protected void checkInstall(SkinInfo info) {
        ((ImeThemeActivity) mContext).changeView(false);
    }

    // 清理
    @Override
    public final void clean() {
        // Releases the adapter data and any open popup, then clears thumbnails from every visible
        // row.
        super.clean();
        adapter.clean();
        if (typePopup != null) {
            typePopup.dismiss();
            typePopup = null;
        }
        // 释放缓存的图片
        LinearLayout linear;
        View view;
        ImageView image;
        // Each LinearLayout child is one row holding one cell per column; clearing each cell's
        // store_thumbnail drawable drops the bitmap reference before a collection is requested,
        // and cells without one return null and are skipped.
        int count = themeList.getChildCount();
        for (int i = 0; i < count; i++) {
            view = themeList.getChildAt(i);
            if (view instanceof LinearLayout) {
                linear = (LinearLayout) view;
                int colCount = linear.getChildCount();
                for (int j = 0; j < colCount; j++) {
                    view = linear.getChildAt(j);
                    image = (ImageView) view.findViewById(R.id.store_thumbnail);
                    if (image != null) {
                        image.setImageDrawable(null);
                    }
                }
            }
        }
        System.gc();
    }

    // 获得列数
    public final int getColomnsNum() {
        // 1 is Configuration.ORIENTATION_PORTRAIT; every other value, including undefined, gets 4
        // columns.
        if (mContext.getResources().getConfiguration().orientation == 1) {
            // 竖屏为3列
            return 3;
        } else {
            // 横屏为4列
            return 4;
        }
    }

    // 初始化
    @Override
    protected void init() {
        // Builds a vertical stack of the category tab strip over the list, then fills the three
        // fixed category entries.
        LinearLayout viewLinear = new LinearLayout(mContext);
        viewLinear.setOrientation(LinearLayout.VERTICAL);

        LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
        // 添加皮肤分类tab
        typeTabLayout = inflater.inflate(R.layout.thm_type, null);
        ((LinearLayout) typeTabLayout.findViewById(R.id.theme_cate1)).setOnClickListener(this);
        ((LinearLayout) typeTabLayout.findViewById(R.id.theme_cate2)).setOnClickListener(this);
        ((LinearLayout) typeTabLayout.findViewById(R.id.theme_cate3)).setOnClickListener(this);
        typeOneUnderline = typeTabLayout.findViewById(R.id.theme_cate1_underline);
        typeTwoUnderline = typeTabLayout.findViewById(R.id.theme_cate2_underline);
        typeThreeUnderline = typeTabLayout.findViewById(R.id.theme_cate3_underline);
        // All underlines start hidden; updateTypeUnderline at the end of init shows the first one.
        typeOneUnderline.setVisibility(INVISIBLE);
        typeTwoUnderline.setVisibility(INVISIBLE);
        typeThreeUnderline.setVisibility(INVISIBLE);
        LinearLayout.LayoutParams typeTabLayoutParams = 
            new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        viewLinear.addView(typeTabLayout, typeTabLayoutParams);

        themeList = new ListView(mContext);
        // Padding is 8 dp at the sides and 10 dp at top and bottom; e.g. density 1.5 gives 12 and
        // 15 px.
        int adaption = (int) (8 * ImeThemeActivity.density);
        int adaption1 = (int) (10 * ImeThemeActivity.density);
        themeList.setPadding(adaption, adaption1, adaption, adaption1);
        themeList.setDividerHeight(0);
        themeList.setVerticalScrollBarEnabled(false);
        themeList.setBackgroundColor(0xffdddddf);
        themeList.setCacheColorHint(0xffdddddf);

        // The footer starts hidden, and parsePagination shows it only while more rows remain; it
        // is added before setAdapter, as ListView requires.
        footerView = inflater.inflate(R.layout.thm_store_footer, null);
        footerView.setVisibility(GONE);
        footerText = (TextView) footerView.findViewById(R.id.footer_text);
        footerText.setBackgroundResource(R.drawable.theme_mark_background);
        footerText.setTextColor(0xff000000);
        // The footer text has both listeners: onTouch swaps its pressed look and returns false, so
        // the click still reaches onClick.
        footerText.setOnTouchListener(this);
        footerText.setOnClickListener(this);
        themeList.addFooterView(footerView);

        adapter = new StoreAdapter(mContext, this);
        themeList.setAdapter(adapter);
        themeList.setItemsCanFocus(true);
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);
        viewLinear.addView(themeList, linearParams);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        addView(viewLinear, params);
        setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT,
                            LinearLayout.LayoutParams.FILL_PARENT));

        Resources rsr = mContext.getResources();
        // 取出皮肤类别名留作他用
        typeNames = new ArrayList();
        typeNames.add(0, rsr.getString(R.string.theme_type_name1));
        typeNames.add(1, rsr.getString(R.string.theme_type_name2));
        typeNames.add(2, rsr.getString(R.string.theme_type_name3));
        // 取出皮肤类别url标签留作他用
        typeTags = new ArrayList();
        typeTags.add(0, rsr.getString(R.string.theme_type_tag1));
        typeTags.add(1, rsr.getString(R.string.theme_type_tag2));
        typeTags.add(2, rsr.getString(R.string.theme_type_tag3));

        // currentPage 0 means no data yet, so the first update requests page 1 of type 0.
        currentType = 0;
        currentPage = 0;
        updateTypeUnderline();
    }

    // 点击事件
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.theme_cate1:
            setType(0);
            return;
        case R.id.theme_cate2:
            setType(1);
            return;
        case R.id.theme_cate3:
            {
                // The visible frame top plus the parent's top and the tab strip's bottom gives the
                // screen y just under the tabs, which is passed to TypeView.
                Rect rect = new Rect();
                ((Activity) mContext).getWindow().getDecorView().
                    getWindowVisibleDisplayFrame(rect);
                windowTop = rect.top;

                // 类别按钮的水平中心位置
                int left = v.getLeft() + ((View) v.getParent()).getLeft() + 
                    v.getWidth() / 2;
                LinearLayout viewLinear = (LinearLayout) self.getParent();
                typePopup = 
                    new TypeView(mContext, self, 
                                 windowTop + viewLinear.getTop() + typeTabLayout.getBottom(), 
                                 currentType, typeNames, left);
                if (typePopup.showing) {
                    typePopup.dismiss();
                } else {
                    typePopup.show(themeList);
                }
            }
            return;
        case R.id.footer_text:
            // Requests the page after the one the server last reported for the current type.
            requestData(currentType, currentPage + 1);
            return;
        case R.id.store_Linear:
            // Row cells carry their adapter position as an Integer tag; a tap on the cell passes
            // true to downloadRes and the download button passes false.
            int position = (Integer) v.getTag();
            SkinInfo skin = adapter.getItemAt(position);
            downloadRes(skin, true);
            return;
        case R.id.store_download_btn:
            position = (Integer) v.getTag();
            skin = adapter.getItemAt(position);
            downloadRes(skin, false);
            return;
        default:
            return;
        }
    }

    // 对话框dismiss回调
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Dismissing a dialog this view listens to abandons the pending request.
        cancelRequest();
    }

    // 触摸事件
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only changes the footer's look; returning false in every case leaves the event to the
        // click handling.
        if (v == footerText) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                footerText.setBackgroundResource(R.drawable
                                                 .theme_mark_background_pressed);
                footerText.setTextColor(0xffffffff);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                footerText.setBackgroundResource(R.drawable
                                                 .theme_mark_background);
                footerText.setTextColor(0xff000000);
                break;
            default:
                return false;
            }
        }
        return false;
    }

    /**
     * 请求皮肤数据
     * @param type 要请求的皮肤类别
     * @param page 要请求的页面
     */
    public void requestData(int type, int page) {
        ((ImeThemeActivity) mContext).showProgressDialog((byte) 30, true, this);
        // 设置皮肤数据请求地址
        String tag = (String) typeTags.get(type); // 取出url标签
        // type must be a valid index into typeTags; setType checks this before calling.
        String url = ResourceCache.uris[20] + tag + "&page=" + page;
        // 创建连接
        themeRequest = new ThemeDataRequest(this, (byte) 100, url);
        themeRequest.connect();

        // Stored so that, when the response arrives, the parse methods know which type and page it
        // answers.
        requestType = type;
        requestPage = page;
    }

    // 设置皮肤类别
    public void setType(int type) {
        if (type < 0 || type >= typeTags.size()) {
            return;
        }
        // Picking the type already shown does nothing; a new type always starts from page 1.
        if (type != currentType) {
            requestData(type, 1);
        }
    }

    /**
     * 处理请求的皮肤数据
     * @param id 请求id
     * @param data 请求返回的数据
     */
    @Override
    public void toUI(int id, String[] data) {
        super.toUI(id, data);
        // post runs ThemeResultRunnable on the UI thread, where the list and footer may be
        // changed.
        post(new ThemeResultRunnable(this, id, data));
    }

    // 窗口显示前的操作
    @Override
    public void update() {
        super.update();
        // The column count is re-read on every show, so rotation changes cells per row; page 1 is
        // fetched only while no page has loaded, and any open popup is closed.
        adapter.setColumns(getColomnsNum());
        adapter.refreshStatus();
        if (currentPage == 0) { // 数据为空
            requestData(currentType, 1);
        }
        if (typePopup != null) {
            typePopup.dismiss();
            typePopup = null;
        }
    }
}
