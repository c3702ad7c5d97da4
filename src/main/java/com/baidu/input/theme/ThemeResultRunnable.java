/*
 * Runnable that applies a theme store response to a StoreThemeView and acts only on code 100. A
 * null, empty or non-success result dismisses progress, shows a failure toast, switches the
 * activity view and resets paging to page 0 and type 0.
 */
package com.baidu.input.theme;

import android.widget.Toast;

import com.baidu.input.pub.ResourceCache;
import com.baidu.input_baidutv.ImeThemeActivity;

class ThemeResultRunnable implements Runnable {
    final int code;
    final String[] result;
    final StoreThemeView storeView;

    /**
     * 创建ThemeResultRunnable实例
     * @param storethemeview <code>StoreThemeView</code>
     * @param what 消息类型
     * @param astring <code>String[]</code>
     */
    ThemeResultRunnable(StoreThemeView storethemeview, int what, String[] astring) {
        storeView = storethemeview;
        code = what;
        result = astring;
    }

    @Override
    public void run() {
        if (code == 100) {
            if (result == null || result.length == 0 ||
                    !result[0].equals("success")) {
                ((ImeThemeActivity) storeView.mContext).dismissProgress();
                Toast.makeText(storeView.mContext, ResourceCache.infos[40], Toast.LENGTH_SHORT).show();
                ((ImeThemeActivity) storeView.mContext).changeView(false);
                storeView.currentPage = 0;
                storeView.currentType = 0;
                return;
            }
            // On success, the second element holds the payload. The type underline is updated
            // after parsing, and the progress dialog is dismissed only once both steps are done.
            storeView.parseResponse(result[1]);      // 此处解析皮肤信息
            storeView.updateTypeUnderline();
            ((ImeThemeActivity) storeView.mContext).dismissProgress();
        }
    }
}
