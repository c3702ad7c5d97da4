/*
 * Parses one store page reply on the UI thread and applies it to StoreCellView: footer visibility,
 * rows, installed markers and currentPage.
 */
package com.baidu.input.layout.ciku.cell;

import android.view.View;

import com.baidu.input.pub.CellInfo;
import com.baidu.input_baidutv.ImeCellManActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class StorePageTask implements Runnable {

   final StoreCellView view;
   final String[] values;
   StorePageTask(StoreCellView view, final String[] texts) {
      this.view = view;
      this.values = texts;
   }

   @Override
   public final void run() {
      view.activity.dismissProgress();
      // Null values mean the request failed.
      if (values == null) {
         ((ImeCellManActivity) view.getContext()).alertError
            (view.activity.cellmanStrings[3],
                    view.activity.cellmanStrings[16]
                  );
      } else {
         try {
            JSONObject json = new JSONObject(values[0]);
            JSONObject page = json.getJSONObject("pageinfo");
            int last = page.getInt("total");
            int current = page.getInt("current");
            // The footer shows while the current page is below the total: total 3 with current 1
            // shows it, and current 3 hides it.
            if (current == last) {
               view.footerView.setVisibility(View.GONE);
            } else {
               view.footerView.setVisibility(View.VISIBLE);
            }
            json = json.getJSONObject("cellinfo");
            String domain = json.getString("domain");
            JSONArray array = json.getJSONArray("celllist");
            int count = array.length();
            CellInfo[] infoList = new CellInfo[count];
            for (int i = 0; i < count; i++) {
               json = array.optJSONObject(i);
               infoList[i] = new CellInfo();
               infoList[i].server_guid = json.getInt("id");
               infoList[i].client_guid = -1;
               infoList[i].name = json.getString("name");
               // author stores the domain plus dlink, which is used later as the download link.
               infoList[i].author = domain + json.getString("dlink");
            }
            // Page 1 replaces the rows; later pages append to them.
            view.adapter.setItems(infoList, !(current == 1));
            view.adapter.updateCounts(CellManager.listCells());
            // currentPage changes only after a full parse. On a JSONException the rows and the
            // page stay as they were, though footer visibility may already have changed.
            view.currentPage = current;
         } catch (JSONException e) {
         }
      }
   }
}
