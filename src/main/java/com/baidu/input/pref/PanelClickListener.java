/*
 * Callbacks for a button click, a long click and a panel click, each given an int.
 */
package com.baidu.input.pref;

public interface PanelClickListener
{

    void onClickButton(int i);

    void onLongClick(int i);

    void onClickPanel(int i);
}
