/*
 * Shows a bitmap scaled down to fit the view and lets the user move and resize a fixed-ratio crop
 * box over it, keeping the box in bitmap pixels. The on-screen position is baseMatrix followed by
 * suppMatrix. baseMatrix holds the fit and centring and is rebuilt whenever the bitmap or view
 * size changes. suppMatrix holds the extra shift added by center. getImageViewMatrix combines the
 * two on demand. onDraw and hitTest map the box into view coordinates through that product, and
 * onTouchEvent divides finger movement by its scale before changing the box. toCrop sizes the box
 * from the current bitmap, so setImageBitmapResetBase must come first.
 */
package com.baidu.input.theme.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 图片裁剪视图：图片按视图大小缩放显示，其上有一个固定宽高比的裁剪框，可拖动移动，拖动边缘缩放。
 * 裁剪框以图片坐标保存，getCropRect返回图片中的裁剪区域。
 */
public class CropImageView extends ImageView {

    // 图片适应视图的基础变换
    private final Matrix baseMatrix = new Matrix();
    // 在基础变换之上的缩放与平移
    private final Matrix suppMatrix = new Matrix();
    /**
     * Scratch matrix rebuilt by every getImageViewMatrix call; callers use the returned instance
     * at once and never keep it.
     */
    private final Matrix displayMatrix = new Matrix();
    /**
     * Reused buffer for getValue, so reading one matrix entry allocates nothing.
     */
    private final float[] matrixValues = new float[9];

    private Bitmap bitmap;

    // 裁剪框（图片坐标），为null时不显示
    private RectF cropRect;
    /**
     * Set by toCrop; a zero or negative value there leaves no box at all.
     */
    private int aspectX, aspectY;
    /**
     * Only drawn; whether a touch grabs an edge is decided by touchSlop, not by the drawables'
     * bounds.
     */
    private Drawable widthHandle, heightHandle;

    private final Paint outlinePaint = new Paint();
    private final Paint shadePaint = new Paint();

