/*
 * Immutable row for the share list: the activity to launch, its label and icon, and the priority
 * ShareAdapter sorts by, lowest first. Null package and class names mark the entry that opens the
 * system chooser.
 */
package com.baidu.input.layout.share;

import android.graphics.drawable.Drawable;

public class ShareTarget {
    private String packageName;
    private String className;
    private String description;
    private Drawable icon;
    private byte priority;

    public ShareTarget(String packageName, String className,
            String description, Drawable icon, byte priority) {
        super();
        this.packageName = packageName;
        this.className = className;
        this.description = description;
        this.icon = icon;
        this.priority = priority;
    }
    public String getClassName() {
        return className;
    }
    public byte getPriority() {
        return priority;
    }
    public String getDescription() {
        return description;
    }
    public Drawable getIcon() {
        return icon;
    }
    public String getPackageName() {
        return packageName;
    }
}
