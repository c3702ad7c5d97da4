/*
 * Store screen that pages a server list of cells into a StoreCellAdapter. requestData shows
 * progress and starts a TextResponseTask for one page. toUI posts a StorePageTask, which fills the
 * adapter, sets currentPage and shows the footer button while more pages remain. Cancelling the
 * progress dialog aborts the request, and the footer button loads currentPage + 1.
 */
package com.baidu.input.layout.ciku.cell;

import android.content.DialogInterface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.TaskHost2;
import com.baidu.TextResponseTask;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input_baidutv.ImeCellManActivity;
import com.baidu.input_baidutv.R;

public final class StoreCellView extends LinearLayout
    implements DialogInterface.OnClickListener, View.OnClickListener,
    View.OnTouchListener, TaskHost2 {

  private ListView listView;
  private TextView footerText;
  /**
   * Package-private so StorePageTask can toggle its visibility.
   */
  View footerView;

  /**
   * 0 means nothing is loaded yet; StorePageTask sets it to the server's current page.
   */
  int currentPage = 0;

  StoreCellAdapter adapter;

  ImeCellManActivity activity;

  private TextResponseTask request;

  public StoreCellView(ImeCellManActivity ctx) {
    super(ctx);

    activity = ctx;
    setOrientation(VERTICAL);
    setGravity(Gravity.CENTER_HORIZONTAL);

    listView = new ListView(ctx);

    footerView = activity.getLayoutInflater().inflate(
        R.layout.thm_store_footer, null);
    // The footer stays hidden until a page reply shows that more pages remain.
    footerView.setVisibility(View.GONE);
    footerText = (TextView) footerView.findViewById(
        R.id.footer_text);
    footerText.setBackgroundResource(R.drawable.theme_mark_background);
    footerText.setTextColor(0xFF000000);
    footerText.setText(activity.cellmanStrings[23]);
    footerText.setOnTouchListener(this);
    footerText.setOnClickListener(this);
    listView.addFooterView(footerView);

    addView(listView, new LinearLayout.LayoutParams(
        LayoutParams.MATCH_PARENT,
        LayoutParams.MATCH_PARENT
    ));

    adapter = new StoreCellAdapter(ctx, listView);

    listView.setAdapter(adapter);
    listView.setVerticalScrollBarEnabled(false);
    listView.setDividerHeight(0);
    listView.setPadding(0, 0, 0,
        (int) (AppState.scale * 12));
  }

  public void clean() {
    currentPage = 0;
    adapter.setItems(null, false);
  }

  public void update() {
    // Only a view with nothing loaded fetches page 1; later calls just refresh the installed
    // markers.
    if (currentPage == 0) {
      requestData(1);
    }
    adapter.updateCounts(CellManager.listCells());
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
      // Called from the progress dialog; aborts the pending request if there is one.
      if (request != null) {
        request.setAborted(true);
    }
  }

  @Override
  public final void onClick(View v) {
    if (v == footerText) {
      if (AppState.networkType <= 0) {
          activity.alertError(
              activity.cellmanStrings[3],
              activity.cellmanStrings[16]
            );
      } else {
        // Asks for the page after the last one loaded; StorePageTask appends that reply to the
        // rows.
        requestData(currentPage + 1);
      }
    }
  }

  @Override
  public final boolean onTouch(View v, MotionEvent event) {
    if (v == footerText) {
      switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        footerText.setBackgroundResource(R.drawable.theme_mark_background_pressed);
        footerText.setTextColor(0xFFFFFFFF);
        break;
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP:
        footerText.setBackgroundResource(R.drawable.theme_mark_background);
        footerText.setTextColor(0xFF000000);
        break;
      default:
          break;
      }
    }
    return false;
  }

  public void requestData(int page) {
    ((ImeCellManActivity) getContext()).showProgress(
        activity.cellmanStrings[23],
        activity.cellmanStrings[23],
        this);
    // The page number is appended to uris[21].
    String url = ResourceCache.uris[21] +
                        String.valueOf(page);
    request = new TextResponseTask(this, (byte) 70, url);

    request.connect();
  }

  // Data from the server
  @Override
  public final void toUI(final int type, final String[] values) {
      // The type is ignored; the values go to a StorePageTask that runs on the UI thread.
      post(new StorePageTask(this, values));
  }
}
