/*
 * Turns message codes into calls on SynNetWorkCiKuPref: 1 refreshes the summary, 3 shows the
 * import result, and 2 starts a new sync. Unknown codes are ignored.
 */
package com.baidu.input.pref;

import android.os.Handler;
import android.os.Message;

import com.baidu.SyncRequest;
import com.baidu.input.pub.ResourceCache;

class SynNetWorkHandler extends Handler
{
    final SynNetWorkCiKuPref synNetWorkCiKuPref;

    SynNetWorkHandler(SynNetWorkCiKuPref synnetworkcikupref)
    {
        super();
        synNetWorkCiKuPref = synnetworkcikupref;
    }

    public void handleMessage(Message message)
    {
        switch(message.what)
        {
        case 1: // '\001'
            synNetWorkCiKuPref.updateSummary();
            break;

        case 3: // '\003'
            synNetWorkCiKuPref.showImportResult();
            break;

        case 2: // '\002'
            // Steps run in order: show progress with code 31, cancel any pending request, and
            // check the import files. Then a new SyncRequest is built from the preference's bduss
            // and ciku file path with code 22, stored on the preference and connected.
            synNetWorkCiKuPref.buildProgress((byte)31, ResourceCache.infos[83]);
            synNetWorkCiKuPref.cancelPendingRequest();
            synNetWorkCiKuPref.checkImportFiles();
            synNetWorkCiKuPref.syncRequest = new SyncRequest(synNetWorkCiKuPref.selfPref, synNetWorkCiKuPref.bduss, (byte)22, synNetWorkCiKuPref.cikuFilePath);
            synNetWorkCiKuPref.syncRequest.connect();
            break;
        }
    }
}
