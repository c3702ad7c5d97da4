/*
 * Title bar for the theme screens that switches between two modes: a back button with a title, or
 * two category tabs with underlines. Clicks are sent on to the hosting ImeThemeActivity, so the
 * view must be created with that activity as its context.
 */
package com.baidu.input.theme;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.input_baidutv.ImeThemeActivity;
import com.baidu.input_baidutv.R;

public class TabView extends LinearLayout implements View.OnClickListener {
	private Context mContext;
	private ImageView backButton;
	private TextView titleView;
	private LinearLayout categoryLayout;
	private View typeOneTab,typeTwoTab;
	private TextView typeOneName,typeTwoName;
	private View typeOneUnderline,typeTwoUnderline;
	public TabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		
		// The inflated layout becomes this view's only child, and every field is looked up from it
		// once here.
		RelativeLayout view = (RelativeLayout) ((Activity)context).getLayoutInflater().inflate(R.layout.thm_title, null);
		backButton = (ImageView) view.findViewById(R.id.theme_back_button);
		titleView = (TextView) view.findViewById(R.id.theme_title);
		categoryLayout = (LinearLayout) view.findViewById(R.id.theme_cate);
		typeOneTab = view.findViewById(R.id.theme_type1);
		typeTwoTab = view.findViewById(R.id.theme_type2);
		typeOneName = (TextView) view.findViewById(R.id.theme_type1_name);
		typeTwoName = (TextView) view.findViewById(R.id.theme_type2_name);
		typeOneUnderline = view.findViewById(R.id.theme_type1_underline);
		typeTwoUnderline = view.findViewById(R.id.theme_type2_underline);
		backButton.setOnClickListener(this);
		typeOneTab.setOnClickListener(this);
		typeTwoTab.setOnClickListener(this);
		addView(view);
	}
	@Override
	public void onClick(View v) {
		// The back button calls changeView(false); the first tab reports 1 and the second 2 to
		// handleTabClick, and other ids are ignored.
		int vid=v.getId();
		switch(vid) {
		case R.id.theme_back_button:
			 ((ImeThemeActivity) mContext).changeView(false);
			break;
		case R.id.theme_type1:
			((ImeThemeActivity)mContext).handleTabClick(1);
			break;
		case R.id.theme_type2:
			((ImeThemeActivity)mContext).handleTabClick(2);
			break;
		}
	}
	public void setTab(String title) {
		// Title mode hides the tab group and shows the back button and title.
		categoryLayout.setVisibility(View.GONE);
		backButton.setVisibility(View.VISIBLE);
		titleView.setVisibility(View.VISIBLE);
		titleView.setText(title);
	}
	public void setTab(String type1,String type2,int index) {
		backButton.setVisibility(View.GONE);
		titleView.setVisibility(View.GONE);
		categoryLayout.setVisibility(View.VISIBLE);
		typeOneName.setText(type1);
		typeTwoName.setText(type2);
		typeOneUnderline.setVisibility(View.INVISIBLE);
		typeTwoUnderline.setVisibility(View.INVISIBLE);
		// The underline index is reversed against the click numbers: index 2 underlines the first
		// tab and 1 the second, and any other value leaves both hidden.
		if(index ==2) {
			typeOneUnderline.setVisibility(View.VISIBLE);
		}
		if(index == 1) {
			typeTwoUnderline.setVisibility(View.VISIBLE);
		}
		
	}
	
}
