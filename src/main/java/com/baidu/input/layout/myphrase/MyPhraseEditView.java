/*
 * Lists the phrases of one group and lets the user add, edit or delete a single phrase through
 * dialogs. init reads the group's phrases from the engine into activity.phraseList and shows one
 * "code=word" row per phrase. A tap stores selectedIndex and opens the edit dialog; a long press
 * sets deleteMode and asks for confirmation. Both dialogs send their positive button to onClick,
 * which either deletes or validates the three fields and calls editPhrase (3 to add, 1 to edit).
 * On success it reloads through init; otherwise it shows an error message chosen by index.
 * deleteMode, addMode and selectedIndex are set by the dialog builders and read by onClick.
 */
package com.baidu.input.layout.myphrase;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.input.pub.PhraseInfo;
import com.baidu.input.pub.AppState;
import com.baidu.input_baidutv.ImeMyPhraseActivity;
import com.baidu.input_baidutv.R;

import java.util.ArrayList;

/**
 * 短语添加、编辑、删除UI界面。
 */
public final class MyPhraseEditView extends ListView
		implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	//~ Instance fields ----------------------------------------------------------------------------

	/**
	 * 此界面所属activity。
	 */
	private ImeMyPhraseActivity activity;
	/**
	 * 短语编辑配置对话框。
	 */
	private AlertDialog dialog;
	/**
	 * 短语编码EditText。
	 */
	private EditText codeEdit;
	/**
	 * 短语内容EditText。
	 */
	private EditText wordEdit;
	/**
	 * 短语顺序EditText。
	 */
	private EditText posEdit;
	/**
	 * 新增短语将放置到此短语组中。
	 */
	public int groupId;
	/**
	 * 删除短语模式。
	 */
	private boolean deleteMode;
	/**
	 * 添加短语模式。
	 */
	private boolean addMode;
	/**
	 * 短语索引。
	 */
	private int selectedIndex;

	//~ Constructors -------------------------------------------------------------------------------

	/**
	 * 新建一个短语编辑列表view。
	 * @param note context参数。
	 */
	public MyPhraseEditView(Context note) {
		super(note);
		activity = (ImeMyPhraseActivity) note;
		this.setOnItemClickListener(this);
		this.setOnItemLongClickListener(this);
		this.setChoiceMode(CHOICE_MODE_MULTIPLE);
	}

	//~ Methods ------------------------------------------------------------------------------------

	/**
	 * 编辑短语对话框。
	 * @param imp	是否为添加模式。
	 */
	public void buildEditDialog(boolean imp) {
		// Clears any deleteMode left over from an earlier long press, so confirming this dialog
		// saves rather than deletes.
		deleteMode = false;
		addMode = imp;

		TextView editMsg1 = new TextView(activity);
		editMsg1.setTextSize(AppState.fontSize - 1);
		editMsg1.setText(ImeMyPhraseActivity.messages[12]);
		TextView editMsg2 = new TextView(activity);
		editMsg2.setTextSize(AppState.fontSize - 1);
		editMsg2.setText(ImeMyPhraseActivity.messages[13]);
		TextView editMsg3 = new TextView(activity);
		editMsg3.setTextSize(AppState.fontSize - 1);
		editMsg3.setText(ImeMyPhraseActivity.messages[29]);

		codeEdit = new EditText(activity);
		codeEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		codeEdit.setTextSize(AppState.fontSize);
		wordEdit = new EditText(activity);
		wordEdit.setMaxHeight((int) (100 * AppState.density));	// 设定短语内容最大的高度。
		wordEdit.setTextSize(AppState.fontSize);
		posEdit = new EditText(activity);
		posEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Together with the number input type, this limits the position field to a single digit, 0
		// to 9.
		posEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
		posEdit.setTextSize(AppState.fontSize);

		// Edit mode pre-fills the fields from phraseList at selectedIndex, which onItemClick sets
		// first; add mode starts the position at 0.
		if (!imp) {
			PhraseInfo param = (PhraseInfo) activity.phraseList.get(selectedIndex);
			codeEdit.setText(param.code);
			wordEdit.setText(param.word);
			posEdit.setText(String.valueOf(param.pos));
		} else {
			posEdit.setText(String.valueOf(0));
		}

		LinearLayout editLayout = new LinearLayout(activity);
		editLayout.setOrientation(LinearLayout.VERTICAL);
		editLayout.setPadding(AppState.padding, 0, AppState.padding, 0);
		editLayout.addView(editMsg1);
		editLayout.addView(codeEdit);
		editLayout.addView(editMsg2);
		editLayout.addView(wordEdit);
		editLayout.addView(editMsg3);
		editLayout.addView(posEdit);
		ScrollView tmp = new ScrollView(activity);
		tmp.addView(editLayout);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(R.drawable.noti);
		// Message 10 is the add title and message 8 is the edit title.
		int titleId = imp ? 10 : 8;
		builder.setTitle(ImeMyPhraseActivity.messages[titleId]);
		builder.setView(tmp);
		builder.setPositiveButton(R.string.bt_confirm, this);
		builder.setNegativeButton(R.string.bt_cancel, null);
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
		codeEdit = null;
		wordEdit = null;
		posEdit	 = null;
		activity = null;
	}

	/**
	 * 初始化列表。
	 */
	public void init(int groupId) {
		this.groupId = groupId;
		// A fresh list is built on each call so row positions match phraseList indices one to one.
		activity.phraseList = new ArrayList<PhraseInfo>();
		ArrayList<String> values = new ArrayList<String>();
		String tmpStr = null;
		// The count is read before the lock; each phrase is then read by index under the engine
		// lock.
		int count = AppState.imeEngine.PlPhraseGetCount(groupId);
		synchronized (AppState.imeEngine) {
			for (int i = 0; i < count; ++i) {
				PhraseInfo tmp = new PhraseInfo();
				AppState.imeEngine.PlPhraseGetInfo(tmp, i);
				activity.phraseList.add(tmp);
				tmpStr = tmp.code + '=' + tmp.word;
				values.add(tmpStr);
			}
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
				android.R.layout.simple_list_item_1, values);
		this.setAdapter(adapter);
	}

	/**
     * 点击确认按钮响应。
     * Process click events when clicking confirm button.
     * @param dialog dialog
     * @param which which button been clicked.
     */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// deleteMode is true only after a long press. The phrase at selectedIndex is removed
			// with operation 2 and the list is reloaded; the engine result is not checked here.
			if (deleteMode) {
				AppState.imeEngine.editPhrase((PhraseInfo) activity.phraseList.get(selectedIndex), (byte) 2);
				init(groupId);
			} else {
				// errId starts at 16 (code error) and becomes -1 only when every check passes. Any
				// value that is still non-negative at the end selects the error message shown.
				int errId = 16;
				// The code is lower-cased before validation, so upper-case letters are accepted
				// and stored in lower case.
				String code = codeEdit.getText().toString().toLowerCase().trim();
				String word = wordEdit.getText().toString().trim();
				String pos = posEdit.getText().toString().trim();
				if (code != null) {
					if (word == null) {
						errId = 17;
					} else if ((pos == null) || (pos.length() == 0) || !pos.matches("\\d*")) {
						errId = 30;
					} else {	// 短语编码合法性检查
						char ch;
						int len = code.length();
						// The code must be 1 to 63 characters, using only 0-9 and a-z. For
						// example, "ab12" passes, but "a b" stops at the space with error 16, and
						// 64 characters gives error 18.
						if (len == 0) {
							errId = 16;
						} else if (len > 63) {
							errId = 18;
						} else {
							int i = 0;
							for (; i < len; ++i) {
								ch = code.charAt(i);
								if (ch == '\n') {
									errId = 16;
									break;
								} else if (((ch < '0') || (ch > '9')) && ((ch < 'a') || (ch > 'z'))) {
									errId = 16;
									break;
								}
							}

							// i reaches len only when the loop finished without a break, meaning
							// every character was valid.
							if (i >= len) {
								errId = -1;
							}
						}

						// The word is checked only after the code passes. It must be 1 to 63
						// characters with no newline; otherwise error 17 is set, or 19 if it is
						// too long.
						if (errId < 0) {
							// 短语词条合法性检查
							len = word.length();
							if (len == 0) {
								errId = 17;
							} else if (len > 63) {
								errId = 19;
							} else {
								int i = 0;
								for (; i < len; ++i) {
									if (word.charAt(i) == '\n') {
										errId = 17;
										break;
									}
								}
								if (i >= len) {
									errId = -1;
								}
							}
						}
					}
				}

				if (errId < 0) {
					PhraseInfo param;
					// Operation 1 edits an existing phrase and operation 3 adds a new one to
					// groupId.
					int operate = 1;
					if (addMode) {	// 加单条短语。
						param = new PhraseInfo();
						param.group_id = groupId;
						operate = 3;
					} else {		// 修改单条短语。
						param = (PhraseInfo) activity.phraseList.get(selectedIndex);
						// An edit that changes nothing returns silently, with no engine call and
						// no message.
						if (param.code.equals(code) && param.word.equals(word)
								&& param.pos == Integer.parseInt(pos)) {
							return;
						}
					}
					// 写入编辑后的内容
					param.code = code;
					param.word = word;
					// parseInt cannot fail here because pos was already checked to contain only
					// digits.
					param.pos = Integer.parseInt(pos);

					int result = AppState.imeEngine.editPhrase(param, (byte) operate);
					if (result >= 0) {
						init(groupId);
					} else if (result == -10012) {
						errId = 33;
					} else {
						errId = (operate == 3) ? 31 : 21;
					}
				}

				if (errId >= 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage(ImeMyPhraseActivity.messages[errId]);
					builder.setNeutralButton(R.string.bt_confirm, null);
					this.dialog = builder.create();
					this.dialog.show();
				}
			}
		}
	}

	/**
     * 点击操作响应。
     *
     * @param parent AdapterView
     * @param v View
     * @param position position of clicked item
     * @param id clicked id
     */
	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		// The row position equals the phraseList index because init built the rows in the same
		// order.
		selectedIndex = position;
		buildEditDialog(false);
	}

	/**
     * 长按操作响应。
     *
     * @param parent AdapterView
     * @param v View
     * @param position position of clicked item
     * @param id clicked id
     * @return boolean
     */
	@Override
	public boolean onItemLongClick(AdapterView parent, View v, int position, long id) {
		selectedIndex = position;
		// deleteMode stays set until buildEditDialog clears it, so the next positive click in
		// onClick deletes.
		deleteMode = true;
		String msg1 = ImeMyPhraseActivity.messages[15];
		PhraseInfo tmp = (PhraseInfo) activity.phraseList.get(position);
		String msg2 = tmp.code;
		String msg3 = tmp.word;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(msg1 + '\n' + msg2 + '=' + msg3);
		builder.setPositiveButton(R.string.bt_confirm, this);
		builder.setNegativeButton(R.string.bt_cancel, null);
		dialog = builder.create();
		dialog.show();
		// Returning true marks the long press as consumed, so no item click follows it.
		return true;
	}
}
