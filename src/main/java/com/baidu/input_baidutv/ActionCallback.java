/*
 * Two-way callback that receives either a confirm or a cancel choice.
 */
package com.baidu.input_baidutv;

public interface ActionCallback {
    void onCancel();

    void onConfirm();
}
