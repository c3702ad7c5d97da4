/*
 * Mode listener that, once a choice is confirmed, has the skin selection view share the held skin
 * using its type and file path with a false flag; cancelling does nothing.
 */
package com.baidu.input.theme;

import com.baidu.input_baidutv.ModeListener;

class ShareSkinCallback implements ModeListener {
    final SkinInfo skin;
    final SelectSkinView skinView;

    /**
     * 创建ShareSkinCallback实例
     * @param skinview <code>SelectSkinView</code>
     * @param skinInfo <code>SkinInfo</code>
     */
    ShareSkinCallback(SelectSkinView skinview, SkinInfo skinInfo) {
        skinView = skinview;
        skin = skinInfo;
    }

    @Override
    public void onModeCanceled(byte b) {
    }

    @Override
    public void onModeSelected(byte b) {
        skinView.shareSkin(skin.type, false, skin.path);
    }
}
