/*
 * Listener receiving a parameterless notice that an update has happened.
 */
package com.baidu.util.account;

public interface UpdateListener {
    public void notifyUpdate();
}
