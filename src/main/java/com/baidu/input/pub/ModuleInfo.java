/*
 * Holds a name and an array of hash sets, exposed only through getters.
 */
package com.baidu.input.pub;

import java.util.HashSet;

public final class ModuleInfo {
    String mName;
    HashSet[] sets;

    public String getName() {
        return mName;
    }

    public HashSet[] getSets() {
        return sets;
    }
}
