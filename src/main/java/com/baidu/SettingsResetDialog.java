/*
 * Shows a confirm/cancel dialog and, only when the positive button is pressed, restores the input
 * method's settings to defaults. resetPreferences resets AppState.settings and inputMode, writes a
 * fixed default value under every listed key in the package's default SharedPreferences file,
 * calls AccountSession.saveAccount, and then sets AppState.settingsReset. shouldFinish returns
 * true for every button, so the dialog always closes after any press.
 */
package com.baidu;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input_baidutv.R;
import com.baidu.util.account.AccountSession;

public final class SettingsResetDialog extends InstallDialogBase {

   public SettingsResetDialog(Context  ime) {
      super(ime);

      // The title and message come from entries 42 and 86 of ResourceCache.infos, so that array
      // must be filled before this dialog is built.
      showDialog(ResourceCache.infos[42], ResourceCache.infos[86],
         null, R.string.bt_confirm, 0, R.string.bt_cancel);
   }

   /**
    * Resets the in-memory settings and saves them first, then overwrites the stored preferences;
    * values are only written to disk when commit runs at the end.
    */
   private final void resetPreferences() {
      // The name is the package name plus "_preferences", the same file that PreferenceManager
      // uses for an app's default preferences.
      SharedPreferences prefs = context.getSharedPreferences(
         context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
      if (prefs != null) {
         AppState.settings.setDefaults();
         AppState.settings.setFlag(32, false);
         AppState.settings.save(true);
         AppState.inputMode = 2;

         // Each key is stored with one fixed type, for example VIBRATE as an int and YUNSHURU as a
         // string, and readers must use the matching getter because SharedPreferences throws
         // ClassCastException on a type mismatch.
         SharedPreferences.Editor editor = prefs.edit();
         editor.putBoolean("MOHU", false);
         editor.putBoolean("CORRECTED", false);
         editor.putBoolean("JUZI", true);
         editor.putBoolean("MIXENCH_SENTENCE", true);
         editor.putString("YUNSHURU", "1");
         editor.putString("GBK", "2");
         editor.putString("wordassco", "1");
         editor.putBoolean("emoji_on_input", false);
         editor.putBoolean("emoji_on_lx", false);
         editor.putBoolean("zicifreq", true);

         editor.putBoolean("BHCUT", true);
         editor.putBoolean("BIG5", false);
         editor.putBoolean("WBPY", true);
         editor.putBoolean("T9", true);
         editor.putBoolean("addspace", false);
         editor.putString("ENSORT", "0");
         editor.putBoolean("POPICON", true);

         editor.putString("SLIDINGSETTING", "1");
         editor.putBoolean("showpress", true);
         editor.putBoolean("showdragline", true);
         editor.putBoolean("showhint", true);
         editor.putBoolean("SOFTINPUT", true);

         editor.putInt("VIBRATE", 0);
         editor.putInt("KEYWAV", 0);
         editor.putBoolean("SPACE2LX", false);
         editor.putBoolean("KEYMASK", false);
         editor.putBoolean("FORCE9D", true);
         editor.putBoolean("EXVIEW", false);

         editor.putInt("HWspeed", 2);
         editor.putString("HWcolorIdx", "0");
         editor.putInt("HWbrush", 2);
         editor.putBoolean("HASDASH", false);
         editor.putBoolean("TRACEOPT1", true);
         editor.putBoolean("TRACEOPT2", false);
         editor.putInt("KEYHANDMODE", 2);
         editor.putBoolean("ARROWCTRL", false);
         editor.putInt("HWDashRange", 127);
         editor.putString("HWLIAN", "2");

         editor.putBoolean("CIKUAUTOIMPORT", true);
         editor.putBoolean("CIKUPCIMPORT", true);
         editor.putBoolean("AUTOUP", true);
         editor.putString("UPFREQ", "7");
         editor.putBoolean("PHRASE", true);

         editor.putString("CPIDX", "3");
         editor.putBoolean("shuangpin", false);
         editor.putBoolean("zishiying", false);
         editor.putString("cantonese_voice_input", "0");
         editor.putBoolean("HASHARD", true);
         editor.putInt("CANDSIZE", 2);
         editor.putString("BDT4", context.getString(R.string.label_def));
         editor.putBoolean("HARDINPUT", false);

         editor.putBoolean("is_mm_private", true);
         AccountSession.saveAccount(null, null, null, null, true);

         // AppState.settingsReset is set only after commit returns.
         editor.commit();
         AppState.settingsReset = true;
      }
   }

   @Override
   protected boolean shouldFinish(int b) {
      // Only the positive button resets; every button closes the dialog.
      if (b == DialogInterface.BUTTON_POSITIVE) {
         resetPreferences();
      }
      return true;
   }
}
