/*
 * Shows a skin picker, a theme picker, two online stores and a skin detail page as pages inside
 * one activity, numbered 1 to 5 in tabIndex. onCreate checks the launch key and the SD card, picks
 * the starting page and builds a fixed frame: a tab bar, a content area and a bottom button.
 * onStart shows a progress dialog and runs run() on a new thread to load theme data, which then
 * posts ThemeActivityTask to the UI thread through handler. changeView and handleTabClick both set
 * tabIndex and call showCurrentView, which swaps the page view. A stop finishes the activity
 * unless waitingForExperience is set, and a finishing stop releases the views and the shared theme
 * resources.
 */
package com.baidu.input_baidutv;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.AssetFiles;
import com.baidu.input.pub.ImeLauncher;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input.pub.SettingsStore;
import com.baidu.input.pub.SystemInfo;
import com.baidu.input.theme.AbsThemeView;
import com.baidu.input.theme.AbstractThemeAdapter;
import com.baidu.input.theme.DetailView;
import com.baidu.input.theme.SelectSkinView;
import com.baidu.input.theme.SelectThemeView;
import com.baidu.input.theme.SkinInfo;
import com.baidu.input.theme.StoreSkinView;
import com.baidu.input.theme.StoreThemeView;
import com.baidu.input.theme.TabView;
import com.baidu.input.theme.ThemeManager;

import java.io.File;

/**
 * 主题管理
 * 
 */
public final class ImeThemeActivity extends Activity implements OnClickListener, Runnable {

	/**
	 * 当前显示的页签
	 */
	private int tabIndex;

	/**
	 * 当前显示的View
	 */
	private AbsThemeView currentView;

	/**
	 * 已选取的主题
	 */
	private SelectThemeView selectThemeView;

	/**
	 * 主题商店中的主题
	 */
	private StoreThemeView storeThemeView;

	/**
	 * 已选择的皮肤
	 */
	private SelectSkinView selectSkinView;

	/**
	 * 皮肤商店
	 */
	private StoreSkinView storeSkinView;

	/**
	 * 皮肤详细信息
	 */
	private DetailView detailView;

	/**
	 * 控件桩
	 */
	private LinearLayout mainLayout;
	/**
	 * The only part of the frame whose children change: showCurrentView empties it and adds the
	 * current page view.
	 */
	private LinearLayout contentLayout;
	private TabView tabView;
	private TextView bottomButton;

	/**
	 * 提示框
	 */
	private ProgressDialog progressDialog;
	
	public String currentSkinId;
	public String currentSkinName;
	/**
	 * These are static, so they hold the last values measured by any instance; onCreate and
	 * onConfigurationChanged set them.
	 */
	public static float density;
	public static int screenWidth, screenHeight;
	
	public boolean isActive = true;
	/**
	 * Set when the bottom button launches the experience screen, so that onStop does not finish
	 * the activity while that screen is in front; onStart clears it.
	 */
	public boolean waitingForExperience = false;
	
	/**
	 * The handler is created with the activity on the UI thread, so tasks that run() posts execute
	 * there.
	 */
	Handler handler = new Handler();
	
	/**
	 * Loaded once by run() from the "themeparse" asset and kept for later instances.
	 */
	public static String[] themeNames;
	/**
	 * Static flag, true from a successful onCreate until finish(); releaseViews frees ThemeManager
	 * and AbstractThemeAdapter only while it is false.
	 */
	private static boolean launchedByKey;

	/**
	 * 释放控件
	 */
	final void releaseViews() {
		if (null != mainLayout) {
			mainLayout.removeAllViews();
		}
		selectThemeView = null;
		storeThemeView = null;
		selectSkinView = null;
		storeSkinView = null;
		detailView = null;
		tabView = null;
		bottomButton = null;
		mainLayout = null;
		contentLayout = null;
		// 释放资源
		if (!launchedByKey) {
			ThemeManager.release();
			AbstractThemeAdapter.release();
		}
        System.gc();
	}

