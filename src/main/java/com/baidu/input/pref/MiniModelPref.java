package com.baidu.input.pref;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.baidu.input.pub.AppState;
import com.baidu.input_baidutv.R;

/**
 * Dialog preference for the mini keyboard: side (left, right or none) and a size snapped to one of
 * five levels, persisted only when the dialog is confirmed.
 */
public final class MiniModelPref extends DialogPreference implements
      CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

   /** Radio button for left miniKB */
   private RadioButton leftRadio;
   /** Radio button for right miniKB */
   private RadioButton rightRadio;
   /** Radio button for invisibal miniKB */
   private RadioButton closeRadio;
   /** SeekBar for adjusting size of miniKB */
   private SeekBar modeSeekBar;

   /**  <br>-1 for left miniKB, <br>1 for Right miniKB, <br>0 for No miniKB. */
   private int modeState;
   /** keep size of miniKB for next miniKB mode */
   private int savedMode;

   /** Direction of the last SeekBar progress change, 0 if unchanged. */
   private int progressDirection;
   /** current progress in SeekBar */
   private int progressIndex;
   /** threshold to make sure which step is adjusted */
   private int stepThreshold;
   /** array of size for miniKB */
   private int [] levelValues;
   /** number of miniKB sizes */
   private int levelCount;

   public MiniModelPref(Context context, AttributeSet attrs) {
      super(context, attrs);
      // set layout to dialog
      setDialogLayoutResource(R.layout.minimode);
   }

   /**
    * Convert <code>modeState</code> to toggle state of radio button. If
    * <code>modeState</code> equals to 0, make <code>closeRadio</code> be
    * toggled, otherwise check right or left radio button according to value (>
    * 0 for right, < 0 for left) of <code>modeState</code>.
    */
   private final void syncRadios() {      
      // Closing the mini keyboard disables the size bar; any other state enables it, and values
      // other than -1 count as right.
      if (modeState == 0) {
         modeSeekBar.setEnabled(false);
         closeRadio.setChecked(true);

      } else {
         modeSeekBar.setEnabled(true);
         if (modeState == -1) {
            leftRadio.setChecked(true);
         } else {
            rightRadio.setChecked(true);
         }
      }
   }

   /**
    * Load and check the miniKB settings.
    */
   private final void init() {
      // size array and step threshold are hard coded.
      levelCount = 5;
      // Levels are 63, 67, 71, 75, 79, so a valid stored size magnitude lies in 63..79.
      levelValues = new int[levelCount];
      for (int i = 0; i < levelCount; i++) {
         levelValues[i] = 63 + i * 4;
      }
      // The stored value packs side and size together: the sign is the side and the magnitude is
      // the size.
      savedMode = AppState.settings.getByte(68);
      // Out-of-range stored sizes fall back to 71, the middle level, keeping progressIndex inside
      // 0..16.
      if (Math.abs(savedMode) < 63 || Math.abs(savedMode) > 79) {
         savedMode = 71;       
      }      
      if (!AppState.settings.isFlagSet(70)) {
         modeState = 0;       
      } else {
         // A positive stored value means right, otherwise left; a stored 0 was already replaced by
         // 71 above, so it reads as right.
         modeState = (savedMode > 0) ? 1 : -1;
      }
      stepThreshold = 2;
   }


   @Override
   protected final void onBindDialogView(View view) {
      super.onBindDialogView(view);
      // instance of component in dialog
      leftRadio = (RadioButton) view.findViewById(R.id.rbt_left);
      leftRadio.setOnCheckedChangeListener(this);
      rightRadio = (RadioButton) view.findViewById(R.id.rbt_right);
      rightRadio.setOnCheckedChangeListener(this);
      closeRadio = (RadioButton) view.findViewById(R.id.rbt_close);
      closeRadio.setOnCheckedChangeListener(this);
      modeSeekBar = (SeekBar) view.findViewById(R.id.skb_mode);
      modeSeekBar.setOnSeekBarChangeListener(this);
      // init must run before progress and radios are set, because both read savedMode and
      // modeState.
      init();
      // reset key step
      modeSeekBar.setKeyProgressIncrement(stepThreshold + 1);
      // 16 = 79 - 63, the span between the smallest and largest level.
      modeSeekBar.setMax(16);
      // Example: a stored -71 gives progress 8.
      progressIndex = Math.abs(savedMode) - 63;
      modeSeekBar.setProgress(progressIndex);
      syncRadios();
   }

   /** 
    * Handle checked event. If a radio was checked, set modeState according
    * to it and enable or disable seek bar. 
    */
   @Override
   public final void onCheckedChanged(CompoundButton buttonView, boolean checked) {
      // Each radio also fires on uncheck; only the newly checked button changes the state.
      if (buttonView == null || !checked) {
         return;
      }
      if (buttonView == leftRadio) {
         modeState = -1;
         modeSeekBar.setEnabled(true);
      } else if (buttonView == rightRadio) {
         modeState = 1;
         modeSeekBar.setEnabled(true);
      } else if (buttonView == closeRadio) {
         modeState = 0;
         modeSeekBar.setEnabled(false);
      }
   }

   /**
    * Calculate <code>savedMode</code> according to size of miniKB and save the
    * value in settings. Mark that reinitialization is needed.
    */
   @Override
   protected final void onDialogClosed(boolean answer) {
      super.onDialogClosed(answer);
      // The views are bound only when the dialog was shown, so a null bar means there is nothing
      // to save.
      if (answer == false || modeSeekBar == null) {
         return;
      }
      if (modeState == 0) {
         AppState.settings.setFlag(70, false);
      } else {
         AppState.settings.setFlag(70, true);
         // Example: progress 8 with the left side gives (63 + 8) * -1 = -71.
         int mode = (63 + modeSeekBar.getProgress()) * modeState;
         // sign of mode indicates position of soft keyboard.
         AppState.settings.setByte(68, mode);
      }
      // These flags make the keyboard rebuild with the new size and side.
      AppState.resetKeyboard = true;
      AppState.changeFlags = 3;
      AppState.cachedLayout = null;      
   }

   @Override
   public final void onProgressChanged(SeekBar seekBar, int progress,
         boolean fromUser) {
      progressDirection = 0;
      // Any progress other than progressIndex + stepThreshold counts as a change and moves
      // progressIndex.
      if ((progress > (progressIndex + stepThreshold))
            || (progress < (progressIndex + stepThreshold))) {
         progressDirection = progress > (progressIndex + stepThreshold) ? 1 : -1;
         progressIndex = progress;
      }      
   }

   @Override
   public final void onStartTrackingTouch(SeekBar seekBar) {
   }

   /** Reset progress of SeekBar according to region in <code>levelValues</code>. */
   @Override
   public final void onStopTrackingTouch(SeekBar seekBar) {
      // Direction 0 means the last change left progressIndex untouched, so no snapping is done.
      if (progressDirection == 0) {
         return;
      }
      // Rounds to the nearest level, where a remainder of 2 or more rounds up. Example: progress 6
      // gives 1 + 1 = level 2, and the bar snaps to 8.
      int n = progressIndex / 4 + (progressIndex % 4 >= stepThreshold ? 1 : 0);
      n = n > 0 ? n : 0;
      // Clamped to the last level, since progress 16 would give n = 4 and progress 15 would give 4
      // as well.
      n = n >= (levelCount - 1) ? (levelCount - 1) : n;
      progressIndex = levelValues[n] - 63;
      seekBar.setProgress(progressIndex);
   }
}
