/*
 * Starts a set of WorkerThread instances and turns their callbacks into handler messages: 8 for
 * first progress, 11 for each result, and 3 once every thread has finished. Each message is sent
 * only while RecognitionController.sessionId still equals the value captured at construction, so a
 * manager from an older session stays silent. startThreads and stopThreads reset shared
 * WorkerThread statics. onThreadDone works on the threads array built by startThreads.
 */
package com.baidu;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

public final class ThreadManager {
    private int threadCount;
    private Handler handler;
    private Context mContext;
    private WorkerThread[] threads;
    private long lastUpdateTime;
    private long startTime;
    private boolean notified;
    private String mode;

    /**
     * The delegated constructor runs first, so context is checked before threadCount; a count
     * below 1 throws.
     */
    public ThreadManager(int threadCount, Handler notify, Context context) {
        this(notify, context);
        if (threadCount < 1) {
            throw new IllegalArgumentException("thread nums must be over 0!");
        }
        this.threadCount = threadCount;
    }

    public ThreadManager(Handler handler, Context context) {
        this.threadCount = 1;
        this.handler = null;
        this.mContext = null;
        this.threads = null;
        this.notified = false;
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }
        // mode is later compared with equals, so sessionId must be non-null at this point.
        this.mode = RecognitionController.sessionId;
        this.handler = handler;
        this.mContext = context;
    }

    /**
     * Clears the slot holding thread, matched by identity, and reports once no slot holds a
     * thread.
     */
    public synchronized void onThreadDone(WorkerThread thread) {
        if (this.threads != null) {
            int i = 0;
            while (i < this.threadCount) {
                if (this.threads[i] != null && this.threads[i] == thread) {
                    this.threads[i] = null;
                }
                i++;
            }
            boolean allDead = true;
            for (int i2 = 0; i2 < this.threadCount; i2++) {
                // Once allDead turns false it stays false, so it ends true only when every slot is
                // null.
                if (!(this.threads[i2] == null && allDead)) {
                    allDead = false;
                }
            }
            if (allDead) {// 如果都为空，代表都结束了
                if (this.mode.equals(RecognitionController.sessionId)) {
                    // Message 3 carries Byte 2 as its object and 2 in arg1.
                    Message msg = this.handler.obtainMessage(
                            3,
                            Byte.valueOf((byte) 2));
                    msg.arg1 = 2;
                    this.handler.sendMessage(msg);
                }
            }
        }
    }

    public void notifyProgress(WorkerThread thread, int progress) {
        // Only the first progress call after construction or stopThreads is sent; startThreads
        // does not reset notified.
        if (!this.notified && this.mode.equals(RecognitionController.sessionId)) {
            Message msg = this.handler.obtainMessage(8);
            msg.arg1 = progress;
            this.handler.sendMessage(msg);
            this.notified = true;
        }
    }

    public void notifyResult(PredictionResult result) {
        // The time is recorded even when the session has changed and no message is sent.
        this.lastUpdateTime = System.currentTimeMillis();
        if (this.mode.equals(RecognitionController.sessionId)) {
            Message msg = this.handler.obtainMessage(11,
                    result);
            this.handler.sendMessage(msg);
        }
    }

    public synchronized void startThreads() {
        // The shared WorkerThread flags are reset before any thread starts. Every new thread sees
        // stopRequested false, retries allowed, and no first global key.
        WorkerThread.stopRequested = false;
        this.startTime = System.currentTimeMillis();
        WorkerThread.retryAllowed = true;
        WorkerThread.firstGlobalKey = null;
        this.threads = new WorkerThread[this.threadCount];
        for (int i = 0; i < this.threadCount; i++) {
            this.threads[i] = new WorkerThread(this, this.mContext);
            this.threads[i].start();
        }
    }

    public synchronized void stopThreads() {
        if (this.threads != null && this.threads.length > 0) {
            // A ziShiYing value of 3 is set back to 0, and firstGlobalKey is cleared along with
            // it.
            if (3 == com.baidu.input.ime.ImeSettings.ziShiYing) {
                com.baidu.input.ime.ImeSettings.ziShiYing = 0;
                // 清空这个变量
                WorkerThread.firstGlobalKey = null;
            }
            for (int i = 0; i < this.threads.length; i++) {
                WorkerThread thread = this.threads[i];
                if (thread != null && thread.isRunning()) {
                    // A thread still in stage 1 is moved to stage 3 before being told to stop;
                    // threads in other stages only have running cleared.
                    if (thread.getStage() == 1) {
                        thread.setStage(3);
                    }
                    thread.setRunning(false);
                }
            }
        }
        // Re-arms notifyProgress for the next run, even when no threads existed.
        this.notified = false;
    }
}
