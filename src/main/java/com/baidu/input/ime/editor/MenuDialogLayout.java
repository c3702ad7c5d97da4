/*
 * Provides the content of a settings dialog that init sets up for one of three types: 27 for
 * candidate text size, 25 for key sound level and 26 for vibration level. A single seek bar drives
 * all three. Moving it resizes the preview word for type 27, or plays a sample click or vibration
 * for types 25 and 26. Only the dialog's positive button saves. Type 27 stores its values in
 * AppState.settings, and types 25 and 26 store theirs in SharedPreferences and ImeSettings. Any
 * save is followed by resetSysState on the IME service.
 */
package com.baidu.input.ime.editor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.input.ime.ImeSettings;
import com.baidu.input_baidutv.R;

public final class MenuDialogLayout extends LinearLayout
  implements DialogInterface.OnClickListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener
{
  /**
   * Candidate text sizes in sp for seek bar positions 0 to 4; for example, position 2 gives 24.
   */
  public static final int[] sizeOptions = { 20, 22, 24, 26, 28 };
  private int dialogType;
  private TextView previewView;
  private TextView showWordView;
  private CheckBox defaultSizeBox;
  private SeekBar sizeSeekBar;
  private TextView smallLabel;
  private TextView bigLabel;

  public void init(byte dialogType)
  {
    this.dialogType = dialogType;
    String[] labels = getResources().getStringArray(R.array.MARKS);
    switch (this.dialogType) {
    case 27:
      showWordView.setVisibility(View.VISIBLE);
      defaultSizeBox.setVisibility(View.VISIBLE);
      boolean isDefault = com.baidu.input.pub.AppState.settings.isFlagSet(26);
      defaultSizeBox.setChecked(isDefault);
      sizeSeekBar.setEnabled(!isDefault);
      // The default size is settings short 28 divided by screen density; for example, 48 at
      // density 2.0 gives 24.
      candSize = ((isDefault) ? (int)(com.baidu.input.pub.AppState.settings.getShort(28) / com.baidu.input.pub.AppState.density) : sizeOptions[sizeSeekBar.getProgress()]);

      showWordView.setTextSize(candSize);
      // Stored seek position for the candidate size, 0 to 4 to match setMax(4). If it differs from
      // the current position, setProgress fires onProgressChanged, which recomputes candSize.
      int candPref = com.baidu.input.pub.AppState.settings.getByte(27);
      sizeSeekBar.setMax(4);
      sizeSeekBar.setProgress(candPref);
      smallLabel.setText(labels[8]);
      bigLabel.setText(labels[9]);
      break;
    case 25:
    case 26:
      previewView.setVisibility(View.GONE);
      showWordView.setVisibility(View.GONE);
      defaultSizeBox.setVisibility(View.GONE);
      // Sound and vibration levels from 0 to 9 are kept in the preferences file named after the
      // package plus "_preferences", under KEYWAV or VIBRATE.
      SharedPreferences pref = getContext().getSharedPreferences(getContext().getPackageName() + "_preferences", 0);

      int value = 0;
      if (pref != null) value = pref.getInt((this.dialogType == 26) ? "VIBRATE" : "KEYWAV", 0);
      sizeSeekBar.setMax(9);
      sizeSeekBar.setProgress(value);
      smallLabel.setText(labels[6]);
      bigLabel.setText(labels[7]);
    }
  }

  /**
   * Text size in sp most recently applied to the preview word. init, the checkbox and the seek bar
   * all recompute it.
   */
  private int candSize;

  public void onCheckedChanged(CompoundButton button, boolean checked)
  {
    // Checking the default box switches to the density-scaled stored size and locks the seek bar.
    // Unchecking returns to the size for the current seek position.
    candSize = ((checked) ? (int)(com.baidu.input.pub.AppState.settings.getShort(28) / com.baidu.input.pub.AppState.density) : sizeOptions[sizeSeekBar.getProgress()]);

    sizeSeekBar.setEnabled(!checked);
    showWordView.setTextSize(candSize);
  }

  public void onClick(DialogInterface dialog, int which)
  {
    // Only the positive button saves; any other button discards the changes.
    if (which == DialogInterface.BUTTON_POSITIVE) {
      switch (dialogType) {
      case 27:
        // Saves the default flag as 1 or 0 together with the seek position; the position is stored
        // even while the default is in use.
        com.baidu.input.pub.AppState.settings.setByte(26, (defaultSizeBox.isChecked()) ? 1 : 0);

        com.baidu.input.pub.AppState.settings.setByte(27, sizeSeekBar.getProgress());
        break;
      case 25:
      case 26:
        SharedPreferences pref = getContext().getSharedPreferences(getContext().getPackageName() + "_preferences", 0);

        if (pref != null) {
          String key = (dialogType == 26) ? "VIBRATE" : "KEYWAV";

          int value = sizeSeekBar.getProgress();
          SharedPreferences.Editor editor = pref.edit();
          editor.putInt(key, value);
          editor.commit();
          // The in-memory ImeSettings value is updated along with the stored preference, so both
          // hold the same level.
          if (dialogType == 25)
            ImeSettings.keyWav = (byte)value;
          else
            ImeSettings.vibrate = (byte)value; 
        }
        break;
      }
      if (com.baidu.input.pub.AppState.imeService != null) {
        com.baidu.input.pub.AppState.imeService.resetSysState();
      }
    }
  }

  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    switch (dialogType) {
    case 25:
      // Only user moves above 0 play a sample, so setProgress calls from init stay silent.
      if ((progress > 0) && (fromUser)) {
        AudioManager am = (AudioManager)getContext().getSystemService("audio");

        am.loadSoundEffects();

        // Sample volume rises by 0.05 per step, so position 9 plays at 0.45.
        am.playSoundEffect(5, progress * 0.05F);
      }

      break;
    case 26:
      if ((progress > 0) && (fromUser)) {
        Vibrator virbator = (Vibrator)getContext().getSystemService("vibrator");

        // The sample vibration lasts 10 ms per step, so position 9 gives a 90 ms pulse.
        virbator.vibrate(progress * 10);
      }

      break;
    case 27:
      candSize = ((defaultSizeBox.isChecked()) ? (int)(com.baidu.input.pub
        .AppState.settings.getShort(28) / com.baidu.input.pub.AppState.density) : sizeOptions[sizeSeekBar.getProgress()]);

      showWordView.setTextSize(candSize);
      break;
    }
  }

  public void onStartTrackingTouch(SeekBar seekBar)
  {
  }

  public void onStopTrackingTouch(SeekBar seekBar)
  {
  }

  public MenuDialogLayout(Context context) {
    super(context);
    View contentView = ((LayoutInflater)context.getSystemService("layout_inflater")).inflate(R.layout.gear_adjustment, null);

    previewView = ((TextView)contentView.findViewById(R.id.preview));
    showWordView = ((TextView)contentView.findViewById(R.id.show_word));
    defaultSizeBox = ((CheckBox)contentView.findViewById(R.id.default_size));
    sizeSeekBar = ((SeekBar)contentView.findViewById(R.id.candsize_seekbar));
    smallLabel = ((TextView)contentView.findViewById(R.id.small));
    bigLabel = ((TextView)contentView.findViewById(R.id.big));
    // Listeners are attached in the constructor, so the setProgress calls made later in init
    // already reach onProgressChanged.
    defaultSizeBox.setOnCheckedChangeListener(this);
    sizeSeekBar.setOnSeekBarChangeListener(this);
    setGravity(1);
    addView(contentView);
  }
}
