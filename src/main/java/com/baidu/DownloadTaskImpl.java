/*
 * Runs a NetworkTask as a notification-backed task and builds its status notifications. init must
 * supply the connection and display name before start, which connects and then marks the task
 * done. cancel aborts the connection and removes the notification. Results arrive in toUI, which
 * keeps them for getResult and passes fail whether any non-empty result came.
 */
package com.baidu;

import android.app.Notification;
import android.content.Context;
import android.widget.RemoteViews;

import com.baidu.input_baidutv.R;

public class DownloadTaskImpl extends NotificationTask {
   private String name;
   private NetworkTask connection;
   private String[] result;
   
   public DownloadTaskImpl(Context context, ActionHandler handler) {
      super(context, handler);
   }

   @Override
   protected Notification buildNotification(int type, Notification notification) {
      switch(type) {
      case 1:
         if(notification == null) {
            notification = new Notification(17301633, this.getContext().getString(R.string.skin_downloading), System.currentTimeMillis());
         }

         notification.flags &= -17;
         notification.flags |= 2;
         notification.contentView = new RemoteViews(this.getContext().getPackageName(), R.layout.status_progress);
         notification.contentView.setTextViewText(R.id.status_title, this.getContext().getString(R.string.skin_downloading) + this.name);
      default:
         return notification;
      case 3:
         String message = this.getMessage();
         Notification done;
         if(!this.isCancelled()) {
            done = new Notification(17301633, this.getContext().getString(R.string.str_network_unavailable), System.currentTimeMillis());
            message = this.getContext().getString(R.string.str_network_unavailable) + "," + this.getContext().getString(R.string.str_click_download);
         } else {
            // With no message there is nothing to show, so no notification is produced.
            if(message == null) {
               return null;
            }

            done = new Notification(R.drawable.noti, this.getContext().getString(R.string.noti_install_ok), System.currentTimeMillis());
         }

         done.flags |= 16;
         done.setLatestEventInfo(this.getContext(), this.name, message, null);
         return done;
      }
   }

   public void init(NetworkTask task, String name) {
      if(name == null) {
         // A null name becomes empty so the progress title does not end in "null".
         name = "";
      }

      this.name = name;
      this.connection = task;
   }

   @Override
   public void cancel() {
      if(this.connection != null) {
         this.connection.setAborted(true);
      }

      this.removeNotification();
   }

   public String[] getResult() {
      return this.result;
   }

   @Override
   public void start() {
      if(this.connection != null) {
         this.connection.connect();
         this.markDone();
      }

   }

   @Override
   public void toUI(int type, String[] result) {
      this.result = result;
      this.fail(result != null && result.length != 0);
   }
}
