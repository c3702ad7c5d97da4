/*
 * Lists notifications from a NotiManager through a NotiListAdapter, with an empty-list placeholder
 * and a bottom bar of delete and cancel buttons. Mode 0 is plain browsing. In mode 1 the adapter
 * reports selection counts back through onSelectionChanged, which enables delete and updates the
 * activity's check-all state. Either bottom button then ends selection through the hosting
 * ImeNotiCenterActivity, and delete first removes the selected entries and re-runs checkEmpty.
 */
package com.baidu.input.noti;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.input.pub.AppState;
import com.baidu.input_baidutv.ImeNotiCenterActivity;
import com.baidu.input_baidutv.R;

public final class NotiListLayout
  extends FrameLayout
  implements View.OnClickListener, SelectionListener
{
  private NotiListAdapter adapter;
  private LinearLayout bottomLayout;
  private Button cancelButton;
  private Button deleteButton;
  /**
   * 0 means browsing and 1 means selection; it starts at 0.
   */
  private byte mode;
  private ListView listView;
  private TextView emptyView;

  public NotiListLayout(Context context)
  {
    super(context);
    RelativeLayout layout = (RelativeLayout)((LayoutInflater)context.getSystemService("layout_inflater")).inflate(R.layout.noti_list, null);
    this.listView = ((ListView)layout.findViewById(R.id.noti_list));
    this.listView.setDividerHeight(0);
    this.emptyView = ((TextView)layout.findViewById(R.id.noti_list_empty));
    this.bottomLayout = ((LinearLayout)layout.findViewById(R.id.noti_list_bottom));
    this.deleteButton = ((Button)layout.findViewById(R.id.noti_list_delete));
    this.cancelButton = ((Button)layout.findViewById(R.id.noti_list_cancel));
    this.deleteButton.setOnClickListener(this);
    this.cancelButton.setOnClickListener(this);
    addView(layout);
  }

  /**
   * A null or empty adapter shows the placeholder; otherwise the list background alternates with
   * the parity of the item count (e.g. 4 items uses list_even).
   */
  public void checkEmpty() {
    if ((adapter == null) || (adapter.getCount() == 0)) {
      this.listView.setVisibility(View.INVISIBLE);
      this.emptyView.setVisibility(View.VISIBLE);
      return;
    }
    this.listView.setVisibility(View.VISIBLE);
    this.emptyView.setVisibility(View.INVISIBLE);
    if (this.adapter.getCount() % 2 == 0) {
      this.listView.setBackgroundResource(R.color.list_even);
    } else {
      this.listView.setBackgroundResource(R.color.list_odd);
    }
  }
  public byte getMode() {
    return this.mode;
  }

  /**
   * A null or empty manager leaves the adapter null, so the placeholder shows and setMode and
   * selectAll do nothing.
   */
  public void load(NotiManager info) {
    if ((info == null) || (info.getCount() <= 0))
      this.adapter = null;
    else {
      this.adapter = new NotiListAdapter(getContext(), info);
    }
    this.listView.setAdapter(this.adapter);
    checkEmpty();
  }

  /**
   * The switch has no cancel case, so cancel and delete both reach setSelect(false); delete first
   * removes the selected items.
   */
  @Override
  public void onClick(View view) {
    switch (view.getId()) {
    case R.id.noti_list_delete:
      this.adapter.delete();
      checkEmpty();
    }
    ((ImeNotiCenterActivity)getContext()).setSelect(false);
  }

  /**
   * Zero selected disables delete and clears check-all; selecting every item turns check-all on,
   * while a partial count leaves the check state unchanged.
   */
  @Override
  public void onSelectionChanged(int count) {
    if (count == 0) {
      this.deleteButton.setEnabled(false);
      ((ImeNotiCenterActivity)getContext()).setCheckOn(false);
    } else {
      this.deleteButton.setEnabled(true);
      if (count == AppState.notiManager.getCount())
        ((ImeNotiCenterActivity)getContext()).setCheckOn(true);
    }
  }

  public void selectAll(boolean selected) {
    if ((this.mode == 1) && (this.adapter != null))
      this.adapter.selectAll(selected);
  }

  /**
   * Ignored when there is no adapter or the mode is unchanged. Entering mode 1 disables delete
   * until something is selected; values other than 0 and 1 are stored but return before
   * requestLayout.
   */
  public void setMode(byte mode) {
    if ((this.adapter == null) || (mode == this.mode)) {
      return;
    }
    this.mode = mode;
    switch (mode) {
    case 0:
      this.adapter.setSelectMode(false, null);
      this.bottomLayout.setVisibility(View.GONE);
      break;
    case 1:
      this.adapter.setSelectMode(true, this);
      this.bottomLayout.setVisibility(View.VISIBLE);
      this.deleteButton.setEnabled(false);
      break;
    default:
      return;
    }

    requestLayout();
  }
}
