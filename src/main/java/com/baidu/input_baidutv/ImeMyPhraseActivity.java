/*
 * Hosts three phrase views in one FrameLayout and swaps them by replacing its only child: the
 * group list, one group's phrases and the batch deleter. groupMode and deleting record which view
 * is in front. Together they choose the menu items, the target of item 1 and where Back leads.
 */
package com.baidu.input_baidutv;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.baidu.input.layout.myphrase.MyPhraseDeleterView;
import com.baidu.input.layout.myphrase.MyPhraseEditView;
import com.baidu.input.layout.myphrase.MyPhraseGroupView;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.AssetFiles;
import com.baidu.input.pub.PhraseGPInfo;
import com.baidu.input.pub.PhraseInfo;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input.pub.SystemInfo;

import java.util.ArrayList;

/**
 * 自定义短语: the phrase groups (switch, add, rename, delete), the phrases of one group (add, edit,
 * delete) and a batch delete of either. Needs "key"=48424.
 */
public final class ImeMyPhraseActivity extends Activity
{
	/** Texts of the phrase screens (asset string file "myphrase"). */
	public static String[] messages;

	public ArrayList<PhraseGPInfo> groupList;
	public ArrayList<PhraseInfo> phraseList;
	/** True while the groups are listed, false while one group's phrases are. */
	public boolean groupMode;

	private FrameLayout content;
	private MyPhraseGroupView groupView;
	private MyPhraseEditView editView;
	private MyPhraseDeleterView deleterView;
	private boolean deleting;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Any other value finishes before the views exist, which is why onDestroy checks for null.
		if (getIntent().getIntExtra("key", 0) != 48424)
		{
			finish();
			return;
		}
		ResourceCache.loadResources(this, false);
		SystemInfo.initDirectories(this);
		SystemInfo.updateScreenMetrics(getResources());
		SystemInfo.initAppInfo(this);
		AppState.initEngine(this);
		// Static, so it outlives this activity; indices 0, 3 to 6, 28 and 34 are used here.
		messages = AssetFiles.readAssetStrings(this, "myphrase");
		setTitle(messages[0]);
		content = new FrameLayout(this);
		groupView = new MyPhraseGroupView(this);
		editView = new MyPhraseEditView(this);
		deleterView = new MyPhraseDeleterView(this);
		setContentView(content);
		initGroupList();
	}

	private void show(View view)
	{
		// Removing first keeps exactly one view in the frame.
		content.removeAllViews();
		content.addView(view);
	}

	/** Lists the phrase groups. */
	public void initGroupList()
	{
		groupMode = true;
		deleting = false;
		groupView.init();
		show(groupView);
	}

	/** Lists the phrases of one group. */
	public void initPhraseList(int groupId)
	{
		groupMode = false;
		deleting = false;
		editView.init(groupId);
		show(editView);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Rebuilt at every opening because the items depend on deleting; onCreateOptionsMenu
		// returns true with no items only so the menu can open at all.
		menu.clear();
		if (deleting)
		{
			menu.add(0, 3, 0, messages[5]);
			menu.add(0, 4, 0, messages[6]);
			menu.add(0, 5, 0, messages[28]);
			menu.add(0, 6, 0, messages[34]);
		}
		else
		{
			menu.add(0, 1, 0, messages[3]);
			menu.add(0, 2, 0, messages[4]);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case 1:
			// Item 1 opens the edit dialog of whichever list is shown.
			if (groupMode)
				groupView.buildEditDialog(true);
			else
				editView.buildEditDialog(true);
			return true;
		case 2:
			// Set before show, so the next menu opening lists the deleter items 3 to 6.
			deleting = true;
			deleterView.init(editView.groupId);
			show(deleterView);
			return true;
		case 3:
			deleterView.selectChange(2);
			return true;
		case 4:
			deleterView.selectChange(4);
			return true;
		case 5:
			deleterView.selectChange(0);
			return true;
		case 6:
			deleterView.countDelItem();
			deleterView.buildDelDialog();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is taken over only away from the plain group list: deleting within a group returns
		// to that group's phrases, while the phrase list or deleting in group mode returns to the
		// groups.
		if (keyCode == KeyEvent.KEYCODE_BACK && (deleting || !groupMode))
		{
			if (deleting && !groupMode)
				initPhraseList(editView.groupId);
			else
				initGroupList();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The three views are created together, so one null check covers all of them.
		if (groupView != null)
		{
			groupView.clean();
			editView.clean();
			deleterView.clean();
		}
		groupList = null;
		phraseList = null;
	}
}
