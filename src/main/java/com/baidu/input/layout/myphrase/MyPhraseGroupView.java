/*
 * Shows every phrase group as a row in a scrolling column and handles toggling, opening, renaming,
 * adding and deleting groups. init rebuilds activity.groupList from the engine and creates one
 * ListItemLayout per group, each reporting back to this view. A row calls onClickButton to toggle
 * is_open, onClickPanel to open its phrases, and onLongClick to show an edit/delete menu. The
 * menu, the delete confirmation and the edit dialog all report to the single onClick. onClick
 * tells them apart by the which value and by the deleteMode and addMode flags set earlier. Each
 * successful engine change is followed by init, keeping row indices equal to groupList indices.
 */
package com.baidu.input.layout.myphrase;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.input.pref.ListItemLayout;
import com.baidu.input.pref.PanelClickListener;
import com.baidu.input.pub.PhraseGPInfo;
import com.baidu.input.pub.AppState;
import com.baidu.input_baidutv.ImeMyPhraseActivity;
import com.baidu.input_baidutv.R;

import java.util.ArrayList;

/**
 * 自定义短语组UI界面。
 */
public final class MyPhraseGroupView extends ScrollView
		implements DialogInterface.OnClickListener, PanelClickListener {
	//~ Instance fields ----------------------------------------------------------------------------

	/**
	 * 此界面所属activity。
	 */
	private ImeMyPhraseActivity activity;
	/**
	 * 短语组编辑配置对话框。
	 */
	private AlertDialog dialog;
	/**
	 * 短语组编辑框。
	 */
	private EditText wordEdit;
	/**
	 * 当前操作短语组索引。
	 */
	private int selectedIndex;
	/**
	 * 添加短语组模式。
	 */
	private boolean addMode;
	/**
	 * 删除短语组模式。
	 */
	private boolean deleteMode;

	//~ Constructors -------------------------------------------------------------------------------

	/**
	 * 新建一个UI界面view。
	 * @param note activity
	 */
	public MyPhraseGroupView(Context note) {
		super(note);
		activity = (ImeMyPhraseActivity) note;
		this.setLayoutParams(
				new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT));
	}

	//~ Methods ------------------------------------------------------------------------------------

	/**
	 * 编辑短语组对话框。
	 * @param imp	是否为添加模式。
	 */
	public void buildEditDialog(boolean imp) {
		addMode = imp;
		deleteMode = false;

		TextView editMsg = new TextView(activity);
		editMsg.setTextSize(AppState.fontSize);
		editMsg.setText(ImeMyPhraseActivity.messages[11]);

		wordEdit = new EditText(activity);
		wordEdit.setTextSize(AppState.fontSize);
		// Edit mode pre-fills the name from groupList at selectedIndex, which onLongClick set.
		if (!imp) {
			PhraseGPInfo param = (PhraseGPInfo) activity.groupList.get(selectedIndex);
			wordEdit.setText(param.word);
		}

		LinearLayout editLayout = new LinearLayout(activity);
		editLayout.setOrientation(LinearLayout.VERTICAL);
		// Shifting left by 2 multiplies by four; for example, a base spacing of 3 gives 12 pixels
		// of top and bottom padding.
		int padding = AppState.baseSpacing << 2;
		editLayout.setPadding(AppState.padding, padding, AppState.padding, padding);
		editLayout.addView(editMsg);
		editLayout.addView(wordEdit);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Message 9 is the add title and message 7 is the edit title.
		int titleId = imp ? 9 : 7;
		builder.setTitle(ImeMyPhraseActivity.messages[titleId]);
		builder.setView(editLayout);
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
		wordEdit = null;
		activity = null;
	}
	
	/**
	 * 初始化列表。
	 */
	public void init() {
		// Drops the previous column so repeated calls replace the rows instead of stacking them.
		this.removeAllViews();
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(params);

		activity.groupList = new ArrayList<PhraseGPInfo>();
		int count = AppState.imeEngine.PlPhraseGPGetCount();
		// With no groups, no column is added and the view stays empty.
		if (count > 0) {
			synchronized (AppState.imeEngine) {
				for (short i = 0; i < count; ++i) {
					PhraseGPInfo tmp = new PhraseGPInfo();
					AppState.imeEngine.PlPhraseGPGetInfo(tmp, i);
					// Records the group's engine position on the info object.
					tmp.index = i;
					String msg = ImeMyPhraseActivity.messages[20];
					// The summary is message 20 followed by the group's phrase count.
					tmp.summary = msg + tmp.phrase_cnt;
					activity.groupList.add(tmp);
					ListItemLayout itemLayout = new ListItemLayout(activity, tmp);
					// Each row reports clicks, button presses and long presses to this view with
					// its own index.
					itemLayout.listener = this;
					itemLayout.setLongClick();
					layout.addView(itemLayout);
				}
			}
			this.addView(layout);
		}
	}
	
	/**
     * 点击操作响应。
     *
     * @param dialog DialogInterface
     * @param which which button been clicked
     */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		AlertDialog.Builder builder = null;
		// Values 0 and 1 are item positions from the long-press menu (edit and delete);
		// BUTTON_POSITIVE is the confirm button of the other dialogs.
		switch (which) {
		case 1:	// 短语组的删除菜单，弹出确认删除对话框。
			// The flag makes the yes button of the confirmation dialog, which also calls back
			// here, take the delete path.
			deleteMode = true;
			builder = new AlertDialog.Builder(activity);
			builder.setMessage(ImeMyPhraseActivity.messages[14]);
			builder.setPositiveButton(R.string.bt_yes, this);
			builder.setNegativeButton(R.string.bt_no, null);
			break;
		case DialogInterface.BUTTON_POSITIVE:	// 对话框的确认按钮
			if (deleteMode) {
				// Deletes with operation 2 and rebuilds the rows; the engine result is not
				// checked.
				PhraseGPInfo tmp = (PhraseGPInfo) activity.groupList.get(selectedIndex);
				AppState.imeEngine.editPhraseGroup(tmp, (byte) 2);
				init();
			} else {
				String word = wordEdit.getText().toString().trim();
				// -1 means valid. The name must be 1 to 10 characters with no newline; an empty
				// name or a newline gives 23, and 11 or more characters gives 22.
				int errId = -1;
				if (word != null) {
					int len = word.length();
					char ch;
					if (len == 0) {
						errId = 23;
					} else if (len > 10) {
						errId = 22;
					} else {
						int i;
						for (i = 0; i < len; ++i) {
							ch = word.charAt(i);
							if (ch == '\n') {
								errId = 23;
								break;
							}
						}
						if (i >= len) {
							errId = -1;
						}
					}
				}
				
				if (errId < 0) {
					PhraseGPInfo gInfo;
					int operate = 1;
					// A new group is created with is_open set to true and operation 3; an edit
					// renames the existing groupList object in place, using operation 1.
					if (addMode) {
						gInfo = new PhraseGPInfo();
						gInfo.word = word;
						gInfo.is_open = true;
						operate = 3;
					} else {
						gInfo = (PhraseGPInfo) activity.groupList.get(selectedIndex);
						gInfo.word = word;
					}
					
					// 添加短语组/保存编辑后的短语组
					if (AppState.imeEngine.editPhraseGroup(gInfo, (byte) operate) >= 0) {
						init();
					} else if (operate == 3) {
						errId = 32;
					} else {
						errId = 24;
					}
				}

				if (errId >= 0) {
					builder = new AlertDialog.Builder(activity);
					builder.setMessage(ImeMyPhraseActivity.messages[errId]);
					builder.setNeutralButton(R.string.bt_confirm, null);
				}
			}
			break;
		// The edit menu item opens the dialog for the group stored by onLongClick; buildEditDialog
		// also clears deleteMode.
		case 0:	// 对话框的编辑菜单
			this.buildEditDialog(false);
			break;
		}
		// builder is set only for the delete confirmation and for validation or engine errors.
		if (builder != null) {
			this.dialog = builder.create();
			this.dialog.show();
		}
	}

	/**
	 * 点击开关操作。
	 *
	 * @param index index of clicked button
	 */
	@Override
	public void onClickButton(int index) {
		PhraseGPInfo tmp = (PhraseGPInfo) activity.groupList.get(index);
		// Flips is_open on the stored object, saves it with operation 1, then rebuilds every row.
		tmp.is_open = !tmp.is_open;
		AppState.imeEngine.editPhraseGroup(tmp, (byte) 1);
		init();
	}
	
	/**
	 * 点击面板操作。
	 */
	@Override
	public void onClickPanel(int index) {
		PhraseGPInfo tmp = (PhraseGPInfo) activity.groupList.get(index);
		// Switches the activity to this group's phrase list, using the group id rather than the
		// row index.
		activity.initPhraseList(tmp.getGroup_id());
	}

	/**
	 * 长按操作，弹出编辑/删除菜单。
	 *
	 * @param index 被长按的短语组索引
	 */
	@Override
	public void onLongClick(int index) {
		selectedIndex = index;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// The first item reaches onClick as position 0, which edits; the second arrives as 1,
		// which asks to delete.
		CharSequence[] items = {ImeMyPhraseActivity.messages[2], ImeMyPhraseActivity.messages[1]};
		builder.setItems(items, this);
		dialog = builder.create();
		dialog.show();
	}
}
