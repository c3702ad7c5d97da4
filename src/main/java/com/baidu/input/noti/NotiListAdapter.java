/*
 * Adapts NotiManager's items to list rows built in code, and also serves as the list's item-click
 * listener by attaching itself in getView. Selection lives in a boolean array sized to the item
 * count when select mode starts and rebuilt after delete. Every selection change calls
 * notifyDataSetChanged and reports the checked count to the SelectionListener. Rows are recycled,
 * so getView sets every visible field of a reused row.
 */
package com.baidu.input.noti;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input_baidutv.ImeNotiCenterActivity;
import com.baidu.input_baidutv.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Rows of the notice list: title (bold while unread), text and date. In select mode each row has a
 * check box and a tap (or OK on the remote) toggles it; otherwise it opens the notice.
 */
final class NotiListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
	private final Context context;
	private final NotiManager manager;
	private boolean selectMode;
	private boolean[] selected;
	private SelectionListener listener;

	NotiListAdapter(Context context, NotiManager manager) {
		this.context = context;
		this.manager = manager;
	}

	@Override
	public int getCount() {
		return manager.getCount();
	}

	@Override
	public Object getItem(int position) {
		return manager.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Relies on convertView having buildRow's layout: check box at child 0, and a text column
		// at child 1 holding title, text and date.
		LinearLayout row = (LinearLayout) convertView;
		if (row == null) {
			row = buildRow();
		}
		// The adapter attaches itself the first time it draws into a list, so callers need not set
		// the listener.
		if (parent instanceof AdapterView && ((AdapterView) parent).getOnItemClickListener() != this) {
			((AdapterView) parent).setOnItemClickListener(this);
		}
		NotiItem item = manager.getItem(position);
		CheckBox check = (CheckBox) row.getChildAt(0);
		LinearLayout texts = (LinearLayout) row.getChildAt(1);
		TextView title = (TextView) texts.getChildAt(0);
		TextView text = (TextView) texts.getChildAt(1);
		TextView date = (TextView) texts.getChildAt(2);
		// Alternating backgrounds by position: even rows use list_bkg_even, odd rows list_bkg_odd.
		row.setBackgroundResource(position % 2 == 0 ? R.drawable.list_bkg_even : R.drawable.list_bkg_odd);
		check.setVisibility(selectMode ? View.VISIBLE : View.GONE);
		// The bounds check covers items added after the array was sized: they show unchecked.
		check.setChecked(selectMode && selected != null && position < selected.length && selected[position]);
		if (item != null) {
			title.setText(item.title);
			title.setTypeface(null, item.dismissed ? Typeface.NORMAL : Typeface.BOLD);
			text.setText(item.text);
			// The date pattern comes from ResourceCache.extraFiles[13]; without it the date is
			// blank.
			String format = ResourceCache.extraFiles != null ? ResourceCache.extraFiles[13] : null;
			date.setText(format != null ? new SimpleDateFormat(format).format(new Date(item.timestamp)) : "");
		}
		return row;
	}

	private LinearLayout buildRow() {
		// A density of 0 or less falls back to 1 so that sizes never collapse to zero.
		float density = AppState.density > 0 ? AppState.density : 1.0F;
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setLayoutParams(new AbsListView.LayoutParams(-1, -2));
		// 18 dp horizontal and 8 dp vertical padding, e.g. 27 and 12 px at density 1.5.
		row.setPadding((int) (18 * density), (int) (8 * density), (int) (18 * density), (int) (8 * density));
		CheckBox check = new CheckBox(context);
		// The check box takes neither clicks nor focus, so taps and remote OK reach the row's item
		// click, and toggling is done in onItemClick.
		check.setClickable(false);
		check.setFocusable(false);
		row.addView(check);
		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(context);
		title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0F);
		title.setTextColor(0xff434343);
		texts.addView(title);
		TextView text = new TextView(context);
		text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0F);
		text.setTextColor(0xff9e9e9e);
		text.setSingleLine(true);
		texts.addView(text);
		TextView date = new TextView(context);
		date.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0F);
		date.setTextColor(0xff9e9e9e);
		texts.addView(date);
		// Width 0 with weight 1 lets the text column fill the space beside the check box.
		row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1.0F));
		return row;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		if (selectMode) {
			// Positions past the array (items added after select mode began) are ignored.
			if (selected != null && position < selected.length) {
				selected[position] = !selected[position];
				notifyDataSetChanged();
				notifySelection();
			}
		} else {
			NotiItem item = manager.getItem(position);
			if (item != null) {
				((ImeNotiCenterActivity) context).showDetail(item);
			}
		}
	}

	private void notifySelection() {
		if (listener == null || selected == null)
			return;
		// Counts the true slots: 2 of 5 checked reports 2.
		int count = 0;
		for (int i = 0; i < selected.length; i++) {
			if (selected[i])
				count++;
		}
		listener.onSelectionChanged(count);
	}

	void setSelectMode(boolean on, SelectionListener listener) {
		selectMode = on;
		this.listener = listener;
		// A fresh array starts with nothing checked; leaving select mode drops the array.
		selected = on ? new boolean[getCount()] : null;
		notifyDataSetChanged();
	}

	void selectAll(boolean all) {
		if (selected == null)
			return;
		for (int i = 0; i < selected.length; i++) {
			selected[i] = all;
		}
		notifyDataSetChanged();
		notifySelection();
	}

	/** Removes the checked items, last first so the visible indices stay valid. */
	void delete() {
		if (selected == null)
			return;
		for (int i = selected.length - 1; i >= 0; i--) {
			if (selected[i]) {
				manager.removeVisible(i);
			}
		}
		// Saved once after all removals rather than once per item.
		manager.saveRecords();
		// Rebuilt for the new count, so nothing stays checked after a delete and the listener
		// hears 0.
		selected = new boolean[getCount()];
		notifyDataSetChanged();
		notifySelection();
	}
}
