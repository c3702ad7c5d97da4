/*
 * Hosts the word-library manager as four tabs sharing one content area under a CikuTabLayout:
 * fresh words (1), local cells (2), optimizer (3) and store (4). onCreate checks the "key" extra,
 * initialises shared engine and system state, loads two asset string tables, and opens the tab
 * named by the "index" extra. initView swaps the content and creates each tab's view once, reusing
 * it later. The static childActivityOpen flag, reset in onStart, must be set for this activity to
 * survive onStop. On return, onActivityResult and onResume refresh the store or optimizer view,
 * and the remaining public methods are dialog helpers.
 */
package com.baidu.input_baidutv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.baidu.input.ime.ImeSettings;
import com.baidu.input.layout.ciku.CikuOptmizerView;
import com.baidu.input.layout.ciku.CikuTabLayout;
import com.baidu.input.layout.ciku.FreshWordsLayout;
import com.baidu.input.layout.ciku.cell.LocalCellView;
import com.baidu.input.layout.ciku.cell.StoreCellView;
import com.baidu.input.noti.NotiItem;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.AssetFiles;
import com.baidu.input.pub.CellInfo;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input.pub.SystemInfo;

/**
 * 词库管理界面的类
 * 
 */
public final class ImeCellManActivity extends Activity
{
	/**
	 * Reset to false on every onStart. If it is still false at onStop the activity finishes, so
	 * code that opens another screen over this one must set it after that start.
	 */
	public static boolean childActivityOpen;

	/**
	 * Loaded from assets in onCreate; alertCell reads indexes 1, 2 and 5 through 9.
	 */
	public String[] cellmanStrings;
	public String[] cikurStrings;
	private FreshWordsLayout freshWordsLayout;
	private LinearLayout contentLayout;
	private StoreCellView storeCellView;
	/**
	 * Tab last passed to initView; it is 0 until the first call.
	 */
	private int currentTab;
	private LocalCellView localCellView;
	private CikuOptmizerView optimizerView;
	private ProgressDialog progressDialog;
	private CikuTabLayout tabLayout;

	/**
	 * 提示词库信息并确定下一步操作的对话框
	 * 
	 * @param info
	 * @param onClickListener
	 */
	public void alertCell(CellInfo info, DialogInterface.OnClickListener onClickListener)
	{
		// create content
		String fieldName = cellmanStrings[5];
		String fieldTitle = info.name;
		String fieldAuthor = cellmanStrings[6];
		String fieldAuthorName = info.author;
		String fieldVersion = cellmanStrings[7];
		int verMainVersion = info.ver1;
		int verMinorVersion = info.ver2;
		int verPatch = info.ver3;
		String fieldWordCount = cellmanStrings[8];
		int cellWordCount = info.ci_count;
		String fieldKeyword = cellmanStrings[1];
		String cellKeywords = info.keywords;
		String fieldOpHint = cellmanStrings[9];
		StringBuilder content = new StringBuilder();

		// build content
		String separator = "\n";
		content.append(fieldName).append(fieldTitle).append(separator);
		content.append(fieldAuthor).append(fieldAuthorName).append(separator);
		// Prints the version as main.minor.patch, for example 2.1.0.
		content.append(fieldVersion).append(verMainVersion).append(".")
				.append(verMinorVersion).append(".").append(verPatch)
				.append(separator);
		content.append(fieldWordCount).append(cellWordCount).append(separator);
		content.append(fieldKeyword).append(cellKeywords).append(separator);
		content.append(fieldOpHint);

		// display with AlertDialog
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(cellmanStrings[2]);
		alert.setMessage(content.toString());
		alert.setIcon(R.drawable.noti);
		// Update and uninstall share onClickListener, which tells them apart by the button
		// argument; the back button only closes the dialog.
		alert.setPositiveButton(R.string.bt_update, onClickListener);
		alert.setNeutralButton(R.string.bt_back, null);
		alert.setNegativeButton(R.string.bt_unins, onClickListener);
		alert.create().show();
	}

