/*
 * Shows an account screen whose mode comes from the launching intent's "type" byte: bit 0x40 turns
 * result reporting off, and the low four bits choose the view type. onCreate loads the shared
 * message table into AccountSession and counts itself in AccountSession.retryCount. If
 * AccountLoader reports a logged-in state, an AccountPresenter drives the screen under a
 * translucent theme; otherwise initLayout builds the AccountView and the buttons. refreshButtons
 * labels the title and buttons by view type, and switchToView moves the view between types 1 and
 * 2. onDestroy releases the presenter and view, and it drops the shared messages once the last
 * counted instance is gone.
 */
package com.baidu.input_baidutv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.input.pub.AssetFiles;
import com.baidu.util.AccountLoader;
import com.baidu.util.AccountPresenter;
import com.baidu.util.account.AccountSession;
import com.baidu.util.account.AccountView;
import com.baidu.util.account.AccountViewCallback;

/**
 * 当前登陆界面的类
 */
public final class ImeAccountActivity extends Activity implements
		View.OnClickListener
{
	/**
	 * Low four bits of the type extra. A value of 0 finishes in onCreate, 1 and 3 build an
	 * AccountView, and any other value finishes in initLayout; 2 is normally reached through
	 * switchToView.
	 */
	private byte viewType;
	/**
	 * Set from bit 0x40 of the type extra. When true, no activity result is set and onCreate skips
	 * clearing the saved account.
	 */
	private boolean resultDisabled;
	/**
	 * True only after onCreate took the logged-in path; it gates every call on themeHelper.
	 */
	private boolean usesDialogTheme;

	private AccountViewCallback accountView;
	private AccountPresenter themeHelper;
	private Button returnButton;
	private Button loginRegisterButton;
	private TextView titleView;

	/**
	 * Takes text from fixed indexes of AccountSession.messages. Type 1 shows index 1 on the button
	 * and index 2 as the title, type 2 shows 0 and 3, and type 3 hides the button and uses title
	 * 3; other types leave them unchanged. The return button always reads index 43, so the table
	 * needs at least 44 entries.
	 */
	private void refreshButtons()
	{
		switch (this.viewType)
		{
		case 1:
			loginRegisterButton.setText(AccountSession.messages[1]);
			loginRegisterButton.setVisibility(View.VISIBLE);
			titleView.setText(AccountSession.messages[2]);
			break;
		case 2:
			loginRegisterButton.setText(AccountSession.messages[0]);
			loginRegisterButton.setVisibility(View.VISIBLE);
			titleView.setText(AccountSession.messages[3]);
			break;
		case 3:
			loginRegisterButton.setVisibility(View.GONE);
			titleView.setText(AccountSession.messages[3]);
			break;
		}
		returnButton.setText(AccountSession.messages[43]);
	}

	/**
	 * Runs only on the not-logged-in path. It inflates the layout, routes both buttons to onClick,
	 * and labels them through refreshButtons.
	 */
	private void initLayout()
	{
		setContentView(R.layout.pass_loginex);
		this.returnButton = ((Button) findViewById(R.id.bt_return));
		returnButton.setOnClickListener(this);
		this.loginRegisterButton = ((Button) findViewById(R.id.bt_login_register));
		loginRegisterButton.setOnClickListener(this);
		this.titleView = ((TextView) findViewById(R.id.login_title));
		LinearLayout layout = (LinearLayout) findViewById(R.id.whole);
		switch (this.viewType)
		{
		case 1:
		case 3:
			// Only types 1 and 3 build a view; any other type leaves accountView null and the
			// screen finishes.
			this.accountView = new AccountView(this, layout, this.viewType);
			break;
		}
		refreshButtons();

		if (this.accountView != null)
		{
			((ScrollView) findViewById(R.id.bottom))
					.addView((View) this.accountView);
		} else
		{
			finish();
		}
	}

	/**
	 * Returns true when the screen may close, which happens either with no AccountView or when
	 * AccountView.onBack agrees; a false result is recorded first unless results are disabled. A
	 * false return means the view handled Back itself.
	 */
	private boolean onBack()
	{
		if (accountView==null||accountView.onBack())
		{
			if(!this.resultDisabled){
				notifyResult(false);
			}
			return true;
		}
		return false;
	}

	/**
	 * The result goes under the "result" extra with RESULT_OK, so the caller always sees OK and
	 * must read the boolean. Nothing is set when results are disabled, and the activity is not
	 * finished here.
	 */
	public void notifyResult(boolean result)
	{
		if(!this.resultDisabled){
			Intent intent = new Intent();
			intent.putExtra("result", result);
			setResult(RESULT_OK, intent);
		}
		
	}

	@Override
	public final void onClick(View paramView)
	{
		// Return closes the screen only when onBack allows it. Login/register toggles between
		// types 1 and 2 and relabels; in type 3 it does nothing.
		switch (paramView.getId())
		{
		default:
			return;
		case R.id.bt_return:
			if (onBack())
			{
				finish();
			}
			return;
		case R.id.bt_login_register:
			if (this.viewType == 1)
			{
				switchToView((byte) 2, true, true);
			} else if (this.viewType == 2)
			{
				switchToView((byte) 1, true, true);
			}
			return;
		}
	}

	@Override
	protected final void onCreate(Bundle paramBundle)
	{
		super.onCreate(paramBundle);
		//IgnoreResultType:是否要登陆结果
		this.viewType = getIntent().getByteExtra("type", (byte) 0x0);
		// Example: a type byte of 0x41 sets resultDisabled and leaves view type 1, while 0x40
		// alone leaves 0 and the activity finishes.
		if((this.viewType&0x40)!=0){
			this.resultDisabled = true;
		}else this.resultDisabled = false;
		this.viewType = (byte) (this.viewType & 0xf);
		if (this.viewType == 0)
		{
			finish();
			return;
		}
		
		// Entering type 1 with results enabled clears the saved account by saving null fields.
		if ((!resultDisabled)&&1 == this.viewType)
		{
			AccountSession.saveAccount(null, null, null, null, true);
		}
		// The message table is shared by all instances and loaded once. retryCount counts live
		// instances so onDestroy knows when to release the table.
		if (AccountSession.messages == null)
		{
			AccountSession.messages = AssetFiles.readAssetStrings(this,
					"account");
		}
		AccountSession.retryCount++;
		requestWindowFeature(1);
		// No layout is built on this path: the presenter owns the screen, and usesDialogTheme
		// turns on its lifecycle calls.
		if (AccountLoader.isLoggedIn(this))
		{
			setTheme(android.R.style.Theme_Translucent);
			this.themeHelper = new AccountPresenter(this);
			this.usesDialogTheme = true;
			return;
		}
		initLayout();
	}

	@Override
	protected final void onDestroy()
	{
		super.onDestroy();
		if ((this.usesDialogTheme) && (this.themeHelper != null))
		{
			this.themeHelper.release();
			this.themeHelper = null;
		}
		if (accountView != null)
		{
			this.accountView.onDestory();
			this.accountView = null;
		}
		// viewType is nonzero only when onCreate got past its early finish and incremented
		// retryCount, so this decrement stays paired with that increment.
		if (this.viewType != 0)
		{
			AccountSession.retryCount--;
			if (AccountSession.retryCount == 0)
			{
				AccountSession.messages = null;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is consumed when onBack returns false, letting the AccountView step back inside
		// itself; otherwise the key goes to the default handling.
		if ((keyCode == 4) && (!onBack()))
		{
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		if ((this.usesDialogTheme) && (this.themeHelper != null))
		{
			this.themeHelper.onRestart();
		}
	}

	@Override
	protected final void onStop()
	{
		super.onStop();
		if ((this.usesDialogTheme) && (this.themeHelper != null))
		{
			this.themeHelper.onStop();
		}
	}

	/**
	 * Needs an existing AccountView, so it is usable only after initLayout built one. grow is
	 * passed to the view unchanged, and changeButtons decides whether the title and buttons are
	 * relabelled.
	 */
	public final void switchToView(byte viewType, boolean grow,
			boolean changeButtons)
	{
		this.viewType = viewType;
		this.accountView.switchToView(this.viewType, grow);
		if (changeButtons)
		{
			refreshButtons();
		}

	}

}
