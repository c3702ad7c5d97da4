/*
 * Two width kinds; copyValues returns a new array where HALF is 0 and FULL is 1.
 */
package com.baidu.input.ime;

public enum WidthMode {HALF, FULL;

    public static WidthMode[] copyValues() {
        return (WidthMode[])values().clone();
    }
}
