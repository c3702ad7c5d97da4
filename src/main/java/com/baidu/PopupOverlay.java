/*
 * Base for popups drawn over the keyboard. init places the popup above or below the key, loads the
 * arrow and nine-patch backgrounds and shows it, while subclasses supply layout, height, drawing
 * and touch handling through the abstract hooks. drawAt and onTouchEvent reach onDraw and the
 * touch hooks only while the popup is visible, and hide ends that. drawFrame paints the background
 * and arrow, and drawItems a centred row of item icons, both for use from onDraw.
 */
package com.baidu;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.baidu.input.ime.InputHandler;
import com.baidu.input.ime.cand.CandidateRenderer;
import com.baidu.input.ime.editor.KeymapPopupView;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.AssetFiles;
import com.baidu.input_baidutv.ImeService;
import com.baidu.input_baidutv.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * 弹出框基类
 */
public abstract class PopupOverlay
{
    protected InputHandler imeController;
    protected ImeService imeService;
    //箭头图
    protected Bitmap arrowBitmap;
    //背景图
    protected NinePatch backgroundPatch;
    //选定背景图
    protected NinePatch pressedPatch;
    //弹出视图
    protected KeymapPopupView popupView;
    //弹框区域
    protected Rect bounds;
    //箭头是否向上
    protected boolean arrowUp = true;
    //选择索引
    protected int selectedIndex;
    //箭头像素点
    protected int arrowX;
    protected int pressedIndex;
    //方块数
    protected int itemCount;
    //位图
    protected Bitmap itemsBitmap;
    //选中的方块
    protected int selectedItem;
    protected int rowHeight;
    //方块宽度
    protected int itemWidth;
    //方块高度
    protected int itemHeight;
    /**
     * Extra offset added to the top of a popup placed with a downward arrow.
     */
    protected int gapHeight;
    protected int columnCount;
    //滚动高度
    protected int scrollY;
    //是否显示
    private boolean visible;
    /**
     * savedMode and savedHeight record the view width and height at the moment the popup is shown.
     */
    public int savedMode;
    protected boolean hidden;
    public int savedHeight;

    public PopupOverlay(KeymapPopupView view)
    {
        popupView = view;
        imeService = view.getIMEService();
        imeController = imeService.imeController;
        // bounds holds the popup in view coordinates; init sets only its top and bottom.
        bounds = new Rect();
        //无选中
        selectedIndex = -1;
        hidden = false;
        // setup runs while the subclass object is still being built, so subclass fields with
        // initializers are not yet set inside it.
        setup();
    }

    //初始设置
    protected abstract void setup();

    //布局
    protected abstract void prepareLayout();

    //返回测量高度 
    protected abstract int measureHeight(int spaceBelow);

    //开始
    protected abstract void onShown();

    //结束
    protected abstract void onHidden();

    //按下
    protected abstract void onTouchDown(int x, int y);

    //压下移动
    protected abstract void onTouchMove(int x, int y);

    //松开
    protected abstract void onTouchUp(int x, int y);

    //绘制内容
    protected abstract void onDraw(Canvas paramCanvas);

    //绘图方块
    protected final void drawItems(Canvas canvas, int centerX, int top)
    {
        int gap, x, k1;
        // Items are centred on centerX with a 6dp gap. The bitmap holds two rows: the normal row on
        // top and the selected row below it.
        if (itemCount > 1 && itemsBitmap != null)
        {
            gap = (int)(6F * AppState.scale);
            // x is the first item's left edge so the whole row, gaps included, is centred: 3 items
            // 40 wide with a 6 px gap span 132, so x = centerX - 66.
            x = centerX - (((itemCount * itemWidth) + (itemCount - 1) * gap) >> 1);
            // 左上右下
            final Rect rect1 = new Rect(0, top, 0, top + itemHeight);
            // 左上右下
            final Rect rect2 = new Rect(0, 0, itemWidth, 0);
            for (k1 = 0; k1 < itemCount; k1++)
            {
                rect1.left = x;
                rect1.right = x + itemWidth;
                // The selected item is cut from the lower row of the bitmap, the others from the
                // upper row.
                if (k1 == selectedItem)
                {
                    rect2.top = itemHeight;
                    rect2.bottom = itemHeight << 1;
                }
                else
                {
                    rect2.top = 0;
                    rect2.bottom = itemHeight;
                }
                canvas.drawBitmap(itemsBitmap, rect2, rect1, null);
                x += (itemWidth + gap);
            }
        }
    }

    //绘制框架
    protected final Rect drawFrame(Canvas canvas)
    {
        Rect rect = new Rect();
        rect.set(bounds);
        // The frame moves up by scrollY so it follows the scroll; bounds itself is not changed.
        rect.top -= scrollY;
        rect.bottom -= scrollY;
        backgroundPatch.draw(canvas, rect);
        //最小距离设定
        if (arrowBitmap != null)
        {
            //箭头
            final int minWidth = (int)(8F * AppState.scale);
            //箭头离左边的距离
            if (arrowX < bounds.left + minWidth)
            {
                // arrowX is kept at least 8 dp inside both sides of the popup, and the clamped
                // value is stored for later frames.
                arrowX = minWidth + bounds.left;
            }
            //箭头离右边的距离
            else if (arrowX + arrowBitmap.getWidth() > bounds.right - minWidth)
            {
                arrowX = bounds.right - minWidth - arrowBitmap.getWidth();
            }
            // An up arrow sits on top of the frame, overlapping it by 2 px; a down arrow starts 7
            // px above the frame's bottom edge.
            if (arrowUp)
            {
                //顶上箭头的位置
                final int base = rect.top - arrowBitmap.getHeight() + 2;
                canvas.drawBitmap(arrowBitmap, arrowX, base, null);
            }
            else
            {
                final int base = rect.bottom - 7;
                canvas.drawBitmap(arrowBitmap, arrowX, base, null);
            }
        }
        // The scrolled rectangle is returned so onDraw can place content inside the frame.
        return rect;
    }

