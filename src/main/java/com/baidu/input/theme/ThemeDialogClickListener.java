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

            // -1 is BUTTON_POSITIVE and starts the download; -3 is BUTTON_NEUTRAL and cancels it;
            // other buttons do nothing.
            case -1:
                themeView.startDownload();
                break;

            case -3:
                themeView.cancelDownload(false);
                break;
        }
    }
}
