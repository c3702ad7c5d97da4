package com.baidu.input.pref;

import android.content.Context;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.os.Vibrator;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.input.pub.AppState;
import com.baidu.input_baidutv.ImeMainConfigActivity;
import com.baidu.input_baidutv.R;

/**
 * 预置一种样式的SeekBar，如果要使用其他样式，应修改此类定义。
 *
 */
public final class SeekBarPref extends Preference implements
      SeekBar.OnSeekBarChangeListener {
   /** 是否显示两端提示语 */
   private boolean showDefaultLabel = true;
   /** 同时设置左右两端的提示语 */
   private String label1, label2;
   /** default progress in this option item */
   private int defaultProgress;
   /** max index of progress marks on SeekBar */
   private int max;
   /** scale between mark index and save value. */
   private int scale;
   /** offset between mark index and save value. */
   private int offset;
      
   
   public SeekBarPref(Context context, AttributeSet attrs) {
      super(context, attrs);
      // 设置样式
      setLayoutResource(R.layout.adjbar);
   }

   /** 配置参数 */
   public final void setParam(int scaling, int offseting, int upper) {
      scale = scaling;
      offset = offseting;
      max = upper;
   }
   
   public final void setLabel(String s1, String s2) {
      label1 = s1;
      label2 = s2;
      showDefaultLabel = false;
   }
   
   /** Seek bar of MarkView and label will set to view here.*/
   @Override
   protected final void onBindView(View preView) {
      super.onBindView(preView);
      // The layout must be a group whose first child is a TextView and whose second child is a
      // LinearLayout holding a SeekBar and then a MarkView.
      TextView tv = (TextView) ((ViewGroup) preView).getChildAt(0);
      tv.setTextSize(ImeMainConfigActivity.prefTextSize);
      tv.setTextColor(ImeMainConfigActivity.prefTextColor);
      LinearLayout l = (LinearLayout) ((ViewGroup) preView).getChildAt(1);
      SeekBar sb = (SeekBar) l.getChildAt(0);
      sb.setMax(max);
      sb.setOnSeekBarChangeListener(this);
      // defaultProgress is filled by onGetDefaultValue only when the XML declares a default;
      // otherwise it is 0.
      int progress = getPersistedInt(defaultProgress);
      // Setting progress here may invoke onProgressChanged, which persists the value and raises
      // the change flags even without user input.
      sb.setProgress(progress);
      MarkView mark = (MarkView) l.getChildAt(1);
      mark.max = max;
      mark.scale = scale;
      mark.offset = offset;
      mark.leftText = label1;
      mark.rightText = label2;
      mark.showDefaultLabel = showDefaultLabel;
      preView.setPressed(true);
   }

   @Override
   protected final Object onGetDefaultValue(TypedArray a, int index) {
      defaultProgress = a.getInt(index, 0);
      return super.onGetDefaultValue(a, index);
   }

   /** Update default value, persist it, and make save flag be true. */
   @Override
   public final void onProgressChanged(SeekBar seekBar, int progress,
         boolean fromUser) {
      // Each change is persisted immediately, with no confirm step.
      persistInt(progress);
      AppState.configChanged = true;
      // 部分选项需要重置软键盘
      AppState.resetKeyboard = true;
      if (getKey().equals("CANDSIZE")) {
         // The flags are OR-ed so that several changed options can accumulate before the keyboard
         // is rebuilt.
         AppState.changeFlags |= 1;
      } else if (getKey().equals("SOFTH")) {
         AppState.changeFlags |= 4;
         if (fromUser) {
            // The keyboard reads its height level from here, as the height popup saves it, and
            // rebuilds its keys at the next input.
            AppState.settings.setByte(AppState.isPortrait ? 30 : 31, progress);
            AppState.reloadFlags |= 4;
         }
      } else if (getKey().equals("VIBRATE")) {
         if (fromUser && progress > 0) {
            Vibrator v = (Vibrator) getContext().getSystemService(
                  Context.VIBRATOR_SERVICE);
            // The vibration lasts progress times 10 ms, so progress 5 gives 50 ms; only user drags
            // give feedback.
            v.vibrate(progress * 10);
         }
      } else if (getKey().equals("KEYWAV")) {
         if (fromUser && progress > 0) {
            AudioManager am = (AudioManager) getContext().getSystemService(
                  Context.AUDIO_SERVICE);
            // 关键，确保声音效果加载
            am.loadSoundEffects();
            // 播放声音
            am.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, 0.05f * progress);
         }
      }      
   }

   @Override
   public final void onStartTrackingTouch(SeekBar seekBar) {
   }

   @Override
   public final void onStopTrackingTouch(SeekBar seekBar) {
   }

}
