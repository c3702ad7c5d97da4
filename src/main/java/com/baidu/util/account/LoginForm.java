/*
 * Holds one login form's state (credentials, captcha id and image, and the last error) and moves
 * it between the input views and request bodies. setupView fills the fields from this state or
 * from the cached account. readInputs, readUserName and readPassword pull the values back, and
 * buildRequestBody turns them into a form body for the chosen request type. Server and validation
 * errors pass through setError, which folds them into negative field codes; updateErrorHints uses
 * those codes to highlight boxes and show the text inline or as a Toast. The credentials also feed
 * AccountSession's cache and session.
 */
package com.baidu.util.account;

import android.graphics.Bitmap;
import android.text.Html;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.input.pub.AppState;
import com.baidu.input_baidutv.R;

import java.net.URLEncoder;

/**
 * 登录表单。
 */
public class LoginForm {
	/** 接口返回状态码 */
	public int errorCode;

	/** 接口返回提示信息 */
	public String errorInfo;
	/** 登录类型 */
	public byte loginType;
	/** 用户名 */
	public String userName;
	/** 密码  */
	public String password;
	/** 验证码 */
	public String verifyCode;
	/** 验证码请求ID */
	public String verifyCodeStr;
	/** 密码明密文切换标识 */
	public boolean passwordVisible;
	/** 切换登录标识 */
	public boolean phoneLogin;

	/** 验证码图片 */
	public Bitmap verifyBitmap;

	/**
	 * 设置项。
	 * 
	 * @param val
	 * 是否为手机登录
	 */
	public void setPhoneLogin(boolean val) {
		// This flag changes the error text mapping, the user name validation code, and which
		// cached entry loadSavedAccount accepts.
		phoneLogin = val;
	}

	/**
	 * 获取错误提示信息。
	 *
	 * @param errCode
	 * 错误代码
	 * @return 提示语
	 */
	private String getErrorMessage(int errCode) {
		// Maps a server code to an index in AccountSession.messages for the current loginType. The
		// value -1 means no mapping, so the method returns null and setError falls back to the
		// server's text. Example: loginType 1 with code 1 and phoneLogin gives index 38.
		int indMsg = -1;
		if (1 == loginType) {
			switch (errCode) {
			case 120013:
				indMsg = 30;
				break;

			case 6:
				indMsg = 32;
				break;

			case 257:
				indMsg = 31;
				break;
			case 1:
				indMsg = phoneLogin ? 38 : 25;
				break;
			case 2:
				indMsg = phoneLogin ? 42 : 26;
				break;
			case 16:
				indMsg = 27;
				break;
			case 4:
				indMsg = 29;
				break;
			case 110024:
				indMsg = 28;
				break;
			default:
				break;
			}
		} else if (2 == loginType) {
			switch (errCode) {
			case 110002:
				indMsg = 33;
				break;
			case 110003:
				indMsg = 34;
				break;
			case 130007:
				indMsg = 35;
				break;
			case 110012:
				indMsg = 36;
				break;
			case 110013:
				indMsg = 30;
				break;
			case 130019:
				indMsg = 38;
				break;
			case 130020:
				indMsg = 37;
				break;
			default:
				break;
			}
		} else if (3 == loginType) {
			switch (errCode) {
			case 110031:
				indMsg = 39;
				break;
			case 130017:
				indMsg = 40;
				break;
			case 130016:
				indMsg = 41;
				break;
			default:
				break;
			}
		}
		return ((indMsg >= 0) ? AccountSession.messages[indMsg] : null);
	}

