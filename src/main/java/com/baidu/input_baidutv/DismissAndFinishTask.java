/*
 * Cleanup step that SaveBitmapTask posts: it closes that task's progress dialog, clears the crop
 * view, recycles the saved bitmap and finishes the crop activity, in that order.
 */
package com.baidu.input_baidutv;

class DismissAndFinishTask implements Runnable {
    final SaveBitmapTask task;

    DismissAndFinishTask(SaveBitmapTask saveBitmapTask) {
        this.task = saveBitmapTask;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.task.progressDialog.dismiss();
        this.task.activity.cropView.clear();
        this.task.bitmap.recycle();
        this.task.activity.finish();
    }
}
