/*
 * Shows a drop-down list of theme type titles in a PopupWindow whose right edge meets the screen's
 * right edge, with a nine-patch background and an arrow pointing at the anchor x position. The
 * constructor drops the first two titles, sizes the list to at most four rows (six on tablets) and
 * computes insets. show() sets the background bounds, places the window and restores the list
 * selection from the static selectedIndex. Picking an item maps its position back to a title index
 * for StoreThemeView.setType and closes the popup, as does a touch outside the background.
 */
package com.baidu.input.theme;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.SystemInfo;
import com.baidu.input_baidutv.R;

import java.util.List;

public class TypeView extends RelativeLayout implements AdapterView.OnItemClickListener {
    /**
     * Shared by every TypeView, so the last chosen position carries over to the next popup. It
     * holds a list position, that is, a title index minus 2.
     */
    static int selectedIndex;
    static int itemHeight;

    private String[] items;
    private TypeListAdapter adapter;
    private ListView listView;

    private NinePatch backgroundPatch;
    /**
     * Created in the constructor; TypeViewKeyListener dismisses it directly on Back.
     */
    PopupWindow popupWindow = null;
    public boolean showing = false;
    /**
     * Background area in popup coordinates, set in show(); touches outside it close the popup.
     */
    private Rect popupBounds = new Rect();

    private Bitmap arrowBitmap;
    /**
     * Pixels trimmed from the right of the background so it centres on anchorX.
     */
    private int rightInset;
    /**
     * Popup width, a third of the screen width.
     */
    private int popupX;
    private int anchorX;
    private int yOffset;
    private int popupHeight;

    private StoreThemeView storeView;

    public TypeView(Context context, StoreThemeView themeView, int y,
                    int selection, List titles, int x) {
        super(context);
        if (popupWindow == null) {
            popupWindow = new PopupWindow(this);
            popupWindow.setAnimationStyle(android.R.style.Animation_Toast);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
        }

        storeView = themeView;
        yOffset = y;
        // The first two titles are not listed, so list positions are title indices shifted down by
        // 2.
        selectedIndex = selection - 2;

        anchorX = x;
        popupX = AppState.screenWidth / 3;
        int extra = AppState.screenWidth - anchorX;
        // Example: screenWidth 1920 gives popupX 640; with anchorX 1500, extra is 420 and half the
        // width is 320, so rightInset is 100. The background then ends at 1820, which is 320 right
        // of the anchor.
        if ((popupX >> 1) < extra)
            rightInset = extra - (popupX >> 1);

        Resources resources = context.getResources();

        Bitmap src = BitmapFactory.decodeResource(resources, R.drawable.logo_bg);
        backgroundPatch = new NinePatch(src, src.getNinePatchChunk(), null);

        arrowBitmap = BitmapFactory.decodeResource(resources,
                        R.drawable.thm_pop_arrow);

        items = new String[titles.size() - 2];
        for (int i = 2; i < titles.size(); i++)
            items[i - 2] = (String) titles.get(i);

        itemHeight = (int) (45.0f * AppState.density);

        // Calculate the height of the ListView
        int threshold = SystemInfo.isTablet() ? 6 : 4;
        // The list is capped at threshold rows and scrolls beyond that; for example, 5 items on a
        // phone get 4 rows.
        popupHeight = itemHeight * items.length;
        if (items.length > threshold)
            popupHeight = itemHeight * threshold;

        // Create the ListView and insert it into TypeView
        adapter = new TypeListAdapter(context, items);
        listView = new ListView(context);
        listView.setAdapter(adapter);
        listView.setDivider(getContext().getResources().getDrawable(R.drawable.theme_type_selected));
        listView.setOnItemClickListener(this);
        listView.setCacheColorHint(0);

        LayoutParams lvLayoutParam = new LayoutParams(
                        LayoutParams.FILL_PARENT,
                        LayoutParams.FILL_PARENT);
        lvLayoutParam.leftMargin = 2;
        lvLayoutParam.rightMargin = 2 + rightInset;
        lvLayoutParam.topMargin = 3 + arrowBitmap.getHeight();
        lvLayoutParam.bottomMargin = 5;
        addView(listView, lvLayoutParam);

        // Example: 4 rows of 45, an arrow 10 high (topMargin 13) and bottomMargin 5 give 180 + 13
        // + 5 + 10 = 208.
        popupHeight = lvLayoutParam.topMargin + lvLayoutParam.bottomMargin +
                        arrowBitmap.getHeight() + popupHeight;

        listView.setFocusableInTouchMode(true);
        listView.setOnKeyListener(new TypeViewKeyListener(this));
    }

    private void drawBackground(Canvas canvas) {
        backgroundPatch.draw(canvas, popupBounds);

        Rect drawRect = new Rect();
        // Places the arrow centred on anchorX in popup coordinates; with the example numbers its
        // left edge is 220 minus half the arrow width. The check below keeps it 2 pixels inside
        // the right edge.
        drawRect.left = popupX - (AppState.screenWidth - anchorX + arrowBitmap
                        .getWidth() / 2);
        if (AppState.screenWidth - (arrowBitmap.getWidth() + 2) < drawRect.left)
            drawRect.left = AppState.screenWidth - arrowBitmap.getWidth() - 2;
        drawRect.right = drawRect.left + arrowBitmap.getWidth();
        drawRect.bottom = 2 + arrowBitmap.getHeight();
        drawRect.top = 2;
        canvas.drawBitmap(arrowBitmap, null, drawRect, null);
    }

    public void dismiss() {
        if (popupWindow != null)
            popupWindow.dismiss();
        showing = false;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long dt) {
        // Painting the background just before the ListView keeps it behind the list rows.
        if (child instanceof ListView)
            drawBackground(canvas);

        return super.drawChild(canvas, child, dt);
    }

    public void onItemClick(AdapterView parent, View view, int position,
                    long id) {
        // position + 2 maps back to the title index, undoing the two titles dropped in the
        // constructor.
        storeView.setType(position + 3 - 1);
        selectedIndex = position;
        dismiss();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        if (!popupBounds.contains(x, y)) {
            // Hide the view if the user touches outside TypeView bounds
            dismiss();
            return true;
        }

        return super.onTouchEvent(event);
    }

    public void show(View anchor) {
        popupBounds.right = popupX - rightInset;
        popupBounds.left = 0;
        popupBounds.top = arrowBitmap.getHeight();
        popupBounds.bottom = popupHeight;

        if ((anchor != null) && (anchor.getWindowToken() != null)
                        && anchor.isShown()) {
            // The window is shown only when the anchor is attached and visible. update() then
            // sizes it and moves it so its right edge sits at the screen's right edge.
            popupWindow.showAtLocation(anchor, Gravity.LEFT | Gravity.TOP, 0, 0);
        }
        popupWindow.update(AppState.screenWidth - popupX, yOffset, popupX,
                        popupHeight);
        showing = true;

        listView.setSelection(selectedIndex);
    }
}
