/*
 * Horizontal settings row with an optional labeled checkbox and an optional StateSwitchView. The
 * switch is enabled only while the checkbox is checked, and its colours and backgrounds swap
 * between active and unused drawables to match. Each checkbox click updates the switch first and
 * then calls the ChangeNotifier. Owners read the row through isSelected and isSwitchOn.
 */
package com.baidu.input_baidutv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.baidu.input.pref.StateSwitchView;
import com.baidu.input.pub.AppState;

class SettingRowView extends LinearLayout implements View.OnClickListener {
    /**
     * Text and shadow colours for the enabled and disabled looks; init picks one pair from the
     * checked state.
     */
    private static final int DISABLED_SHADOW_COLOR = Color.parseColor("#343434");
    private static final int DISABLED_TEXT_COLOR = Color.parseColor("#5C5C5C");
    private static final int ENABLED_SHADOW_COLOR = Color.parseColor("#3F403D");
    private static final int ENABLED_TEXT_COLOR = Color.parseColor("#757575");
    private CheckBox checkBox;
    private boolean checked = false;
    private boolean defaultOff = false;
    private String label;
    private ChangeNotifier listener;
    private StateSwitchView switchView;
    private String[] states;

    /**
     * A null label skips the checkbox and null states skip the switch. checked sets both the box
     * and the switch's look, and defaultOff picks the switch's starting state.
     */
    public SettingRowView(Context context, ChangeNotifier listener, String label, String[] states, boolean checked, boolean defaultOff) {
        super(context);
        this.label = label;
        this.states = states;
        this.checked = checked;
        this.defaultOff = defaultOff;
        this.listener = listener;
        init();
    }

    private void init() {
        setBackgroundResource(android.R.drawable.list_selector_background);
        setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        setGravity(16);
        // The top padding is half the others, so padding 10 gives 10, 5, 10, 10; gravity 16 above
        // is CENTER_VERTICAL.
        setPadding(AppState.padding, AppState.padding >> 1, AppState.padding, AppState.padding);
        // 0 is HORIZONTAL, so the checkbox and the switch sit side by side.
        setOrientation(0);
        if (this.label != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            this.checkBox = new CheckBox(getContext());
            this.checkBox.setText(this.label);
            // Weight 1 lets the checkbox take all the width the fixed-size switch leaves over.
            params.weight = 1.0f;
            this.checkBox.setChecked(this.checked);
            this.checkBox.setOnClickListener(this);
            addView(this.checkBox, params);
        }
        if (this.states != null) {
            this.switchView = new StateSwitchView(getContext());
            this.switchView.setStates(this.states);
            // defaultOff true starts at state 0, which isSwitchOn reports as true; false starts at
            // state 1.
            this.switchView.setState(this.defaultOff ? 0 : 1);
            this.switchView.setEnabled(this.checked);
            this.switchView.setTextSize(15.0f * AppState.density, AppState.density * 15.0f);
            if (this.checked) {
                this.switchView.setTextColor(ENABLED_TEXT_COLOR, ENABLED_SHADOW_COLOR);
                this.switchView.setBackgroundResource(R.drawable.setting_9_26_unactive);
                this.switchView.setSwitchDrawable(getResources().getDrawable(R.drawable.setting_9_26_active), null);
            } else {
                this.switchView.setTextColor(DISABLED_TEXT_COLOR, DISABLED_SHADOW_COLOR);
                this.switchView.setBackgroundResource(R.drawable.setting_9_26_unactive_unused);
                this.switchView.setSwitchDrawable(getResources().getDrawable(R.drawable.setting_9_26_active_unused), null);
            }
            // 50 dp per state wide and 35 dp high; two states at density 1.5 give 150 by 52 pixels
            // after the int cast.
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams((int) ((this.states.length * 50) * AppState.density), (int) (35.0f * AppState.density));
            addView(this.switchView, params2);
        }
    }

    public boolean isSwitchOn() {
        // False when there is no switch, otherwise true only in state 0.
        return this.switchView != null && this.switchView.getState() == 0;
    }

    @Override // android.view.ViewGroup, android.view.View
    protected final void dispatchDraw(Canvas canvas) {
        // Drawn after the children, so the hairline along the top edge sits over them and
        // separates stacked rows.
        super.dispatchDraw(canvas);
        Paint shadow = new Paint();
        shadow.setColor(2139127936);
        canvas.drawLine(0.0f, 0.0f, getWidth(), 0.0f, shadow);
    }

    @Override // android.view.View
    public boolean isSelected() {
        // Reports the checkbox state as the selected state; a row without a label always reports
        // false.
        return this.checkBox != null ? this.checkBox.isChecked() : false;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        if (v instanceof CheckBox) {
            if (this.switchView != null) {
                // Repeats init's enabled or disabled styling for the new checked state so the
                // switch's look follows the box.
                this.switchView.setEnabled(((CheckBox) v).isChecked());
                if (((CheckBox) v).isChecked()) {
                    this.switchView.setTextColor(-9079435, -12632003);
                    this.switchView.setBackgroundResource(R.drawable.setting_9_26_unactive);
                    this.switchView.setSwitchDrawable(getResources().getDrawable(R.drawable.setting_9_26_active), null);
                } else {
                    this.switchView.setTextColor(-13355980, -10724260);
                    this.switchView.setBackgroundResource(R.drawable.setting_9_26_unactive_unused);
                    this.switchView.setSwitchDrawable(getResources().getDrawable(R.drawable.setting_9_26_active_unused), null);
                }
            }
            // Runs after the switch update, and also in rows with no switch; any row that has a
            // label needs a non-null listener.
            this.listener.inform();
        }
    }
}
