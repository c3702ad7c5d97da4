/*
 * Runs the view updates that toUI posts. Every message first ends the header refresh. Then what 1
 * reloads the local word list, and what 2 shows layout.message as a toast.
 */
package com.baidu.input.layout.ciku;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

class FreshWordsHandler extends Handler {
    final FreshWordsLayout layout;

    FreshWordsHandler(FreshWordsLayout _layout) {
        layout = _layout;
    }

    @Override
    public void handleMessage(Message message) {
        layout.listView.onRefreshComplete();

        switch (message.what) {
            case 1: // 重新加载本地数据
                layout.loadLocalWords();
                break;
            case 2: // 展示提示信息
                // While toastPending is set, only the failure text messages[7] gets through, so a
                // quiet check stays silent unless it fails.
                if (!layout.toastPending || layout.message.equals(layout.messages[7]))
                    Toast.makeText(layout.getContext(), layout.message, Toast.LENGTH_SHORT).show();
                layout.toastPending = false;
                break;
            default:
                break;

        }
    }
}
