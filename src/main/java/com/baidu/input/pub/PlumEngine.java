/*
 * Loads the native input core from AppState.dataPath when the class is first used, and wraps each
 * native Pl* call from PlumCore in a method that locks AppState.imeEngine, so calls to the core
 * never overlap. init must run first: it streams two asset chunks into a native buffer, checks
 * them, then calls PlInit. If the library will not link, onLoadFailure records facts about the
 * library file and a settings flag, then rethrows the error. verifyCoreFile can delete a core data
 * file that is too small and reload the engine.
 */
package com.baidu.input.pub;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.baidu.input.PlumCore;

import java.io.File;
import java.io.InputStream;

public final class PlumEngine extends PlumCore
{
    /**
     * If the library fails to link, onLoadFailure rethrows the error, so class initialization
     * fails and the class cannot be used afterwards.
     */
    static 
    {
        try
        {
            System.load((new StringBuilder()).append(AppState.dataPath).append("inputcore_20130808").toString());
        }
        catch(UnsatisfiedLinkError unsatisfiedlinkerror)
        {
            onLoadFailure(unsatisfiedlinkerror);
        }
    }

    public PlumEngine()
    {
    }

    /**
     * Called from the static loader and from init. Before the error propagates it stores
     * diagnostics in AppState.coreFileInfo, sets settings flag 1915 and saves the settings. It
     * never returns normally.
     */
    private static final void onLoadFailure(UnsatisfiedLinkError unsatisfiedlinkerror)
    {
        String path = (new StringBuilder()).append(AppState.dataPath).append("inputcore_20130808").toString();
        if(path != null)
        {
            // Slots: [0] exists, [1] readable, [2] writable, [3] length, [4] lastModified. Each is
            // 1/0 or a value cast to int. All five stay 0 when the file is missing.
            AppState.coreFileInfo = new int[5];
            File file = new File(path);
            if(file.exists())
            {
                AppState.coreFileInfo[0] = 1;
                AppState.coreFileInfo[1] = file.canRead() ? 1 : 0;
                AppState.coreFileInfo[2] = file.canWrite() ? 1 : 0;
                AppState.coreFileInfo[3] = (int)file.length();
                AppState.coreFileInfo[4] = (int)file.lastModified();
            } else
            {
                AppState.coreFileInfo[0] = 0;
                AppState.coreFileInfo[1] = 0;
                AppState.coreFileInfo[2] = 0;
                AppState.coreFileInfo[3] = 0;
                AppState.coreFileInfo[4] = 0;
            }
        }
        // The settings store may not exist yet when loading fails this early, so one is created
        // here before the flag is written.
        if(AppState.settings == null)
            AppState.settings = new SettingsStore(false);
        AppState.settings.setFlag(1915, true);
        AppState.settings.save(true);
        try
        {
            Thread.sleep(2000L);
        }
        catch(Exception exception) { }
        System.gc();
        // The same error object is rethrown, so callers see the original UnsatisfiedLinkError.
        throw unsatisfiedlinkerror;
    }

    public final void close()
    {
        // Every native call is serialized on AppState.imeEngine. The engine must be non-null before
        // any of these methods run, or synchronized throws NullPointerException.
        synchronized(AppState.imeEngine)
        {
            // Flush runs before close, while the core is still open.
            PlFlush();
            PlClose();
        }
    }

    public final int editPhrase(PhraseInfo phraseinfo, byte mode)
    {
        int i;
        synchronized(AppState.imeEngine)
        {
            i = PlPhraseEdit(phraseinfo, mode);
        }
        return i;
    }

    /**
     * Mode 2 first passes every phrase in the group to editPhrase with mode 2, then edits the
     * group itself. Other modes edit only the group.
     */
    public final int editPhraseGroup(PhraseGPInfo phrasegpinfo, byte mode)
    {
        int i;
        synchronized(AppState.imeEngine)
        {
            if(mode == 2)
            {
                PhraseInfo phraseinfo = new PhraseInfo();
                phraseinfo.group_id = phrasegpinfo.group_id;
                int count = PlPhraseGetCount(phrasegpinfo.group_id);
                // The loop runs from the last index down to 0, so lower indices stay valid if an
                // edit removes an entry. One PhraseInfo is reused, and PlPhraseGetInfo refills it
                // on each pass.
                for(int k = count - 1; k >= 0; k--)
                {
                    PlPhraseGetInfo(phraseinfo, k);
                    // editPhrase locks AppState.imeEngine again. Java monitors are reentrant, so
                    // this nested lock cannot deadlock.
                    editPhrase(phraseinfo, (byte)2);
                }

            }
            i = PlPhraseGPEdit(phrasegpinfo, mode);
        }
        return i;
    }

    public final int exportWords(String s, byte mode)
    {
        int i;
        synchronized(AppState.imeEngine)
        {
            // wordsBusy is true only while the native import or export runs inside the lock.
            AppState.wordsBusy = true;
            i = PlExportWords(s, mode);
            AppState.wordsBusy = false;
        }
        return i;
    }

    public final int importWords(String s, int i)
    {
        int j;
        synchronized(AppState.imeEngine)
        {
            AppState.wordsBusy = true;
            j = PlImportWords(s, i);
            AppState.wordsBusy = false;
        }
        return j;
    }

