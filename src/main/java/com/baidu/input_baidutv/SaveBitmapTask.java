/*
 * Writes a cropped bitmap to the activity's outputUri, sets the activity result, and then passes
 * cleanup to DismissAndFinishTask through the activity's handler. The result is RESULT_OK when the
 * write path completes and RESULT_CANCELED when an IOException is thrown.
 */
package com.baidu.input_baidutv;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;

class SaveBitmapTask implements Runnable {
    final ImeCropImageActivity activity;
    final Bitmap bitmap;
    final ProgressDialog progressDialog;

    SaveBitmapTask(ImeCropImageActivity activity, Bitmap bitmap, ProgressDialog progressDialog) {
        this.activity = activity;
        this.bitmap = bitmap;
        this.progressDialog = progressDialog;
    }

    @Override // java.lang.Runnable
    public void run() {
        // With no outputUri, nothing is written, no result is set and no cleanup task is posted.
        if (this.activity.outputUri != null) {
            try {
                OutputStream outputStream = this.activity.mContentResolver.openOutputStream(this.activity.outputUri);
                if (outputStream != null) {
                    // Quality 0 is the lowest for lossy formats such as JPEG, and PNG ignores it.
                    // A null stream writes nothing but still leads to RESULT_OK.
                    this.bitmap.compress(this.activity.compressFormat, 0, outputStream);
                    outputStream.close();
                }
                // The result Intent carries the URI string as its action.
                this.activity.setResult(Activity.RESULT_OK, new Intent(this.activity.outputUri.toString()));
            } catch (IOException e) {
                // Nothing was saved.
                this.activity.setResult(Activity.RESULT_CANCELED);
            }
            // Posted only after the result is set, so the dialog, view and finish steps run on the
            // handler's thread.
            this.activity.handler.post(new DismissAndFinishTask(this));
        }
    }
}
