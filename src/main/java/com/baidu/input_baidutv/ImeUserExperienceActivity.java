/*
 * Activity that shows one of several screens, chosen by the byte extra "key": scrollable text with
 * a checkbox (1), a version and ID dialog (2), a key-hand mode chooser (3), a message dialog (4),
 * a confirm/cancel dialog (8) or a share view (9). Any other value finishes it at once. Texts come
 * from the asset string list "ue2" by index. Dialog screens keep their dialog in the shared
 * AppState.alertDialog, and screens 2–4 finish the activity on dismissal. Screen 8 reports to the
 * static listener, and the key-hand choice goes to shared preferences and ImeSettings.
 */
package com.baidu.input_baidutv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.input.layout.share.ShareView;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.AssetFiles;
import com.baidu.input.pub.SystemInfo;

public final class ImeUserExperienceActivity extends Activity implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener {
    /**
     * Static, so it is shared by all instances; onClick reads it only for screen 8 and skips the
     * call when it is null.
     */
    public static ModeListener listener;
    /**
     * Loaded in onCreate before any screen builder runs, read by fixed index (0–3 and 6–9 here),
     * and dropped in onDestroy.
     */
    private String[] labels;
    /**
     * Created only on screen 1; onDestroy saves flag 1839 only when this is non-null.
     */
    private CheckBox checkBox;
    /**
     * Comes from the "key" extra; a missing extra gives 0, which falls to the default case and
     * finishes.
     */
    byte type;
    /**
     * Index 0 is half_radio, 1 is full_radio and 2 is none_radio, matching the mode values that
     * setMode checks.
     */
    CheckBox[] modeBoxes;
    /**
     * Seeded in showKeyHandDialog; setMode overwrites it only when its self argument is true.
     */
    int keyHandMode;
    /**
     * Set only on screen 8 from the "from" extra; the default -1 is not among the values the
     * onClick switch lists.
     */
    private byte fromType = -1;

    /**
     * Builds screen 1: the asset "zh/ue" decoded as UTF-16LE above a checkbox, inside a ScrollView
     * so long text scrolls. A missing asset or a failed decode shows empty text instead.
     */
    private View createTextView() {
        String userExperienceString;
        byte[] userExperienceBytes = AssetFiles.readAssetBytes(this, "zh/ue");
        if (userExperienceBytes != null) {
            try {
                userExperienceString = new String(userExperienceBytes, "UTF-16LE");
            } catch (Exception e) {
                userExperienceString = "";
            }
        } else {
            userExperienceString = "";
        }
        setTitle(this.labels[0]);
        LinearLayout container = new LinearLayout(this);
        // 1 is LinearLayout.VERTICAL, so the text sits above the checkbox.
        container.setOrientation(1);
        TextView textView = new TextView(this);
        textView.setText(userExperienceString);
        this.checkBox = new CheckBox(this);
        this.checkBox.setText(this.labels[1]);
        // The box starts from flag 1839, and onDestroy writes it back to the same flag.
        this.checkBox.setChecked(AppState.settings.isFlagSet(1839));
        container.addView(textView);
        container.addView(this.checkBox);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(container);
        return scrollView;
    }

