/*
 * List adapter for a radio-button choice whose rows come from the networksyn string array. Each
 * row shows its label, a hint text on the first row only, and a radio button that is checked when
 * its position equals selectedIndex. The selection starts at -1 and is seeded once from the
 * CIKUPCIMPORT boolean in the package's "_preferences" file. setSelectedIndex can change it, and
 * NetCikuSetSaveListener reads it back when saving.
 */
package com.baidu.input.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.input.pub.ResourceCache;
import com.baidu.input_baidutv.R;

public class NetCikuSetAdapter extends BaseAdapter
{

    private Context context;
    private String items[];
    /**
     * -1 means nothing is chosen yet; any other value is a row position.
     */
    private int selectedIndex;

    public NetCikuSetAdapter(Context context1)
    {
        selectedIndex = -1;
        // This array fixes the row count used by getCount and getItem.
        items = context1.getResources().getStringArray(R.array.networksyn);
        context = context1;
    }

    public int getCount()
    {
        return items.length;
    }

    public Object getItem(int i)
    {
        // Positions at or past the end return null instead of throwing.
        if(i < items.length)
            return items[i];
        else
            return null;
    }

    public long getItemId(int i)
    {
        return (long)i;
    }

    public int getSelectedIndex()
    {
        return selectedIndex;
    }

    public View getView(int i, View view, ViewGroup viewgroup)
    {
        View view1;
        if(view == null)
        {
            // Rows are inflated only when no recycled view is supplied; every row is filled below.
            view1 = (RelativeLayout)((LayoutInflater)context.getSystemService("layout_inflater")).inflate(R.layout.net_ciku_set_item, null);
            view = view1;
        }
        ((TextView)view.findViewById(R.id.labelTxt)).setText(items[i]);
        if(i == 0) {
            ((TextView) view.findViewById(R.id.hintTxt)).setText(ResourceCache.infos[92]);
        } else {
            ((TextView) view.findViewById(R.id.hintTxt)).setText("");
        }
        // Reads the stored choice only while no index has been set through
        // setSelectedIndex.
        SharedPreferences sharedpreferences = context.getSharedPreferences((new StringBuilder()).append(context.getPackageName()).append("_preferences").toString(), 0);
        if(selectedIndex == -1 && sharedpreferences != null)
            selectedIndex = ((!sharedpreferences.getBoolean("CIKUPCIMPORT",true))?1:0);
        ((RadioButton)view.findViewById(R.id.radioBtn)).setChecked(i == selectedIndex || selectedIndex == -1 && i == 0);
        return view;
    }

    /**
     * Only stores the index; the radio buttons change the next time getView runs for each row.
     */
    public void setSelectedIndex(int i)
    {
        selectedIndex = i;
    }
}
