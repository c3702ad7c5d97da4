/*
 * Holds a chosen value until a mode dialog confirms it. It then writes the value into the
 * ListPreference and asks the CustListPref to refresh its summary. Cancelling leaves the
 * preference unchanged.
 */
package com.baidu.input.pref;

import android.preference.ListPreference;

import com.baidu.input_baidutv.ModeListener;

class CustListConfirmListener implements ModeListener
{

    final String value;
    final ListPreference listPreference;
    final CustListPref custListPref;

    CustListConfirmListener(CustListPref custListPref, ListPreference listPreference, String s)
    {
        super();
        this.custListPref = custListPref;
        this.listPreference = listPreference;
        value = s;
    }

    public void onModeSelected(byte byte0)
    {
        listPreference.setValue(value);
        custListPref.updateSummary();
    }

    public void onModeCanceled(byte byte0)
    {
    }
}
