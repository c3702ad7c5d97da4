/*
 * Keeps one shared instance that wraps a ContactLoader, plus static arrays of contact info strings
 * read from resources, with ids "0" to "n-1" matching their positions. getInstance builds the
 * instance once from the application context but reloads the static arrays on every call.
 */
package com.baidu.input.pub;

import android.content.Context;

import com.baidu.input_baidutv.R;

import java.util.HashMap;

public final class ContactCache {
    public static String[] contactInfos;
    public static int contactCount;
    public static String[] contactIds;
    private ContactLoader dataSource;
    private HashMap contactMap;
    private static ContactCache instance;

    /**
     * 构造函数
     *
     * @param context 上下文
     */
    private ContactCache(Context context) {
        dataSource = new ContactLoader(context);
    }

    /**
     * 获取实例
     *
     * @param context 上下文
     * @return 实例
     */
    public static final ContactCache getInstance(Context context) {
        synchronized (ContactCache.class) {
            if (instance == null)
                instance = new ContactCache(context.getApplicationContext());
            loadContactInfo(context);
        }
        return instance;
    }

    /**
     * 加载联系人信息
     *
     * @param context 上下文
     */
    public static void loadContactInfo(Context context) {
        contactInfos = context.getResources().getStringArray(R.array.CONTACTINFO);
        contactCount = contactInfos.length;
        contactIds = new String[contactCount];
        for (int i = 0; i < contactCount; i++) {
            contactIds[i] = String.valueOf(i);
        }
    }

    /**
     * 清除联系人数据
     */
    public final void clear() {
        if (contactMap != null)
            contactMap.clear();
        contactMap = null;
    }

    /**
     * 获取联系人信息
     *
     * @return 返回联系人数据
     */
    public HashMap getContactMap() {
        // The same map object is reused: each call empties it and refills it from the loader, so
        // maps returned earlier change too. After clear(), a new map is allocated.
        if (contactMap == null)
            contactMap = new HashMap();
        else
            contactMap.clear();
        dataSource.loadContacts(contactMap);
        return contactMap;
    }

}
