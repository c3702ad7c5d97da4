/*
 * Holds the candidate bar section of a skin. parseField fills the raw values, init loads the
 * configuration files they name, scale sizes those files and updateFrame derives the on-screen
 * area. A new instance starts from the current skin's section, so a skin only lists what it
 * changes.
 */
package com.baidu;

import android.graphics.Rect;

import com.baidu.input.pub.AppState;

/**
 * 皮肤的候选栏段("CAN"): 候选栏区域、布局类型与候选栏配置文件
 */
public final class CandidateData extends BaseConfig
{
    //布局类型: 0 列表, 1/3 网格, 2/4 整行
    public byte layoutKind;
    //皮肤中的区域
    public Rect bounds;
    //屏幕上的区域
    public Rect frame;
    //状态栏按键配置
    public CandidateSkin layout;
    //候选配置
    public CandidateSkin keyboard;

    private String layoutName;
    private String keyboardName;

    /**
     * Starts from the current skin's candidate section, so fields missing from the file keep its
     * values.
     */
    public CandidateData()
    {
        if (ThemeRenderer.current != null)
        {
            // bounds is copied, so later parsing leaves the current skin's rectangle alone; the
            // loaded files are not taken over, only their names, so init loads them again.
            final CandidateData base = ThemeRenderer.current.candidateBar;
            if (base != null)
            {
                layoutKind = base.layoutKind;
                if (base.bounds != null)
                    bounds = new Rect(base.bounds);
                layoutName = base.layoutName;
                keyboardName = base.keyboardName;
            }
        }
    }

    /**
     * 解析具体项
     * @param field 项号
     * @param data 内容
     * @param length 长度
     */
    public final void parseField(int field, byte[] data, int length)
    {
        switch (field)
        {
            // x, y, width, height
            case 3:
                final int[] rect = readIntArray(data, length, 4);
                // "10,20,300,40" gives Rect(10, 20, 310, 60); missing numbers count as 0.
                bounds = new Rect(rect[0], rect[1], rect[0] + rect[2], rect[1] + rect[3]);
                break;
            case 4:
                layoutKind = (byte)readInt(data, length);
                break;
            case 62:
                // The names are decoded with the platform's default charset.
                layoutName = new String(data, 0, length);
                break;
            case 63:
                keyboardName = new String(data, 0, length);
                break;
        }
    }

    public final void init()
    {
        // Must run after all fields are parsed; afterwards bounds is never null, even for a skin
        // that gives no area.
        if (bounds == null)
            bounds = new Rect();
        if (layoutName != null)
        {
            layout = CandidateSkin.load(layoutName);
            if (layout != null)
                layout.init();
        }
        // Without its own file the candidates use the bar's file.
        if (keyboardName != null)
        {
            keyboard = CandidateSkin.load(keyboardName);
            if (keyboard != null)
                keyboard.init();
        }
        // This also covers a keyboard file that could not be loaded.
        if (keyboard == null)
            keyboard = layout;
    }

    /**
     * 按比例缩放配置文件中的尺寸(区域由皮肤自己缩放)
     */
    public final void scale(float hScale, float vScale, float textScale)
    {
        if (layout != null)
            layout.scale(hScale, vScale, textScale);
        // When both refer to the same object, it is scaled only once.
        if (keyboard != null && keyboard != layout)
            keyboard.scale(hScale, vScale, textScale);
    }

    /**
     * 由皮肤区域算出屏幕上的区域: 横向限制在屏幕宽度内
     */
    public final void updateFrame()
    {
        if (frame == null)
            frame = new Rect();
        if (bounds != null)
            frame.set(bounds);
        // With screenWidth 1280, bounds (-10, 0, 1300, 60) gives frame (0, 0, 1280, 60); the
        // vertical edges are kept, and a width of 0 turns the clamping off.
        if (AppState.screenWidth > 0)
        {
            if (frame.left < 0)
                frame.left = 0;
            if (frame.right > AppState.screenWidth)
                frame.right = AppState.screenWidth;
        }
    }
}