	private static String escapeJson(String s) {
		// Backslashes are doubled first, so the backslashes added before quotes are not doubled
		// again. a"b becomes a\"b, and a\b becomes a\\b.
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * 封装手机号登录接口需要的参数。
	 * 
	 * @param p
	 * 根视图
	 * @return 登录参数
	 */
	private final String buildPhoneLoginJson(ViewGroup p) {
		EditText textView = (EditText) p.findViewById(R.id.et_user_name);
		String userName = (textView != null) ? textView.getText().toString()
				.trim() : "";
		textView = (EditText) p.findViewById(R.id.et_password);
		String password = (textView != null) ? textView.getText().toString()
				.trim() : "";
		String str = "{\"phonenum\":\"" + escapeJson(userName);
		str += "\",\"password\":\"";
		str += escapeJson(password);
		str += "\"}";
		// The body is encrypted only when config is present, otherwise it stays plain JSON. Values
		// have quotes and backslashes escaped before they are inserted.
		if (AppState.settings != null && str != null && !str.equals("")) {
			try {
				// The result is Base64 text that is then URL-encoded to fit in a form value. Any
				// exception yields null, and buildRequestBody then leaves out the fields
				// parameter.
				str = AppState.cipher.encryptAesB64String(str, "UTF-8");
				if (str != null)
					str = URLEncoder.encode(str);
			} catch (Exception e) {
				str = null;
			}
		}
		return str;
	}

	/**
	 * 读取密码。
	 *
	 * @param p 根视图
	 * @return 密码
	 */
	public final String readPassword(ViewGroup p) {
		EditText editView = (EditText) p.findViewById(R.id.et_password);
		// Without a password field, the stored value is returned unchanged.
		if (editView == null) {
			return password;
		}

		// The form's password is overwritten, so afterwards it holds the encrypted, URL-encoded
		// value. It is null if encryption threw. An empty field stays empty and is not encrypted.
		password = editView.getText().toString().trim();
		if (password != null && !password.equals("")) {
			try {
				password = AppState.cipher.encryptAesB64String(password, "UTF-8");
				if (password != null)
					password = URLEncoder.encode(password);
			} catch (Exception e) {
				password = null;
			}
		}

		return password;
	}

	/**
	 * 更新错误信息。
	 * 
	 * @param p 根视图
	 * @param loginType 提示方式，0 在页面中显示，否则以Toast提示
	 * @param filtered 是否先清除已有错误
	 * @param errCode 错误代码
	 */
	public void updateErrorHints(ViewGroup p, byte loginType, boolean filtered, int errCode) {

	    // The error is cleared only when filtered is true and errCode is 0, equals the current
	    // code, or the current code is not negative. A negative field code therefore survives a
	    // filtered call with a different nonzero code.
	    if (filtered && (0 == errCode || errorCode == errCode || errorCode >= 0)) {
	        errorCode = 0;
	        errorInfo = null;
	    }

		ViewGroup container = (ViewGroup) p.findViewById(R.id.rl_user_name);

		if (container != null && container.isShown()) {
            // Codes -16 and -128 mark the user name box, -1 marks the password box and -32 marks
            // the captcha box. Hidden boxes are left untouched.
            if (-16 == errorCode || -128 == errorCode) {
                container.setBackgroundResource(R.drawable.pass_input_username_wrong);
            } else {
			    container.setBackgroundResource(R.drawable.pass_input_username);
            }
		}
		container = (ViewGroup) p.findViewById(R.id.rl_password);
		if (container != null && container.isShown()) {
			if (-1 == errorCode)
				container.setBackgroundResource(R.drawable.pass_input_pwdwrong);
			else
				container.setBackgroundResource(R.drawable.pass_input_pwd);
		}
		container = (ViewGroup) p.findViewById(R.id.ll_check);
		if (container != null && container.isShown()) {
			if (-32 == errorCode)
				container.setBackgroundResource(R.drawable.pass_input_checkwrong);
			else
				container.setBackgroundResource(R.drawable.pass_input_check);
		}
		// Mode 0 shows the text inline and keeps it. Any other mode shows a Toast once and then
		// clears both the code and the text.
		if (loginType == 0) {
			container = (ViewGroup) p.findViewById(R.id.rl_error);
			if (container != null) {
				if (errorInfo != null) {
					container.setVisibility(View.VISIBLE);
					TextView textView = (TextView) p
							.findViewById(R.id.tv_error_info);
					textView.setText(errorInfo);
				} else
					container.setVisibility(View.GONE);
			}
		} else if (errorInfo != null && !errorInfo.equals("")) {
			Toast.makeText(p.getContext(), errorInfo, Toast.LENGTH_SHORT)
					.show();
			errorCode = 0;
			errorInfo = null;
		}
	}

	/**
	 * 读取登录页面元素属性值。
	 * 
	 * @param p
	 * 根视图
	 * @param updateCache
	 * 是否更新本地缓存
	 */
	public void readInputs(ViewGroup p, boolean updateCache) {
		EditText user = (EditText) p.findViewById(R.id.et_user_name);
		EditText pass = (EditText) p.findViewById(R.id.et_password);
		// Both fields must exist, or nothing is read and the cache is left alone. The plain
		// trimmed values replace userName and password, and the cache is saved with an empty phone
		// number.
		if (user != null && pass != null) {
			userName = user.getText().toString().trim();
			password = pass.getText().toString().trim();
			user = (EditText) p.findViewById(R.id.et_verify_code);
			if (user != null) {
				verifyCode = user.getText().toString().trim();
			}
			if (updateCache) {
				AccountSession.saveCache(userName, password, phoneLogin, "");
			}
		}
	}

	/**
	 * 显示Loading动画。
	 * 
	 * @param parent
	 * 根视图
	 */
	public void showLoading(AccountView parent) {
		ProgressBar pb = (ProgressBar) parent.findViewById(R.id.pb_login);
		if (pb != null)
			pb.setVisibility(View.VISIBLE);
	}

	/**
	 * 更新登录界面UI的提示文本、样式等
	 *
	 * @param parent
	 * 根视图
	 * @param loginType
	 * 错误提示方式
	 * @param type
	 * 页面类型
	 * @param loginMethod
	 * 1 为手机号登录
	 * @param reload
	 * 是否从本地缓存重新加载账号
	 */
	public final void setupView(AccountView parent, byte loginType, int type,
			int loginMethod, boolean reload) {
		// Types 1 and 2 set up the user name and password layout. Type 3 sets up the active code
		// layout.
		if (2 == type || 1 == type) {
			if (reload) {
				// phoneLogin must be set before loadSavedAccount, which accepts only a cached
				// entry whose phone flag matches it.
				phoneLogin = loginMethod == 1;
				loadSavedAccount();
			}

			TextView tv = (TextView) parent.findViewById(R.id.tv_user_name_info);
			TextView tv1 = (TextView) parent.findViewById(R.id.tv_password_info);
			EditText et = (EditText) parent.findViewById(R.id.et_user_name);
			et.setText(userName);
			// parent serves as the text watcher and click listener for every field and button
			// wired here.
			et.addTextChangedListener(parent);
			if (1 == loginMethod) {
				et.setHint("");
				et.setInputType(InputType.TYPE_CLASS_PHONE
						| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				tv.setText(AccountSession.messages[23]);
				tv1.setText(AccountSession.messages[45]);
				// An InputLengthFilter built with 11 is stored in parent's shared passwordFilters
				// array, which is then applied to the user name field.
				parent.passwordFilters[0] = new InputLengthFilter(this, 11);
				et.setFilters(parent.passwordFilters);
			} else {
				et.setInputType(InputType.TYPE_CLASS_TEXT);
				et.setHint(AccountSession.messages[46]);
				tv.setText(AccountSession.messages[44]);
				tv1.setText(AccountSession.messages[45]);
			}
			Button btn = (Button) parent.findViewById(R.id.bt_hide);
			et = (EditText) parent.findViewById(R.id.et_password);
			et.setText(password);
			et.addTextChangedListener(parent);
			btn.setOnClickListener(parent);
			// passwordVisible picks both the visible or masked input type and the toggle button's
			// label.
			if (passwordVisible) {
				et.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				btn.setText(AccountSession.messages[18]);
			} else {
				et.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				btn.setText(AccountSession.messages[19]);
			}
			btn = (Button) parent.findViewById(R.id.bt_refresh);
			btn.setOnClickListener(parent);
			btn.setText(AccountSession.messages[55]);
			btn = (Button) parent.findViewById(R.id.bt_login);
			btn.setOnClickListener(parent);

			// Type 2 wires the web link, while type 1 turns tv_forget_password into an underlined
			// blue link.
			if (2 == type) {
				btn.setText(AccountSession.messages[1]);
				tv = (TextView) parent.findViewById(R.id.tv_forget_password_web);
				tv.setOnClickListener(parent);
				tv.setText(AccountSession.messages[50]);
				tv = (TextView) parent.findViewById(R.id.tv_forget_password);
				tv.setText(AccountSession.messages[49]);
			} else {
				btn.setText(AccountSession.messages[0]);
				tv = (TextView) parent.findViewById(R.id.tv_forget_password);
				tv.setOnClickListener(parent);
				tv.setTextColor(0xFF0000FF);
				tv.setText(Html.fromHtml("<u>" + AccountSession.messages[22] + "</u>"));
			}
		} else if (3 == type) {
			TextView tv = (TextView) parent.findViewById(R.id.tv_code_info);
			tv.setText(AccountSession.messages[51]);
			tv = (TextView) parent.findViewById(R.id.tv_noreive_code);
			tv.setText(AccountSession.messages[53]);
			Button btn = (Button) parent.findViewById(R.id.bt_finish);
			btn.setOnClickListener(parent);
			btn.setText(AccountSession.messages[52]);
			EditText et = (EditText) parent.findViewById(R.id.et_active_code);
			et.setInputType(InputType.TYPE_CLASS_PHONE
					| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			tv = (TextView) parent.findViewById(R.id.tv_info);
			// The text is messages[15] followed by the current userName.
			tv.setText(AccountSession.messages[15] + userName);
			btn = (Button) parent.findViewById(R.id.bt_resend);
			btn.setOnClickListener(parent);
		}
		// showVerifyCode dereferences tv_check_info and ll_check directly, so every layout passed
		// here must contain them.
		showVerifyCode(parent);
		updateErrorHints(parent, loginType, false, 0);
	}

	/**
	 * The two progress bars are toggled independently, and missing bars are skipped.
	 */
	public void setProgressVisible(AccountView parent, boolean show1,
			boolean show2) {
		ProgressBar pb = (ProgressBar) parent.findViewById(R.id.pb_login1);
		if (pb != null)
			pb.setVisibility(show1 ? View.VISIBLE : View.GONE);
		pb = (ProgressBar) parent.findViewById(R.id.pb_login2);
		if (pb != null)
			pb.setVisibility(show2 ? View.VISIBLE : View.GONE);
	}

	/**
	 * 验证格式及有效性。
	 * 
	 * @param p
	 * 根视图
	 * @param canSwitch
	 * 错误提示方式
	 * @param requiredInputs
	 * 待验证元素标识
	 * @return true 有效 false 无效
	 * @see #validateField(ViewGroup, int, int, int)
	 */
	public boolean validateInputs(ViewGroup p, byte canSwitch,
			int requiredInputs) {
		// The arrays are parallel: entry i checks field ids[i] and records error codes[i] with
		// text AccountSession.messages[messages[i]].
		final int[] ids = { R.id.et_user_name, R.id.et_password,
				R.id.et_verify_code, R.id.et_active_code };
		final int[] codes = { -16, -1, -32, -64 };
		final int[] messages = { 6, 7, 8, 24 };
		boolean result = true;
		if (phoneLogin) {
		    // For phone login, the user name check uses code -128 and message 5.
		    codes[0] = -128;
		    messages[0] = 5;
		}
		for (int i = 0; i < codes.length; ++i) {
			// requiredInputs is a bit mask of negated codes. Example: 17 checks the user name (bit
			// 16), then the password (bit 1), stopping at the first blank one; under phone login
			// the user name bit is 128 instead.
			if ((requiredInputs & (-codes[i])) != 0) {
				result = validateField(p, codes[i], messages[i], ids[i]);
				if (!result) {
					break;
				}
			}
		}
		// On failure, the hints are redrawn with the error that validateField just recorded.
		if (!result)
			updateErrorHints(p, canSwitch, false, 0);
		return result;
	}

	/**
	 * 验证输入框的格式及有效性。
	 * 
	 * @param p
	 * 根视图
	 * @param code
	 * 错误代码
	 * @param message
	 * 提示语
	 * @param id
	 * 输入框标识
	 * @return true 验证通过 false 否则
	 */
	public boolean validateField(ViewGroup p, int code, int message, int id) {
		EditText e = (EditText) p.findViewById(id);
		// A missing or hidden field passes; only a shown, blank field fails.
		if (e != null && e.isShown()) {
			String txt = e.getText().toString().trim();
			if (txt == null || txt.equals("")) {
			    // Code -256 fails without recording any error.
			    if (-256 != code)
				    setError(code, AccountSession.messages[message]);
				return false;
			}
		}
		return true;
	}

	/**
	 * 封装登录接口的请求参数。
	 * 
	 * @param p
	 * 根视图
	 * @param type
	 * 请求类型
	 * @param useVerifyCode
	 * 是否使用验证码
	 * @see #buildPhoneLoginJson(ViewGroup)
	 * @see AccountSession#readField(byte)
	 * @see #readInputs(ViewGroup, boolean)
	 */
	public final byte[] buildRequestBody(ViewGroup p, byte type,
			boolean useVerifyCode) {
		StringBuffer pbb = new StringBuffer();
		String str;
		switch (type) {
		// cookies登录
		case 4:
			// Type 4 sends the stored cookie as bduss. With no cookie, nothing is appended here.
			str = AccountSession.readField(AccountSession.COOKIE_FIELD);
			if (str != null) {
				pbb.append("bduss=");
				pbb.append(str);
			}
			break;
		/*
		 * 用户密码登录
		 */
		case 0:
			// readInputs runs first and caches the plain values. readUserName and readPassword
			// then overwrite the same fields with URL-encoded and encrypted values.
			readInputs(p, true);
			pbb.append("user=");
			pbb.append(readUserName(p));
			pbb.append('&');
			pbb.append("pass=");
			pbb.append(readPassword(p));
			pbb.append('&');
			pbb.append("isphone=");
			pbb.append(phoneLogin ? 1 : 0);
			break;
		/*
		 * 短信登录
		 */
		case 1:
			readInputs(p, true);
			pbb.append("smscode=");
			pbb.append(readActiveCode(p));
			pbb.append('&');
			pbb.append("phonenum=");
			pbb.append(readUserName(p));
			
			pbb.append('&');
			pbb.append("passwd=");
			pbb.append(readPassword(p));
			break;
		case 2:
			pbb.append("phonenum=");
			pbb.append(readUserName(p));
			break;
		case 3:
			// A null JSON result leaves the fields parameter out.
			str = buildPhoneLoginJson(p);
			if (str != null) {
				pbb.append("fields=");
				pbb.append(str);
			}
			break;
		default:
			break;
		}

		// The captcha pair is added only when requested and a captcha id exists. For example, it
		// appends &vcodestr=ID&verifycode=CODE.
		if (useVerifyCode && verifyCodeStr != null && !verifyCodeStr.equals("")) {
			pbb.append('&');
			pbb.append("vcodestr=");
			pbb.append(verifyCodeStr);
			pbb.append('&');
			pbb.append("verifycode=");
			pbb.append(readVerifyCode(p));
		}
		byte[] postBody = null;
		try {
			// If the UTF-8 conversion throws, the method returns null.
			postBody = pbb.toString().getBytes("UTF-8");
		} catch (Exception e) {
		}

		return postBody;
	}

	/**
	 * 读取用户名。
	 * 
	 * @param p 根视图
	 * @return 用户名
	 */
	public final String readUserName(ViewGroup p) {
		EditText editView = (EditText) p.findViewById(R.id.et_user_name);
		if (editView == null) {
			return userName;
		}
		userName = editView.getText().toString().trim();
		// The encoded value replaces userName, so the next call without the field returns it
		// already encoded.
		userName = URLEncoder.encode(userName);
		return userName;
	}

	/**
	 * 设置错误代码。
	 *
	 * @param errCode 错误码
	 * @param errInfo 错误内容
	 */
	public void setError(int errCode, String errInfo) {
		// Server codes are folded into the negative field codes that updateErrorHints reads, with
		// -64 for the active code field. Unlisted codes are kept as given.
		switch (errCode) {
        // 账号错误
		case 1:
		case 2:
		case 104:
		case 110002:
		case 110003:
		case 130002:
		case 130005:
		case 110:
		case 111:
		case 130007:
			errorCode = -16;
			break;

            // 密码错误
		case 4:
		case 110013:
		case 110012:
		case 130010:
		case 120013:
		case 130012:
			errorCode = -1;
			break;
            // 验证码错误
		case 6:
		case 257:
		case 110031:
		case 110032:
			errorCode = -32;
			break;
            // 手机号错误
		case 103:
		case 130020:
		case 130018:
		case 130019:
			errorCode = -128;
			break;

		case 130003:
		case 130004:
		case 130021:
			errorCode = -64;
			break;

		default:
			errorCode = errCode;
			break;
		}
		// Negative codes come from local validation and keep the given text. Example: loginType 2
		// with code 110002 sets errorCode -16 and text messages[33].
		if (errCode < 0)
			errorInfo = errInfo;
		else {
			String str = null;
			str = getErrorMessage(errCode);
			errorInfo = ((str != null) ? str : errInfo);
		}
	}

	/**
	 * 隐藏Loading动画。
	 * 
	 * @param parent
	 * 根视图
	 */
	public void hideLoading(AccountView parent) {
		ProgressBar pb = (ProgressBar) parent.findViewById(R.id.pb_login);
		if (pb != null)
			pb.setVisibility(View.GONE);
	}

	/**
	 * 读取验证码。
	 * 
	 * @param p 根视图
	 */
	public String readVerifyCode(ViewGroup p) {
		EditText e = (EditText) p.findViewById(R.id.et_verify_code);
		if (e == null)
			return verifyCode;
		else
			verifyCode = e.getText().toString();
		verifyCode = URLEncoder.encode(verifyCode);
		return verifyCode;
	}

	/**
	 * 显示验证码输入框。
	 * 
	 * @param parent
	 * 根视图
	 */
	public final void showVerifyCode(AccountView parent) {
		TextView tv = (TextView) parent.findViewById(R.id.tv_check_info);
		tv.setText(AccountSession.messages[54]);
		if (verifyCodeStr == null || verifyCodeStr.equals("")) { // 不需显示验证码输入框
			ViewGroup rl = (ViewGroup) parent.findViewById(R.id.ll_check);
			rl.setVisibility(View.GONE);
			return;
		}

		ViewGroup rl = (ViewGroup) parent.findViewById(R.id.ll_check);
		rl.setVisibility(View.VISIBLE);
		EditText et = (EditText) rl.findViewById(R.id.et_verify_code);
		et.addTextChangedListener(parent);
		if (verifyCode != null) {
			et.setText(verifyCode);
		}
		ImageView iv = (ImageView) rl.findViewById(R.id.iv_check);
		// Without a bitmap, a fallback image is shown centred.
		if (verifyBitmap != null) {
			iv.setScaleType(ScaleType.FIT_XY);
			iv.setImageBitmap(verifyBitmap);
		} else {
			iv.setScaleType(ScaleType.CENTER);
			iv.setImageResource(R.drawable.pass_verify_error);
		}
	}

	/**
	 * 读取输入的短信验证码。
	 *
	 * @param p 根视图
	 * @return 短信验证码
	 */
	public String readActiveCode(ViewGroup p) {
		EditText e = (EditText) p.findViewById(R.id.et_active_code);
		// The method returns null when the layout has no active code field.
		if (e != null)
			return URLEncoder.encode(e.getText().toString());
		return null;
	}

	/**
	 * 释放资源。
	 */
	public void destroy() {
		verifyCode = null;
		// The bitmap is recycled unless it already is. errorCode, loginType and phoneLogin are
		// kept.
		if (verifyBitmap != null) {
			if (!verifyBitmap.isRecycled())
				verifyBitmap.recycle();
			verifyBitmap = null;
		}
		verifyCodeStr = null;
		password = null;
		userName = null;
		errorInfo = null;
	}

	/**
	 * 从本地缓存中加载已保存的登录账号。
	 * 
	 * @see AccountSession#loadCachedAccount()
	 */
	public void loadSavedAccount() {
		String[] cachedAccounts = AccountSession.loadCachedAccount();
		if (cachedAccounts != null) {
			// A null cache result leaves the fields unchanged. A cached entry is used only when
			// its phone flag equals phoneLogin; otherwise both fields are emptied. Phone entries
			// prefer the stored number and fall back to the name.
			boolean b = cachedAccounts[2].equalsIgnoreCase("true");
			if (b == phoneLogin) {
				if (b) {
					if (cachedAccounts[3] != null
							&& !cachedAccounts[3].equals(""))
						userName = cachedAccounts[3];
					else
						userName = cachedAccounts[0];
				} else {
					userName = cachedAccounts[0];
				}

				// The cached password is loaded only along with a non-empty user name.
				if (userName != null && !userName.equals("")) {
					password = cachedAccounts[1];
				} else
					password = "";
			} else {
				userName = "";
				password = "";
			}
		}
	}
}
