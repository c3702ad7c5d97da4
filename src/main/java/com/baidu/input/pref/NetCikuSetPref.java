/*
 * When the preference is clicked, a dialog opens with a list backed by NetCikuSetAdapter, and
 * tapping a row moves a radio-button check to it. The adapter records the selected index.
 * onItemClick unchecks the previously selected row's radio before it stores the new index. The OK
 * button passes this preference to NetCikuSetSaveListener, and cancel only closes the dialog.
 */
package com.baidu.input.pref;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import com.baidu.input.pub.ResourceCache;
import com.baidu.input_baidutv.R;

public class NetCikuSetPref extends AbsCustPref implements AdapterView.OnItemClickListener{

    Context context;
    BaseAdapter adapter;
    private ListView listView;

    public NetCikuSetPref(Context context, AttributeSet as) {
        super(context, as);
        this.context = context;
    }

    @Override
    protected void handleClick() {
        AlertDialog.Builder localBuilder = new AlertDialog.Builder(context);
        localBuilder.setPositiveButton(android.R.string.ok,
                new NetCikuSetSaveListener(this));
        localBuilder.setNeutralButton(android.R.string.cancel,null);
        localBuilder.setTitle(ResourceCache.infos[91]);
        // A fresh adapter is built on every click, and it replaces the one that onItemClick casts
        // and reads.
        adapter = new NetCikuSetAdapter(context); 
        listView = new ListView(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        localBuilder.setView(listView);
        localBuilder.create().show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
        NetCikuSetAdapter baseAdapter = (NetCikuSetAdapter)adapter;
        int checkedIndex = baseAdapter.getSelectedIndex();
        if(checkedIndex !=index){
            RadioButton curRdBtn = (RadioButton)view.findViewById(R.id.radioBtn);
            curRdBtn.setChecked(true);
            // An index of -1 means no row is checked yet. getChildAt counts the list's current
            // child views, so checkedIndex is used here as a child position.
            if(checkedIndex !=-1){
                RadioButton checkedRdBtn = (RadioButton)listView.getChildAt(checkedIndex).findViewById(R.id.radioBtn);
                checkedRdBtn.setChecked(false);
            }
            // The index is stored only when it differs, so tapping the checked row again changes
            // nothing.
            baseAdapter.setSelectedIndex(index);
        }
    }
}
