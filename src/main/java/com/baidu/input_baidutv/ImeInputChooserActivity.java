/*
 * Lets the user choose exactly two of five keyboard layouts for portrait or landscape, as picked
 * by the "isLand" extra. Each row may offer a switch between two sub-options. Selections are read
 * from one settings byte per keyboard, starting at 128 (portrait) or 134 (landscape). Confirm
 * writes them back, sets the page-switch bytes at 160 or 156 and forces a save. Rows call inform()
 * through ChangeNotifier, so the confirm button is enabled only while exactly two rows are
 * selected.
 */
package com.baidu.input_baidutv;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.Toast;

import com.baidu.input.ime.ImeKeyState;
import com.baidu.input.pub.AppState;

public final class ImeInputChooserActivity extends Activity
		implements View.OnClickListener,ChangeNotifier {
	/**
	 * Static and loaded once per process; inputSuffix is appended only at that first load.
	 */
	private static String[] keymapNames;
	private static String[] subOptionNames;
	private static String confirmText,cancelText,promptText;

	private SettingRowView[] rows;
	private Button confirmButton,cancelButton;
	private LinearLayout rootLayout;

	private boolean landscape = false;
	/**
	 * [k][0] is true when keyboard k is selected (bit 16 set); [k][1] is true when its switch is
	 * on (bit 1 clear).
	 */
	private boolean[][] selectionStates;
	
	public static String inputSuffix;

	private final void loadStrings() {
		// The resource array must have exactly 10 entries: 0-4 are names, 6-9 are sub-options, and
		// 5 is used only as the replacement for name 3. With any other length keymapNames stays
		// null, buildLayout does nothing, and the load is retried next time.
		if(keymapNames == null) {       
			String[] labelNames = getResources().getStringArray(R.array.keymapnames);
			if(AppState.altKeymapLabel)
				labelNames[3] = labelNames[5];
			if(labelNames.length == 10) {
				keymapNames = new String[5];  //5种键盘方式
				subOptionNames = new String[4];
				int i = 0;
				for(;i < 5;++i) {
					keymapNames[i] = labelNames[i] + inputSuffix;
				}
				
				for(int k = 0; k < 4; ++k) {
					subOptionNames[k] = labelNames[5 + k + 1];
				}
			}
			confirmText = getString(R.string.bt_confirm);
			cancelText = getString(R.string.bt_cancel);
			promptText = getString(R.string.choose2keymap);
		}  
	}

	private final void buildLayout() {
		if(keymapNames == null || rootLayout == null) return;
		//布局：5个表格项+确认/取消按钮
		ScrollView view = new ScrollView(this);
		LinearLayout scallLayout = new LinearLayout(this);
		scallLayout.setOrientation(LinearLayout.VERTICAL);
		rows = new SettingRowView[5];
		for(int k = 0; k < 5; ++k) {     
			final LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);  //属性设置
			String[] subNames;
			// Row 2 uses sub-options 2 and 3, row 4 has none, and every other row uses 0 and 1.
			switch(k) {  
				case 2:
					subNames = new String[] {subOptionNames[2],subOptionNames[3]};
					break;    
				case 4: 
					subNames = null;
					break;  
				default:
					subNames = new String[] {subOptionNames[0],subOptionNames[1]};
					break;
			}
			rows[k] = new SettingRowView(this, this, keymapNames[k], subNames,
					selectionStates[k][0], selectionStates[k][1]);
			// Each row is 60dp high.
			params.height = (int)(AppState.density * 60);
			scallLayout.addView(rows[k], params);
		}
		LayoutParams buttonPara = new LinearLayout.LayoutParams(
			LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);  //属性设置
		buttonPara.weight = 1;

		// A trailing empty row with no notifier.
		scallLayout.addView(new SettingRowView(this, null, null, null, false, false));   //加入尾部空区域
		view.addView(scallLayout);      
		 
		// Weight 1 lets the scroll view take the height left above the button bar.
		rootLayout.addView(view, buttonPara);
		LinearLayout buttonBar = new LinearLayout(this);
		buttonBar.setOrientation(LinearLayout.HORIZONTAL);

		confirmButton = new Button(this);
		confirmButton.setOnClickListener(this);   
		confirmButton.setText(confirmText);  

		cancelButton = new Button(this);
		cancelButton.setText(cancelText);
		cancelButton.setOnClickListener(this);  

		confirmButton.setOnClickListener(this);
		buttonBar.addView(confirmButton, buttonPara);
		buttonBar.addView(cancelButton, buttonPara);

		final LayoutParams bParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);  //属性设置
		rootLayout.addView(buttonBar, bParams);

		// Runs once the buttons exist, so the confirm button starts in the right state.
		inform();
	}

	private final void loadSelection() {
		if(selectionStates == null) {            
			selectionStates = new boolean[5][2];  //键盘数量5，状态2种

			// Example: a byte of 17 loads as selected with the switch off, and 16 as selected with
			// the switch on.
			int startID = landscape ? 134 : 128;
			for(int k = 0; k < 5; ++k) {
				if((AppState.settings.getByte(startID + k) & 16) == 16)
					selectionStates[k][0] = true;
				if((AppState.settings.getByte(startID + k) & 1) == 0)
					selectionStates[k][1] = true;
			}
		}
	}

	/**
	 * Selected rows get 16 (switch on) or 17 (switch off); unselected rows keep only bit 1, which
	 * clears their selection. After the loop idx is 5, so the byte after the five slots is zeroed.
	 * selectedIDs fills in row order, so [0] < [1]. Rows 1 and 3 set page switch 0x10 and use row
	 * 3; rows 0 and 2 set 0x20 and use row 0. That row's bit 1 and index then set the mode byte at
	 * pageSwitch + 2.
	 */
	private final void saveSelection() {
		int startID = landscape ? 134 : 128;
		int pageSwitch = landscape ? 156 : 160;

		int[] selectedIDs = new int[2];

		if(rows != null && AppState.settings != null) {
			// Nothing is written unless exactly two rows are selected.
			if(!hasTwoSelected()) return;
			int counter = 0;
			int idx;
			for(idx = 0; idx < 5; ++idx) {		//循环结束后idx仍将使用
				SettingRowView v = rows[idx];			
				int oldState;
				if(v.isSelected()) { 
					selectedIDs[counter] = idx;  //记录选中键盘代号  将其连续记录在selectedIDs两个项内
					int newState = v.isSwitchOn() ? 16 : 17;
					++counter;
					oldState = newState;
				}
				else {
					oldState = AppState.settings.getByte(startID + idx)&1;  //原启用状态
				}
				AppState.settings.setByte(startID + idx,oldState);
			}
			AppState.settings.setByte(startID + idx, 0);

			int index;
			if(selectedIDs[0] == 1) {
				AppState.settings.setByte(pageSwitch + 0,0x10);
				index = 1;
			}
			else {
				AppState.settings.setByte(pageSwitch + 0,0x20);
				index = 0;
			}

			int state = AppState.settings.getByte(startID + selectedIDs[index]) & 1;

			AppState.settings.setByte(pageSwitch + 2,ImeKeyState.modeForKey(selectedIDs[index],state == 1));
			
			AppState.settings.save(true);   //强制存储键盘类型设定
		}
	}

	private int countSelected() {
		int count = 0;
		for(int k = 0; k < 5; ++k) {
			if(rows[k].isSelected()) {
				++count;
			}
		}

		return count;
	}

	private boolean hasTwoSelected() {
		return countSelected() == 2;
	}
	
	/**
	  * 选择状态变化时的回调
	  */
	@Override
	public final void inform() {
		confirmButton.setEnabled(hasTwoSelected());   //状态设置 是否可用
		if(!hasTwoSelected()) {
			Toast.makeText(this, promptText, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View v) {
		if(v instanceof Button) {  
			Button button = (Button)v;
			// The two buttons are told apart by comparing their text with the static labels.
			if(button.getText().equals(cancelText)) {
				finish();
				return;
			}
			if(button.getText().equals(confirmText)) {
				saveSelection();
				finish();
				return;
			}
		}
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		inputSuffix = getResources().getString(R.string.shuru);
		// Must be set before loadSelection, which picks its start byte from it.
		landscape = getIntent().getBooleanExtra("isLand",false);
		setTitle(getIntent().getStringExtra("title")); //设置标题  表明键盘设定类型
		
		loadStrings();
		loadSelection();//读取已选配置

		rootLayout = new LinearLayout(this);
		rootLayout.setOrientation(LinearLayout.VERTICAL); 
		buildLayout();
		setContentView(rootLayout);
	}

	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event) {
		// Back finishes the screen and is still passed on to the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}

		return super.onKeyDown(keyCode,event);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the screen discards it along with any unconfirmed choice.
		finish();
	}
}
