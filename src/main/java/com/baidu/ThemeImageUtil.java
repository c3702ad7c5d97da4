/*
 * Renders a skin preview snapshot on a background task and keeps it in a static field for callers
 * to fetch. Only one render runs at a time. startPreview starts a task when none is running or
 * pending; otherwise it only sets rerunRequested, which makes the running task loop and render
 * again. After rendering, the global reload flags are adjusted. The listener gets 1 for success or
 * 0 for any failure code.
 */
package com.baidu;

import android.content.Context;
import android.graphics.Bitmap;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input.pub.SystemInfo;
import com.baidu.input.theme.SkinInfo;

public class ThemeImageUtil extends BackgroundTask {
    public static final String previewPath = ResourceCache.dirs[39] + "preview.png";
    private static boolean rerunRequested = false;
    private static boolean running3 = false;
    private static Bitmap previewBitmap;
    private static int lastResult;
    private SkinInfo theme;
    private Context mContext;

    private ThemeImageUtil(TaskHost host, SkinInfo theme, Context mContext) {
        super(host, 102);
        this.theme = theme;
        this.mContext = mContext;
    }

    public static final synchronized void startPreview(TaskHost host, SkinInfo theme, Context mContext) {
        // The check runs under the class lock that execute also takes before clearing running3, so
        // a request cannot slip between a render ending and the loop deciding to stop.
        boolean rerun = rerunRequested || running3;
        if (!rerun) {
            // The old bitmap is dropped first, so getPreviewBitmap returns null until the new
            // render finishes.
            previewBitmap = null;
            new ThemeImageUtil(host, theme, mContext).start();
            return;
        }
        // a render in progress picks up the request and runs again
        rerunRequested = true;
    }

    public static Bitmap getPreviewBitmap() {
        return previewBitmap;
    }

    public static void clearPreviewBitmap() {
        previewBitmap = null;
    }

    private final int renderPreview() {
        if (AppState.imeService != null) {
            AppState.imeService.cleanKeyMaps(true);
        }

        // The renderer instance is torn down and rebuilt around the screen-metrics refresh, with
        // stateFlags[42] set in between.
        ThemeRenderer.setInstance((byte)0, false);
        AppState.stateFlags[42] = true;
        SystemInfo.updateScreenMetrics(mContext.getResources());
        ThemeRenderer.setInstance((byte)0, true);
        // reloadFlags is saved and zeroed so the snapshot's own changes can be merged afterwards:
        // the final value is the saved bits ORed with whatever createSnapshot set.
        byte savedRefreshMask = AppState.reloadFlags;
        AppState.reloadFlags = 0;
        ThemeRenderer.skinMode = this.theme.type;
        Bitmap snapshot = ThemeRenderer.createSnapshot();
        AppState.reloadFlags = (byte)(savedRefreshMask | AppState.reloadFlags);
        // A null snapshot gives result 2 and also clears previewBitmap.
        int result = snapshot == null ? 2 : 0;
        previewBitmap = snapshot;
        return result;
    }

    @Override
    protected final void execute() {
        int result;
        // Result codes are 2 for a missing theme or context (or a null snapshot), 32 for any type
        // other than 0, 1 or 2, 1 when another render is running, and 64 when rendering throws.
        if (this.theme == null || this.mContext == null) {
            result = 2;
        } else if (this.theme.type != 2 && this.theme.type != 1 && this.theme.type != 0) {
            result = 32;
        } else if (running3) {
            result = 1;
        } else {
            // suspendCount stays raised across the whole render loop and is lowered once
            // afterwards.
            AppState.suspendCount++;
            do {
                // The flag is cleared before rendering, so a request arriving mid-render sets it
                // again and forces one more pass; several requests collapse into a single extra
                // pass.
                rerunRequested = false;
                running3 = true;
                try {
                    result = this.renderPreview();
                } catch (Exception e) {
                    result = 64;
                }
                synchronized (ThemeImageUtil.class) {
                    if (!rerunRequested) {
                        running3 = false;
                    }
                }
            } while (running3);
            // When setting 68 is zero, bit 4 is added to the pending reload flags; otherwise
            // reloadFlags is replaced outright with 3.
            if (AppState.settings != null && AppState.settings.getShort(68) == 0) {
                AppState.reloadFlags = (byte)(AppState.reloadFlags | 4);
            } else {
                AppState.reloadFlags = 3;
            }
            AppState.configChanged = true;
            AppState.needsRedraw = true;
            AppState.suspendCount--;
        }
        // Only the last pass's result is stored and reported.
        boolean success = result == 0;
        lastResult = result;
        if (this.listener != null) {
            this.listener.toUI(this.callbackId, success ? 1 : 0);
        }
    }
}
