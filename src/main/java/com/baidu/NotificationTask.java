/*
 * Base class for background jobs that report through a system notification. A static registry maps
 * int keys to running tasks. register stores a task, builds its tap intent and starts it.
 * Subclasses report through setProgress, markDone and fail, which post states 2, 1 and 3. A
 * listener can veto each state or supply its own intent. Nothing is posted until attach supplies
 * the notification id and the initial Notification.
 */
package com.baidu;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import com.baidu.input_baidutv.ImeUpdateActivity;

public abstract class NotificationTask implements TaskHost2 {
    /**
     * Created on the first register and set back to null when the last task is unregistered, so
     * null means no tasks. It is reached only through the synchronized static methods.
     */
    static private SparseArray tasks;
    private boolean cancelled = false;
    private Context context;
    private int notificationId;
    private boolean hasNotification;
    private NotificationManager notificationManager;
    private String message;
    private Notification notification;
    private int progress = 0;
    private Intent tapIntent;
    private ActionHandler listener;
    private int minProgress = 0;
    private int maxProgress = 100;


    public NotificationTask(Context context, ActionHandler listener) {
        this.context = context;
        this.listener = listener;
    }

    public static synchronized void sendMessage(int key, ConfirmDialog2 message) {
        NotificationTask task = findTask(key);
        if (task != null) {
            task.notifyListener(message);
        }
    }

    public static synchronized void register(int key, NotificationTask task) {
        if (task != null) {
            if (tasks == null) {
                tasks = new SparseArray();
            }
            // Registering a second task under the same key replaces the first in the registry, and
            // the new task is still started.
            tasks.put(key, task);
            task.prepareIntent(key);
            // The tap intent is built before start, so notifications posted from start already
            // have it.
            task.start();
        }

    }

    private void notifyListener(ConfirmDialog2 message) {
        if (listener != null) {
            listener.handleResult(this, message);
        }
    }

    public static synchronized void unregister(int key) {
        if (tasks != null) {
            tasks.remove(key);
            if (tasks.size() == 0) {
                tasks = null;
            }
        }
    }

    public static synchronized void cancelTask(int key) {
        NotificationTask task = findTask(key);
        if (task != null) {
            task.cancel();
        }
    }

    public static synchronized boolean isRunning(int key) {
        return findTask(key) != null;
    }

    private static NotificationTask findTask(int key) {
        return (tasks == null) ? null : (NotificationTask) tasks.get(key);
    }

    /**
     * Maps a 0-100 sub-progress onto minProgress..maxProgress. With min 20 and max 60, an input of
     * 50 gives 20 + 40*50/100 = 40. Negative inputs give min, and inputs of 100 or more give max.
     */
    private int toProgress(int subProgress) {
        if (subProgress < 0) {
            return minProgress;
        } else if (subProgress >= 100) {
            return maxProgress;
        } else {
            return minProgress + ((maxProgress - minProgress) * subProgress) / 100;
        }
    }

    private void notifyState(int state) {
        // With no listener, every state is posted; otherwise the listener's canHandle decides.
        if (listener != null ? listener.canHandle(this, state) : true) {
            postNotification(state);
        }
    }

    private void prepareIntent(int key) {
        Intent intent = new Intent(context, ImeUpdateActivity.class);
        intent.putExtra("key", 48424);
        intent.putExtra("type", (byte) 18);
        intent.putExtra("task_key", key);
        tapIntent = intent;
    }

    public void setProgressRange(int min, int max) {
        if (minProgress >= 0 && minProgress < 100) minProgress = min;
        if (maxProgress > 0 && maxProgress <= 100) maxProgress = max;
    }

    protected abstract Notification buildNotification(int state, Notification oldNote);

    protected abstract void start();

    /**
     * The argument is stored as the cancelled flag, and the message is cleared before the failure
     * state is posted.
     */
    protected void fail(boolean fromtap) {
        cancelled = fromtap;
        message = null;
        notifyState(3);
    }

    public void setCancelled(boolean canceled) {
        this.cancelled = canceled;
    }

    /**
     * Until this runs, postNotification does nothing. The key becomes both the notification id and
     * the PendingIntent request code.
     */
    public final synchronized void attach(int key, Notification note) {
        notificationId = key;
        this.notification = note;
        hasNotification = true;
    }

    public abstract void cancel();

    protected void setProgress(int progress) {
        this.progress = toProgress(progress);
        notifyState(2);
    }

    public final synchronized void postNotification(int state) {
        Notification note;

        if (hasNotification) {
            // The subclass builds the new notification from the previous one. If it returns null,
            // null is stored and nothing is posted.
            note = this.buildNotification(state, this.notification);
            this.notification = note;
            if (note == null) return;
            Intent intent = null;
            if (this.listener != null) {
                intent = this.listener.createIntent(this, state);
            }
            if (intent == null) {
                // For the failure state with no listener intent, an empty Intent is used instead
                // of the update-activity intent.
                intent = state == 3 ? new Intent() : this.tapIntent;
            }

            // FLAG_UPDATE_CURRENT with the same request code replaces the extras of any earlier
            // pending intent for this notification.
            note.contentIntent = PendingIntent.getActivity(getContext(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            if (notificationManager == null) {
                this.notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);

            }

            notificationManager.notify(notificationId, note);
        }
    }

    public Context getContext() {
        return context;
    }

    public String getMessage() {
        return message;
    }

    public Notification getNotification() {
        return notification;
    }

    public int getProgress() {
        return progress;
    }

    protected void markDone() {
        notifyState(1);
    }

    /**
     * Cancels the posted notification and detaches it, so later posts do nothing until attach runs
     * again.
     */
    public final synchronized void removeNotification() {
        if (notificationManager == null)
            notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
        this.notification = null;
        this.hasNotification = false;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
