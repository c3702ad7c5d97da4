/*
 * Array adapter whose rows always show their text in opaque black (-16777216 is 0xFF000000),
 * whatever color the row layout itself sets.
 */
package com.baidu.input.ime.editor;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import java.util.List;

class ColorArrayAdapter extends ArrayAdapter
{
  ColorArrayAdapter(Context context, int resource, List objects)
  {
    super(context, resource, objects);
  }

  public View getView(int position, View convertView, ViewGroup parent)
  {
    View v = super.getView(position, convertView, parent);
    if (v != null) {
      // CheckedTextView is itself a TextView, so both branches set the same color; the row layout
      // must produce a TextView or the cast throws.
      if ((v instanceof CheckedTextView))
        ((CheckedTextView)v).setTextColor(-16777216);
      else
        ((TextView)v).setTextColor(-16777216);
    }
    return v;
  }
}
