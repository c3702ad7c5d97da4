/*
 * Keeps the activity's privateFlag in step with the checked button of a RadioGroup.
 */
package com.baidu.input_baidutv;

import android.widget.RadioGroup;

class ModeRadioListener implements RadioGroup.OnCheckedChangeListener {
    final ImeMultiMediaActivity activity;

    ModeRadioListener(ImeMultiMediaActivity activity) {
        this.activity = activity;
    }

    @Override // android.widget.RadioGroup.OnCheckedChangeListener
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // 0 when the group's first child is checked and 1 for any other; for example, checking the
        // second of two buttons gives 1.
        this.activity.privateFlag = group.getChildAt(0).getId() != checkedId ? (byte) 1 : (byte) 0;
    }
}
