/*
 * Adapts three parallel string arrays (names, descriptions and times) to fixed-height rows with
 * alternating backgrounds. The row count comes from names alone. The other arrays are read only
 * where they are long enough, and a null names array gives an empty list.
 */
package com.baidu.input.layout.ciku;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.input.pub.AppState;
import com.baidu.input_baidutv.R;

public final class WordsAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private String[] names, descriptions, times;
    /**
     * Set when the list is limited; names are then drawn at 18 dip.
     */
    private boolean largeText;

    public WordsAdapter(Context context, String[] names1, String[] desces, String[] times1, boolean large) {
        inflater = LayoutInflater.from(context);

        this.names = names1;
        this.descriptions = desces;
        this.times = times1;
        largeText = large;
    }

    public final int getCount() {
        return (names != null) ? names.length : 0;
    }

    /**
     * Rows carry no item object, because FreshWordsLayout resolves clicks by position.
     */
    public final Object getItem(int position) {
        return null;
    }

    public final long getItemId(int position) {
        return position;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) convertView = inflater.inflate(R.layout.popular_words_list_item, null);

        // Backgrounds alternate by position, counted from the first word, since the header is not
        // part of this adapter.
        if (position % 2 == 0)
            convertView.setBackgroundResource(R.drawable.list_bkg_even);
        else
            convertView.setBackgroundResource(R.drawable.list_bkg_odd);
        // 设置名称
        if (names != null && position < names.length) {
            TextView tv = (TextView) convertView.findViewById(R.id.words_name); // 名称
            tv.setText(names[position]);
            if (largeText) tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        }
        // 设置描述
        if (descriptions != null && position < descriptions.length) {
            TextView tv = (TextView) convertView.findViewById(R.id.words_desc); // 描述
            tv.setText(descriptions[position]);
        }
        // 设置时间
        if (times != null && position < times.length) {
            TextView tv = (TextView) convertView.findViewById(R.id.words_time); // 时间
            tv.setText(times[position]);
        }
        // 固定高度
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int) (66 * AppState.density));
        // Each row is 66 dp, converted to pixels and truncated: a density of 1.5 gives 99 px, and
        // 1.33 gives 87 px.
        convertView.setLayoutParams(lp);

        return convertView;
    }
}
