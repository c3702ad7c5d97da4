/*
 * Listener that starts the pending cell download in LocalCellAdapter once a mode is selected;
 * cancelling does nothing.
 */
package com.baidu.input.layout.ciku.cell;

import com.baidu.input_baidutv.ModeListener;

class DownloadCallback implements ModeListener {

   final LocalCellAdapter owner;
   DownloadCallback(LocalCellAdapter adapter) {
      owner = adapter;
   }
   @Override
   public final void onModeSelected(byte type) {
             owner.downloadSelected();
   }
   @Override
   public void onModeCanceled(byte type) {
   }
}
