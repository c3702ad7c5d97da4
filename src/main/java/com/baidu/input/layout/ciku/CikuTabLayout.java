/*
 * Builds the header bar for ImeCellManActivity: a 48 dp high row inflated from cell_title that
 * holds a back button, a title and three category tabs, each with an underline. A click on any of
 * these views calls the activity's initView with the view's tag. setTab switches between the
 * category row and the back-and-title view.
 */
package com.baidu.input.layout.ciku;

import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.input.pub.AppState;
import com.baidu.input_baidutv.ImeCellManActivity;
import com.baidu.input_baidutv.R;

public final class CikuTabLayout extends LinearLayout implements View.OnClickListener {
    public CikuTabLayout(ImeCellManActivity activity, AttributeSet attrs) {
        super(activity, attrs);
        this.activity = activity;
        LayoutInflater li = activity.getLayoutInflater();
        RelativeLayout layout = (RelativeLayout) li.inflate(R.layout.cell_title, null);
        backButton = (ImageView) layout.findViewById(R.id.back_button);
        // The back button shares tag 2 with the second tab, so both call initView(2, false).
        backButton.setTag(Integer.valueOf(2));
        backButton.setOnClickListener(this);
        titleView = (TextView) layout.findViewById(R.id.title);
        cateLayout = (LinearLayout) layout.findViewById(R.id.cate);
        View view = cateLayout.findViewById(R.id.cell_type1);
        View view2 = cateLayout.findViewById(R.id.cell_type2);
        View view3 = cateLayout.findViewById(R.id.cell_type3);
        view.setOnClickListener(this);
        view2.setOnClickListener(this);
        view3.setOnClickListener(this);

        view.setTag(Integer.valueOf(1));
        view2.setTag(Integer.valueOf(2));
        view3.setTag(Integer.valueOf(3));
        underlines = new View[3];
        underlines[0] = view.findViewById(R.id.underline);
        underlines[1] = view2.findViewById(R.id.underline);
        underlines[2] = view3.findViewById(R.id.underline);
        // All underlines start hidden until setTab picks one.
        underlines[0].setVisibility(View.INVISIBLE);
        underlines[1].setVisibility(View.INVISIBLE);
        underlines[2].setVisibility(View.INVISIBLE);
        addView(layout);
        // 48 dp is converted to pixels with the screen density; for example, density 2.0 gives 96
        // px.
        layout.setLayoutParams(new LinearLayout.LayoutParams(-1, (int) (48.0F * AppState.density)));
    }

    /**
     * Ids 1 to 3 show the category row and underline only that tab, so id 2 shows underlines[1].
     * Id 4 shows the back button and title instead and leaves the underlines as they were; other
     * ids are ignored.
     */
    public void setTab(int id) {
        if (id < 1 || id > 4) {
            return;
        }
        if (id == 4) {
            cateLayout.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.VISIBLE);
            return;
        }

        backButton.setVisibility(View.GONE);
        titleView.setVisibility(View.GONE);
        cateLayout.setVisibility(View.VISIBLE);

        underlines[0].setVisibility(View.INVISIBLE);
        underlines[1].setVisibility(View.INVISIBLE);
        underlines[2].setVisibility(View.INVISIBLE);

        underlines[id - 1].setVisibility(View.VISIBLE);
    }

    @Override
    public final void onClick(View view) {
        // Every view given this listener has an Integer tag set in the constructor, so the
        // unboxing has a value to read.
        int type = (Integer) view.getTag();
        activity.initView(type, false);
    }

    private TextView titleView;
    private LinearLayout cateLayout;
    private ImeCellManActivity activity;
    private ImageView backButton;
    View underlines[];
}