	/**
	 * 显示错误提示对话框
	 * 
	 * @param title
	 *            对话框标题
	 * @param content
	 *            对话框内容
	 */
	public void alertError(String title, String content)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(content);
		builder.setIcon(R.drawable.noti);
		builder.setNeutralButton(R.string.bt_confirm, null);
		builder.create().show();
	}

	/**
	 * 消除进度提示对话框
	 */
	public final void dismissProgress()
	{
		// Only the dialog most recently created by showProgress can be dismissed here; a null or
		// hidden dialog is skipped, so repeated calls do nothing.
		if (progressDialog != null)
		{
			if (progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
		}
	}

	/**
	 * 处理所有点击Tab的点击事件
	 * @param currentTab 当前tab
	 */
	public final void handleTabClick(int currentTab)
	{
		// Re-selecting the current tab does nothing, so its view is neither rebuilt nor refreshed.
		if (this.currentTab != currentTab)
		{
			initView(currentTab, false);
		}
	}

	/**
	 * 初始化所有与词库管理有关的页面视图
	 * @param clickedTab 点击的tab
	 * @param clickedFreshTab 是否从设置页进入
	 */
	public final void initView(int clickedTab, boolean clickedFreshTab)
	{
		if (contentLayout != null)
		{
			// Clears the previous tab's view; the cached view objects stay in their fields and are
			// added again on later visits.
			contentLayout.removeAllViews();
		}
		ViewGroup.LayoutParams layoutParam = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		switch (clickedTab)
		{
		// fresh words
		case 1:
			if (freshWordsLayout == null)
			{
				// clickedFreshTab only matters when this view is first created; later visits reuse
				// it whatever the flag.
				freshWordsLayout = new FreshWordsLayout(this, clickedFreshTab,
						null, 0);
			}
			contentLayout.addView(freshWordsLayout, layoutParam);
			break;

		// local cells
		case 2:
			if (localCellView == null)
			{
				localCellView = new LocalCellView(this);
			}
			contentLayout.addView(localCellView, layoutParam);
			// Local and store views refresh on every visit, while fresh words and optimizer show
			// what they last built.
			localCellView.update();
			break;

		// optimizer
		case 3:
			if (optimizerView == null)
			{
				optimizerView = new CikuOptmizerView(this, null);
			}
			contentLayout.addView(optimizerView, layoutParam);
			break;

		// store
		case 4:
			if (storeCellView == null)
			{
				storeCellView = new StoreCellView(this);
			}
			contentLayout.addView(storeCellView, layoutParam);
			storeCellView.update();
			break;
		default:
			// An unknown tab finishes the activity; the tab bar and currentTab still record the
			// number afterwards.
			finish();
		}
		tabLayout.setTab(clickedTab);
		currentTab = clickedTab;
	}

	@Override
	protected final void onActivityResult(int requestCode, int resultCode,
			Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The store tab finishes if the shared engine is gone and otherwise reloads; the optimizer
		// tab reloads.
		if (currentTab == 4 && storeCellView != null)
		{
			if (AppState.imeEngine == null)
			{
				finish();
			} else
			{
				storeCellView.update();
			}
		} else if (currentTab == 3 && optimizerView != null)
		{
			optimizerView.update();
		}
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		int key = getIntent().getIntExtra("key", 0);
		if (key != 48424)
		{
			finish();
			return;
		}
		ResourceCache.loadResources(this, false);
		SystemInfo.initDirectories(this);
		SystemInfo.updateScreenMetrics(getResources());
		SystemInfo.initAppInfo(this);
		// Shared engine and system state are initialised before initView builds any tab view at
		// the end of onCreate.
		AppState.initEngine(this);
		SystemInfo.initRequestHeaders(this);

		// get strings in
		cellmanStrings = AssetFiles.readAssetStrings(this, "cellman");
		cikurStrings = AssetFiles.readAssetStrings(this, "cikur");

		// build layout
		RelativeLayout relativeViewLayout = new RelativeLayout(this);
		contentLayout = new LinearLayout(this);
		// Content starts 44 dp down, under the top of the tab layout that is added over it in the
		// same RelativeLayout.
		contentLayout
				.setPadding(0, (int) (44.0F * AppState.density), 0, 0);
		ViewGroup.LayoutParams layoutParam = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		relativeViewLayout.addView(contentLayout, layoutParam);
		tabLayout = new CikuTabLayout(this, null);
		relativeViewLayout.addView(tabLayout, layoutParam);
		// The semi-transparent black view is added last, so in night mode it covers both the
		// content and the tabs.
		if (ImeSettings.nightMode)
		{
			View view = new View(this);
			view.setBackgroundColor(0x7f000000);
			relativeViewLayout.addView(view);
		}
		setContentView(relativeViewLayout);

		// initialize view
		boolean isFresh = false;
		// Defaults to tab 1 when "index" is missing. Opening fresh words also zeroes one setting
		// and one notification count, dismisses pinned item 10, and saves the notification
		// records.
		byte tab = getIntent().getByteExtra("index", (byte) 1);
		if (tab == 1)
		{
			isFresh = getIntent().getBooleanExtra("fromsetting", false);
			AppState.settings.setShort(2151, 0);
			AppState.notiCounts[2] = 0;
			if (AppState.notiManager != null)
			{
				NotiItem item = AppState.notiManager.getPinned(10);
				if (item != null)
				{
					item.dismiss();
				}
				AppState.notiManager.saveRecords();
			}
		}
		initView(tab, isFresh);
	}

	@Override
	protected final void onDestroy()
	{
		super.onDestroy();

		if (localCellView != null)
		{
			localCellView.clean();
		}
		if (freshWordsLayout != null)
		{
			freshWordsLayout.onActivityDestroy();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is consumed on key down and acted on in onKeyUp, so the default handling never
		// closes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// From the store tab Back returns to local cells; from any other tab it finishes.
			switch (currentTab)
			{
			case 4:
				initView(2, false);
				break;
			default:
				finish();
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected final void onResume()
	{
		super.onResume();
		// This also runs right after onCreate. The local tab finishes if the shared engine is
		// gone, and the optimizer reloads.
		if (currentTab == 2 && AppState.imeEngine == null)
		{
			finish();
		} else if (currentTab == 3 && optimizerView != null)
		{
			optimizerView.update();
		}
	}

	@Override
	protected final void onStart()
	{
		super.onStart();
		childActivityOpen = false;
	}

	@Override
	protected final void onStop()
	{
		super.onStop();
		if (!childActivityOpen)
		{
			finish();
		}
	}

	/**
	 * 显示进度对话框
	 * 
	 * @param title
	 *            进度对话框标题
	 * @param message
	 *            进度对话框内容
	 * @param onClickListener
	 *            cancel按钮事件
	 */
	public final void showProgress(String title, String message,
			DialogInterface.OnClickListener onClickListener)
	{
		// The new dialog becomes the one dismissProgress closes. Its message gets the shared
		// waiting text on a second line, and it cannot be cancelled except through its cancel
		// button.
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setTitle(title);
		String loadingHint = ResourceCache.waitingText;
		StringBuilder content = new StringBuilder();
		content.append(message);
		content.append("\n");
		content.append(loadingHint);
		dialog.setMessage(content.toString());
		dialog.setButton(ProgressDialog.BUTTON3,
				getString(R.string.bt_cancel), onClickListener);
		dialog.setCancelable(false);
		dialog.show();
		progressDialog = dialog;
	}
}