    /**
     * Screen 4: a message from labels[9] that back cannot cancel. Its close button has no
     * listener, so a click only dismisses, and the dismiss listener then finishes the activity.
     */
    private final void showMessageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(this.labels[9]);
        builder.setTitle(AppState.appTitle);
        builder.setNeutralButton(R.string.bt_close, null);
        builder.setCancelable(false);
        AppState.alertDialog = builder.create();
        AppState.alertDialog.setOnDismissListener(this);
        AppState.alertDialog.show();
    }

    /**
     * Screen 2: version name, engine core and cell versions, optional word counts, labels 2, 3, 6
     * and 7, and the ID from getUserCode. Dismissing it finishes the activity.
     */
    private final void showInfoDialog() {
        ScrollView scrollView = new ScrollView(this);
        scrollView.setVerticalScrollBarEnabled(false);
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(1);
        container.setPadding(AppState.padding, 0, AppState.padding, AppState.bottomPadding);
        StringBuffer buffer = new StringBuffer();
        TextView textView = new TextView(this);
        textView.setTextSize(AppState.fontSize);
        // Gravity 3 is LEFT; the later views use 17 (CENTER) and 5 (RIGHT), and text colour -1 is
        // opaque white.
        textView.setGravity(3);
        textView.setTextColor(-1);
        buffer.append('v');
        buffer.append(AppState.versionName);
        buffer.append('\n');
        buffer.append("IC:").append(AppState.imeEngine.PlGetCoreVersion()).append("-").append(AppState.imeEngine.PlCellGetSysVER());
        // The WT line reads indices 0–3, so it is added only when exactly four counts exist; a
        // null array or any other length skips it.
        if (AppState.wordCounts != null && AppState.wordCounts.length == 4) {
            buffer.append('\n');
            buffer.append("WT:").append(AppState.wordCounts[0]).append("M").append(AppState.wordCounts[1]).append("X").append(AppState.wordCounts[2]).append("P").append(AppState.wordCounts[3]);
        }
        buffer.append('\n');
        textView.setText(buffer.toString());
        container.addView(textView);
        TextView textViewTitle = new TextView(this);
        textViewTitle.setGravity(17);
        textViewTitle.setTextColor(-1);
        textViewTitle.setTextSize(AppState.fontSize + 3);
        textViewTitle.setText(this.labels[2]);
        container.addView(textViewTitle);
        TextView textViewTxt = new TextView(this);
        textViewTxt.setGravity(17);
        textViewTxt.setTextColor(-1);
        textViewTxt.setTextSize(AppState.fontSize);
        textViewTxt.setText(this.labels[3]);
        container.addView(textViewTxt);
        TextView tvId = new TextView(this);
        tvId.setGravity(17);
        tvId.setTextColor(-1);
        tvId.setTextSize(AppState.fontSize);
        // With a null or empty device parameter, getUserCode returns "" and the line shows only
        // "ID:".
        tvId.setText("ID:" + getUserCode());
        container.addView(tvId);
        TextView textViewNote1 = new TextView(this);
        textViewNote1.setGravity(5);
        textViewNote1.setTextColor(-1);
        textViewNote1.setTextSize(AppState.fontSize);
        textViewNote1.setText("\n" + this.labels[6] + "\n" + this.labels[7]);
        container.addView(textViewNote1);
        scrollView.addView(container);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setIcon(R.drawable.noti);
        builder.setView(scrollView);
        AppState.alertDialog = builder.create();
        AppState.alertDialog.setOnDismissListener(this);
        AppState.alertDialog.show();
    }

    /**
     * Takes the MD5 of the device ID written twice plus a fixed suffix and keeps its first 12
     * characters. md5String must therefore return at least 12 characters when not null. Example:
     * 'c' (99) minus '/' (47) gives '4', and 'C' (67) minus 15 also gives '4', so letter case does
     * not change the code; digits pass through unchanged.
     */
    private final String buildDeviceHash() {
        String deviceId = SystemInfo.getDeviceId(this);
        char[] id = SystemInfo.md5String(deviceId + deviceId + "_baiduinput2010");
        if (id != null) {
            StringBuilder buf = new StringBuilder();
            int i = 0;
            while (true) {
                if (i >= 12) {
                    break;
                }
                // Hex letters of the hash are shifted onto the digits 2-7
                if (id[i] < 'a' || id[i] > 'f') {
                    if (id[i] < 'A' || id[i] > 'F') {
                        buf.append(id[i]);
                    } else {
                        buf.append((char) (id[i] - 15));
                    }
                } else {
                    buf.append((char) (id[i] - '/'));
                }
                i++;
            }
            return buf.toString();
        } else {
            // This fallback keeps the code twelve characters long when hashing returns null.
            return "000000000000";
        }
    }

    /**
     * Builds the displayed ID: the 12 characters from buildDeviceHash, then deviceParams[0]
     * upper-cased with each character transformed and the order reversed. It returns "" without
     * the hash when that parameter is null or empty.
     */
    private final String getUserCode() {
        if (SystemInfo.deviceParams[0] == null) {
            return "";
        }
        String imei = SystemInfo.deviceParams[0].toUpperCase();
        if (imei.length() == 0) {
            return "";
        }
        char[] imeiArray = imei.toCharArray();
        StringBuilder buf = new StringBuilder();
        // Letters are rotated by 12, digits by 5, and the order is reversed
        for (char ch : imeiArray) {
            if (ch >= 'A' && ch <= 'Z') {
                // '\f' is 12, and values past 'Z' wrap: 'Z' (90) + 12 = 102, then 102 - '[' (91) +
                // 'A' (65) = 76, which is 'L'.
                ch = (char) (ch + '\f');
                if (ch >= '[') {
                    ch = (char) ((ch - '[') + 'A');
                }
            }
            // The range strictly between '/' and ':' is '0'..'9'. A rotated letter is always A–Z,
            // so no character is shifted twice. Example: '7' + 5 = '<', which wraps to '2'.
            if (ch > '/' && ch < ':') {
                ch = (char) (ch + 5);
                if (ch >= ':') {
                    ch = (char) ((ch - ':') + '0');
                }
            }
            // Inserting at index 0 reverses the order: input "A7" yields 'M' and then '2', giving
            // "2M".
            buf.insert(0, ch);
        }
        return buildDeviceHash() + buf.toString();
    }

    /**
     * Screen 8: a dialog that back cannot cancel, with confirm and cancel buttons routed to this
     * activity's onClick. It has no dismiss listener, so onClick itself finishes the activity.
     */
    private final void showFlowDialog() {
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(1);
        container.setPadding(AppState.padding, 0, AppState.padding, AppState.bottomPadding);
        // Gravity 1 is CENTER_HORIZONTAL; the message below fills the width (-1 MATCH_PARENT) and
        // wraps its height (-2 WRAP_CONTENT).
        container.setGravity(1);
        TextView message1 = new TextView(this);
        message1.setTextSize(AppState.fontSize);
        message1.setGravity(3);
        message1.setTextColor(-1);
        message1.setText(getString(R.string.flow_message));
        container.addView(message1, new ViewGroup.LayoutParams(-1, -2));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.flow_title);
        builder.setView(container);
        builder.setIcon(R.drawable.noti);
        builder.setPositiveButton(R.string.bt_confirm, this);
        builder.setNegativeButton(R.string.bt_cancel, this);
        builder.setCancelable(false);
        AppState.alertDialog = builder.create();
        AppState.alertDialog.show();
    }

    private View createShareView(Intent intent) {
        return new ShareView(this, intent);
    }

    /**
     * Checks exactly one box, so the three behave like radio buttons: 0 and 1 select the first
     * two, and any other value selects the third. modeBoxes must already exist. showKeyHandDialog
     * passes false because it has already stored the mode.
     */
    final void setMode(int mode, boolean self) {
        switch (mode) {
            case 0:
                this.modeBoxes[0].setChecked(true);
                this.modeBoxes[1].setChecked(false);
                this.modeBoxes[2].setChecked(false);
                break;
            case 1:
                this.modeBoxes[0].setChecked(false);
                this.modeBoxes[1].setChecked(true);
                this.modeBoxes[2].setChecked(false);
                break;
            default:
                this.modeBoxes[0].setChecked(false);
                this.modeBoxes[1].setChecked(false);
                this.modeBoxes[2].setChecked(true);
                break;
        }
        if (self) {
            this.keyHandMode = mode;
        }
    }

    /**
     * Screen 3: inflates keyhand_chooser, gives all three boxes one UserExperienceChoiceListener
     * and preselects a mode. Back cannot cancel the dialog, and dismissing it finishes the
     * activity.
     */
    private void showKeyHandDialog(boolean byNotify) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(this.labels[8]);
        LayoutInflater inflater = (LayoutInflater) getSystemService("layout_inflater");
        View dialogView = inflater.inflate(R.layout.keyhand_chooser, (ViewGroup) null);
        builder.setView(dialogView);
        this.modeBoxes = new CheckBox[3];
        this.modeBoxes[0] = (CheckBox) dialogView.findViewById(R.id.half_radio);
        this.modeBoxes[1] = (CheckBox) dialogView.findViewById(R.id.full_radio);
        this.modeBoxes[2] = (CheckBox) dialogView.findViewById(R.id.none_radio);
        UserExperienceChoiceListener checkListener = new UserExperienceChoiceListener(this);
        this.modeBoxes[0].setOnClickListener(checkListener);
        this.modeBoxes[1].setOnClickListener(checkListener);
        this.modeBoxes[2].setOnClickListener(checkListener);
        // When started from a notification (khtype 1), the saved value is ignored and mode 0 is
        // preselected.
        if (byNotify) {
            this.keyHandMode = 0;
        } else {
            // The same "<package>_preferences" store (mode 0, MODE_PRIVATE) that saveKeyHandMode
            // writes; 2 is used when nothing is saved yet.
            SharedPreferences pref = getSharedPreferences(getPackageName() + "_preferences", 0);
            this.keyHandMode = pref.getInt("KEYHANDMODE", 2);
        }
        setMode(this.keyHandMode, false);
        builder.setPositiveButton(R.string.bt_confirm, new UserExperienceConfirmListener(this));
        AppState.alertDialog = builder.create();
        AppState.alertDialog.setOnDismissListener(this);
        AppState.alertDialog.setCancelable(false);
        AppState.alertDialog.show();
    }

    /**
     * Stores the mode under "KEYHANDMODE" with a synchronous commit and copies it into
     * ImeSettings.keyHandMode as a byte, so both keep the same value. Nothing changes when the
     * preferences object is null.
     */
    final void saveKeyHandMode(int mode) {
        SharedPreferences pref = getSharedPreferences(getPackageName() + "_preferences", 0);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("KEYHANDMODE", mode);
            editor.commit();
            ImeSettings.keyHandMode = (byte) mode;
        }
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialog, int which) {
        if (this.type == 8) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                AppState.settings.setFlag(1802, true);
                switch (this.fromType) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                        if (listener != null) {
                            listener.onModeSelected(this.fromType);
                            break;
                        }
                        break;
                }
            } else if (which == DialogInterface.BUTTON_NEGATIVE && listener != null) {
                listener.onModeCanceled(this.fromType);
            }
            finish();
        }
    }

    @Override // android.app.Activity
    protected final void onCreate(Bundle savedInstanceState) {
        View content = null;
        SystemInfo.initRequestHeaders(this);
        this.type = getIntent().getByteExtra("key", (byte) 0);
        // setTheme has to run before super.onCreate and before any view exists for the theme to
        // take effect; API 11 and later get Theme_DeviceDefault.
        if (this.type == 1) {
            if (AppState.sdkVersion >= 11) {
                setTheme(android.R.style.Theme_DeviceDefault);
            } else {
                setTheme(android.R.style.Theme);
            }
        }
        super.onCreate(savedInstanceState);
        this.labels = AssetFiles.readAssetStrings(this, "ue2");
        switch (this.type) {
            case 1:
                content = createTextView();
                break;
            case 2:
                showInfoDialog();
                break;
            case 3:
                // Flag 1801 is cleared as soon as the key-hand screen opens, before the user makes
                // a choice.
                AppState.settings.setFlag(1801, false);
                // khtype 1 means the screen was started by a notification; a missing or different
                // value reads the saved mode.
                boolean start = getIntent().getByteExtra("khtype", (byte) 0) == 1;
                showKeyHandDialog(start);
                break;
            case 4:
                showMessageDialog();
                break;
            case 8:
                try {
                    // A null extra, or one that is not numeric or lies outside the byte range,
                    // makes parseByte throw, and the activity closes without showing anything.
                    this.fromType = Byte.parseByte(getIntent().getStringExtra("from"));
                } catch (Exception e) {
                    finish();
                    return;
                }
                showFlowDialog();
                break;
            case 9:
                content = createShareView(getIntent());
                break;
            default:
                finish();
                return;
        }
        // Only screens 1 and 9 produce a content view.
        if (content != null) {
            setContentView(content);
        }
    }

    @Override // android.app.Activity
    protected void onDestroy() {
        super.onDestroy();
        if (this.checkBox != null) {
            AppState.settings.setFlag(1839, this.checkBox.isChecked());
            AppState.settings.save(true);
        }
        if (AppState.alertDialog != null) {
            AppState.alertDialog.dismiss();
            AppState.alertDialog = null;
        }
        this.checkBox = null;
        this.modeBoxes = null;
        this.labels = null;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dlg) {
        finish();
    }

    @Override // android.app.Activity
    protected void onStop() {
        super.onStop();
        if (!isFinishing()) {
            finish();
        }
    }
}