	/**
	 * 显示当前的View
	 */
	final void showCurrentView() {
		// Once the activity is finishing nothing is built, because onStop may already have nulled
		// the layouts this method uses.
		if (isFinishing()) {
			return;
		}
		contentLayout.removeAllViews();
		final String skinString = getString(R.string.skin);
		final String themeString = getString(R.string.theme);
		final String skinStoreString = getString(R.string.skin_store);
		final String themeStoreString = getString(R.string.theme_store);
		AbsThemeView view = null;
		switch (tabIndex) {
		case 1:
			// Pages 1 and 2 are stored in setting byte 22, which onCreate reads back when no
			// "index" extra is given, so the activity reopens on the last picker page; the store
			// and detail pages are never stored.
			AppState.settings.setByte(22, 1);
			mainLayout.setBackgroundColor(0xffdddddf);
			tabView.setTab(skinString, themeString, 2);
			bottomButton.setText(R.string.skin_go_store);
			bottomButton.setVisibility(View.VISIBLE);
			if (null == selectSkinView) {
				selectSkinView = new SelectSkinView(this);
			}
			view = selectSkinView;
			break;
		case 2:
			AppState.settings.setByte(22, 2);
			mainLayout.setBackgroundColor(0xffebebed);
			tabView.setTab(skinString, themeString, 1);
			bottomButton.setText(R.string.theme_go_store);
			bottomButton.setVisibility(View.VISIBLE);
			if (null == selectThemeView) {
				selectThemeView = new SelectThemeView(this);
			}
			view = selectThemeView;
			break;
		case 3:
			mainLayout.setBackgroundColor(0xffdddddf);
			tabView.setTab(skinStoreString);
			bottomButton.setVisibility(View.GONE);
			if (null == storeSkinView) {
				storeSkinView = new StoreSkinView(this);
			}
			view = storeSkinView;
			break;
		case 4:
			mainLayout.setBackgroundColor(0xffdddddf);
			tabView.setTab(themeStoreString);
			bottomButton.setVisibility(View.GONE);
			if (null == storeThemeView) {
				storeThemeView = new StoreThemeView(this);
			}
			view = storeThemeView;
			break;
		case 5:
			mainLayout.setBackgroundColor(0xffdddddf);
			// Page 5 takes its SkinInfo from the skin store view, so it is only reachable from
			// page 3 by a forward step, once storeSkinView exists.
			final SkinInfo info = storeSkinView.getSkin();
			tabView.setTab(info.name);
			bottomButton.setVisibility(View.GONE);
			if (null == detailView) {
				detailView = new DetailView(this);
			}
			detailView.setInfo(info);
			view = detailView;
			break;
		// Any other index finishes the activity, including 0, which a back step from page 1 or
		// page 2 produces.
		default:
			finish();
			return;
		}
		
		// The previous view is cleaned before the new one goes in. When the same view is shown
		// again, it is cleaned first and then updated.
		if (null != currentView) {
			currentView.clean();
		}
		currentView = view;
		final LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		contentLayout.addView(currentView, params1);
		tabView.postInvalidate();
		mainLayout.requestLayout();
		// update runs only after the view has been attached and a layout pass requested.
		currentView.update();
	}
	
