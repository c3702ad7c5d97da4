/*
 * Holds the title text view of a list item for reuse.
 */
package com.baidu.input.theme;

import android.widget.TextView;

class ItemViewHolder {
    TextView titleView;
}
