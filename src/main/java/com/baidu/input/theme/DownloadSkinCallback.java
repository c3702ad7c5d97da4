/*
 * Mode listener that, once a choice is confirmed, has the skin selection view download the held
 * skin's resources with a false flag; cancelling does nothing and the byte argument is unused.
 */
package com.baidu.input.theme;

import com.baidu.input_baidutv.ModeListener;

class DownloadSkinCallback implements ModeListener {
    final SkinInfo skin;
    final SelectSkinView skinView;

    /**
     * 创建DownloadSkinCallback实例
     * @param skinview <code>SelectSkinView</code>
     * @param skin <code>SkinInfo</code>
     */
    DownloadSkinCallback(SelectSkinView skinview, SkinInfo skin) {
        skinView = skinview;
        this.skin = skin;
    }

    @Override
    public void onModeCanceled(byte b) {
    }

    @Override
    public void onModeSelected(byte b) {
        skinView.downloadRes(skin, false);
    }
}
