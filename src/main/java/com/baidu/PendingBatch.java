/*
 * Groups a list of items with a position and a total; it has no behavior.
 */
package com.baidu;

import java.util.List;

class PendingBatch {
    int position;
    List items;
    int total;
}
