/*
 * Collects free text in a dialog, and on confirm swaps the dialog for a progress window while a
 * NetworkTask posts the text. The task reports back to this dialog, onResult marks it sent, and
 * run, which acts only while running, shows the thanks; every other state goes to
 * InstallDialogBase.run.
 */
package com.baidu;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.baidu.input.pub.ResourceCache;
import com.baidu.input_baidutv.R;

import java.net.URLEncoder;

/**
 * Settings key FEEDBACK (ImeUpdateActivity type 15): a text box; on confirm the text is posted as
 * "content=" to the feedback address uris[10], a progress window shows while it is sent, then a
 * thanks or the network error.
 */
public class FeedbackDialog extends InstallDialogBase {
    private final EditText edit;

    public FeedbackDialog(Context context) {
        super(context);
        pendingName = context.getString(R.string.feedback_title);
        edit = new EditText(context);
        edit.setHint(R.string.feedback_hint);
        edit.setMinLines(3);
        showDialog(pendingName, null, edit, R.string.bt_confirm, 0, R.string.bt_cancel);
    }

    @Override
    protected boolean shouldFinish(int btnIndex) {
        final String text = edit.getText().toString().trim();
        // Cancel, or confirm with blank text, closes at once; e.g. "  " trims to "" and nothing is
        // sent.
        if (btnIndex != DialogInterface.BUTTON_POSITIVE || text.length() == 0) {
            return true;
        }
        dismissDialog();
        buildProgress(pendingName, context.getString(R.string.waiting));
        final byte[] body;
        try {
            // URL-encoded as a form field to match the x-www-form-urlencoded type NetworkTask
            // gives a non-multipart body; e.g. "a b" becomes content=a+b.
            body = ("content=" + URLEncoder.encode(text, "UTF-8")).getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return true;
        }
        downloadTask = new NetworkTask(this) {
            @Override
            protected byte[] buildBody() {
                return body;
            }
        };
        downloadTask.url = ResourceCache.uris[10];
        downloadTask.taskType = 15;
        downloadTask.connect();
        // False keeps the dialog open until the reply arrives.
        return false;
    }

    @Override
    protected void onResult(int cmd, String[] results) {
        // Any result counts as sent, since neither cmd nor results is checked.
        state = 22;
    }

    @Override
    public void run() {
        if (!running) {
            return;
        }
        if (state == 22) {
            dismissProgress(true);
            showDialog(pendingName, context.getString(R.string.feedback_sent), null, 0, 0,
                    R.string.bt_confirm);
        } else {
            super.run();
        }
    }
}
