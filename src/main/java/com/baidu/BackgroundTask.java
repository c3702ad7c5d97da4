/*
 * Base for one-shot jobs that call execute on a new thread after a 511 ms pause. start raises the
 * static running flag, which every subclass shares, and run lowers it when the job ends. If
 * execute throws an Exception, run clears AppState.isSyncing and, when a listener is set, calls
 * listener.toUI(callbackId, 0).
 */
package com.baidu;

import com.baidu.input.pub.AppState;

public abstract class BackgroundTask implements Runnable
{
    protected static boolean running = false;
    protected boolean cancelled = false;
    protected TaskHost listener;
    protected int callbackId;
    
    public BackgroundTask(TaskHost listener, int callbackId)
    {
        this.listener = listener;
        this.callbackId = callbackId;
        cancelled = false;
    }
    
    public static final boolean isIdle()
    {
        return !running;
    }
    
    public final void cancel()
    {
        // Only sets the flag; run never reads it, so it takes effect only where a subclass checks
        // cancelled.
        cancelled = true;
    }
    
    protected abstract void execute();

    @Override
    public final void run()
    {
        try
        {
            Thread.sleep(511);
            execute();
        }
        catch (Exception e)
        {
            AppState.isSyncing = false;
            
            if (listener != null)
            {
                listener.toUI(callbackId, 0);
            }
        }

        // With the listener dropped, a later run of the same object reports no failure.
        listener = null;
        running = false;
    }

    public final void start()
    {
        running = true;
        new Thread(this).start();
    }
}
