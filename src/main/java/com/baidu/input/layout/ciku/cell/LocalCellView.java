/*
 * Screen for installed cells: a full-size list backed by a LocalCellAdapter, with a button pinned
 * at the bottom. update reloads the list from the engine, and clean empties it. The button first
 * checks the network. It then either opens view 4 directly or, in keyboard mode, launches another
 * activity and registers LocalCellCallback to open view 4 afterwards. Touch handling only swaps
 * the button's pressed colours.
 */
package com.baidu.input.layout.ciku.cell;

import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ImeLauncher;
import com.baidu.input.pub.SystemInfo;
import com.baidu.input_baidutv.ImeCellManActivity;
import com.baidu.input_baidutv.ImeUserExperienceActivity;
import com.baidu.input_baidutv.R;

public final class LocalCellView extends RelativeLayout
    implements View.OnClickListener, View.OnTouchListener {

  private ListView listView;
  private LocalCellAdapter adapter;
  private Button actionButton;

  ImeCellManActivity activity;

  public LocalCellView(ImeCellManActivity ctx) {
    super(ctx);
    activity = ctx;
    setGravity(Gravity.CENTER_HORIZONTAL);

    listView = new ListView(getContext());
    addView(listView, new RelativeLayout.LayoutParams(
        LayoutParams.MATCH_PARENT,
        LayoutParams.MATCH_PARENT
    ));

    actionButton = new Button(getContext());
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
        (int) (AppState.scale * 282),
        (int) (AppState.scale * 42)
    );
    // The button sits at the bottom centre, over the list, and is 282 by 42 scaled units with a
    // margin of 12 above and below.
    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
    lp.setMargins(0, (int) (AppState.scale * 12),
        0, (int) (AppState.scale * 12));

    addView(actionButton, lp);

    adapter = new LocalCellAdapter(ctx, listView);

    listView.setAdapter(adapter);
    // Lets focus reach views inside rows, such as the checkboxes.
    listView.setItemsCanFocus(true);
    listView.setVerticalScrollBarEnabled(false);
    listView.setDividerHeight(0);
    // The bottom padding of 66 equals the button height of 42 plus its two 12 margins, so the last
    // row can scroll clear of the button.
    listView.setPadding(0, 0, 0,
        (int) (AppState.scale * 66));
    actionButton.setBackgroundResource(R.drawable.theme_mark_background);
    actionButton.setTextColor(0xFF000000);
    actionButton.setText(activity.cellmanStrings[20]);
    actionButton.setOnTouchListener(this);
    actionButton.setOnClickListener(this);
  }

  public void clean() {
    adapter.setItems(null, false);
  }

  @Override
  public final void onClick(View v) {
    if (v == actionButton) {
      // The network state is refreshed before networkType is read; a value of zero or less takes
      // the no-network path.
      SystemInfo.updateNetworkProxy(getContext());

      if (AppState.networkType <= 0) {
        activity.alertError(
            activity.cellmanStrings[3],
            activity.cellmanStrings[16]
          );
      } else if (AppState.isKeyboardModeActive()) {
        ImeLauncher.launchActivity(getContext(),
          (byte) 37, "21");
        ImeUserExperienceActivity.listener
                 = new LocalCellCallback(this);
      } else {
        activity.initView(4, false);
      }
    }
  }

  @Override
  public final boolean onTouch(View v, MotionEvent event) {
    if (v == actionButton) {
      switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        actionButton.setBackgroundResource(R.drawable.theme_mark_background_pressed);
        actionButton.setTextColor(0xFFFFFFFF);
        break;
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP:
        actionButton.setBackgroundResource(R.drawable.theme_mark_background);
        actionButton.setTextColor(0xFF000000);
        break;
      default:
        break;
      }
    }
    // Returning false leaves the event unconsumed, so the click listener still fires.
    return false;
  }

  public void update() {
          // Replaces all rows with a fresh list from the engine.
          adapter.setItems(CellManager.listCells(), false);
      }
}
