/*
 * Runnable that applies a store data result to a StoreSkinView, acting only on code 33 and
 * ignoring any other code. The progress dialog is dismissed first. A null or empty result resets
 * the load time, shows a failure toast and switches the activity view; otherwise the second
 * element is parsed as store JSON.
 */
package com.baidu.input.theme;

import android.widget.Toast;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input_baidutv.ImeThemeActivity;

class ShareResultRunnable implements Runnable {
    final int code;
    final String[] result;
    final StoreSkinView storeView;

    /**
     * 创建ShareResultRunnable实例
     * @param storeskinview <code>StoreSkinView</code>
     * @param what 消息类型
     * @param astring <code>String[]</code>
     */
    ShareResultRunnable(StoreSkinView storeskinview, int what, String[] astring) {
        storeView = storeskinview;
        code = what;
        result = astring;
    }

    @Override
    public void run() {
        if (code == 33) {
            ((ImeThemeActivity) storeView.mContext).dismissProgress();
            if (result == null || result.length == 0) {
                AppState.storeLoadTime = 0L;
                Toast.makeText(storeView.mContext, ResourceCache.infos[40], Toast.LENGTH_SHORT).show();
                ((ImeThemeActivity) storeView.mContext).changeView(false);
                return;
            }

            // A successful load stamps the current time, unlike the zero set on failure, and the
            // view is flagged as loaded only after parsing has finished.
            AppState.storeLoadTime = System.currentTimeMillis();
            String skinStats = result[1];
            storeView.parseStoreJson(skinStats);
            storeView.dataLoaded = true;
        }
    }
}
