/*
 * Single-method notification that SettingRowView fires whenever its checkbox is clicked.
 */
package com.baidu.input_baidutv;

interface ChangeNotifier {
    void inform();
}
