/*
 * Repeats a check every 600000 ms through a Handler. Each tick, if the input view is hidden and
 * the app is not suspended, it refreshes the network proxy and starts a StartupTask unless a sync
 * is running. It then posts itself again. The Handler runs BackgroundTask.run, pause included, on
 * its Looper's thread, and cancelling ends the chain because periodicCheck then skips
 * rescheduling.
 */
package com.baidu;

import android.content.Context;
import android.os.Handler;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.SystemInfo;
import com.baidu.input_baidutv.ImeService;

public class PeriodicTask extends BackgroundTask
{
    private Handler handler;
    private Context context;
    
    public PeriodicTask(TaskHost listener, int callbackId, Context context)
    {
        super(listener, callbackId);
        this.context = context;
    }
    
    private final void periodicCheck()
    {
        if (!cancelled && context != null && context instanceof ImeService)
        {
            if (!((ImeService) context).isInputViewShown()
                && !AppState.suspended)
            {
                SystemInfo.updateNetworkProxy(context);
                if (!AppState.isSyncing)
                {
                    new StartupTask(context, true).start();
                }
            }
            
            scheduleNext();
        }
    }
    
    @Override
    protected void execute()
    {
        periodicCheck();
    }
    
    public final void scheduleNext()
    {
        // new Handler() binds to the calling thread's Looper, so the first call must come from a
        // thread that has one.
        if (handler == null)
        {
            handler = new Handler();
        }
        
        handler.postDelayed(this,
                600000L);
    }

    public final void cancelScheduled()
    {
        super.cancel();
        // handler is created in scheduleNext, so that must have run first.
        handler.removeCallbacks(this);
    }
}