    public final int installCell(String s)
    {
        int i;
        synchronized(AppState.imeEngine)
        {
            i = PlCellInstall(s);
            // The source file is deleted whatever PlCellInstall returned.
            AssetFiles.deleteFile(s);
        }
        return i;
    }

    /**
     * Deletes the file at dataPath + iptFiles[13] when it looks truncated, then shuts down and
     * reloads the engines so the file can be rebuilt.
     */
    public final void verifyCoreFile(Context context)
    {
        // decrementByte(1835) is evaluated before coreCheckEnabled, so the counter is decremented
        // even when the check is disabled.
        if(AppState.settings.decrementByte(1835) && AppState.coreCheckEnabled)
        {
            File file = new File((new StringBuilder()).append(AppState.dataPath).append(ResourceCache.iptFiles[13]).toString());
            boolean flag = false;
            // File.length() returns 0 for a missing file, so a missing file sets the flag here.
            // The exists() test below then stops any deletion.
            if(file.length() < 10240L)
                flag = true;
            else
            synchronized(AppState.imeEngine)
            {
                int i = AppState.imeEngine.PlGetGramVersion();
                // Example: with gram version 20120820, a 3,700,000-byte file is under 3,774,888
                // and is flagged. Any other version except 20120816 is never flagged once the file
                // reaches 10240 bytes.
                if(i == 20120820)
                {
                    if(file.length() < 3774888L)
                        flag = true;
                } else
                if(i == 20120816 && file.length() < 3774608L)
                    flag = true;
            }
            if(flag && file.exists() && file.delete())
                synchronized(AppState.imeEngine)
                {
                    AppState.shutdownEngines();
                    AppState.reloadEngine(context);
                }
        }
    }

    public final void init(Context context)
    {
        // workBuffer[0] records how far init got: 1 after the package lookup, 2 after the crash
        // handler, 3 before the buffer load, 4 before PlInit, 5 after it, and back to 0 on
        // success.
        AppState.workBuffer[0] = 0;
        PackageInfo packageinfo = null;
        try
        {
            AppState.packageName = context.getPackageName();
            // 64 is PackageManager.GET_SIGNATURES. If the lookup throws, packageinfo stays null
            // and is passed to PlInit as null.
            packageinfo = context.getPackageManager().getPackageInfo(AppState.packageName, 64);
        }
        catch(Exception exception) { }
        AppState.workBuffer[0] = 1;
        CoreCrashHandler.setContext(context);
        AppState.workBuffer[0] = 2;
        synchronized(AppState.imeEngine)
        {
            try
            {
                AppState.workBuffer[0] = 3;
                boolean czValid;
                // Allocates a native buffer of 1355758 bytes. If that fails, the asset load is
                // skipped and PlInit receives false.
                if(PlCzAlloc(1355758))
                {
                    byte buffer[] = new byte[8192];
                    int offset = 0;
                    boolean failed = false;
                    InputStream inputstream = null;
                    // 依次读取两段资源并追加到内核缓冲区
                    try
                    {
                        String s = ResourceCache.appendExt((new StringBuilder()).append(ResourceCache.dirs[32]).append("0").toString(), (byte)13);
                        inputstream = context.getAssets().open(s);
                        int k = 1;
                        // The end of a stream is detected by available() returning 0, not by read
                        // returning -1. Each chunk is appended at the running offset.
                        while(inputstream != null)
                        {
                            if(inputstream.available() > 0)
                            {
                                int l = inputstream.read(buffer);
                                if(l > 0)
                                {
                                    if(!PlCzAppend(buffer, offset, l))
                                    {
                                        failed = true;
                                        break;
                                    }
                                    offset += l;
                                }
                                continue;
                            }
                            // k starts at 1, so the asset with suffix 0 is read, then the one with
                            // suffix 1, after which the loop ends with inputstream null.
                            inputstream.close();
                            if(k >= 2)
                            {
                                inputstream = null;
                            } else
                            {
                                inputstream = null;
                                String s1 = ResourceCache.appendExt((new StringBuilder()).append(ResourceCache.dirs[32]).append(k).toString(), (byte)13);
                                inputstream = context.getAssets().open(s1);
                                k++;
                            }
                        }
                    }
                    catch(Exception exception)
                    {
                        failed = true;
                    }
                    finally
                    {
                        if(inputstream != null)
                        {
                            try
                            {
                                inputstream.close();
                            }
                            catch(Exception exception) { }
                        }
                    }
                    // PlCzCheck receives the total number of bytes appended across both assets.
                    czValid = !failed && PlCzCheck(offset);
                } else
                {
                    czValid = false;
                }
                AppState.workBuffer[0] = 4;
                PlInit(AssetFiles.extractedPaths, packageinfo, czValid);
                AppState.workBuffer[0] = 5;
            }
            catch(UnsatisfiedLinkError unsatisfiedlinkerror)
            {
                // onLoadFailure rethrows, so the cleanup lines below do not run after a link
                // failure.
                onLoadFailure(unsatisfiedlinkerror);
            }
        }
        // Clearing these marks initialization as finished.
        AssetFiles.extractedPaths = null;
        AppState.initializing = false;
        AppState.workBuffer[0] = 0;
    }

}
