/*
 * Shows a two-item checkbox dialog for the emoji options, backed by two booleans in the app's
 * default shared preferences file. handleClick reads the stored values into choiceStates and gives
 * that same array to the builder. The positive button writes whatever the array holds back under
 * the same keys. The cancel button has no listener, so it only closes the dialog.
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
 * Emoji switcher.
 * </BR></BR>
 * 
 */
final public class EmojiSwitchPref extends AbsCustPref implements
    DialogInterface.OnMultiChoiceClickListener {
  /**
   * Strings from the "mix" asset; only the first two are shown. The field is cleared after any
   * button press.
   */
  private String choiceLabels[];
  /**
   * Index 0 maps to "emoji_on_input" and index 1 to "emoji_on_lx"; both default to false.
   */
  private boolean choiceStates[];

  public EmojiSwitchPref(Context context, AttributeSet attributeset) {
    super(context, attributeset);
    // Allocated once and refilled on every click, so each dialog starts from the stored values.
    choiceStates = new boolean[2];
  }

  // Starts building the alert layout.
  protected final void handleClick() {
    // The asset must supply at least two strings for the labels below.
    choiceLabels = AssetFiles.readAssetStrings(getContext(), "mix");
    String s[] = new String[2];
    s[0] = choiceLabels[0];
    s[1] = choiceLabels[1];
    StringBuffer stringbuffer = new StringBuffer();
    // The file name is the package name plus "_preferences", e.g. package "a.b" gives
    // "a.b_preferences"; mode 0 is private.
    SharedPreferences sharedpreferences = context.getSharedPreferences((stringbuffer.append(
        context.getPackageName()).append("_preferences")).toString(), 0);
    choiceStates[0] = sharedpreferences.getBoolean("emoji_on_input", false);
    choiceStates[1] = sharedpreferences.getBoolean("emoji_on_lx", false);
    AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
    builder.setTitle(getTitle());
    builder.setMultiChoiceItems(s, choiceStates, this);
    builder.setPositiveButton(R.string.bt_confirm, this);
    builder.setNegativeButton(R.string.bt_cancel, null);
    // The dialog is kept in the shared AppState field before it is shown.
    AppState.alertDialog = builder.create();
    AppState.alertDialog.show();
  }

  // Stores each of the positive configs onto the SharedPreference store.
  public final void onClick(DialogInterface dialoginterface, int i) {
    // Only the confirm button saves; commit writes both keys synchronously.
    if (i == DialogInterface.BUTTON_POSITIVE) {
      StringBuffer stringbuffer = new StringBuffer();
      SharedPreferences sharedpreferences = context.getSharedPreferences(
          (stringbuffer.append(context.getPackageName()).append(
              "_preferences")).toString(), 0);
      if (sharedpreferences != null) {
        android.content.SharedPreferences.Editor editor = sharedpreferences
            .edit();
        editor.putBoolean("emoji_on_input", choiceStates[0]);
        editor.putBoolean("emoji_on_lx", choiceStates[1]);
        
        editor.commit();
      }
    }
    choiceLabels = null;
  }

  // Empty method.
  public final void onClick(DialogInterface dialoginterface, int i, boolean flag) {
  }
}
