package com.baidu.input.pref;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.AttributeSet;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ImeLauncher;
import com.baidu.input_baidutv.ImeUserExperienceActivity;

/**
 * List type preference items.
 * </BR></BR>
 * It is capable for initializing and synchronizing summary text with its value;
 * It has a callback mechanism to listen the OK button event on the pop-up list
 * after every item being selected.
 * </BR></BR>
 * defaultValue：
 * Summary text used when no entry is selected.
 * </BR>
 * summaryEnabled：
 * Sign of recording and initializing this summary text
 * </BR>
 * selfActionEnabled：
 * User-defined callback, rewrites doSelf()
 * 
 */
public class CustListPref extends ListPreference implements
    Preference.OnPreferenceChangeListener {
  /**
   * Key of the only list whose value "2" is not stored immediately.
   */
  private final String cloudInputKey = "YUNSHURU";
  protected String defaultValue;
  protected boolean summaryEnabled = true;
  protected boolean selfActionEnabled = false;

  public CustListPref(Context context, AttributeSet attributeset) {
    super(context, attributeset);
    this.setOnPreferenceChangeListener(this);
  }

  /**
   * Updates summary text
   */
  final void updateSummary() {
    CharSequence charsequence = getEntry();
    if (charsequence == null || charsequence.length() == 0) {
      // When no entry matches the value, the persisted string is shown, with defaultValue as the
      // fallback.
      charsequence = getPersistedString(defaultValue);
    }
    setSummary(charsequence);
  }

  /**
   * Hook for subclasses, run after a value has been chosen.
   */
  protected void doSelf() {
  }

  /**
   * Callback mechanism, updates the summary and runs doSelf() after the OK
   * button.
   */
  protected final void onDialogClosed(boolean flag) {
    super.onDialogClosed(flag);
    // flag is true only for the positive button, and doSelf() also requires summaryEnabled.
    if (flag && summaryEnabled) {
      updateSummary();
      if (selfActionEnabled) {
        doSelf();
      }
    }
  }

  /**
   * Checks every item value from the pop-up list before its OK button being
   * pressed.
   */
  @SuppressWarnings("static-access")
@Override
public boolean onPreferenceChange(Preference preference, Object obj) {
		ListPreference listpreference = (ListPreference) preference;
		String s = (String) obj;
		// Value "2" of this key, with the feature enabled, opens another activity and leaves a
		// listener to apply the value later; every other case stores it at once.
		if (obj.equals("2") && getKey().equals(cloudInputKey)) {
			if (AppState.isKeyboardModeActive()) {
				ImeLauncher.launchActivity(getContext(),
						(byte) 37, "7");
				ImeUserExperienceActivity.listener = new CustListConfirmListener(
						this, listpreference, s);
			} else {
				listpreference.setValue(s);
			}
		} else {
			listpreference.setValue(s);
		}

	// Returning false stops ListPreference from persisting the value itself, so it is saved only
	// through the setValue calls above.
	return false;
  }

  /**
   * Initializes summary text.
   */
  @Override
  protected final void onSetInitialValue(boolean flag, Object obj) {
    super.onSetInitialValue(flag, obj);
    if (summaryEnabled) {
      updateSummary();
    }
  }
}