    // 触摸状态：0 无，1 移动，2 水平缩放，3 垂直缩放
    private int motionMode;
    private float lastX, lastY;
    /**
     * 20 dp in pixels: the grab distance around each edge, which also lets an edge be caught from
     * just outside the box.
     */
    private final float touchSlop;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        float density = context.getResources().getDisplayMetrics().density;
        touchSlop = 20 * density;
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(2 * density);
        outlinePaint.setColor(0xffff8a00);
        outlinePaint.setAntiAlias(true);
        shadePaint.setColor(0x88000000);
    }

    /**
     * 设置图片并重置所有缩放
     */
    public void setImageBitmapResetBase(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bm);
        // Clearing suppMatrix first drops the shift left from the previous bitmap, so the new one
        // starts positioned by baseMatrix alone.
        suppMatrix.reset();
        // Before the view has a size this leaves baseMatrix as identity; onLayout recomputes it
        // once the size is known.
        computeBaseMatrix();
        setImageMatrix(getImageViewMatrix());
    }

    /**
     * 基础变换之上的缩放比例，1表示未缩放
     */
    public float getScale() {
        return getValue(suppMatrix, Matrix.MSCALE_X);
    }

    /**
     * 图片小于视图时居中，大于视图时消除边缘的空白
     */
    public void center(boolean horizontal, boolean vertical) {
        if (bitmap == null) {
            return;
        }
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        getImageViewMatrix().mapRect(rect);
        float height = rect.height();
        float width = rect.width();
        float deltaX = 0, deltaY = 0;
        // Example: view 1000 high, image shown 600 high with top at 300 gives deltaY = (1000 -
        // 600) / 2 - 300 = -100, moving the top to 200. An image taller than the view only moves
        // to close a gap, e.g. top at 40 gives -40.
        if (vertical) {
            int viewHeight = getHeight();
            if (height < viewHeight) {
                deltaY = (viewHeight - height) / 2 - rect.top;
            } else if (rect.top > 0) {
                deltaY = -rect.top;
            } else if (rect.bottom < viewHeight) {
                deltaY = viewHeight - rect.bottom;
            }
        }
        if (horizontal) {
            int viewWidth = getWidth();
            if (width < viewWidth) {
                deltaX = (viewWidth - width) / 2 - rect.left;
            } else if (rect.left > 0) {
                deltaX = -rect.left;
            } else if (rect.right < viewWidth) {
                deltaX = viewWidth - rect.right;
            }
        }
        // Only suppMatrix moves, so a later computeBaseMatrix keeps this shift on top of the new
        // fit.
        suppMatrix.postTranslate(deltaX, deltaY);
        setImageMatrix(getImageViewMatrix());
    }

    /**
     * 显示宽高比为aspectX:aspectY的裁剪框，初始为图片中央五分之四大小
     *
     * @param widthDrawable 左右边缘的拖动标记
     * @param heightDrawable 上下边缘的拖动标记
     */
    public void toCrop(int aspectX, int aspectY, Drawable widthDrawable, Drawable heightDrawable) {
        this.aspectX = aspectX;
        this.aspectY = aspectY;
        widthHandle = widthDrawable;
        heightHandle = heightDrawable;
        // Ratio and handles are stored even when no box results.
        if (bitmap == null || aspectX <= 0 || aspectY <= 0) {
            cropRect = null;
            return;
        }
        float bw = bitmap.getWidth();
        float bh = bitmap.getHeight();
        // Example: a 1000x500 bitmap at 1:1 gives w = 800 and h = 800; that exceeds 400, so h =
        // 400 and w = 400, and the box spans 300..700 by 50..450.
        float w = bw * 4 / 5;
        float h = w * aspectY / aspectX;
        if (h > bh * 4 / 5) {
            h = bh * 4 / 5;
            w = h * aspectX / aspectY;
        }
        float left = (bw - w) / 2;
        float top = (bh - h) / 2;
        cropRect = new RectF(left, top, left + w, top + h);
        invalidate();
    }

    /**
     * 裁剪区域（图片坐标，限制在图片范围内）；没有裁剪框时为整张图片
     */
    public Rect getCropRect() {
        if (bitmap == null) {
            return new Rect();
        }
        Rect bounds = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        if (cropRect == null) {
            return bounds;
        }
        // Rounding can push an edge just past the bitmap; intersect clips it back, and a box
        // wholly outside yields the whole bitmap rather than an empty rect.
        Rect rect = new Rect(Math.round(cropRect.left), Math.round(cropRect.top),
                Math.round(cropRect.right), Math.round(cropRect.bottom));
        if (!rect.intersect(bounds)) {
            return bounds;
        }
        return rect;
    }

    /**
     * 去掉图片与裁剪框，此后视图不再引用原图片
     */
    public void clear() {
        // The matrices stay as they are; setImageBitmapResetBase resets them for the next bitmap.
        cropRect = null;
        bitmap = null;
        super.setImageBitmap(null);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only on a real bounds change, since the fit depends on the view size; centring is then
        // applied only while getScale reports 1.
        if (changed) {
            // 视图大小确定后重新计算基础变换
            computeBaseMatrix();
            setImageMatrix(getImageViewMatrix());
            if (getScale() == 1F) {
                center(true, true);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || cropRect == null) {
            return;
        }
        // A copy, so mapping into view coordinates leaves the bitmap-space cropRect unchanged.
        RectF r = new RectF(cropRect);
        getImageViewMatrix().mapRect(r);
        int w = getWidth();
        int h = getHeight();
        // 裁剪框以外变暗
        canvas.drawRect(0, 0, w, r.top, shadePaint);
        // Top and bottom bands span the full width and the side strips only the box height, so the
        // four shades never overlap and darken evenly.
        canvas.drawRect(0, r.bottom, w, h, shadePaint);
        canvas.drawRect(0, r.top, r.left, r.bottom, shadePaint);
        canvas.drawRect(r.right, r.top, w, r.bottom, shadePaint);
        canvas.drawRect(r, outlinePaint);

        // Each handle is centred on an edge midpoint, e.g. widthHandle at (left, cy) and (right,
        // cy); one drawable is drawn twice by moving its bounds between draws.
        int cx = (int) r.centerX();
        int cy = (int) r.centerY();
        if (widthHandle != null) {
            int hw = widthHandle.getIntrinsicWidth() / 2;
            int hh = widthHandle.getIntrinsicHeight() / 2;
            widthHandle.setBounds((int) r.left - hw, cy - hh, (int) r.left + hw, cy + hh);
            widthHandle.draw(canvas);
            widthHandle.setBounds((int) r.right - hw, cy - hh, (int) r.right + hw, cy + hh);
            widthHandle.draw(canvas);
        }
        if (heightHandle != null) {
            int hw = heightHandle.getIntrinsicWidth() / 2;
            int hh = heightHandle.getIntrinsicHeight() / 2;
            heightHandle.setBounds(cx - hw, (int) r.top - hh, cx + hw, (int) r.top + hh);
            heightHandle.draw(canvas);
            heightHandle.setBounds(cx - hw, (int) r.bottom - hh, cx + hw, (int) r.bottom + hh);
            heightHandle.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a box the event is not consumed, leaving touches to the superclass and parents.
        if (bitmap == null || cropRect == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            motionMode = hitTest(x, y);
            break;
        case MotionEvent.ACTION_MOVE:
            // 视图坐标的移动量换算成图片坐标
            float scale = getValue(getImageViewMatrix(), Matrix.MSCALE_X);
            // A zero scale would divide by zero below, so such a move is ignored.
            if (scale <= 0) {
                break;
            }
            // Example: image shown at scale 0.5, finger moves 10 px, box moves 20 bitmap px.
            float dx = (x - lastX) / scale;
            float dy = (y - lastY) / scale;
            if (motionMode == 1) {
                moveBy(dx, dy);
            } else if (motionMode == 2) {
                // The sign flips on the near side of the box centre so that dragging either edge
                // outward grows the box: on the left edge, moving left gives a negative dx and -dx
                // enlarges it.
                growBy(x < getImageViewCenterX() ? -dx : dx, true);
            } else if (motionMode == 3) {
                growBy(y < getImageViewCenterY() ? -dy : dy, false);
            }
            invalidate();
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            motionMode = 0;
            break;
        default:
            break;
        }
        // Updated on every event including ACTION_DOWN, so each move is measured from the previous
        // event and the first one from the touch-down point.
        lastX = x;
        lastY = y;
        // True even when the touch missed the box (mode 0), so the rest of the gesture still comes
        // here.
        return true;
    }

    private Matrix getImageViewMatrix() {
        displayMatrix.set(baseMatrix);
        // postConcat applies suppMatrix after baseMatrix, so its shift is in view pixels, not
        // scaled bitmap pixels.
        displayMatrix.postConcat(suppMatrix);
        return displayMatrix;
    }

    private float getValue(Matrix matrix, int whichValue) {
        matrix.getValues(matrixValues);
        return matrixValues[whichValue];
    }

    /**
     * 图片按比例缩小到视图内（不放大）
     */
    private void computeBaseMatrix() {
        baseMatrix.reset();
        if (bitmap == null) {
            return;
        }
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        if (viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        // Capped at 1 so small bitmaps keep their size; e.g. 2000x1000 in a 1000x1000 view gives
        // min(0.5, 1, 1) = 0.5 and a downward shift of (1000 - 500) / 2 = 250.
        float scale = Math.min(Math.min(viewWidth / w, viewHeight / h), 1F);
        baseMatrix.postScale(scale, scale);
        baseMatrix.postTranslate((viewWidth - w * scale) / 2F, (viewHeight - h * scale) / 2F);
    }

    /**
     * Used by onTouchEvent to tell which side of the box a touch lies on, in view coordinates.
     */
    private float getImageViewCenterX() {
        RectF r = new RectF(cropRect);
        getImageViewMatrix().mapRect(r);
        return r.centerX();
    }

    private float getImageViewCenterY() {
        RectF r = new RectF(cropRect);
        getImageViewMatrix().mapRect(r);
        return r.centerY();
    }

    /**
     * 1 在框内，2 靠近左右边缘，3 靠近上下边缘，0 框外
     */
    private int hitTest(float x, float y) {
        RectF r = new RectF(cropRect);
        getImageViewMatrix().mapRect(r);
        boolean verticalInside = y >= r.top - touchSlop && y < r.bottom + touchSlop;
        boolean horizontalInside = x >= r.left - touchSlop && x < r.right + touchSlop;
        // Side edges are tested first, so a touch near a corner resizes by width.
        if (verticalInside && (Math.abs(x - r.left) < touchSlop || Math.abs(x - r.right) < touchSlop)) {
            return 2;
        }
        if (horizontalInside && (Math.abs(y - r.top) < touchSlop || Math.abs(y - r.bottom) < touchSlop)) {
            return 3;
        }
        return r.contains(x, y) ? 1 : 0;
    }

    /**
     * 平移裁剪框，不超出图片
     */
    private void moveBy(float dx, float dy) {
        // Each axis is clamped on its own, so dragging into one side still slides the box along
        // it; this relies on the box never being larger than the bitmap.
        float bw = bitmap.getWidth();
        float bh = bitmap.getHeight();
        if (cropRect.left + dx < 0) {
            dx = -cropRect.left;
        } else if (cropRect.right + dx > bw) {
            dx = bw - cropRect.right;
        }
        if (cropRect.top + dy < 0) {
            dy = -cropRect.top;
        } else if (cropRect.bottom + dy > bh) {
            dy = bh - cropRect.bottom;
        }
        cropRect.offset(dx, dy);
    }

    /**
     * 以中心为基准放大或缩小裁剪框，保持宽高比
     *
     * @param delta 一侧边缘的移动量（图片坐标）
     * @param horizontal true时delta为宽度方向
     */
    private void growBy(float delta, boolean horizontal) {
        float w = cropRect.width();
        float h = cropRect.height();
        float newW;
        if (horizontal) {
            newW = w + 2 * delta;
        } else {
            // The height change is turned into a width through the ratio; e.g. 4:3, height 300,
            // delta 15 gives (300 + 30) * 4 / 3 = 440.
            newW = (h + 2 * delta) * aspectX / aspectY;
        }
        float bw = bitmap.getWidth();
        float bh = bitmap.getHeight();
        // Minimum width of 25 dp, capped at the bitmap width so both limits can hold together.
        float minW = Math.min(25F * getResources().getDisplayMetrics().density, bw);
        if (newW < minW) {
            newW = minW;
        }
        if (newW > bw) {
            newW = bw;
        }
        // Height follows width to keep the ratio; if it then exceeds the bitmap both shrink, e.g.
        // 4:3 in a 1000x600 bitmap at width 1000 gives 750, trimmed to 600 with width 800.
        float newH = newW * aspectY / aspectX;
        if (newH > bh) {
            newH = bh;
            newW = newH * aspectX / aspectY;
        }
        // Resizing keeps the current centre, so both opposite edges move by the same amount.
        float cx = cropRect.centerX();
        float cy = cropRect.centerY();
        cropRect.set(cx - newW / 2, cy - newH / 2, cx + newW / 2, cy + newH / 2);
        // 放大后超出图片的部分推回图片内
        if (cropRect.left < 0) {
            cropRect.offset(-cropRect.left, 0);
        } else if (cropRect.right > bw) {
            cropRect.offset(bw - cropRect.right, 0);
        }
        // Because the size never exceeds the bitmap, a single shift per axis brings the box fully
        // inside.
        if (cropRect.top < 0) {
            cropRect.offset(0, -cropRect.top);
        } else if (cropRect.bottom > bh) {
            cropRect.offset(0, bh - cropRect.bottom);
        }
    }
}
