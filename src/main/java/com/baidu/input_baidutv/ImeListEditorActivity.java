/*
 * Shows the list editor layout, titled only in portrait at density above 0.75, and closes on any
 * configuration change.
 */
package com.baidu.input_baidutv;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;

import com.baidu.input.pub.AppState;

/**
  * 列表编辑界面
  */
public class ImeListEditorActivity extends Activity
{
	@Override
	public final void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		finish();  
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Landscape or low-density screens drop the title bar to save room.
		if(!AppState.isPortrait || AppState.density <= 0.75f)
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		else
			setTitle(R.string.editlist);
		
		setContentView(R.layout.listeditor);
	}
}
