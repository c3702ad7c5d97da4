/*
 * Fits a bitmap, turned by a multiple of 90 degrees, inside a maxWidth by maxHeight box.
 * computeScaledRect works out the shown size: it keeps the aspect ratio and only ever shrinks.
 * computeMatrix turns that size into a scale, a rotation and a translation that centre the image
 * in the box for angles of 0, 90, 180 or 270. Both return null when the bitmap is null.
 */
package com.baidu.input.multimedia.graffiti;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;

public class BitmapFitter {

    /**
     * 计算矩形框
     *
     * @param bitmap      原图
     * @param maxWidth    最大宽度
     * @param maxHeight   最大高度
     * @param rotateAngle 旋转角度
     * @return 缩放后的矩形，bitmap 为 null 时返回 null
     */
    private Rect computeScaledRect(Bitmap bitmap
            , Integer maxWidth
            , Integer maxHeight
            , int rotateAngle) {
        Rect rect;
        if (bitmap != null) {
            int imgWidth;
            int imgHeight;
            if (rotateAngle % 180 == 0) {//不旋转或旋转180度时宽高不变
                imgWidth = bitmap.getWidth();
                imgHeight = bitmap.getHeight();
            } else {
                imgWidth = bitmap.getHeight();
                imgHeight = bitmap.getWidth();
            }
            int width = imgWidth;
            int height = imgHeight;
            // Scaling happens only when a side is larger than the box. For example, a 400x200
            // image in a 100x100 box gives f=2 and f1=1, so width=100 and height=50.
            if (imgWidth > maxWidth || imgHeight > maxHeight) {
                float f = (float) imgWidth / imgHeight;
                float f1 = (float) maxWidth / maxHeight;
                // When f1 < f the image is wider for its height than the box is, so the width
                // limit binds. Otherwise the height limit binds.
                if (f1 < f) {
                    width = maxWidth;
                    height = (int) ((float) width / f);
                    // A very wide image whose scaled height truncates to 0 gets a height of 1.
                    if (height < 1) {
                        height = 1;
                        width = 1 / imgHeight * imgWidth;
                    }
                } else {
                    height = maxHeight;
                    width = (int) ((float) height * f);
                    if (width < 1) {
                        width = 1;
                        height = 1 / imgWidth * imgHeight;
                    }
                }
            }
            rect = new Rect(0, 0, width, height);
        } else {
            rect = null;
        }
        return rect;
    }


    /**
     * The rotated image is scaled so its shown width equals the rect width, then rotated about the
     * origin, then moved back into the box centred; a null bitmap gives null.
     */
    public final Matrix computeMatrix(Bitmap bitmap
            , Integer maxWidth
            , Integer maxHeight
            , int rotateAngle) {
        Rect rect = computeScaledRect(bitmap, maxWidth, maxHeight, rotateAngle);
        Matrix matrix;
        if (rect != null) {
            int width = rect.width();
            int height = rect.height();
            matrix = new Matrix();
            float f2;
            if (rotateAngle % 180 == 0) {//按原图对应的边计算缩放比例
                f2 = (float) width / bitmap.getWidth();
            } else {
                f2 = (float) width / bitmap.getHeight();
            }
            matrix.postScale(f2, f2);
            matrix.postRotate(rotateAngle);
            // Rotating about (0,0) moves the image into negative coordinates. Each case shifts it
            // back by the shown half-sizes from the box centre. For 90, x spans -height of the
            // source to 0, so adding maxWidth/2 + width/2 puts it at maxWidth/2 ± width/2.
            switch (rotateAngle) {
                case 0:
                    matrix.postTranslate(maxWidth / 2 - width / 2
                            , maxHeight / 2 - height / 2);
                    break;
                case 90:
                    matrix.postTranslate(maxWidth / 2 + width / 2
                            , maxHeight / 2 - height / 2);
                    break;
                case 180:
                    matrix.postTranslate(maxWidth / 2 + width / 2
                            , maxHeight / 2 + height / 2);
                    break;
                case 270:
                    matrix.postTranslate(maxWidth / 2 - width / 2
                            , maxHeight / 2 + height / 2);
                    break;
                // Other angles get no translation.
                default:;
            }
        } else {
            matrix = null;
        }
        return matrix;
    }
}
