/*
 * Mode listener for the theme activity: any selected mode, whatever its value, triggers
 * changeView(true), and a canceled mode is ignored.
 */
package com.baidu.input_baidutv;

class ThemeModeListener implements ModeListener {
    final ImeThemeActivity activity;

    ThemeModeListener(ImeThemeActivity activity) {
        this.activity = activity;
    }

    @Override // com.baidu.input_baidutv.ModeListener
    public void onModeSelected(byte mode) {
        this.activity.changeView(true);
    }

    @Override // com.baidu.input_baidutv.ModeListener
    public void onModeCanceled(byte mode) {
    }
}
