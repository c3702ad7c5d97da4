/*
 * Holds one drawn stroke with its colour and pen width. The constructor works out the stroke's
 * bounds and a wider dirty rectangle for redrawing, just once. Later changes to the Path do not
 * update either rectangle.
 */
package com.baidu.input.multimedia.graffiti;

import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.baidu.input.pub.AppState;

/**
 * 用于表示一个笔迹及与它相关的信息
 */
public class StrokePath {
    /**
     * 笔迹
     */
    protected Path path;
    /**
     * 笔迹对应的颜色
     */
    protected int color;
    /**
     * 笔迹的粗细
     */
    protected float size;
    /**
     * 笔迹的边界范围
     */
    protected RectF pathBounds;
    /**
     * 最大刷新区域
     */
    protected RectF dirtyRect;
    /**
     * 画布的尺寸
     */
    protected Rect canvasRect;

    /**
     * 构造方法，传递用户操作的Path（即笔迹）、颜色、笔迹的粗细及画布的位置和尺寸
     *
     * @param path   路径
     * @param color  颜色
     * @param width 笔尖宽度
     * @param rect   画布的大小
     */
    public StrokePath(Path path, int color, float width, Rect rect) {
        this.path = path;
        this.color = color;
        size = width;
        canvasRect = rect;
        computeBounds();
    }

    /**
     * 计算笔迹的范围
     */
    private void computeBounds() {
        pathBounds = new RectF();
        path.computeBounds(pathBounds, true);
        dirtyRect = new RectF(pathBounds);
        // The padding is twice the pen width. Left and top stop at 0 and right stops at the screen
        // width. Example: left 3 with size 2 gives offset 4, and 3-4 < 0, so left becomes 0.
        float offset = size + size;
        if (dirtyRect.left - offset >= 0) {
            dirtyRect.left -= offset;
        } else {
            dirtyRect.left = 0;
        }
        // The right edge is capped at AppState.screenWidth, not at the canvas width.
        if (dirtyRect.right + offset < AppState.screenWidth) {
            dirtyRect.right += offset;
        } else {
            dirtyRect.right = AppState.screenWidth;
        }
        if (dirtyRect.top - offset >= 0) {
            dirtyRect.top -= offset;
        } else {
            dirtyRect.top = 0;
        }
        dirtyRect.bottom += offset;
    }


    public final RectF getDirtyRect() {
        return dirtyRect;
    }

    public final int getColor() {
        return color;
    }

    public final Path getPath() {
        return path;
    }

    public final float getSize() {
        return size;
    }
}
