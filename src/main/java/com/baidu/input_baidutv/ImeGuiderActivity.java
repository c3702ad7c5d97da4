/*
 * Guides the user through turning on this input method: enable it, make it the default, pick
 * keyboards and finish. imeState is a bit mask (1 = enabled, 16 = default). It is recomputed from
 * InputMethodManager and secure settings each time the window gains focus, and that result sets
 * which buttons are enabled. refreshButtons and updateHints then derive the labels, colours, hints
 * and finish button from those enabled states. A settings observer is registered in onCreate and
 * removed in onDestroy. If the user leaves without acting while a step is still pending, onStop
 * posts a reminder notification and closes the guide.
 */
package com.baidu.input_baidutv;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.CandidateHandler2;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.AssetFiles;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input.pub.SystemInfo;

import java.util.List;

/**
  * IME安装选项activity
  * 主要功能：安装信息提示  启用键盘   设置默认键盘    设置键盘切换按键  启用代理
  */
final public class ImeGuiderActivity extends Activity implements
		View.OnClickListener
{
	/**
	 * A button's enabled state marks its step as still pending; refreshButtons, updateHints and
	 * onStop read isEnabled rather than imeState.
	 */
	Button enableButton, setDefaultButton;

	private View advancedView;
	private CheckBox advancedCheck;

	/**
	 * Set when the user taps a step, and reset on each focus gain after updateHints has used them.
	 * A hint shows only if the user tapped a step and it is still pending on return.
	 */
	private boolean setDefaultClicked;
	private boolean enableClicked;
	/**
	 * Set by every click branch and by configuration changes, so onStop neither posts the reminder
	 * nor finishes while the user is off in system settings.
	 */
	private boolean actionTaken;

	private Button finishButton;
	private ContentObserver settingsObserver;
	/**
	 * From the "guide" asset: 0/2 enable text when pending/done, 1/3 default text, 4 and 5 toast
	 * texts, 6 the notification text.
	 */
	private String[] labels;
	
	/**
	 * Starts from the "state" intent extra; onWindowFocusChanged replaces it with computeState().
	 */
	int imeState;
	
	final void refreshButtons()
	{
		if( enableButton.isEnabled())
		{
			enableButton.setTextColor(0xffffffff);
			enableButton.setText(labels[0]);
		}
		else
		{
			enableButton.setTextColor(0xffc0c0c0);
			enableButton.setText(labels[2]);
		}

		if(setDefaultButton.isEnabled())
		{
			setDefaultButton.setTextColor(0xffffffff);
			setDefaultButton.setText(labels[1]);
		}
		else if( (imeState & 16) != 0)
		{
			setDefaultButton.setTextColor(0xffc0c0c0);
			setDefaultButton.setText(labels[3]);
		}
		else
		{
			setDefaultButton.setTextColor(0xffc0c0c0);
			setDefaultButton.setText(labels[1]);
		}

		// The finish button becomes usable only when both steps are done.
		if(!enableButton.isEnabled() && !setDefaultButton.isEnabled())
		{
			finishButton.setTextColor(0xffffffff);
			finishButton.setEnabled(true);
			return;
		}
		else
		{
			finishButton.setTextColor(0xffc0c0c0);
			finishButton.setEnabled(false);
		}
	}
	
	/**
	 * Picks the finish button's top margin and the content padding from the height/width ratio.
	 * Example: 1080x1920 portrait gives 1.78, so the top margin is 24dp. 1920x1080 landscape gives
	 * 0.56, so there is no margin and no top padding.
	 */
	private final void adjustLayout()
	{
		final Display display = 
			((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		final DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);

		final int shD = 14;

		final float ratio = dm.heightPixels / (float)dm.widthPixels;

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			(int)(182.0f * dm.density),
			(int)(42.0f * dm.density));

		if( ratio >= 1.7)
			lp.setMargins(0, (int)(24.0f * dm.density), 0, 0);
		else if(ratio >= 1.6)
			lp.setMargins(0, (int)((float)shD * dm.density), 0, 0);
		else
			lp.setMargins(0, 0, 0, 0);

		finishButton.setLayoutParams(lp);
	
		final int shift = (int)((float)shD * dm.density);
		if (ratio < 1.6)
			findViewById(R.id.content_view).setPadding(shift, 0, shift, shift);
		else
			findViewById(R.id.content_view)
					.setPadding(shift, shift, shift, shift);		
	}

	/**
	 * Bit 1 is set when any enabled input method belongs to this class's Java package, and bit 16
	 * is added when isDefaultIme() holds. A null list yields 0 even if this IME is default.
	 */
	private final int computeState()
	{
		final int state;

		final List<InputMethodInfo> enabledInputM = ((InputMethodManager)getSystemService(
			Context.INPUT_METHOD_SERVICE)).getEnabledInputMethodList();
		
		if( enabledInputM != null)
		{
			final String myName = getClass().getPackage().getName();
			
			int temp = 0;
			for( short k = 0; k < enabledInputM.size(); ++k)
			{
				if( myName.equals(enabledInputM.get(k).getPackageName()))
				{
					temp = 1;
					break;
				}
			}
			
			// Bit 16 is checked even when bit 1 was not found; onWindowFocusChanged tests bit 1
			// first, so a value of 16 alone counts as not enabled.
			if( isDefaultIme()) temp |= 16;

			state = temp;
		}
		else
			state = 0;

		return state;
	}

	final boolean isDefaultIme()
	{
		final String temp = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.DEFAULT_INPUT_METHOD);
		// The stored default must equal exactly the short form "<package>/.ImeService"; any other
		// spelling of the same service does not match.
		return temp != null && temp.equals(getPackageName() + "/.ImeService");
	}

	private final void updateHints()
	{
		// The non-short-circuit & still gives the usual AND result, since both operands are plain
		// booleans.
		final int r1 = setDefaultClicked & setDefaultButton.isEnabled() ? View.VISIBLE : View.INVISIBLE;
		findViewById(R.id.hint2).setVisibility(r1); 

		final int r0 = enableClicked & enableButton.isEnabled() ? View.VISIBLE : View.INVISIBLE;
		findViewById(R.id.hint1).setVisibility(r0);  

		// The keyboard chooser link appears only after both steps are done.
		final int r2 = enableButton.isEnabled() || setDefaultButton.isEnabled() ? View.INVISIBLE : View.VISIBLE;
		findViewById(R.id.kmselect).setVisibility(r2);

		// The proxy refresh runs before networkType is read; when the checks fail, advancedView
		// keeps whatever visibility it already has.
		if( r2 == View.VISIBLE & !AppState.proxyOptionHidden)
		{
			SystemInfo.updateNetworkProxy(this);
			// The bigram dictionary option is shown on any network and pre-checked on WLAN (network type 3).
			if( AppState.networkType != 0)
			{
				advancedView.setVisibility(View.VISIBLE);
				if( AppState.networkType == 3)
					advancedCheck.setChecked(true);
			}
		}
	}
	
	@Override
	public final void onClick(View btn)
	{
		switch( btn.getId())
		{
		case R.id.ckadv:
			advancedCheck.setChecked(!advancedCheck.isChecked());
			break;
		case R.id.kmselect:
		{
			// Every branch sets actionTaken, so opening another screen from here does not trigger
			// onStop's reminder and finish.
			actionTaken = true;
			AppState.settings.incrementByteCapped(1914);
			Intent intent = new Intent();
			intent.setClass(this, ImeInputChooserActivity.class);
			// ImeInputChooserActivity uses "isLand" to choose the landscape or portrait setting
			// slots.
			if(AppState.isPortrait){
				intent.putExtra("title", getString(R.string.portinputtype));
				intent.putExtra("isLand", false);
			} else {
				intent.putExtra("title", getString(R.string.landinputtype));
				intent.putExtra("isLand", true);
			}
			startActivity(intent);
			break;
		}
			
		case R.id.enable:
			
			enableClicked = true;
			actionTaken = true;
	
			// If the settings screen cannot be started, the exception is swallowed and the toast
			// is skipped too.
			try
			{
				Intent goSet = new Intent();
				goSet.setAction("android.settings.INPUT_METHOD_SETTINGS");
				startActivity(goSet);
				Toast.makeText(this, labels[5], Toast.LENGTH_LONG).show();
			}
			catch(Exception e){}
			break;
		case R.id.setdefault:
			actionTaken = true;
			setDefaultClicked = true;
	
			try
			{
				((InputMethodManager)getSystemService(
					Context.INPUT_METHOD_SERVICE)).showInputMethodPicker();
			
				Toast.makeText(this, labels[4], Toast.LENGTH_LONG).show();
			}
			catch(Exception e){}
			break;
			
		case R.id.finishsetting:
			actionTaken = true;
			try
			{
				if(advancedCheck.isChecked())
					new CandidateHandler2(this, 5);
				
				// Opens the home screen, then finish() runs even if this throws.
				Intent intent = new Intent();
		        intent.setAction("android.intent.action.MAIN");
		        intent.addCategory("android.intent.category.HOME");
		        startActivity(intent);
			}
			catch(Exception e){}
			
			finish();
			break;
		}
	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig)
	{
		// Counted as an action so that a stop during the change does not close the guide.
		actionTaken = true;
		
		super.onConfigurationChanged(newConfig);
		SystemInfo.updateScreenMetrics(getResources());
		adjustLayout();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Closes at once when ResourceCache.dirs is null.
		if(ResourceCache.dirs == null)      //没有目录则退出
		{
			finish();
			return;
		}
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.guide);
		SystemInfo.updateScreenMetrics(this.getResources());

		setDefaultClicked = enableClicked = actionTaken = false;
		enableButton = (Button)findViewById(R.id.enable);
		setDefaultButton = (Button)findViewById(R.id.setdefault);
		finishButton = (Button)findViewById(R.id.finishsetting);

		adjustLayout();       //布局调整 

		enableButton.setOnClickListener(this);
		setDefaultButton.setOnClickListener(this);

		TextView btn = (TextView)findViewById(R.id.kmselect);
		btn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG );
		btn.setOnClickListener(this);
		
		finishButton.setOnClickListener(this);

		advancedView = findViewById(R.id.ckadv);
		advancedView.setOnClickListener(this);
		advancedCheck = (CheckBox)findViewById(R.id.ckcheck);

		settingsObserver = new GuiderSettingsObserver(this,
				new Handler());

		// Observes all of Settings.Secure including descendants; onDestroy unregisters it.
		getContentResolver().registerContentObserver(Settings.Secure.CONTENT_URI, true,
			settingsObserver);  
		
		imeState = getIntent().getIntExtra("state", 0);
		// Only 0 and 1 disable a button here; any other value, such as 17, leaves both enabled
		// until the first focus gain recomputes the state.
		switch(imeState)
		{
		case 0: //没有设置
			setDefaultButton.setEnabled(false);
			break;
		
		case 1:   //已启用
			enableButton.setEnabled(false);
			break;
		}
		
		// Loaded after the buttons are wired; refreshButtons first runs on focus gain, after
		// onCreate, when labels is already set.
		labels = AssetFiles.readAssetStrings(this, "guide");     //读取语言包
			
		AppState.settings.incrementByteCapped(1716);
	}

	@Override
	public final void onDestroy()
	{
		super.onDestroy();

		if( settingsObserver != null)
			getContentResolver().unregisterContentObserver(settingsObserver);

		labels = null;
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is reported as handled and not passed on, so it does not close the guide.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	protected final void onStop()
	{
		super.onStop();

		// Show notification if the user left the activity without
		// enabling and setting the default.
		//
		if(!isFinishing())
		{
			// Without an action the guide always finishes on stop; the reminder is posted only
			// while a step is still pending.
			if( !actionTaken)
			{
				if (enableButton.isEnabled() || setDefaultButton.isEnabled())
				{
					Intent intent = new Intent(this, ImeMainConfigActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					// Request code 48424 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
					// refreshes its extras.
					final PendingIntent pendingIntent = PendingIntent.getActivity(
						this, 48424, intent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

					final NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
					Notification.Builder builder = new Notification.Builder(this);
					// Notification channels are required from Android O, so the builder is
					// recreated with the "guide" channel id.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					{
						nm.createNotificationChannel(new NotificationChannel("guide",
							getApplicationInfo().loadLabel(getPackageManager()),
							NotificationManager.IMPORTANCE_DEFAULT));
						builder = new Notification.Builder(this, "guide");
					}
					Notification notify = builder.setSmallIcon(R.drawable.noti)
						.setTicker(labels[6]).setWhen(System.currentTimeMillis())
						.setContentTitle(AppState.appTitle).setContentText(labels[6])
						.setContentIntent(pendingIntent).build();
					// Plain assignment leaves FLAG_AUTO_CANCEL as the only flag set.
					notify.flags = Notification.FLAG_AUTO_CANCEL;

					// The fixed id 48424 makes repeated stops replace one notification instead of
					// stacking new ones.
					nm.notify(48424, notify);
				}

				finish();
			}
		}
	}

	@Override
	public final void onWindowFocusChanged(boolean hasWindowFocus)
	{
		super.onWindowFocusChanged(hasWindowFocus);
		if(hasWindowFocus)
		{
			imeState = computeState();

			// Three cases: not enabled means only enable is pending; enabled but not default means
			// only set-default is pending; otherwise both are done.
			if( (imeState & 1) == 0)
			{
				enableButton.setEnabled(true);
				setDefaultButton.setEnabled(false);
			}
			else
			if( (imeState & 16) == 0)
			{
				enableButton.setEnabled(false);
				setDefaultButton.setEnabled(true);
			}
			else
			{
				enableButton.setEnabled(false);
				setDefaultButton.setEnabled(false);
			}

			// updateHints must run before the flags are reset below, since it reads the clicks
			// made before leaving.
			updateHints();
			refreshButtons();
			
			// Reset the click flags
			setDefaultClicked = enableClicked = actionTaken = false;
		}
	}
}
