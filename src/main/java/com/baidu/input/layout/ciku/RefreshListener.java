/*
 * The callback FreshWordsListView invokes when a pull passes the release threshold.
 */
package com.baidu.input.layout.ciku;

public interface RefreshListener {
    void onRefresh();
}
