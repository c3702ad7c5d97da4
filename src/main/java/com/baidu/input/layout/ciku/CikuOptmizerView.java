/*
 * Shows a scrolling vertical list of six ListItemLayout rows on a grey background and turns a
 * choice of row n into action n. update rebuilds every row from the install state and from strings
 * held by the hosting ImeCellManActivity. onClickPanel and onItemClick both pass their number to
 * handleAction, which starts the matching screen; two of the actions use launcher code 37 and
 * store a callback on ImeUserExperienceActivity.
 */
package com.baidu.input.layout.ciku;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ImeLauncher;
import com.baidu.input.pref.ListItemLayout;
import com.baidu.input.pref.PanelClickListener;
import com.baidu.input_baidutv.ImeCellManActivity;
import com.baidu.input_baidutv.ImeSubConfigActivity;
import com.baidu.input_baidutv.ImeUserExperienceActivity;
import com.baidu.input_baidutv.R;

public final class CikuOptmizerView extends ScrollView implements AdapterView.OnItemClickListener,
        PanelClickListener {
    public CikuOptmizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFEBEBED);
        // The context must be an ImeCellManActivity or this cast throws. Row titles come from
        // cikurStrings 18 to 22, and summaries from entries 23, 24, 25 and 27.
        cikurStrings = ((ImeCellManActivity) context).cikurStrings;
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        update();
        addView(container);
    }

    public final void update() {
        if (container != null) {
            // Cleared first so that repeated calls replace the rows instead of adding duplicates.
            container.removeAllViews();
            int id;
            String content;
            ListItemLayout it;
            // When biwordInstalled is set, row 0's summary gains the engine's version string from
            // PlGetGramVersion, and its title switches to a different resource.
            id = AppState.biwordInstalled ? R.string.ciku_biword_ver : R.string.ciku_biword_tell;
            content = getContext().getString(id);
            if (AppState.biwordInstalled) {
                content += AppState.imeEngine.PlGetGramVersion();
                id = R.string.ciku_del_biword;
            } else {
                id = R.string.ciku_install_biword;
            }
            it = new ListItemLayout(getContext(),
                    getContext().getString(id), content, 0, true);
            it.listener = this;
            container.addView(it);

            it = new ListItemLayout(getContext(),
                    cikurStrings[18], cikurStrings[23], 1, true);
            it.listener = this;
            container.addView(it);

            it = new ListItemLayout(getContext(),
                    cikurStrings[19], cikurStrings[24], 2, true);
            it.listener = this;
            container.addView(it);

            it = new ListItemLayout(getContext(),
                    cikurStrings[20], cikurStrings[25], 3, false);
            it.listener = this;
            container.addView(it);

            it = new ListItemLayout(getContext(),
                    cikurStrings[21], null, 4, false);
            it.listener = this;
            container.addView(it);

            it = new ListItemLayout(getContext(),
                    cikurStrings[22], cikurStrings[27], 5, false);
            it.listener = this;
            container.addView(it);
        }
    }

    @Override
    public void onItemClick(AdapterView parent,
            android.view.View view, int position, long id) {
        handleAction(position);
    }

    private void handleAction(int action) {
        // Set before the switch, so it is true even for an action number outside 0 to 5.
        ImeCellManActivity.childActivityOpen = true;
        switch (action) {
        case 0: {
            // When biwordInstalled is clear and keyboard mode is active, launcher code 37 opens
            // with argument 12 and an OptimizerIntentCallback is stored; in every other case an
            // update intent is started instead.
            if (!AppState.biwordInstalled && AppState.isKeyboardModeActive()) {
                ImeLauncher.launchActivity(getContext(), (byte) 37,
                        "12");
                ImeUserExperienceActivity.listener = new OptimizerIntentCallback(
                        this);
            } else {
                Intent iin = ImeLauncher.createUpdateIntent(getContext(), 2, -1, false);
                getContext().startActivity(iin);
            }
            break;
        }

        case 1: {
            ImeLauncher.launchActivity(getContext(), (byte) 15,
                    null);
            break;
        }

        case 2: {
            // Same pattern as action 0, but with argument 9 and an OptimizerActionCallback;
            // without keyboard mode, code 12 is launched directly.
            if (AppState.isKeyboardModeActive()) {
                ImeLauncher.launchActivity(getContext(),
                        (byte) 37, "9");
                ImeUserExperienceActivity.listener = new OptimizerActionCallback(
                        this);
            } else {
                ImeLauncher.launchActivity(getContext(), (byte) 12, null);
            }
            break;
        }

        case 3: {

            // Opens ImeSubConfigActivity with a byte settype of 11 and row 3's title.
            Intent iin = new Intent();
            iin.setClass(getContext(), ImeSubConfigActivity.class);
            iin.putExtra("settype", (byte) 11);
            iin.putExtra("title", cikurStrings[20]);
            getContext().startActivity(iin);
            break;
        }

        case 4: {
            // Actions 4 and 5 pass their row titles to launcher codes 31 and 32.
            ImeLauncher.launchActivity(getContext(),
                    (byte) 31, cikurStrings[21]);
            break;
        }

        case 5: {
            ImeLauncher.launchActivity(getContext(),
                    (byte) 32, cikurStrings[22]);
            break;
        }
        }
    }

    @Override
    public void onClickButton(int id) {
    }

    @Override
    public void onClickPanel(int id) {
        handleAction(id);
    }

    @Override
    public void onLongClick(int id) {
    }

    private LinearLayout container;
    private String cikurStrings[];
}
