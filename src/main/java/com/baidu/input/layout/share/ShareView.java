/*
 * Hosts the share list screen. It inflates the share layout, fills a ShareAdapter and attaches it
 * as both adapter and click listener, and lets the return button close the host activity. The
 * adapter's config must be loaded before its targets, because the target lookup reads that config.
 */
package com.baidu.input.layout.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.baidu.input.pub.ResourceCache;
import com.baidu.input_baidutv.R;

public class ShareView extends LinearLayout implements View.OnClickListener{

    Context mContext;
    View rootView;
    Intent intent;

    public ShareView(Context context, Intent intent) {
        super(context);
        mContext = context;
        this.intent = intent;
        initLayout();
        initListView();
    }

    private void initLayout() {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater
                .inflate(R.layout.share, null);
        addView(rootView);
    }

    private void initListView() {
        ListView listView = (ListView) rootView.findViewById(R.id.shareListView);
        ShareAdapter adapter = new ShareAdapter(mContext, intent, listView);
        adapter.loadConfig();
        boolean isHasShareTarget = adapter.loadShareTargets();
        // When no configured destination is installed, the system chooser opens at once and the
        // host finishes; the adapter is still attached afterwards.
        if (!isHasShareTarget) {
            mContext.startActivity(Intent.createChooser(intent,
                    ResourceCache.shareInfos[7]));
            finishActivity();
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);
        ((Button) rootView.findViewById(R.id.bt_return)).setOnClickListener(this);
    }


    /**
     * Finishes only when the view lives in an Activity; other contexts are left alone.
     */
    private void finishActivity() {
        if (mContext instanceof Activity) {
            ((Activity) mContext).finish();
        }
    }


    @Override
    public void onClick(View v) {
        finishActivity();
    }

}
