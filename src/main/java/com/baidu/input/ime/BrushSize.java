/*
 * Six brush size constants; copyValues returns them as an array.
 */
package com.baidu.input.ime;

public enum BrushSize {
    LEVEL1,
    LEVEL2,
    LEVEL3,
    LEVEL4,
    LEVEL5,
    LEVELCNT;

    public static BrushSize[] copyValues() {
        return values().clone();
    }
}
