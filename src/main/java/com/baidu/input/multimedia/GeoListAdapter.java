/*
 * Adapts a list of String arrays to rows built from the geo_list_item layout, one row per element,
 * with the list size as the row count. Each element fills three text views: index 0 the title,
 * index 2 dis_textView and index 1 item_textView.
 */
package com.baidu.input.multimedia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.input_baidutv.R;

import java.util.List;

public class GeoListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List items = null;

    public GeoListAdapter(Context context, List items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }


    public Object getItem(int index) {
        return index;
    }


    public long getItemId(int id) {
        return id;
    }


    public View getView(int index, View view, ViewGroup parent) {
        // A row is inflated only when no recycled view is passed in; otherwise the old row's text
        // views are overwritten.
        if(view == null){
            view = inflater.inflate(R.layout.geo_list_item, null);
        }
        
        String[] item = (String[])items.get(index);
        // A null entry leaves a recycled row showing its previous text, and every non-null entry
        // needs at least three elements.
        if(item != null){
        	((TextView)view.findViewById(R.id.title_textView)).setText(item[0]);
            ((TextView)view.findViewById(R.id.dis_textView)).setText(item[2]);
            ((TextView)view.findViewById(R.id.item_textView)).setText(item[1]);
        }
        return view;
    }
}
