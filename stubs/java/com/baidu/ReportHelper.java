/*
 * Keeps one process-wide receiver through which sign-ins and sign-outs travel as broadcasts.
 * sendEvent has to run first, because it stores the application context. Without that context,
 * submit stores the listener but never registers, and add and remove send nothing. Each record
 * travels as broadcast extras named after its fields. onReceive drops records that come from its
 * own package or carry no status. It rebuilds every other record as a UserRecord for the current
 * listener.
 */
package com.baidu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Stand-in for the login-sharing service library used on the device: applications signed in with
 * the same account tell each other about sign-in and sign-out. Here that is a broadcast: add and
 * remove send a record, and records sent by other packages reach the ReportEvent given to submit.
 */
public final class ReportHelper extends BroadcastReceiver {
    static final String ACTION = "com.baidu.loginshare.ACTION";

    private static ReportHelper instance;
    private Context context;
    private ReportEvent event;
    private boolean registered;

    public static synchronized ReportHelper getInstance() {
        if (instance == null) {
            instance = new ReportHelper();
        }
        return instance;
    }

    /** Remembers the context and announces this application's setting key=value. */
    public void sendEvent(Context ctx, String key, String value) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        Intent intent = new Intent(ACTION);
        intent.putExtra("pkg", context.getPackageName());
        intent.putExtra("event", key);
        intent.putExtra("value", value);
        context.sendBroadcast(intent);
    }

    /** Delivers the logins shared by other applications to e from now on. */
    public void submit(ReportEvent e) {
        event = e;
        if (context != null && !registered) {
            if (Build.VERSION.SDK_INT >= 26) {
                // other applications' records must reach this receiver
                context.registerReceiver(this, new IntentFilter(ACTION), Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(this, new IntentFilter(ACTION));
            }
            registered = true;
        }
    }

    /** Shares a sign-in. */
    public void add(UserRecord rc) {
        send(rc, LoginShareStatus.VALID);
    }

    /** Shares a sign-out. */
    public void remove(UserRecord rc) {
        send(rc, LoginShareStatus.INVALID);
    }

    private void send(UserRecord rc, LoginShareStatus status) {
        if (context == null || rc == null) {
            return;
        }
        Intent intent = new Intent(ACTION);
        intent.putExtra("pkg", context.getPackageName());
        intent.putExtra("status", status.name());
        intent.putExtra("name", rc.name);
        intent.putExtra("token", rc.token);
        intent.putExtra("url", rc.url);
        intent.putExtra("path", rc.path);
        intent.putExtra("description", rc.description);
        context.sendBroadcast(intent);
    }

    public void destroy() {
        if (registered && context != null) {
            context.unregisterReceiver(this);
        }
        registered = false;
        event = null;
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String status = intent.getStringExtra("status");
        ReportEvent e = event;
        if (e == null || status == null
                || ctx.getPackageName().equals(intent.getStringExtra("pkg"))) {
            return;
        }
        UserRecord rc = new UserRecord();
        rc.status = LoginShareStatus.valueOf(status);
        rc.name = intent.getStringExtra("name");
        rc.token = intent.getStringExtra("token");
        rc.url = intent.getStringExtra("url");
        rc.path = intent.getStringExtra("path");
        rc.description = intent.getStringExtra("description");
        e.onLoginShareEvent(rc);
    }
}
