/*
 * Mode listener whose confirmation makes the theme selection view share its current skin;
 * cancelling does nothing and the byte argument is unused.
 */
package com.baidu.input.theme;

import com.baidu.input_baidutv.ModeListener;

class ThemeRefreshCallback implements ModeListener {
    final SelectThemeView themeView;

    /**
     * 创建ThemeRefreshCallback实例
     * @param themeview <code>SelectThemeView</code>
     */
    ThemeRefreshCallback(SelectThemeView themeview) {
        themeView = themeview;
    }

    @Override
    public void onModeCanceled(byte b) {
    }

    @Override
    public void onModeSelected(byte b) {
        themeView.shareCurrentSkin();
    }
}
