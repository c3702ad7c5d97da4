/*
 * Runs two file conversions one after the other behind a progress dialog, then shows a summary of
 * both. The constructor starts the first FileConvertTask. Each task reports through
 * onProgressEvent, which records the event and sets state 20 so the next run call handles it.
 * Event type 1 stores the first result and starts the second task; event type 2 builds the summary
 * dialog and dismisses the progress.
 */
package com.baidu;

import android.content.Context;

import com.baidu.input.pub.ResourceCache;
import com.baidu.input_baidutv.R;

public class UpgradeProgressDialog extends InstallDialogBase {
   private int eventType;
   private int eventValue;
   // result of the first conversion step
   private int firstResult = 0;

   public UpgradeProgressDialog(Context context) {
      super(context);
      this.pendingName = super.strings[23];
      this.buildProgress(super.pendingName, super.strings[24] + super.strings[19]);
      (new FileConvertTask(this, (byte)1, ResourceCache.dirs[8] + ResourceCache.dirs[5], false)).start();
   }

   @Override
   protected void onProgressEvent(int type, int value) {
      // State 20 makes run handle the step events below instead of passing to the base class.
      super.state = 20;
      this.eventType = type;
      this.eventValue = value;
   }

   @Override
   public final void run() {
      if(super.running) {
         if(super.state != 20) {
            super.run();
         } else if(this.eventType == 1) {
            this.firstResult = this.eventValue;
            this.pendingName = super.strings[23];
            this.buildProgress(this.pendingName, super.strings[24] + super.strings[20]);
            (new FileConvertTask(this, (byte)2, ResourceCache.dirs[8] + ResourceCache.dirs[6], false)).start();
         } else if(this.eventType == 2) {
            int secondResult = this.eventValue;
            // Each line pairs a step label with one of two strings, chosen by whether that step's
            // result is positive.
            StringBuffer buffer = new StringBuffer();
            buffer.append(super.strings[19]);
            if(this.firstResult > 0) {
               buffer.append(super.strings[25]);
            } else {
               buffer.append(super.strings[26]);
            }

            buffer.append('\n');
            buffer.append(super.strings[20]);
            if(secondResult > 0) {
               buffer.append(super.strings[25]);
            } else {
               buffer.append(super.strings[26]);
            }

            this.showDialog(super.strings[23], buffer.toString(), null, 0, 0, R.string.bt_confirm);
            this.dismissProgress(false);
         }
      }
   }
}
