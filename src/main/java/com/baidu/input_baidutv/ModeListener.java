/*
 * Callback through which ImeUserExperienceActivity reports a selected or canceled mode byte.
 */
package com.baidu.input_baidutv;

public interface ModeListener {
    void onModeCanceled(byte mode);

    void onModeSelected(byte mode);
}