	/**
	 * 视图切换
	 * 
	 * @param forward
	 *            是否向前切换
	 */
	public final void changeView(final boolean forward) {
		// The SD card is checked again on every switch; without it a toast appears and the page
		// does not change.
		SystemInfo.initDirectories(this);
		if (!AppState.sdcardReady) {
			Toast.makeText(this, getString(R.string.sdcard_removed),
					Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Forward follows the bottom button: 1 goes to 3, 2 to 4 and 3 to 5, while 4 and 5 stay
		// where they are and are shown again. Back reverses this: 5 goes to 3, 4 to 2, 3 to 1, and
		// 1 or 2 go to 0, which closes the activity.
		int i = 0;
		if (forward) {
			// 按钮切换
			switch (tabIndex) {
			case 1:
				i = 3;
				break;
			case 2:
				i = 4;
				break;
			case 3:
				i = 5;
				break;
			default:
				i = tabIndex;
				break;
			}
		} else {
			// 返回键切换
			switch (tabIndex) {
			case 1:
			case 2:
				i = 0;
				break;
			case 3:
				i = 1;
				break;
			case 4:
				i = 2;
				break;
			case 5:
				i = 3;
				break;
			default:
				i = tabIndex;
				break;
			}
		}
		// 刷新视图
		tabIndex = i;
		showCurrentView();
	}
	
	/**
	 * 显示提示框
	 * @param messageType
	 * @param cancelable
	 * @param listener
	 */
	public final void showProgressDialog(final byte messageType,
			final boolean cancelable, final OnDismissListener listener) {
		// A new dialog is made only when none is showing, so a second call while one is visible
		// keeps the first dialog and its message.
		if (null == progressDialog || !progressDialog.isShowing()) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle(ResourceCache.infos[42]);
			progressDialog.setMessage(ResourceCache.getInfoText(messageType));
			progressDialog.setCancelable(cancelable);
			progressDialog.setOnDismissListener(listener);
			progressDialog.show();
		}
	}

	/**
	 * 释放资源
	 */
	public void dismissProgress() {
		if (null != progressDialog) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	@Override
	public void finish() {
		launchedByKey = false;
		super.finish();
	}
	/**
	 * 处理页签点击
	 */
	public final void handleTabClick(final int tabIndex) {
		SystemInfo.initDirectories(this);
		if (!AppState.sdcardReady) {
			Toast.makeText(this, getString(R.string.sdcard_removed),
					Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The parameter shadows the field. Tabs 1 and 2 switch between the two picker pages and do
		// nothing if that page is already shown; any other value acts like the back key.
		switch (tabIndex) {
		case 1:
		case 2:
			if (this.tabIndex != tabIndex) {
				this.tabIndex = tabIndex;
				showCurrentView();
			}

			break;
		default:
			changeView(false);
			break;
		}
	}
	@Override
	protected final void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		// Either an OK result or a returned intent whose action is the string "false" makes the
		// theme picker reload its custom theme.
		if (resultCode == RESULT_OK
				|| (null != data && data.getAction().equals(String.valueOf(false)))) {
			selectThemeView.setCustomTheme();
		}
	}
	@Override
	public void onClick(final View v) {
		// The network is checked first; when AppState.networkType is zero or less, only a toast
		// appears. On a picker page in keyboard mode, the button instead launches request 37 with
		// "4" for the theme page or "3" for the skin page, registers a ThemeModeListener and sets
		// waitingForExperience. In every other case it moves forward to the store page.
		SystemInfo.updateNetworkProxy(this);
		if (AppState.networkType <= 0) {
			Toast network = Toast.makeText(this, ResourceCache.infos[40],
					Toast.LENGTH_SHORT);
			network.show();
		} else if ((tabIndex == 2 || tabIndex == 1)
				&& AppState.isKeyboardModeActive()) {
			waitingForExperience = true;
			int index = tabIndex == 2 ? 4 : 3;
			ImeLauncher.launchActivity(getApplicationContext(), (byte) 37, "" + index);
			ImeUserExperienceActivity.listener = new ThemeModeListener(this);
		} else {
			changeView(true);
		}
	}
	@Override
	public final void onConfigurationChanged(final Configuration c) {
		super.onConfigurationChanged(c);
		// Metrics are read again because a rotation changes width and height, and the current page
		// is then updated for the new orientation.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		density = dm.density;
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		AppState.isPortrait = c.orientation == Configuration.ORIENTATION_PORTRAIT;
		if (null != currentView) {
			currentView.update();
		}
	}
	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 加载资源
		final Intent intent = getIntent();
		// Only launches whose int extra "key" equals this value go on; any other launch finishes
		// before launchedByKey is set.
		if (intent.getIntExtra("key", 0) != 48424) {
			finish();
			return;
		}
		launchedByKey = true;
		SystemInfo.initDirectories(this);
		if (!AppState.sdcardReady) {
			Toast.makeText(this, getString(R.string.sdcard_removed),
					Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		if (null == AppState.settings) {
			AppState.settings = new SettingsStore(false);
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The starting page is the "index" extra, else the stored byte 22, and any value outside 1
		// to 5 becomes 1. For example, no extra and a stored 0 give page 1.
		tabIndex = intent.getIntExtra("index", 0);
		if (0 == tabIndex) {
			tabIndex = AppState.settings.getByte(22);
		}
		if (tabIndex <= 0 || tabIndex > 5) {
			tabIndex = 1;
		}
		ResourceCache.loadResources(this, true);

		// 加载主题
		final String keythe = getPackageName() + "_preferences";
		final SharedPreferences preferences = this.getSharedPreferences(keythe,
				Context.MODE_PRIVATE);
		// The current skin id and name come from the package's default preferences file, under the
		// keys SKT1 and SKT1_name, and default to the label_def string.
		currentSkinId = preferences.getString("SKT1",
				getString(R.string.label_def));
		currentSkinName = preferences.getString("SKT1_name",
				getString(R.string.label_def));

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		density = dm.density;
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		
		// 显示界面
		final RelativeLayout mainLayout2 = new RelativeLayout(this, null);
		final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		mainLayout = new LinearLayout(this, null);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setBackgroundColor(0xffdddddf);

		tabView = new TabView(this, null);
		// The tab bar starts with no tabs; showCurrentView sets the real tabs later.
		tabView.setTab(null, null, 0);
		mainLayout.addView(tabView);
		contentLayout = new LinearLayout(this, null);
		final LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		mainLayout.addView(contentLayout, params1);

		bottomButton = new TextView(this);
		bottomButton.setTextColor(Color.WHITE);
		bottomButton.setTextSize(16);
		bottomButton.setGravity(Gravity.CENTER);
		bottomButton.setBackgroundResource(R.drawable.mm_bottom_btn_selector);
		bottomButton.setVisibility(View.VISIBLE);
		bottomButton.setOnClickListener(this);
		// The button has a fixed height of 42 scaled by density and weight 0, so the content area,
		// with weight 1, takes all the remaining height.
		final LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				(int) (42 * density),
				0.0f);
		mainLayout.addView(bottomButton, params2);

		mainLayout2.addView(mainLayout, params);
		// In night mode, a half-transparent black view is laid over the whole frame.
		if (ImeSettings.nightMode) {
			final View view2 = new View(this, null);
			view2.setBackgroundColor(0x7f000000);
			mainLayout2.addView(view2, params);
		}
		setContentView(mainLayout2);
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back is consumed on key down and acted on at key up, where it moves one page back
		// through changeView(false).
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			changeView(false);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Refresh only acts on the skin store page: it zeroes AppState.storeLoadTime, then asks
		// the store view for its data again.
		if (tabIndex == 3
				&& currentView == storeSkinView) {
			AppState.storeLoadTime = 0L;
			storeSkinView.requestData();
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		menu.clear();
		boolean result = false;
		if (tabIndex == 3
				&& currentView == storeSkinView) {
			menu.add(0, 0, 0, R.string.bt_refresh);
			result = super.onPrepareOptionsMenu(menu);
		}
		return result;
	}
	@Override
	protected void onStart() {
		super.onStart();
		// 读取资源
		waitingForExperience = false;
		showProgressDialog((byte) 49, false, null);
		new Thread(this).start();
	}

	@Override
	protected final void onStop() {
		super.onStop();
		// With no experience launch pending, every stop finishes the activity. The finishing
		// branch then cleans the page, closes the dialog, releases the views and marks the
		// settings and theme as changed.
		if (!waitingForExperience) {
			if (!isFinishing()) {
				finish();
			}
		}
		if (isFinishing()) {
			if (null != currentView) {
				currentView.clean();
				currentView = null;
			}
			dismissProgress();
			releaseViews();
			AppState.settingsChanged = true;
			AppState.themeChanged = true;
		}
	}
	/**
	 * Runs on the background thread started in onStart. After a 20 ms pause it loads the theme
	 * names once, creates directory dirs[39] if it is missing, restores assets and initializes
	 * ThemeManager. When settings flag 1880 is set, it clears the theme cache and resets the flag
	 * so this happens only once. It then hands off to the UI thread through handler.
	 */
	@Override
	public void run() {
		try {
			Thread.sleep(20);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (null == themeNames) {
			themeNames = AssetFiles.readAssetStrings(this, "themeparse");
		}
		SystemInfo.initDirectories(this);
		File file = new File(ResourceCache.dirs[39]);
		if (!file.exists()) {
			file.mkdir();
		}
		AssetFiles.restoreCopiedAssets(this);
		ThemeManager.init(this);
		if (AppState.settings.isFlagSet(1880)) {
			ThemeManager.cleanCache();
			AppState.settings.setFlag(1880, false);
		}
		handler.post(new ThemeActivityTask(this));
	}
}
