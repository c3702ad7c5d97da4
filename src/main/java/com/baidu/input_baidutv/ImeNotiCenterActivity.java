/*
 * Notice centre whose list and single-notice page share one FrameLayout, swapped by showDetail and
 * showList. detailShown tells them apart by whether the detail view has a parent. The activity
 * registers itself with the shared NotiManager as lock and download listener. Their callbacks post
 * dialog and reload tasks through a Handler, so that work runs on the thread that created it.
 * Menu, Back and onStop behave differently for the notice page, the selection mode and the two
 * static launch flags.
 */
package com.baidu.input_baidutv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.baidu.input.noti.DownloadListener;
import com.baidu.input.noti.LockControl;
import com.baidu.input.noti.NotiDetailView;
import com.baidu.input.noti.NotiItem;
import com.baidu.input.noti.NotiListLayout;
import com.baidu.input.noti.NotiManager;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input.pub.SettingsStore;
import com.baidu.input.pub.SystemInfo;

/**
 * 消息通知中心: the list of notices, one notice's details, a refresh from the server and a batch
 * delete. Needs "key"=48424; "notiKey" opens that notice at once.
 */
public final class ImeNotiCenterActivity extends Activity
	implements DownloadListener, LockControl
{
	/** Set before another screen is started from a notice page, so onStop keeps this one. */
	public static boolean externalLaunch;
	/** Set when a notice's action started another screen, for the same purpose. */
	public static boolean launchedFromNoti;

	NotiListLayout notiList;
	/**
	 * Set in onDestroy; buildProgress checks it so no dialog is shown on a destroyed activity.
	 */
	boolean destroyed;
	AlertDialog alertDialog;
	private NotiDetailView detailView;
	private FrameLayout content;
	private ProgressDialog progressDialog;
	private Handler handler;
	private boolean selecting;
	/**
	 * Whether every notice is checked; item 3 flips it before calling selectAll.
	 */
	private boolean checkOn;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (getIntent().getIntExtra("key", 0) != 48424)
		{
			finish();
			return;
		}
		ResourceCache.loadResources(this, false);
		SystemInfo.initDirectories(this);
		if (AppState.settings == null)
		{
			AppState.settings = new SettingsStore(false);
		}
		SystemInfo.updateScreenMetrics(getResources());
		SystemInfo.initAppInfo(this);
		handler = new Handler();
		if (AppState.notiManager == null)
		{
			AppState.notiManager = new NotiManager(getApplicationContext());
		}
		AppState.notiManager.setLock(this);
		AppState.notiManager.setListener(this);
		notiList = new NotiListLayout(this);
		detailView = new NotiDetailView(this);
		content = new FrameLayout(this);
		content.addView(notiList);
		setContentView(content);
		// Records are loaded into the manager before the list reads from it.
		AppState.notiManager.loadRecords();
		notiList.load(AppState.notiManager);

		int key = getIntent().getIntExtra("notiKey", 0);
		if (key != 0)
		{
			NotiManager manager = AppState.notiManager;
			NotiItem item = manager.getItem(manager.indexOfKey(key));
			// When no item comes back for the key, the list simply stays in front.
			if (item != null)
			{
				showDetail(item);
			}
		}
	}

	/** Shows one notice and marks it read when the page is left. */
	public void showDetail(NotiItem item)
	{
		// Selection is left first, so Back from the page returns to a normal list.
		setSelect(false);
		detailView.load(item);
		content.removeAllViews();
		content.addView(detailView);
	}

	/** Leaves the notice page for the list, reloaded. */
	public void showList()
	{
		detailView.clean();
		content.removeAllViews();
		content.addView(notiList);
		AppState.notiManager.saveRecords();
		notiList.load(AppState.notiManager);
	}

	private boolean detailShown()
	{
		return detailView.getParent() != null;
	}

	/** Fetches new notices; the result comes back through DownloadListener. */
	private void refresh()
	{
		SystemInfo.updateNetworkProxy(this);
		// With no network an error dialog with code -2 is shown directly and no download starts.
		if (AppState.networkType <= 0)
		{
			new NetworkErrorDialogTask(this, -2).run();
			return;
		}
		handler.post(new ProgressDialogTask(this));
		// Set again right before the download so its result reaches this activity.
		AppState.notiManager.setListener(this);
		AppState.notiManager.download(ResourceCache.uris[8], false);
	}

	public void buildProgress(String title, String message)
	{
		// Any earlier dialog is closed first, keeping at most one; after onDestroy none is
		// created.
		dismissProgress();
		if (destroyed)
			return;
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	public void dismissProgress()
	{
		if (progressDialog != null)
		{
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			// Nulled whether or not it was showing, so a second call does nothing.
			progressDialog = null;
		}
	}

	/** Enters or leaves batch selection on the list. */
	public void setSelect(boolean on)
	{
		selecting = on;
		notiList.setMode(on ? (byte) 1 : (byte) 0);
		// Leaving selection also clears checkOn, so the next select-all press checks everything.
		if (!on)
			checkOn = false;
	}

	/** Records whether every notice is checked, which turns the menu's select-all around. */
	public void setCheckOn(boolean on)
	{
		checkOn = on;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		menu.clear();
		// Returning false keeps the menu hidden while a notice page is open.
		if (detailShown())
			return false;
		String[] texts = ResourceCache.extraFiles;
		if (selecting)
		{
			menu.add(0, 3, 0, texts[12]);
		}
		else
		{
			menu.add(0, 1, 0, texts[7]);
			// Item 2 only appears when there are notices to delete.
			if (AppState.notiManager.getCount() > 0)
				menu.add(0, 2, 0, texts[8]);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case 1:
			refresh();
			return true;
		case 2:
			setSelect(true);
			return true;
		case 3:
			// Flips each press: checked-all becomes unchecked-all and back, starting from what
			// setCheckOn last reported.
			checkOn = !checkOn;
			notiList.selectAll(checkOn);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back first closes the notice page, then leaves selection, and only then falls to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (detailShown())
			{
				showList();
				return true;
			}
			if (selecting)
			{
				setSelect(false);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only a return from a screen started here clears the flags and reloads the list, and the
		// reload is skipped while a notice page is shown.
		if (externalLaunch || launchedFromNoti)
		{
			externalLaunch = false;
			launchedFromNoti = false;
			if (!detailShown())
				notiList.load(AppState.notiManager);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Leaving for anything but a screen started from here closes the centre.
		if (!externalLaunch && !launchedFromNoti && !isFinishing())
			finish();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Set before dismissProgress so a task posted later cannot open a new dialog through
		// buildProgress.
		destroyed = true;
		dismissProgress();
		if (alertDialog != null && alertDialog.isShowing())
			alertDialog.dismiss();
		// notiList is null when onCreate stopped at the key check; otherwise this activity is
		// unregistered so the manager stops calling back into it.
		if (AppState.notiManager != null && notiList != null)
		{
			AppState.notiManager.setLock(null);
			AppState.notiManager.setListener(null);
			detailView.clean();
			AppState.notiManager.saveRecords();
		}
	}

	@Override
	public void onDownloadSuccess(int count)
	{
		// Handled by posted task classes rather than here, so the work runs on the Handler's
		// thread.
		handler.post(new NotiCenterToastLoadTask(this, count));
	}

	@Override
	public void onDownloadFail(int error, String message)
	{
		handler.post(new NetworkErrorDialogTask(this, error));
	}

	@Override
	public void lockOn()
	{
		// lockOn shows a progress dialog and lockOff posts a reload, both on the Handler's thread.
		handler.post(new ProgressDialogTask(this));
	}

	@Override
	public void lockOff()
	{
		handler.post(new NotiCenterLoadTask(this));
	}
}
