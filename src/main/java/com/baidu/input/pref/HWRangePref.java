/*
 * Edits the handwriting range, stored as the int bit mask "HWDashRange" in the app's default
 * preferences, through a checkbox dialog. The fourth character of the key picks the range type,
 * and only type 2 builds choices. Its three boxes map to bit groups 3, 4 and 0x78, and the default
 * of 127 checks all three. The three-argument onClick records each toggle in choiceStates. The
 * positive button rebuilds the mask and requires at least one checked box, and both arrays are
 * released afterwards.
 */
package com.baidu.input.pref;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.AssetFiles;
import com.baidu.input_baidutv.R;

/**
 * Hand-writing range selector, stored as a bit mask under "HWDashRange".
 * 
 */
final public class HWRangePref extends AbsCustPref implements
    DialogInterface.OnMultiChoiceClickListener {
  private String choiceLabels[];
  private boolean choiceStates[];
  private byte rangeType;

  public HWRangePref(Context context, AttributeSet attributeset) {
    super(context, attributeset);
  }

  // Starts building the alert layout.
  protected final void handleClick() {
    int dashRange;
    // E.g. a key whose fourth character is '2' gives type 2.
    rangeType = (byte) (getKey().charAt(3) - 48);
    // Items 2 to 4 of the "fw" asset are the checkbox labels; item 5 is the message for an empty
    // selection.
    choiceLabels = AssetFiles.readAssetStrings(getContext(), "fw");
    String ranges[] = null;
    SharedPreferences sharedpreferences = getContext().getSharedPreferences(
        (new StringBuilder()).append(context.getPackageName())
            .append("_preferences").toString(), 0);
    switch (rangeType) {
    // Any type other than 2 leaves ranges and choiceStates null, so the dialog has no items.
    default:
     break;
    case 2:
    	// E.g. 127 (0x7F) checks all three boxes; 4 checks only the second.
    	dashRange = sharedpreferences.getInt("HWDashRange", 127);
      ranges = new String[3];
      ranges[0] = choiceLabels[2];
      ranges[1] = choiceLabels[3];
      ranges[2] = choiceLabels[4];
      choiceStates = new boolean[3];
      choiceStates[0] = (dashRange & 3) != 0;
      choiceStates[1] = (dashRange & 4) != 0;
      choiceStates[2] = (dashRange & 0x78) != 0;
      break;
    }
    AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
    builder.setTitle(getTitle());
    builder.setMultiChoiceItems(ranges, choiceStates, this);
    builder.setPositiveButton(R.string.bt_confirm, this);
    builder.setNegativeButton(R.string.bt_cancel, null);
    AppState.alertDialog = builder.create();
    AppState.alertDialog.show();
  }

  // When the users are making their decision to save,
  // it checks each of the configs and throws the result into the SharedPreference store.
  // With nothing selected an alert is shown instead.
  public final void onClick(DialogInterface dialoginterface, int i) {
    if (i == DialogInterface.BUTTON_POSITIVE) {
      // Nothing is saved when there are no states, as happens for types other than 2.
      if (choiceStates == null) {
        return;
      }
      int j = choiceStates.length;
      int k;
      // Scans for the first checked box; k equal to j means none is checked.
      for (k = 0; k < j && !choiceStates[k]; k++) {
      }
      if (k >= j) {
        // The early return skips the clearing below, so the arrays stay set.
        buildAlert((byte) 42, choiceLabels[5], 0, 0, R.string.bt_confirm);
        return;
      }
      // A group counts as fully on or off, e.g. first and third checked gives 3 | 0x78 = 0x7B
      // (123).
      int dashRange = (choiceStates[0] ? 3 : 0) |
          (choiceStates[1] ? 4 : 0) |
          (choiceStates[2] ? 0x78 : 0);
      SharedPreferences.Editor editor = getContext().getSharedPreferences(
          (new StringBuilder()).append(context.getPackageName()).append("_preferences").toString(), 
          0
          ).edit();
      editor.putInt("HWDashRange", dashRange);
      editor.commit();
    }
    choiceLabels = null;
    choiceStates = null;
  }

  // Records the changed choice.
  public final void onClick(DialogInterface dialoginterface, int i, boolean flag) {
    // Toggles that arrive after the arrays were released are ignored.
    if (choiceStates != null) {
      choiceStates[i] = flag;
    }
  }
}
