/*
 * Adapter for the store pages. Each row's action view is a label that reads download or downloaded
 * depending on ci_count, and clicking it opens ImeUpdateActivity with the cell's download link.
 * updateCounts marks which listed cells exist locally by copying ci_count from the engine's list,
 * matched on server_guid.
 */
package com.baidu.input.layout.ciku.cell;

import android.content.Intent;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.CellInfo;
import com.baidu.input_baidutv.ImeCellManActivity;
import com.baidu.input_baidutv.ImeUpdateActivity;
import com.baidu.input_baidutv.R;

public class StoreCellAdapter extends CellListAdapter {

  public StoreCellAdapter(ImeCellManActivity activity, AbsListView listView) {
    super(activity, listView);
  }

  //set TextView status by info.ci_count
  @Override
  protected void bindView(final View view, final CellInfo info) {
    view.setTag(info);

    // A count of zero or less counts as not installed and gets an enabled download label;
    // otherwise the label is disabled, so it takes no clicks.
    if (info.ci_count <= 0) {
       ((TextView) view).setEnabled(true);
       ((TextView) view).setText(R.string.skin_download_wide);
       ((TextView) view).setTextColor(0xFFEBEBED);
       ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(
           R.drawable.theme_mark_download, 0, 0, 0);
    } else {
       ((TextView) view).setEnabled(false);
       ((TextView) view).setText(R.string.skin_downloaded);
       ((TextView) view).setTextColor(0xFF8C8C8C);
       ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(
           R.drawable.theme_mark_downloaded, 0, 0, 0);
    }
  }

  //update TextView status
  public final void updateCounts(CellInfo[] infoList) {
    int count = getCount();
    for (int index = 0; index < count; index++ ) {
      CellInfo item = getItem(index);
      // The count is reset first, so cells no longer installed show as downloadable again; if
      // several local entries share a server_guid, the last one wins. For example, store item 5
      // matched with local id 5 of count 120 gets 120 and the downloaded label.
      item.ci_count = 0;
      for (int i = 0; infoList != null && i < infoList.length; i++) {
        if (item.server_guid == infoList[i].server_guid) {
           item.ci_count = infoList[i].ci_count;
        }
      }
    }
    notifyDataSetChanged();
  }

  @Override
  protected View createActionView() {
       TextView view = new TextView(getActivity());

       view.setOnClickListener(this);
       view.setBackgroundResource(R.drawable.guide_btef);
       view.setGravity(Gravity.CENTER);
       view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11.0f);
       // Left padding leaves room for the drawable.
       view.setPadding((int)(AppState.scale * 6), 0, 0, 0);
       view.setLayoutParams(new LinearLayout.LayoutParams(
           (int) (AppState.scale * 64), (int) (AppState.scale * 24 + 2)
         ));
       return view;
    }

    @Override
    public void onClick(final View view) {
        CellInfo info = (CellInfo) view.getTag();
        if ((info != null) && (view instanceof TextView)) {
           // The flag is set before the launch, and request code 12 is used for the result. author
           // holds the full download link that StorePageTask built.
           ImeCellManActivity.childActivityOpen = true;
           Intent intent = new Intent();
           intent.putExtra("type", (byte) 6);
           intent.putExtra("dlink", info.author);
           intent.putExtra("name", info.name);
           intent.setClass(getActivity(), ImeUpdateActivity.class);
           getActivity().startActivityForResult(intent, 12);
          }
    }
}
