/*
 * Base list adapter for the cell screens. It holds a flat list of CellInfo rows and renders each
 * one from the shared cell_list_item layout, leaving the per-row action widget to subclasses
 * through createActionView and bindView. getView tags both the row and its action view with the
 * row's CellInfo, and the subclasses' click handlers read that tag back. setItems replaces or
 * appends data, and the overridden notifyDataSetChanged then recolours the list area behind the
 * rows.
 */
package com.baidu.input.layout.ciku.cell;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.CellInfo;
import com.baidu.input_baidutv.ImeCellManActivity;
import com.baidu.input_baidutv.R;

import java.util.ArrayList;

public abstract class CellListAdapter extends BaseAdapter
    implements View.OnClickListener {

  /**
   * Raw list of CellInfo. getItems returns this same list, so a caller can remove entries from it
   * and then call notifyDataSetChanged.
   */
  private ArrayList items = new ArrayList();
  private ImeCellManActivity activity;
  private AbsListView listView;

  public CellListAdapter(ImeCellManActivity activity, AbsListView listView) {
    this.activity = activity;
    this.listView = listView;
   }

    /**
     * checkbox or textView is custom (define in method createActionView).
     */
    protected abstract View createActionView();

    /**
     * To show down load or install view status
     */
    protected abstract void bindView(final View view, final CellInfo info);

    /**
     * Parity of the index picks the colour: 0 gives list_even and 3 gives list_odd.
     */
    public int getRowColorRes(final int count) {
        return (count % 2 == 0) ? R.color.list_even : R.color.list_odd;
    }

    public int getRowBackgroundRes(final int count) {
        return (count % 2 == 0) ? R.drawable.list_bkg_even : R.drawable.list_bkg_odd;
    }

    public final int setItems(final CellInfo[] infoList, final boolean append) {
        if (!append) {
            items.clear();
        }
        // A null array is accepted. With append false it just empties the list, which is how the
        // views' clean methods clear their rows.
        for (int i = 0; infoList != null && i < infoList.length; i++) {
            items.add(infoList[i]);
        }
        notifyDataSetChanged();

        return items.size();
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final CellInfo getItem(final int position) {
        CellInfo ret = null;

        // An out-of-range position makes this return null instead of throwing.
        try {
         ret = (CellInfo) items.get(position);
        } catch (Exception e) {
        }

        return ret;
    }

    @Override
    public final long getItemId(final int position) {
        return position;
    }

    //to set row style
    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
       View layout = convertView;
       if (layout == null) {
           layout = activity.getLayoutInflater().inflate(R.layout.cell_list_item, null);
           // New rows get a fixed height of 66 units scaled by AppState.scale.
           layout.setLayoutParams(new AbsListView.LayoutParams(
               AbsListView.LayoutParams.MATCH_PARENT,
               (int)(AppState.scale * 66)));
       }

       CellInfo info = (CellInfo) items.get(position);

       // The background alternates by position, so even and odd rows take different drawables.
       layout.setBackgroundResource(getRowBackgroundRes(position));
       layout.setOnClickListener(this);
       // The row tag is the CellInfo, so a subclass's onClick can tell which cell was clicked.
       layout.setTag(info);

       TextView text = (TextView) layout.findViewById(R.id.name);
       text.setText(info.name);

       text = (TextView) layout.findViewById(R.id.desc);
       if (info.ci_count > 0) {
          text.setText(activity.cellmanStrings[8] + info.ci_count);
       } else {
          text.setText(activity.cellmanStrings[4]);
       }
       RelativeLayout container = (RelativeLayout) layout.findViewById(R.id.bt_container);

       View opt;

       // The container holds at most one child. A new row gets a fresh action view; a recycled
       // row's existing view is detached, rebound to this row's info and added back.
       if (container.getChildCount() == 0) {
          opt = createActionView();
       } else {
          opt = container.getChildAt(0);
          container.removeAllViews();
       }

       bindView(opt, info);
       container.addView(opt);

       return layout;
    }

    public final ImeCellManActivity getActivity() {
      return activity;
    }

    public final AbsListView getListView() {
        return listView;
    }

    public final ArrayList getItems() {
        return items;
    }

    @Override
    public final void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        if (listView != null) {
            // Colours the list itself by the parity of the row count, which is the next unused
            // position, so the empty space continues the stripes. With 3 rows (0, 1, 2) the list
            // takes list_odd, as a fourth row would; the cache colour hint is set to match.
            int c = listView.getResources().getColor(getRowColorRes(getCount()));

            listView.setBackgroundColor(c);
            listView.setCacheColorHint(c);
        }
    }
}
