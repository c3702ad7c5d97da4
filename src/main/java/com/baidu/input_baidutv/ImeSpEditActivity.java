/*
 * Lets the user edit one of two text files chosen by the launching intent and writes the edited
 * text back. onCreate runs loadContent first, which maps the intent's "key" byte to an index into
 * ResourceCache.sysFiles and decodes that file from AppState.dataPath into content. createLayout
 * then builds an editor filled with that text, above a row of two buttons. onClick saves only for
 * the button with id 0, and either button finishes the activity.
 */
package com.baidu.input_baidutv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.AssetFiles;
import com.baidu.input.pub.ResourceCache;

import java.io.FileOutputStream;

/**
 * 俚语编辑控件
 *
 */
public final class ImeSpEditActivity extends Activity implements OnClickListener {
	private byte fileIndex;
	private String content = "";
	private EditText editor = null;

	private void saveToFile() {
		try {
			// Any exception from encoding, opening or writing is caught and dropped, so the
			// activity still finishes after a save that did not complete.
			final byte[] bytes = editor.getText().toString().getBytes("GBK");
			final FileOutputStream fos = openFileOutput(
					ResourceCache.sysFiles[fileIndex], Context.MODE_PRIVATE);
			// Index 3 is the file reached from key 6, and only that file raises
			// AppState.spFileChanged, which is set before the write.
			if (fileIndex == 3) {
				AppState.spFileChanged = true;
			}
			fos.write(bytes);
			fos.close();
		} catch (final Exception e) {
		}
	}

	private void loadContent(final Context context) {
		final Intent i = getIntent();
		// Key 2 keeps index 2 and key 6 maps to index 3. Any other value, including the default 1
		// used when the extra is absent, calls finish before any file is read, although onCreate
		// still goes on to build the layout.
		fileIndex = i.getByteExtra("key", (byte) 1);
		switch (fileIndex) {
		case 2:
			fileIndex = 2;
			break;
		case 6:
			fileIndex = 3;
			break;
		default:
			finish();
			return;
		}
		final byte[] bytes = AssetFiles.readFileBytes(AppState.dataPath
				+ ResourceCache.sysFiles[fileIndex], false);
		// A missing file leaves content as the empty string, so the editor opens blank.
		if (null != bytes) {
			try {
				content = new String(bytes, "gb2312");
			} catch (final Exception e) {
				content = "";
			}
		}
	}

	private void createLayout(final Context context) {
		final LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);

		final LinearLayout ll1 = new LinearLayout(this);
		ll1.setOrientation(LinearLayout.HORIZONTAL);

		Button button = new Button(this);
		// onClick switches on these ids: 0 saves, and 1 only closes.
		button.setId(0);
		button.setText(R.string.bt_save);
		button.setOnClickListener(this);
		final Button button1 = new Button(this);
		button1.setId(1);
		button1.setText(R.string.bt_cancel);
		button1.setOnClickListener(this);
		ll1.addView(button,
				new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		ll1.addView(button1,
				new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		editor = new EditText(context);
		editor.setText(content);
		editor.setGravity(Gravity.LEFT | Gravity.TOP);
		editor.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		// Both children use wrapped heights with weights 10 and 1, so the editor gets ten shares
		// of the spare height for each share the button row gets.
		ll.addView(editor, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 10));
		ll.addView(ll1, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		setContentView(ll);
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case 0:
			saveToFile();
			break;
		default:
			break;
		}
		finish();
	}

	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadContent(this);
		createLayout(this);
	}
}