    /**
     * 初始化弹出的框
     */
    public void init()
    {
        // With state flag 4 set and the popup not hidden, no popup is shown: the candidate editor
        // is closed and the candidate view is redrawn instead.
        if (AppState.stateFlags[4] && !hidden)
        {
            if (imeService != null && imeService.candidateView != null
                    && imeService.candidateView.editor != null)
                imeService.candidateView.editor.close();
            CandidateRenderer.needRedraw = true;
            if (imeService != null && imeService.candidateView != null)
            {
                AppState.candUpdateType = 1;
                imeService.candidateView.update();
            }
        }
        else
        {
            prepareLayout();
            // base starts at the keyboard top and is moved above the candidate bar when one is
            // shown. The subclass gets spaceBelow, from the key bottom to the keyboard bottom, when
            // measuring.
            int base = AppState.viewHeight - AppState.keyboardHeight;
            int keyTop, keyBottom, arrowHeight;
            // clipRect supplies the key's top, bottom and centre; an empty one is created if
            // missing, which gives zero offsets.
            if (AppState.clipRect == null) AppState.clipRect = new Rect();
            //最底
            keyBottom = AppState.clipRect.bottom;
            //最顶
            keyTop = AppState.clipRect.top;
            int spaceBelow = 0;
            if (imeService.inputState.hasCandidateBar)
            {
                base -= AppState.candBarHeight;
                // spaceBelow goes to measureHeight; with keyboardHeight 300, key bottom 120 and no
                // candidate bar it is 180.
                spaceBelow = (AppState.candBarHeight - keyBottom) + AppState.keyboardHeight;
            }
            else
            {
                spaceBelow = AppState.keyboardHeight - keyBottom;
            }
            // The arrow starts at the key's centre and is shifted left by half its width once
            // loaded.
            arrowX = AppState.clipRect.centerX();
            //内容高度
            final int contentHeight = measureHeight(spaceBelow);
            if (arrowUp)
            {
                String arrowPath = AssetFiles.getDensityFolder()
                        + "pop_arrow_up.png";
                try
                {
                    final AssetManager asset = imeService.getAssets();
                    final InputStream inputStream = asset.open(arrowPath);
                    arrowBitmap = BitmapFactory.decodeStream(inputStream);
                }
                catch (IOException e)
                {
                    arrowBitmap = null;
                }
                //图片高度
                arrowHeight = arrowBitmap != null ? arrowBitmap.getHeight() : 0;
                // The popup goes below the key bottom, leaving room for the arrow less a 3 px
                // overlap: with viewHeight 800, keyboardHeight 300, no candidate bar, key bottom
                // 120 and a 20 px arrow the top is 500 + 120 + 20 - 3 = 637.
                base = base + keyBottom + arrowHeight - 3;
            }
            else
            {
                String arrowPath = AssetFiles.getDensityFolder()
                        + "pop_arrow_down.png";
                try
                {
                    AssetManager asset = imeService.getAssets();
                    InputStream inputStream = asset.open(arrowPath);
                    arrowBitmap = BitmapFactory.decodeStream(inputStream);
                }
                catch (IOException e)
                {
                    arrowBitmap = null;
                }
                arrowHeight = arrowBitmap != null ? arrowBitmap.getHeight() : 0;
                // The popup ends above the key top by the arrow height, then is lowered by
                // gapHeight plus 6: with base 500, key top 60, content 200, arrow 20 and gapHeight
                // 10 the top is 356.
                base = ((base + keyTop - contentHeight) - arrowHeight)
                        + gapHeight + 6;
            }
            // Both nine-patches are decoded again on every init.
            Bitmap background = BitmapFactory.decodeResource(
                    imeService.getResources(), R.drawable.logo_bg);
            backgroundPatch = new NinePatch(background,
                    background.getNinePatchChunk(), null);
            Bitmap pressed = BitmapFactory.decodeResource(
                    imeService.getResources(), R.drawable.logo_button_pressed);
            pressedPatch = new NinePatch(pressed,
                    pressed.getNinePatchChunk(), null);
            if (arrowBitmap != null) arrowX -= arrowBitmap.getWidth() >> 1;
            bounds.top = base;
            bounds.bottom = base + contentHeight;
            this.savedMode = AppState.viewWidth;
            this.savedHeight = AppState.viewHeight;
            onShown();
            // visible is set only after onShown, so drawing and touches reach the subclass once it
            // is ready.
            visible = true;
        }
    }

    public void onDismiss()
    {
    }

    public final void hide()
    {
        visible = false;
        // The arrow bitmap is released; the next init loads it again.
        arrowBitmap = null;
        this.onHidden();
    }

    /**
     * 绘制内部
     * @param scrollY 滚动高度
     */
    public final void drawAt(int scrollY, Canvas canvas)
    {
        if (visible)
        {
            this.scrollY = scrollY;
            onDraw(canvas);
        }
    }

    /**
     * 事件处理
     * @param event 事件
     */
    public final void onTouchEvent(MotionEvent event)
    {
        if (visible)
        {
            final int x = (int)event.getX();
            final int y = (int)event.getY();
            // Extra pointers going down or up are treated like the first one; every other action,
            // cancel included, goes to onTouchMove.
            switch (event.getAction() & MotionEvent.ACTION_MASK)
            {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    onTouchDown(x, y);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    onTouchUp(x, y);
                    break;
                default:
                    onTouchMove(x, y);
            }
        }
    }
}
