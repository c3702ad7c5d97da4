/*
 * Runnable that completes a theme-activity step: it only releases views if the activity is already
 * finishing, and otherwise dismisses the progress dialog and shows the current view.
 */
package com.baidu.input_baidutv;

class ThemeActivityTask implements Runnable {
    final ImeThemeActivity activity;

    ThemeActivityTask(ImeThemeActivity activity) {
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public void run() {
        // The early return skips dialog and view work for an activity that is closing.
        if (this.activity.isFinishing()) {
            this.activity.releaseViews();
            return;
        }
        this.activity.dismissProgress();
        this.activity.showCurrentView();
    }
}
