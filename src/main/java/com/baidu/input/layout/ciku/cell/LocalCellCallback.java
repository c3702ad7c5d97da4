/*
 * Listener that opens view 4 of the cell activity once a mode is selected; cancelling does
 * nothing.
 */
package com.baidu.input.layout.ciku.cell;

import com.baidu.input_baidutv.ModeListener;

class LocalCellCallback implements ModeListener {

  final LocalCellView view;
  LocalCellCallback(LocalCellView view) {
    this.view = view;
  }
  @Override
  public void onModeSelected(byte type) {
    view.activity.initView(4, false);
  }
  @Override
  public void onModeCanceled(byte type) {
  }
}
