/*
 * Caps text input at a fixed character count through Android's LengthFilter, holding its login
 * form.
 */
package com.baidu.util.account;

import android.text.InputFilter;
import android.text.Spanned;

class InputLengthFilter extends InputFilter.LengthFilter {

    final LoginForm loginForm;

    InputLengthFilter(LoginForm loginForm, int i) {
        super(i);
        this.loginForm = loginForm;
    }

    @Override
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest,
           int dstart, int dend) {
       CharSequence tempCS;
        // Null keeps the edit unchanged; otherwise a shortened or empty replacement that fits the
        // limit.
        tempCS = super.filter(source, start, end, dest, dstart, dend);
        return tempCS;
    }
}
