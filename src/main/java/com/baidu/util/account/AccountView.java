/*
 * Builds the account screen inside its host activity and switches between a tabbed login view, a
 * phone registration view and a password-reset view, each backed by a LoginForm that holds field
 * values and errors. onClick starts a network or captcha task only while loginState is 0, then
 * sets loginState to the stage waiting for that reply. Results come back through toUI, which
 * records errors on the form and posts a message code to the handler. Two forms, currentContent
 * and backupContent, are swapped on tab change so each tab keeps its own input. switchToView
 * resets state and clears child views before building the new layout, and onDestory releases
 * everything for good.
 */
package com.baidu.util.account;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.baidu.NetworkTask;
import com.baidu.TaskHost2;
import com.baidu.CaptchaTask;
import com.baidu.AccountLoginTask;
import com.baidu.input.pub.ImeLauncher;
import com.baidu.input_baidutv.ImeAccountActivity;
import com.baidu.input_baidutv.R;

/*
 * 用户登录和注册的界面
 */

public final class AccountView extends LinearLayout implements TextWatcher,
    View.OnClickListener, TaskHost2, TabSwitchListener, AccountViewCallback {
	//密码过滤器
	public InputFilter[] passwordFilters = new InputFilter[1];
	/**
	 * Set around programmatic changes to the password field, such as switching its input type, so
	 * afterTextChanged does not clear error hints for an edit the user did not make.
	 */
	public boolean suppressTextWatch;
	/**
	 * When true, edits in the verify-code field leave its error hint in place instead of clearing
	 * it.
	 */
	public boolean verifyCodeRequired;
	//默认处理器
	protected Handler handler = new AccountHandler(this);
	/** 记录当前登录所处的阶段 */
	/* 0:等待输入状态 1:等待验证码返回 2:等待登录结果 3:等待重置登录结果 4:等待重发短信结果 5:等待注册结果 */
	byte loginState;
	/** 手机注册界面重发短信等待时间 */
	byte resendCountdown;
	/** 控件自引用 */
	AccountView selfRef = this;
	/** 记录当前窗口类型，1-普通登录，3-忘记密码 */
	byte viewType;
	/**
	 * The constructor casts the context, so this view works only inside ImeAccountActivity;
	 * cleanup(true) nulls it.
	 */
	ImeAccountActivity hostActivity;
	/**
	 * 0 or 1: the constructor picks 0 for view type 1 and 1 for type 3, and showRegisterView
	 * forces 1; a successful login with tab 1 triggers the follow-up task 71 in toUI.
	 */
	private int tabIndex;
	/** 记录当前界面内容 */
	LoginForm currentContent;
	/**
	 * Form of the tab not on screen; switchTabContent swaps it with currentContent, and onBack
	 * restores it as the current form when contentRetained is set.
	 */
	LoginForm backupContent;
	/**
	 * Passed to every LoginForm call: 0 for the login and register layouts, 1 for the reset
	 * layout.
	 */
	byte contentIndex;
	/**
	 * When true, the next showRegisterView reuses the existing form instead of destroying it; that
	 * method clears the flag again, so it covers one rebuild only.
	 */
	boolean contentRetained;
	/**
	 * At most one request is live; cancelNetTask aborts and drops it before a new one is created.
	 */
	private NetworkTask netTask;
	private CaptchaTask captchaTask;

	/** 构造函数 */
	public AccountView(Context context, View parent, byte type) {
		super(context);
		hostActivity = (ImeAccountActivity) context;
		viewType = type;
		// Only types 1 and 3 are accepted; any other type finishes the activity and returns before
		// any layout is built, leaving this view empty.
		if (viewType == 1) {
			tabIndex = 0;
		} else if (viewType != 3) {
			hostActivity.finish();
			return;
		} else {
			tabIndex = 1;
		}
		// needUpdate is true, so switchToView discards any forms before building the first layout.
		switchToView(viewType, true);
	}

	/** 清理控件 */
	private void cleanup(boolean dirty) {
		// Timers and both tasks are stopped in both modes, so no late message or callback reaches
		// a view that is being rebuilt or torn down.
		cancelTimers();
		cancelNetTask();
		cancelCaptchaTask();
		// dirty marks final teardown: the handler and host references are dropped too, so toUI
		// replies arriving later post nothing.
		if (dirty) {
			passwordFilters = null;
			handler = null;
			if (currentContent != null) {
				currentContent.destroy();
				currentContent = null;
			}
			if (backupContent != null) {
				backupContent.destroy();
				backupContent = null;
			}
			hostActivity = null;
			selfRef = null;
		} else {
			// Rebuild path: hostActivity must still be set here; the soft keyboard is hidden and
			// all child views are removed before a new layout is added.
			InputMethodManager inputMgr = (InputMethodManager) hostActivity
			    .getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputMgr.isActive()) {
				inputMgr.hideSoftInputFromWindow(getApplicationWindowToken(),
				    0);
			}
			this.removeAllViews();
		}
	}

	/** 更新验证码的位图 */
	final void updateVerifyBitmap(boolean valid) {
		// The old image is always recycled and cleared first, so with valid false the form is left
		// with no captcha bitmap.
		if (currentContent.verifyBitmap != null) {
			if (!currentContent.verifyBitmap.isRecycled()) {
				currentContent.verifyBitmap.recycle();
			}
			currentContent.verifyBitmap = null;
		}
		if (valid) {
			Bitmap refreshed = captchaTask != null ? captchaTask.getBitmap() : null;
			if (refreshed != null) {
				// The form keeps its own mutable copy, so its image does not depend on
				// captchaTask, which cancelCaptchaTask clears and drops.
				currentContent.verifyBitmap = refreshed.copy(refreshed
				    .getConfig(), true);
			}
		}
	}

	/** 取消验证码读取任务 */
	private void cancelCaptchaTask() {
		if (captchaTask != null) {
			captchaTask.cancel(true);
			captchaTask.clear();
			// Nulling the field lets refreshCaptcha start a fresh task and makes
			// updateVerifyBitmap find no bitmap.
			captchaTask = null;
		}
	}

	/** 提交注册 */
	private void submitRegister() {
		// 未在请求的状态
		if (loginState != 0) {
			return;
		}
		// 验证用户输入
		if (!currentContent.validateInputs(this, contentIndex, 64)) {
			return;
		}
		// Any earlier request is aborted first; the reply to task 42 is handled in toUI case 42.
		cancelNetTask();
		netTask = new AccountLoginTask(this, (byte) 42,
		    currentContent.buildRequestBody(this,
		        (byte) 1, false));
		netTask.connect();
		// State 5 blocks further clicks until something resets loginState, and updateButtons turns
		// on the register-side progress indicator.
		loginState = 5;
		updateButtons();
	}

	/** 开始重发短信验证码 */
	final void startResend() {
		if (loginState != 0) {
			return;
		}
		cancelNetTask();
		// Task 41 is sent with body mode 2; onClick calls updateButtons right after this to show
		// progress for state 4.
		netTask = new AccountLoginTask(this, (byte) 41,
		    currentContent.buildRequestBody(this,
		        (byte) 2, true));
		netTask.connect();
		loginState = 4;
	}

	/** 刷新验证码 */
	final void refreshCaptcha() {
		if (loginState != 0) {
			return;
		}
		// The previous captcha task is cancelled even when no new one starts: with a null or empty
		// verifyCodeStr, loginState stays 0 and no image is requested.
		cancelCaptchaTask();
		if ((currentContent.verifyCodeStr == null)
		    || currentContent.verifyCodeStr.equals("")) {
			return;
		}
		// verifyCodeStr is the token that toUI stores from p[3] when a login or resend reply asks
		// for a captcha.
		captchaTask = new CaptchaTask(this, currentContent.verifyCodeStr);
		captchaTask.connect();
		loginState = 1;
	}

	/** 登录处理 */
	private void doLogin() {
		if (loginState != 0) {
			return;
		}
		cancelNetTask();
		/* 此处校验用户输入的值 */
		if (!currentContent.validateInputs(this, contentIndex, 0xB1)) {
			// On failed validation the loading indicator is hidden again and loginState stays 0,
			// so the user can retry.
			currentContent.hideLoading(this);
			return;
		}
		currentContent.showLoading(this);
		// View type 1 sends a login request (task 11, body mode 0, state 2); every other view type
		// sends task 44 with body mode 3 and waits in state 3.
		if (viewType == 1) {
			netTask = new AccountLoginTask(this, (byte) 11,
			    currentContent.buildRequestBody(this,
			        (byte) 0, true));
			loginState = 2;
		} else {
			netTask = new AccountLoginTask(this,
			    (byte) 44, currentContent
			        .buildRequestBody(this,
			        (byte) 3, true));
			loginState = 3;
		}
		netTask.connect();
		// Error hints are refreshed with code 0 once the request is out.
		currentContent.updateErrorHints(this, contentIndex, true,
		    0);
	}

	/** 如果正在发起网络请求，根据loginState禁用/启用按钮 */
	final void updateButtons() {
		// Maps loginState to two flags: 5 shows the register progress, 1, 4 and 6 show the
		// login-side progress, and states 0, 2 and 3 show neither.
		final boolean procReg = 5 == loginState;
		final boolean procLogin = 6 == loginState
		    || 1 == loginState
		    || 4 == loginState;
		currentContent.setProgressVisible(this, procReg, procLogin);
	}

	/** 更新“重发”按钮 */
	final void updateResendButton() {
		// Layouts without a resend button make this a no-op.
		Button bView = (Button) findViewById(R.id.bt_resend);
		if (bView == null) {
			return;
		}
		if (handler != null) {
			// Any pending 405 tick is removed first, so only one countdown message is ever queued.
			handler.removeMessages(405);
		}
		// For a countdown of 1 to 60 the first '$' in the message is replaced by the number; for
		// example 60 puts "60" in its place, disables the button and reposts message 405 after
		// 1000 ms for the handler.
		if ((resendCountdown > 0)
		    && (resendCountdown <= 60)) {
			final String infoResend = AccountSession.messages[11];
			int position = infoResend.indexOf('$');
			StringBuffer resendStr = new StringBuffer(infoResend);
			resendStr.deleteCharAt(position);
			resendStr.insert(position, resendCountdown);
			bView.setText(resendStr.toString());
			if (bView.isEnabled()) {
				bView.setEnabled(false);
			}
			if (handler != null) {
				handler.sendEmptyMessageDelayed(
				    405, 1000L);
			}
		} else {
			// Zero or any other value outside 1..60 re-enables the button with its normal label.
			if (!bView.isEnabled()) {
				bView.setEnabled(true);
			}
			bView.setText(AccountSession.messages[9]);
		}
	}

	/** 取消所有定时器 */
	private void cancelTimers() {
		if (handler != null) {
			// A null token removes every pending message and callback, including the 405 countdown
			// tick.
			handler.removeCallbacksAndMessages(null);
		}
	}

	/** 注册界面 */
	private void showRegisterView() {
		tabIndex = 1;
		LayoutInflater inflater = LayoutInflater.from(hostActivity);
		ViewGroup contentRoot = (ViewGroup) inflater.inflate(R.layout.pass_register_content1, null);
		ViewGroup commRoot = (ViewGroup) inflater.inflate(R.layout.pass_comm, null);
		ViewGroup mainEditorGroup = (ViewGroup) contentRoot.findViewById(R.id.ll_whole);//  注意注册界面和忘记密码界面的根节点不同
		// The shared pass_comm layout is inserted as the first child of ll_whole.
		mainEditorGroup.addView(commRoot, 0);
		addView(contentRoot, new LinearLayout.LayoutParams(
		    LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		//扩展视图部分
		contentIndex = 0;
		// The old form is destroyed unless contentRetained asked to keep it; the flag is then
		// cleared.
		if ((currentContent != null) && !contentRetained) {
			currentContent.destroy();
			currentContent = null;
		}
		contentRetained = false;
		if (currentContent == null) {
			currentContent = new LoginForm();
		}
		currentContent.setPhoneLogin(true); // 注册界面，始终手机登录
		currentContent.setupView(this, contentIndex, viewType, tabIndex, false);
	}

	/** 登录窗口界面，和登录相关 */
	private void showLoginView() {
		LinearLayout root = new LinearLayout(hostActivity, null);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(0, 0, 0, 0);
		LayoutInflater inflater = (LayoutInflater) hostActivity
		    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View content = inflater.inflate(
		    R.layout.pass_login_tabcontent, null);
		ViewGroup content2 = (ViewGroup) content;
		final View content3 = inflater.inflate(R.layout.pass_comm, null);
		// Here the shared pass_comm layout goes in at index 1 of the tab content, not at 0 as in
		// the register view.
		content2.addView((ViewGroup) content3, 1);
		TabView tabView = (TabView) content2.findViewById(R.id.tv_tab);
		// Passing this as listener makes taps on the other tab call switchTabContent.
		tabView.setTab(this, tabIndex, AccountSession.messages[20],
		    AccountSession.messages[21]);
		root.addView(content2);

		addView(root);

		//扩展视图部分
		contentIndex = 0;
		boolean fromScratch;
		// After a tab swap currentContent may be the other tab's saved form, or null on the first
		// visit to that tab; only then is a new form made, with phone login for tab 1, and
		// fromScratch tells setupView which case applies.
		if (currentContent == null) {
			currentContent = new LoginForm();
			if (tabIndex == 0) {
				currentContent.setPhoneLogin(false);
			} else {
				currentContent.setPhoneLogin(true);
			}
			fromScratch = true;
		} else {
			fromScratch = false;
		}
		currentContent.setupView(this, contentIndex, viewType, tabIndex,
		    fromScratch);
	}

	/** 忘记密码界面，和注册界面一样 */
	private void showResetView() {
		LayoutInflater inflater = LayoutInflater.from(hostActivity);
		ViewGroup contentRoot = (ViewGroup) inflater.inflate(R.layout.pass_register_content2, null);
		addView(contentRoot, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		//扩展视图部分
		if (currentContent != null) {
			currentContent.destroy();
			currentContent = null;
		}
		contentIndex = 1;
		currentContent = new LoginForm();
		currentContent.setPhoneLogin(true); // 注册界面，始终手机登录
		AccountSession.copyStateTo(currentContent);
		currentContent.setupView(this, contentIndex, viewType, tabIndex, false);
		// The 60-second resend countdown starts at once; updateResendButton shows 60 and queues
		// the first tick.
		resendCountdown = 60;
		updateResendButton();
	}

	/** 停止网络连接 */
	private void cancelNetTask() {
		if (netTask != null) {
			// The task is marked aborted and forgotten; toUI still checks currentContent and
			// handler before acting on a reply.
			netTask.setAborted(true);
			netTask = null;
		}
	}

	/* ---------------------------------------------------------- */
	/********************** 以下是接口实现 **********************/
	/** android.text.TextWatcher */
	@Override
	public final void afterTextChanged(Editable s) {
		if (suppressTextWatch) {
			return;
		}
		if (currentContent == null) {
			return;
		}
		// The edited field is found from the focused view, not from the Editable, so an edit with
		// nothing focused changes no hint.
		View focused = findFocus();
		if (null != focused) {
			int code = 0;
			switch (focused.getId()) {
			case R.id.et_user_name:
				// The user-name field keeps code -128 when that is the form's current error and
				// uses -16 otherwise; for example, typing in the password field sends -1.
				code = (currentContent.errorCode == -128)
				    ? -128
				    : -16;
				break;
			case R.id.et_password:
				code = -1;
				break;
			case R.id.et_verify_code:
				if (verifyCodeRequired) {
					return;
				}
				code = -32;
				break;
			default:
				// -256 marks an unknown field, and the check below skips the hint update for it.
				code = -256;
			}
			if (code != -256) {
				currentContent.updateErrorHints(this, contentIndex, true,
				    code);
			}
		}
	}

	/** android.text.TextWatcher */
	@Override
	public final void beforeTextChanged(CharSequence s, int start,
	    int count, int after) {
	}

	/** android.view.View.OnClickListener */
	@Override
	public void onClick(View v) {
		final int viewId = v.getId();
		if (currentContent == null) {
			return;// 没有可交互的内存对象
		}
		switch (viewId) {
		case R.id.bt_login:
			this.doLogin();
			break;
		case R.id.bt_refresh:
			this.refreshCaptcha();
			break;
		case R.id.bt_finish:
			this.submitRegister();
			break;
		case R.id.bt_resend:
			// Resend runs only when idle and when the inputs pass the same validation as login;
			// updateButtons then shows progress for state 4.
			if (loginState == 0
			    && currentContent.validateInputs(this, contentIndex, 0xB1)) {
				this.startResend();
				this.updateButtons();
			}
			break;
		case R.id.bt_hide:
			EditText mv = (EditText) this.findViewById(R.id.et_password);
			if (null != mv) {
				// The flag wraps the input-type change, which can fire the text watcher, so the
				// error hints are not cleared by it.
				suppressTextWatch = true;
				if (currentContent.passwordVisible) {
					currentContent.passwordVisible = false;
				} else {
					currentContent.passwordVisible = true;
				}
				if (currentContent.passwordVisible) {
					mv.setInputType(InputType.TYPE_CLASS_TEXT
					    | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					((Button) v).setText(
					    AccountSession.messages[18]);
				} else {
					mv.setInputType(InputType.TYPE_CLASS_TEXT
					    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					((Button) v).setText(
					    AccountSession.messages[19]);
				}
				suppressTextWatch = false;
			}
			break;
		case R.id.tv_forget_password:
			ImeLauncher.launchActivity(getContext(),
			    (byte) 30,
			    AccountSession.messages[56]);
			break;
		case R.id.tv_forget_password_web:
			ImeLauncher.launchActivity(getContext(),
			    (byte) 30,
			    AccountSession.messages[57]);
			break;
		default:
			break;
		}
	}

	/**
	 * Final teardown: after this the handler, forms and host reference are null and the view must
	 * not be rebuilt.
	 */
	@Override
	public final void onDestory() {
		//停止网络连接，终止验证码获取
		cleanup(true);
	}

	/** android.text.TextWatcher */
	@Override
	public final void onTextChanged(CharSequence s, int start, int before,
	    int count) {
	}

	/** com.baidu.TaskHost2 */
	@Override
	public void toUI(int taskType, String[] p) {
		if (null == currentContent) {
			return;
		}
		// Default message code; each case replaces it, while failures that only set a form error
		// still post 5.
		int redirect = 5;
		// A null or empty reply is always treated as a network error, whatever the task type.
		if ((p == null) || p.length == 0) {
			currentContent.setError(-256,
			    hostActivity.getString(R.string.network_err));
		} else {
			switch (taskType) {
			case 1:
				if ((p != null) && p[0].equals("true")) {
					redirect = 2;
				} else {
					redirect = 4;
				}
				break;
			case 41:
				// Success is matched case-insensitively and posts 204; a failure with a non-empty
				// p[3] stores it as the new captcha token and posts 3, otherwise p[1] and p[2]
				// give the error code and text.
				if (p[0].toLowerCase().equals("true")) {
					redirect = 204;
				} else if ((p.length >= 4)
				    && ((p[3] != null) && !p[3].equals(""))) {
					currentContent.verifyCodeStr = p[3];
					currentContent.setError(Integer.parseInt(p[1]), p[2]);
					redirect = 3;
				} else if (p.length > 2) {
					currentContent.setError(Integer.parseInt(p[1]), p[2]);
				} else {
					currentContent.setError(
						-256,
					    hostActivity.getString(R.string.network_err));
				}
				break;
			case 11://执行登录任务
				if ((p != null) && p[0].toLowerCase().equals("true")) {
					//更新缓存
					if (p.length >= 6) {
						// With tab 1 the entry is saved with false and task 71 is started; the
						// return skips posting, so the handler hears of the login only when the 71
						// reply posts 102.
						if (tabIndex == 1) {
							AccountSession.saveAccountEntry(p[1], p[2],
							    p[3], p[4], p[5],
							    false);
							netTask = new AccountLoginTask(this,
							    (byte) 71, currentContent
							        .buildRequestBody(
							        this,
							        (byte) 4,
							        true));
							netTask.connect();
							return;
						}
						// Tab 0 saves the entry with true and posts 102 at once; a success with
						// fewer than six fields posts 102 without saving.
						AccountSession.saveAccountEntry(p[1], p[2],
						    p[3], p[4], p[5], true);
					}
					redirect = 102;
				} else if ((p.length >= 4)
				    && ((p[3] != null) && !p[3].equals(""))) {
					currentContent.verifyCodeStr = p[3];
					currentContent.setError(Integer.parseInt(p[1]), p[2]);
					redirect = 3;
				} else {
					if (p.length > 2) {
						currentContent.setError(
						    Integer.parseInt(p[1]), p[2]);
					} else {
						currentContent.setError(
						    -256,
						    hostActivity.getString(R.string.network_err));
					}
				}
				break;
			case 44:
				// Only an exact lower-case "true" counts as success here, unlike cases 41 and 11.
				if ((p != null) && (p[0].equals("true"))) {
					redirect = 205;
				} else {
					if (p.length > 2) {
						currentContent.setError(
						    Integer.parseInt(p[1]), p[2]);
					} else {
						currentContent.setError(
						    -256,
						    hostActivity.getString(R.string.network_err));
					}
				}
				break;
			case 42: {
					// Registration success saves the entry when six fields came back and posts
					// 404; any failure uses code -256 with p[2] or a fallback message.
					if ((p != null) && p[0].equals("true")) {
						if (p.length >= 6) {
							AccountSession.saveAccountEntry(p[1],
							    p[2], p[3], p[4],
							    p[5], true);
						}
						redirect = 404;
					} else {
						if (p.length > 2) {
							currentContent.setError(
							    -256,
							    p[2]);
						} else {
							currentContent.setError(
							    -256,
							    AccountSession.messages[16]);
						}
					}
				}
				break;
			case 71:
				if ((p != null) 
				    && (p.length >= 4) 
				    && (p[0].equals("true"))) {
					// The cache key is the first non-empty of p[2], p[3], p[4]; for example
					// p[2]="" and p[3]="x" gives key "x", and the value is the trimmed password
					// text, or "" once selfRef is cleared.
					String cachekey = null, cacheval = null;
					if ((p[2] != null) && !p[2].equals("")) {
						cachekey = p[2];
					} else if ((p[3] != null) && !p[3].equals("")) {
						cachekey = p[3];
					} else if ((p.length >= 5) 
					    && (p[4] != null) && !p[4].equals("")) {
						cachekey = p[4];
					}
					if (cachekey != null) {
						cacheval = selfRef != null
						    ? ((EditText) selfRef.findViewById(R.id.et_password))
						    .getText().toString().trim() : "";
						AccountSession.saveCache(
						    cachekey, cacheval, true, p[3]);
					}
				}
				// 分享当前登录用户
				try {					
					String name = AccountSession
					    .readField((byte) 0);
					String token = AccountSession
					    .readField((byte) 1);
					if (name != null) {
						LoginShareListener.shareLogin(name, token);
					}
				} catch (Throwable t) {
				}
				// 102 is posted whether or not the 71 reply reported success.
				redirect = 102;
				break;
			default:			    
				break;
			}
		}
		// The handler check keeps replies that arrive after onDestory from posting anything.
		if ((redirect != 0) && (handler != null)) {
			handler.sendEmptyMessage(redirect);
		}
	}

	/* ==========================帐户设置注册时（1：登录 2：注册 3：忘记密码） 逻辑界面切换（返回）========================== */
	/** 界面类型切换 */
	@Override
	public final void switchToView(byte type, boolean needUpdate) {
		// Returning to state 0 makes the new view accept clicks again.
		loginState = 0;
		viewType = type;
		// needUpdate true discards both forms; tab switching and onBack pass false to keep them.
		if (needUpdate) {
			if (currentContent != null) {
				currentContent.destroy();
				currentContent = null;
			}
			if (backupContent != null) {
				backupContent.destroy();
				backupContent = null;
			}
		}
		cleanup(false);
		// Any type outside 1 to 3 leaves the view empty after cleanup.
		if (1 == viewType) {
			showLoginView();
		} else if (2 == viewType) {
			showRegisterView();
		} else if (3 == viewType) {
			showResetView();
		}
	}

	/* ==========================选择帐户切换========================== */
	@Override
	public final void switchTabContent(int newTab) {
		// Ignored for the tab already shown and outside the login view.
		if (newTab == tabIndex || viewType != 1) {
			return;
		}
		// Field values are read into the current form before the swap, so they reappear when the
		// user comes back to this tab.
		currentContent.readInputs(this, false);
		tabIndex = newTab;
		LoginForm temp = currentContent;
		currentContent = backupContent;
		backupContent = temp;
		// The host is asked to show the same view type with the forms kept; the swapped-in form is
		// now currentContent.
		hostActivity.switchToView(viewType, false, false);
	}

	/* ==========================后退对话框========================== */
	/** 作为接口实现，返回true表示可以继续back */
	@Override
	public final boolean onBack() {
		// Only the reset view can stop the back action; every other view returns true.
		if (viewType == 3) {
			AccountSession.updateExpiry(true);
			// With contentRetained the reset form is destroyed, the saved form is restored and the
			// host is sent to view type 2; the flag stays set, so showRegisterView then reuses
			// that restored form.
			if (contentRetained) {
				if (currentContent != null) {
					currentContent.destroy();
				}
				currentContent = backupContent;
				backupContent = null;
				hostActivity.switchToView((byte) 2, false, true);
				return false;
			}
		}
		return true;
	}
}
