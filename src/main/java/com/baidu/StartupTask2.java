/*
 * Runs two startup chores on a background thread and then saves settings with save(true). One is a
 * single-pass phrase patch from the cppatch asset. The other is a DictSyncTask run once 30 days
 * have passed since the time stored under setting 1826.
 */
package com.baidu;

import android.content.Context;

import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.AssetFiles;
import com.baidu.input.pub.PhraseInfo;
import com.baidu.input_baidutv.R;

public final class StartupTask2 extends BackgroundTask
{
    private Context appContext;
    
    public StartupTask2(Context context)
    {
        super(null, 0);
        appContext = context.getApplicationContext();
    }
    
    @Override
    protected final void execute()
    {
        if (ImeSettings.phraseIndex > 0
            && AppState.settings.isFlagSet(1838))
        {
            // Clearing flag 1838 first gates the patch to a single pass.
            AppState.settings.setFlag(1838, false);
            String[] init = AssetFiles.readAssetStrings(appContext, "cppatch");
            if (init != null)
            {
                PhraseInfo pi = new PhraseInfo();
                // The asset is read as code and word pairs, and one PhraseInfo is refilled for
                // each pair before editPhrase with mode 4.
                for (int i = 0; i < init.length; i += 2)
                {
                    pi.code = init[i];
                    pi.word = init[i + 1];
                    AppState.imeEngine.editPhrase(pi, (byte) 4);
                }
                
                // Flushing holds the engine's monitor so it does not overlap other code that locks
                // imeEngine.
                synchronized (AppState.imeEngine)
                {
                    AppState.imeEngine.PlFlush();
                }
            }
        }
        
        if (ImeSettings.emojiFlags[2])
        {
            // at least 30 days since the last stamp
            if (System.currentTimeMillis() >= AppState.settings
                    .getLong((short) 1826) + 2592000000L)
            {
                // Flag 1890 lets the toast appear only once, while the sync below runs each time
                // the 30-day test passes.
                if (!AppState.settings.isFlagSet(1890))
                {
                    AppState.settings.setFlag(1890, true);
                    new ToastNotifyTask(appContext,
                            appContext.getString(R.string.importing_contacts))
                            .start();
                }

                // Calling execute directly runs the sync on this thread, so it finishes before
                // settings are saved.
                new DictSyncTask(null, (byte) 0, appContext).execute();
            }
        }
        
        AppState.settings.save(true);
    }
}
