/*
 * Handles the confirm button of a delete dialog for one cached skin. It shows a toast when the SD
 * card is not ready. Otherwise it removes the skin and its file through ThemeManager, switches to
 * the fallback skin if the removed one was active, and refreshes the list.
 */
package com.baidu.input.theme;

import android.content.DialogInterface;
import android.widget.Toast;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.SystemInfo;
import com.baidu.input_baidutv.ImeThemeActivity;
import com.baidu.input_baidutv.R;

class SkinRemoveListener implements DialogInterface.OnClickListener {

	final SkinInfo skin;
	final SelectSkinView skinView;
	
	SkinRemoveListener(SelectSkinView sv, SkinInfo skin) {
		this.skinView = sv;
		this.skin = skin;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		SystemInfo.initDirectories(skinView.mContext);
		if (!AppState.sdcardReady) {
			Toast.makeText(skinView.mContext, R.string.sdcard_removed, Toast.LENGTH_SHORT).show();
		} else {
			ThemeManager.removeCachedSkin(skin, true);

			// The active skin is matched by its path, and index 0 of getCachedSkin is always the
			// fallback skin, which is installed in its place.
			if (skin.path.equals(((ImeThemeActivity) skinView.mContext).currentSkinId)) {
				SkinInfo si = ThemeManager.getCachedSkin(0);
				skinView.installRes(si, false);
			}

			skinView.adapter.notifyDataSetChanged();
		}
	}

}
