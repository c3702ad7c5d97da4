/*
 * On attach, the label lines are loaded into a multi-line editor, the three buttons are wired to
 * onClick, and 200 ms later run() raises the soft keyboard. OK checks each line with
 * CandidateView2.hasOnlyPlainLabels, stores the text through EditorDataStore under langType and
 * finishes the hosting Activity. Cancel finishes the Activity, and enter inserts a newline at the
 * cursor. afterTextChanged shows a one-time toast when the text becomes empty.
 */
package com.baidu.input.ime.editor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.baidu.input.ime.CandidateView2;
import com.baidu.input_baidutv.R;

/**
 * Editor for a list of labels, one per line, taken from the "label" intent extra and saved per
 * "langtype" (a byte extra, the keyboard's input type).
 */
public final class ListEditorLayout extends LinearLayout
  implements TextWatcher, View.OnClickListener, Runnable
{
  /**
   * Stays true until the first empty-text toast, so that warning appears at most once for each
   * layout instance.
   */
  private boolean emptyWarned = true;
  private EditText editor;
  private Button enterButton;
  private Button cancelButton;
  private Button okButton;
  private String[] labels;
  private int langType;

  public void afterTextChanged(Editable s)
  {
    if (editor.getText() != null)
    {
      String text = editor.getText().toString();
      if ((text == null) || (text.length() == 0))
      {
        if (emptyWarned)
        {
          emptyWarned = false;
          Toast.makeText(getContext(), R.string.listedit_rest, Toast.LENGTH_SHORT).show();
        }
      }
    }
  }

  public void beforeTextChanged(CharSequence seq, int arg1, int arg2, int arg3)
  {
  }

  protected void onAttachedToWindow()
  {
	    super.onAttachedToWindow();
	    Intent intent = ((Activity)getContext()).getIntent();
	    labels = intent.getStringArrayExtra("label");
	    // Without a label extra nothing is set up: the editor and buttons stay null and no
	    // keyboard is requested.
	    if (labels == null) {
	      return;

    }
	    // Defaults to -1 when the extra is absent; onClick casts the value back to a byte for the
	    // save.
	    langType = intent.getByteExtra("langtype", (byte) -1);
	    editor = (EditText)findViewById(R.id.editor);
	    editor.setInputType(1904);
	    editor.setImeOptions(editor.getImeOptions() | 268435456);
	    editor.setGravity(48);
	    editor.setSingleLine(false);
	    editor.addTextChangedListener(this);
	    int len = labels.length;

    for (int i = 0; i < len; i++) {
    		if (labels[i] != null) {
    			// Only the entry at the last index skips the newline, so ["a", "b"] becomes
    			// "a\nb".
    			if (i == len - 1)
    				editor.append(labels[i]);
    			else
    				editor.append(labels[i] + "\n");
    		}
	    }
	    okButton = (Button)findViewById(R.id.ok);
	    cancelButton = (Button)findViewById(R.id.cancel);
	    enterButton = (Button)findViewById(R.id.enter);
	    okButton.setOnClickListener(this);
	    cancelButton.setOnClickListener(this);
	    enterButton.setOnClickListener(this);
	    // run() asks the input method manager to show the keyboard for the editor after 200 ms.
	    postDelayed(this, 200L);
  }

  public void onClick(View v)
  {
    switch (v.getId()) {
    default:
      break;
    case R.id.ok:
		String str = editor.getText().toString();
		// allGood stays 0 for empty text, which still saves; EditorDataStore.save with an empty
		// label then deletes the stored record for langType. Only -1 blocks the save.
		int allGood = 0;
		if ((str != null) && (str.length() > 0)) {
			String[] s = str.split("\n");
			if ((s != null) && (s.length > 0)) {
				allGood = CandidateView2.hasOnlyPlainLabels(s) ? 1 : -1;
			}
		}
		if (allGood < 0)
			Toast.makeText(getContext(), R.string.listedit_invalid, Toast.LENGTH_SHORT).show();
		else {
			EditorDataStore.save((byte) langType, editor.getText().toString());
			((Activity)getContext()).finish();
		}
    	break;
    case R.id.cancel:
      ((Activity)getContext()).finish();
    case R.id.enter:
      // Inserts at the selection start, so any selected text is kept rather than replaced.
      int popupCursor = editor.getSelectionStart();
      editor.getText().insert(popupCursor, "\n");
    }
  }

  public void onTextChanged(CharSequence seq, int arg1, int arg2, int arg3)
  {
  }

  public void run()
  {
    // "input_method" is the Context.INPUT_METHOD_SERVICE name.
    InputMethodManager manager = (InputMethodManager)getContext().getSystemService("input_method");
    manager.showSoftInput(editor, 0);
  }

  public ListEditorLayout(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }
}
