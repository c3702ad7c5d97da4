/*
 * Shows the activity's current groups or phrases as a checkbox list and deletes the checked ones
 * in one batch. init fills the rows from groupList or phraseList, depending on activity.groupMode.
 * countDelItem stores the checked positions in checkedItems, which buildDelDialog and onClick then
 * read. When the user confirms, onClick sends each checked entry to the engine with operation code
 * 2 and asks the activity to rebuild its list. selectChange checks all rows, inverts them or
 * clears them.
 */
package com.baidu.input.layout.myphrase;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.baidu.input.pub.PhraseGPInfo;
import com.baidu.input.pub.PhraseInfo;
import com.baidu.input.pub.AppState;
import com.baidu.input_baidutv.ImeMyPhraseActivity;
import com.baidu.input_baidutv.R;

import java.util.ArrayList;

/**
 * 批量删除短语或短语组的列表界面。
 */
public final class MyPhraseDeleterView extends ListView
		implements DialogInterface.OnClickListener {
	//~ Instance fields ----------------------------------------------------------------------------

	/**
	 * 此界面所属activity。
	 */
	private ImeMyPhraseActivity activity;
	/**
	 * 当前显示的对话框。
	 */
	private AlertDialog dialog;
	/**
	 * Group passed to init; in phrase mode it is used to reload that group's phrases after a
	 * deletion.
	 */
	private int groupId;
	/**
	 * Filled by countDelItem and pruned to positions whose value is true; its keys are row
	 * positions, used directly as indices into groupList or phraseList.
	 */
	private SparseBooleanArray checkedItems;

	//~ Constructors -------------------------------------------------------------------------------

	/**
	 * 新建一个删除UI界面view。
	 * @param note activity
	 */
	public MyPhraseDeleterView(Context note) {
		super(note);
		activity = (ImeMyPhraseActivity) note;
		this.setChoiceMode(CHOICE_MODE_MULTIPLE);
	}

	//~ Methods ------------------------------------------------------------------------------------

	/**
	 * 根据操作模式不同，提出用户确认。
	 */
	public void buildDelDialog() {
		String message = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		// Null (countDelItem not yet called) or empty means nothing is selected, so only an info
		// message with a neutral button is shown and no deletion path exists.
		if ((checkedItems != null) && (checkedItems.size() > 0)) {
			if (activity.groupMode) {
				message = ImeMyPhraseActivity.messages[27];
			} else {
				message = ImeMyPhraseActivity.messages[26];
			}
			// 用选中个数替换消息中的'#'占位符。
			int idx = message.indexOf('#');
			// Only the first '#' is replaced; for example "A#B" with 3 checked items becomes
			// "A3B".
			if (idx >= 0) {
				message = message.substring(0, idx) + checkedItems.size()
						+ message.substring(idx + 1);
			}
			builder.setMessage(message);
			// The positive button calls back into this view's onClick, which performs the
			// deletion.
			builder.setPositiveButton(R.string.bt_confirm, this);
			builder.setNegativeButton(R.string.bt_cancel, null);
		} else {
			message = ImeMyPhraseActivity.messages[25];
			builder.setMessage(message);
			builder.setNeutralButton(R.string.bt_confirm, null);
		}
		dialog = builder.create();
		dialog.show();
	}

	/**
	 * 释放dialog资源。
	 */
	public void clean() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		checkedItems = null;
		activity	 = null;
	}
	
	/**
	 * 获得checked item的个数。
	 * @return int
	 */
	public int countDelItem() {
		int count = 0;
		// The returned array can also hold positions mapped to false, such as rows that were
		// checked and then unchecked, so those entries are removed below.
		checkedItems = this.getCheckedItemPositions();
		if ((checkedItems != null) && (checkedItems.size() > 0)) {
			// Walks from the end because delete shifts later entries down, which would skip
			// entries in a forward loop.
			for (int i = checkedItems.size() - 1; i >= 0; i--) {
				if (!checkedItems.valueAt(i)) {
					checkedItems.delete(checkedItems.keyAt(i));
				}
			}
			count = checkedItems.size();
		}
		return count;
	}

	/**
	 * 初始化列表。
	 */
	public void init(int groupId) {
		this.groupId = groupId;
		
		ArrayList<String> values = new ArrayList<String>();
		// Row i is built from list index i, and onClick relies on that match to map checked
		// positions back to entries.
		int count = activity.groupMode ? activity.groupList.size() : activity.phraseList.size();
		for (int i=0; i<count; ++i) {
			StringBuilder item = new StringBuilder();
			if (activity.groupMode) {
				item.append(((PhraseGPInfo) activity.groupList.get(i)).word);
			} else {
				PhraseInfo tmp = (PhraseInfo) activity.phraseList.get(i);
				item.append(tmp.code);
				item.append('=');
				item.append(tmp.word);
			}
			values.add(item.toString());
		}

		// The multiple-choice row layout supplies the checkbox that CHOICE_MODE_MULTIPLE toggles.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
				android.R.layout.simple_list_item_multiple_choice, values);
		this.setAdapter(adapter);
	}

	/**
     * 点击确认按钮响应。主要处理快捷删除。
     * Process click events when clicking confirm button.
     * @param dialog dialog
     * @param which which button been clicked.
     */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			int count = checkedItems.size();
			// The engine is held for the whole batch, so every deletion is issued under one lock.
			synchronized (AppState.imeEngine) {
				// Keys are in ascending order, so this deletes the highest position first.
				for (int i = count - 1; i >= 0; --i) {
					int idx = checkedItems.keyAt(i);
					
					if (activity.groupMode) {
						AppState.imeEngine.editPhraseGroup((PhraseGPInfo) activity.groupList.get(idx), (byte) 2);
					} else {
						AppState.imeEngine.editPhrase((PhraseInfo) activity.phraseList.get(idx), (byte) 2);
					}
				}
			}
			// Rebuilds the activity's list from the engine so the screen reflects the deletions.
			if (activity.groupMode) {
				activity.initGroupList();
			} else {
				activity.initPhraseList(groupId);
			}
		}
	}
	
	/**
	 * 改变list选择行为，可执行“全选”、 “全不选”、”反选“动作。
	 * <p>
	 * choiceMode - 2：全选，4：反选，其他：全不选
	 * @param choiceMode 2全选，4反选，其他全选取消
	 * 
	 */
	public void selectChange(int choiceMode) {
		int count = this.getCount();
		// Mode 2 sets every row to checked. Any other mode except 4 clears every row. Mode 4
		// recomputes each row as the opposite of its current state; for example [checked,
		// unchecked] becomes [unchecked, checked].
		boolean flag = choiceMode == 2;
		for (short j = 0; j < count; ++j) {
			if (choiceMode == 4) {
				flag = !this.isItemChecked(j);
			}
			this.setItemChecked(j, flag);
		}
	}
}
