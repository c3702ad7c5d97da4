/*
 * A one-row search screen built in code: a single-line field that fills the width beside a confirm
 * button. Enter, the keyboard's search action and the button all go through submit, which returns
 * the trimmed text as the result and closes the screen. Focus is set and the soft keyboard is
 * requested when the screen opens.
 */
package com.baidu.input_baidutv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Search box of the geo share screen (ImeLauncher key 26). The query goes back to the caller
 * as the "param" extra of the result.
 */
public class ImeSearchActivity extends Activity implements TextView.OnEditorActionListener,
        View.OnClickListener {
    EditText inputView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        inputView = new EditText(this);
        inputView.setSingleLine(true);
        inputView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        inputView.setOnEditorActionListener(this);
        // Width 0 with weight 1 lets the field take all the width the wrap-sized button leaves
        // over.
        layout.addView(inputView, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        Button searchButton = new Button(this);
        searchButton.setText(R.string.bt_confirm);
        searchButton.setOnClickListener(this);
        layout.addView(searchButton, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
        inputView.requestFocus();
        // Posted rather than run inline, so the keyboard request runs after onCreate has returned
        // and the view is set up.
        inputView.post(new ShowKeyboardTask(this));
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Both the action id and a raw Enter key are accepted. Only ACTION_DOWN counts, so one
        // Enter press does not submit twice on down and up.
        if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null
                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                && event.getAction() == KeyEvent.ACTION_DOWN)) {
            submit();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        submit();
    }

    /** An empty query keeps the box open; Back cancels the search. */
    private void submit() {
        // Trimming makes a query of spaces alone count as empty, so "   " leaves the screen open
        // with no result.
        String query = inputView.getText().toString().trim();
        if (query.length() == 0)
            return;
        Intent data = new Intent();
        data.putExtra("param", query);
        setResult(RESULT_OK, data);
        finish();
    }
}
