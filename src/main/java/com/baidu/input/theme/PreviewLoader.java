/*
 * Runnable that fills the theme view's preview image from ThemeImageUtil's preview bitmap, or from
 * the default skin drawable when that is null, and then enables the share button in either case.
 */
package com.baidu.input.theme;

import android.graphics.Bitmap;

import com.baidu.ThemeImageUtil;
import com.baidu.input_baidutv.R;

class PreviewLoader implements Runnable {
    final SelectThemeView themeView;

    PreviewLoader(SelectThemeView selectThemeView) {
        themeView = selectThemeView;
    }

    @Override
    public void run() {
        Bitmap bitmap = ThemeImageUtil.getPreviewBitmap();
        if (bitmap == null) {
            themeView.previewImage.setImageResource(R.drawable.theme_default_skin);
        } else {
            themeView.previewImage.setImageBitmap(bitmap);
        }
        themeView.shareButton.setEnabled(true);
    }
}
