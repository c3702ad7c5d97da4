/*
 * Gives settings preferences a shared click path and dialog helpers. onClick either opens the
 * traffic-warning activity through ImeLauncher and registers a CustPrefListener on
 * ImeUserExperienceActivity, or calls handleClick right away. buildAlert and buildProgress run on
 * the main looper through one Handler, record their window in AppState.alertDialog and send every
 * button back to this object. progressDialog holds at most one progress window, which
 * closeProgress dismisses and forgets.
 */
package com.baidu.input.pref;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.util.AttributeSet;

import com.baidu.NetworkTask;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ImeLauncher;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input_baidutv.ImeUserExperienceActivity;
import com.baidu.input_baidutv.R;

/**
 * Base of the preferences that handle their own click: a click runs handleClick, after the
 * traffic-warning confirmation when the preference uses the network (mode > 0) and that
 * confirmation is still due. Alerts and progress windows built here are shown on the UI thread,
 * so network callbacks may call buildAlert and buildProgress directly; the buttons of both come
 * back to onClick(DialogInterface, int).
 */
public abstract class AbsCustPref extends Preference implements DialogInterface.OnClickListener {
    /** The settings activity that inflated this preference. */
    protected Context context;
    /** "from" number for the traffic-warning screen (ImeLauncher key 37); 0 means no network. */
    protected byte mode;
    /** The progress window gets a cancel button. */
    protected boolean showCancel;
    /** Work is posted in steps: a dialog button also drops the dialogs still waiting to show. */
    protected boolean repost;
    protected NetworkTask request;
    protected NetworkTask netRequest;
    protected NetworkTask syncRequest;
    /**
     * Bound to the main looper, so posted work runs on the UI thread whatever thread calls the
     * helpers.
     */
    private Handler uiHandler;
    /**
     * The open progress window or null; while showing it is also AppState.alertDialog.
     */
    private ProgressDialog progressDialog;

    public AbsCustPref(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        uiHandler = new Handler(Looper.getMainLooper());
    }

    /** The preference's own action. */
    protected abstract void handleClick();

    @Override
    protected void onClick() {
        // The warning needs both a network mode and AppState.isKeyboardModeActive(); otherwise the
        // action runs at once.
        if (mode > 0 && AppState.isKeyboardModeActive()) {
            ImeLauncher.launchActivity(context, (byte) 37, Byte.toString(mode));
            ImeUserExperienceActivity.listener = new CustPrefListener(this);
        } else {
            handleClick();
        }
    }

    /** Any button of the alert or progress window: the window is closed. */
    public void onClick(DialogInterface dialog, int which) {
        // Passing null removes every pending runnable of this handler, including alerts or
        // progress windows posted but not yet shown.
        if (repost) {
            uiHandler.removeCallbacksAndMessages(null);
        }
        // Only the progress window is closed here; an AlertDialog dismisses itself when one of its
        // buttons is pressed.
        if (dialog == progressDialog) {
            closeProgress();
        }
    }

    private void runOnUi(Runnable r) {
        // On the main thread the work runs immediately and has finished when the call returns;
        // from other threads it runs later, in post order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            uiHandler.post(r);
        }
    }

    /**
     * Shows an alert titled ResourceCache.infos[index] in place of the progress window; a button
     * whose string id is 0 is left out.
     */
    protected final void buildAlert(final byte index, final String message, final int ok,
            final int cancel, final int skip) {
        runOnUi(new Runnable() {
            public void run() {
                // The progress window is closed first, so an alert never sits on top of one.
                closeProgress();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // index must lie within ResourceCache.infos, or the runnable throws on the UI
                // thread.
                builder.setTitle(ResourceCache.infos[index]);
                builder.setMessage(message);
                builder.setIcon(R.drawable.noti);
                if (ok != 0) {
                    builder.setPositiveButton(ok, AbsCustPref.this);
                }
                if (cancel != 0) {
                    builder.setNegativeButton(cancel, AbsCustPref.this);
                }
                if (skip != 0) {
                    builder.setNeutralButton(skip, AbsCustPref.this);
                }
                // Not cancelable: only a button closes the alert, so onClick always receives the
                // outcome.
                builder.setCancelable(false);
                AppState.alertDialog = builder.create();
                AppState.alertDialog.show();
            }
        });
    }

    /** Shows (or retitles the open) progress window titled ResourceCache.infos[index]. */
    protected final void buildProgress(final byte index, final String message) {
        runOnUi(new Runnable() {
            public void run() {
                // A progress window already showing is reused and only retitled; showCancel is
                // read only when a new window is built.
                if (progressDialog == null || !progressDialog.isShowing()) {
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setCancelable(false);
                    progressDialog.setIcon(R.drawable.noti);
                    if (showCancel) {
                        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                                context.getString(R.string.bt_cancel), AbsCustPref.this);
                    }
                    progressDialog.setTitle(ResourceCache.infos[index]);
                    progressDialog.setMessage(message);
                    AppState.alertDialog = progressDialog;
                    progressDialog.show();
                } else {
                    progressDialog.setTitle(ResourceCache.infos[index]);
                    progressDialog.setMessage(message);
                }
            }
        });
    }

    /** Closes the progress window if one is open. */
    final void closeProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // AppState.alertDialog is cleared only while it still points to this window, so a
            // newer alert is left in place.
            if (AppState.alertDialog == progressDialog) {
                AppState.alertDialog = null;
            }
            // Cleared so the next buildProgress builds a fresh window.
            progressDialog = null;
        }
    }
}
