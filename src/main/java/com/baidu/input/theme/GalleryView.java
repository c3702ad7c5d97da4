/*
 * Gallery subclass that adds nothing but the constructor used when it is inflated from a layout.
 */
package com.baidu.input.theme;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * 皮肤详情页的图片画廊（布局thm_store_detail中的store_gallery）
 */
public class GalleryView extends Gallery {

    public GalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
