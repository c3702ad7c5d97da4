/*
 * Lists the stored user words of the type given by the "key" extra and lets the user delete one by
 * tapping it. Type 20 takes the byte-based path and every other nonzero type the id-based isCnWord
 * path. startLoading shows a progress dialog and posts run to a Handler created on the main
 * thread; run either loads all words from the engine or removes the deleted row, then closes the
 * dialog. A tap opens a yes/no dialog titled by whether the engine reports a system word, and
 * "yes" deletes the word in the engine before posting the removal.
 */
package com.baidu.input_baidutv;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.AssetFiles;
import com.baidu.input.pub.CoreString;
import com.baidu.input.pub.SystemInfo;

import java.util.ArrayList;

/**
 * 1）调用JNI函数将个人词库中的词条装入到ArrayList中进行显示
 * 2）点击词条可以选择删除
 *
 */
public final class ImeCikuManActivity extends ListActivity implements
		DialogInterface.OnClickListener, Runnable
{
	// interface elements
	private AlertDialog confirmDialog;
	private ProgressDialog progressDialog;
	private Handler handler;
	public int wordType;

	// text
	private String[] labelStrings;
	/**
	 * Parallel lists: each shown word in wordList has, at the same position in wordIds, its index
	 * in the engine's search result.
	 */
	private ArrayList wordList;
	private ArrayList wordIds;

	// selected item
	private int selectedIndex;
	/**
	 * Engine index of the tapped word, passed to the delete call.
	 */
	private int selectedWordId;
	public boolean childActivityOpen;

	// for mode
	private boolean loadWords;
	/**
	 * False only for word type 20; it picks between id-based and byte-based delete and system-word
	 * checks.
	 */
	private boolean isCnWord;

	/**
	 * The dialog shows first and run is posted rather than called, so run executes later on the
	 * same thread and dismisses it when done.
	 */
	private void startLoading(boolean load)
	{
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(labelStrings[14]);
		progressDialog.setMessage(labelStrings[13]);
		progressDialog.setCancelable(false);
		progressDialog.show();
		loadWords = load;
		handler.post(this);
	}

	@Override
	public final void onClick(DialogInterface dialog, int button)
	{
		if (button == DialogInterface.BUTTON_POSITIVE)
		{
			synchronized (AppState.imeEngine)
			{
				if (isCnWord)
				{
					AppState.imeEngine.PlDeleteUsWord(null, selectedWordId, isCnWord);
				} else
				{
					// Copies the word into a buffer one byte longer than its length, so the final
					// byte stays zero.
					String strWord = (String) wordList.get(selectedIndex);
					byte[] bytes = new byte[strWord.length() + 1];
					System.arraycopy(strWord.getBytes(), 0, bytes, 0, bytes.length - 1);
					AppState.imeEngine.PlDeleteUsWord(bytes, selectedWordId, isCnWord);
				}
			}
			// A non-loading pass removes only the selected row instead of reloading the list.
			startLoading(false);
		}
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		wordType = getIntent().getIntExtra("key", 0);

		// A missing key finishes at once, leaving labelStrings and handler null.
		if (wordType == 0)
		{
			finish();
		} else
		{
			isCnWord = wordType != 20;
			SystemInfo.initDirectories(this);
			SystemInfo.updateScreenMetrics(getResources());
			labelStrings = AssetFiles.readAssetStrings(this, "cikur");
			handler = new Handler();
			startLoading(true);
		}
	}

	@Override
	protected final void onDestroy()
	{
		super.onDestroy();
		wordList = null;
		wordIds = null;
		if (confirmDialog != null)
		{
			confirmDialog.dismiss();
			confirmDialog = null;
		}
		handler = null;
		labelStrings = null;
		System.gc();
	}

	@Override
	protected final void onListItemClick(ListView parent, View view,
			int position, long id)
	{
		selectedIndex = position;
		// Uses the engine index stored for this row, which differs from the list position once
		// empty entries have been skipped.
		selectedWordId = Integer.valueOf(((Integer) wordIds.get(position))
				.intValue());
		// One dialog is reused for every row, with only its title changed on each tap.
		if (confirmDialog == null)
		{
			confirmDialog = new AlertDialog.Builder(this)
					.setPositiveButton(R.string.bt_yes, this)
					.setNegativeButton(R.string.bt_no, this).create();
		}

		int deleteWordConfirmIndex;
		if (isCnWord)
		{
			// delDialog2 is used when the engine reports a system word, delDialog1 otherwise.
			deleteWordConfirmIndex = AppState.imeEngine.PlIsCNSysword(selectedWordId) ? R.string.delDialog2
					: R.string.delDialog1;

		} else
		{
			String strWord = (String) wordList.get(selectedIndex);
			deleteWordConfirmIndex = AppState.imeEngine.PlIsENSysword(strWord
					.getBytes()) ? R.string.delDialog2 : R.string.delDialog1;
		}
		confirmDialog.setTitle(deleteWordConfirmIndex);
		confirmDialog.show();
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
		// Unless childActivityOpen was set while running, stopping finishes the list; if it was
		// set, the flag is cleared instead.
		if (!childActivityOpen)
		{
			finish();
			return;
		}
		childActivityOpen = false;
	}

	@Override
	public final void run()
	{
		if (loadWords)
		{
			wordList = new ArrayList();
			wordIds = new ArrayList();
			synchronized (AppState.imeEngine)
			{
				// The returned count n is then walked as indexes 0 to n-1, each fetched into
				// coreString.
				int number = AppState.imeEngine.PlFindUsWord("", wordType);

				if (number > 0)
				{
					CoreString coreString = new CoreString();
					for (int i = 0; i < number; i++)
					{
						AppState.imeEngine.PlGetStr(coreString, i, 100);
						String strCell = coreString.value;
						// Null or empty strings are skipped, so list positions can fall behind
						// engine indexes; wordIds keeps the mapping.
						if ((strCell != null) && (strCell.length() > 0))
						{
							wordList.add(strCell);
							wordIds.add(Integer.valueOf(i));
						}
					}
				}
			}
			setListAdapter(new ArrayAdapter(this,
					android.R.layout.simple_list_item_1, wordList));
		} else
		{
			// The adapter was built over wordList, so removing the item shrinks wordList too, and
			// removing the same position from wordIds keeps the lists aligned.
			ArrayAdapter adapter = (ArrayAdapter) getListAdapter();
			String item = (String) adapter.getItem(selectedIndex);
			adapter.remove(item);
			wordIds.remove(selectedIndex);
		}
		// Both paths end by closing the progress dialog so the list is usable again.
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
