/*
 * Adapter for installed cells. Each row's checkbox toggles the cell in the engine, and clicking
 * the row opens a dialog whose buttons cancel running tasks, uninstall the cell or start an
 * update. An update runs as a type 7 UpdateRequest and then a type 8 DownloadTask; both report
 * through toUI, which posts a CellResultTask that reads and sets the package-private fields here.
 * pendingCell is the row clicked last, currentCell the cell being checked and installedCell the
 * cell being downloaded.
 */
package com.baidu.input.layout.ciku.cell;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.baidu.TaskHost2;
import com.baidu.UpdateRequest;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.CellInfo;
import com.baidu.input.pub.ImeLauncher;
import com.baidu.input_baidutv.ImeCellManActivity;
import com.baidu.input_baidutv.ImeUserExperienceActivity;
import com.baidu.input_baidutv.R;
import com.baidu.DownloadTask;

public class LocalCellAdapter extends CellListAdapter
    implements DialogInterface.OnClickListener, TaskHost2 {

  private UpdateRequest downloadTask;
  DownloadTask uploadTask;

  private CellInfo pendingCell;
  CellInfo currentCell;
  CellInfo installedCell;

  public LocalCellAdapter(ImeCellManActivity activity, AbsListView listView) {
    super(activity, listView);
  }

  /**
   * Needs pendingCell, which a row click sets. It shows progress with this adapter passed as the
   * cancel handler, fixes currentCell, and then starts the type 7 request with the cell's
   * inner_ver and server_guid.
   */
  final void downloadSelected() {
       getActivity().showProgress(getActivity().cellmanStrings[3],
              getActivity().cellmanStrings[11] +
              getActivity().cellmanStrings[19] +
              pendingCell.name, this/*cancel*/);

         currentCell = pendingCell;
         downloadTask = new UpdateRequest(this, (byte) 7,
                                    pendingCell.inner_ver, pendingCell.server_guid);
         downloadTask.connect();
     }

    @Override
    protected void bindView(final View view, final CellInfo info) {
        // The tag tells onClick which cell this checkbox belongs to.
        view.setTag(info);
        ((CheckBox) view).setChecked(info.getEnabled());
    }

    @Override
    protected View createActionView() {
        // The checkbox is 64 by 24 scaled units plus 2 pixels.
        CheckBox checkBox = new CheckBox(getActivity());

        checkBox.setOnClickListener(this);
        checkBox.setButtonDrawable(R.drawable.cell_checkbox_style);
        checkBox.setLayoutParams(new LinearLayout.LayoutParams(
            (int) (AppState.scale * 64),
            (int) (AppState.scale * 24 + 2)
            ));

        return checkBox;
    }

    // neutral cancels the running tasks, negative uninstalls, positive updates
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {

        if (which == DialogInterface.BUTTON_NEUTRAL) {
            if (downloadTask != null) {
                downloadTask.setAborted(true);
            }
            if (uploadTask != null) {
               uploadTask.setAborted(true);
            }
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            CellManager.uninstallCell(pendingCell);
            // Removing the cell from the shared list and then notifying refreshes both the rows
            // and the list's background colour.
            getItems().remove(pendingCell);
            notifyDataSetChanged();
        } else if (which == DialogInterface.BUTTON_POSITIVE) {
            // In keyboard mode another activity is launched first. The download then waits until
            // DownloadCallback, stored in the static listener, calls downloadSelected.
            if (AppState.isKeyboardModeActive()) {
                ImeLauncher.launchActivity(getActivity().getBaseContext(),
                    (byte) 37, "22");
                ImeUserExperienceActivity.listener
                        = new DownloadCallback(this);
            } else {
                downloadSelected();
            }
        }
    }

    @Override
    public final void onClick(final View v) {
        // Checkboxes and rows both carry a CellInfo tag; the view's type tells them apart.
        CellInfo info = (CellInfo) v.getTag();
        if (info != null) {
            if (v instanceof CheckBox) {
                // Toggles the cell in the engine, then sets the checkbox from the refreshed flag.
                CellManager.setCellEnabled(info);
                ((CheckBox) v).setChecked(info.getEnabled());
            } else {
                pendingCell = info;
                getActivity().alertCell(info, this);
            }
        }
    }

    @Override
    public final void toUI(final int type, final String[] values) {
       // View.post moves the result onto the UI thread before CellResultTask touches any views.
       getListView().post(new CellResultTask(this, type, values));
    }
}
