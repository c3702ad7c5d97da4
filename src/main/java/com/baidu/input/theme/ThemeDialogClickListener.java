package com.baidu.input.theme;

import android.content.DialogInterface;

class ThemeDialogClickListener implements DialogInterface.OnClickListener {
    final AbsThemeView themeView;

    /**
     * 创建ThemeDialogClickListener实例
     * @param absthemeview <code>AbsThemeView</code>
     */
    ThemeDialogClickListener(AbsThemeView absthemeview) {
        themeView = absthemeview;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        switch (i) {
            default:
                break;

            // The positive button starts the download and the neutral one cancels it; other
            // buttons do nothing.
            case DialogInterface.BUTTON_POSITIVE:
                themeView.startDownload();
                break;

            case DialogInterface.BUTTON_NEUTRAL:
                themeView.cancelDownload(false);
                break;
        }
    }
}
