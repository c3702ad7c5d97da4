/*
 * Listener told which tab index to show when tabs are switched.
 */
package com.baidu.util.account;

public interface TabSwitchListener {
    public void switchTabContent(int tabIndex);
}
