/*
 * Shows a fixed array of labels as centered text rows. The row whose position equals
 * TypeView.selectedIndex is highlighted, and every row gets TypeView.itemHeight as its minimum
 * height. Each row is built in code once and reused through an ItemViewHolder kept as the view's
 * tag.
 */
package com.baidu.input.theme;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

class TypeListAdapter extends BaseAdapter {

	private String[] labels;
	private Context context;

	public TypeListAdapter(Context context, String[] labels) {
		this.labels = labels;
		this.context = context;
	}

	@Override
	public int getCount() {
		return labels.length;
	}

	@Override
	public Object getItem(int position) {
		// Both the item and its id are just the position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ItemViewHolder holder = null;
		if (view == null) {
			view = new FrameLayout(context);
			TextView labelView = new TextView(context);
			labelView.setTextSize(14);

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER;
			((FrameLayout) view).addView(labelView, params);
			holder = new ItemViewHolder();
			holder.titleView = labelView;
			view.setTag(holder);
		} else {
			holder = (ItemViewHolder) view.getTag();
		}
		holder.titleView.setText(labels[position]);
		// The color is set on every bind, so a recycled row loses its highlight once its position
		// no longer matches selectedIndex.
		if (TypeView.selectedIndex == position) {
			holder.titleView.setTextColor(0xff4faaff);
		} else {
			holder.titleView.setTextColor(0xddffffff);
		}
		view.setMinimumHeight(TypeView.itemHeight);
		return view;
	}

}
