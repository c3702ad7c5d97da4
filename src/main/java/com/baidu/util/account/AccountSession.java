package com.baidu.util.account;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.AssetFiles;
import com.baidu.input.pub.ResourceCache;

/**
 * 账号缓存及状态管理类。
 */
public final class AccountSession {

	/** 连续登录成功有效(ms) */
	private static long expireTime = 0;
	/** 账号保存至本地的检索信息之cookie标识 */
	static final byte COOKIE_FIELD = 0;
	/** 字符串描述 */
	public static String[] messages;
	/** 账号保存至本地的本地检索信息之手机号标识 */
	private static final byte PHONE_FIELD = 2;
	/** 账号保存至本地的检索信息之用户名标识 */
	private static final byte USER_NAME_FIELD = 1;

	/** 已试次数。 */
	public static int retryCount;

	/** 密码 */
	private static String password;
	/** 用户名 */
	private static String userName;

	/**
	 * 将session数据回填至登录表单中
	 * 
	 * @param form
	 * 目标表单
	 */
	public static final void copyStateTo(LoginForm form) {
		if (form != null) {
			form.password = password;
			form.userName = userName;
		}
	}

	/**
	 * 存储登录账号信息
	 *
	 * @param password
	 * 密码
	 * @param activeCode
	 * 验证码
	 * @param cookie
	 * cookie串
	 * @param userName
	 * 用户名
	 * @param phoneNumber
	 * 手机号
	 * @param isPhone
	 * 为true时同步登录状态
	 */
	public static void saveAccountEntry(String password, String activeCode,
			String cookie, String userName, String phoneNumber, boolean isPhone) {
		saveAccount(cookie, userName, phoneNumber, password, isPhone);
	}

	/**
	 * 本地化账号信息。
	 * 
	 * @param cookie
	 * cookie串
	 * @param un
	 * 用户名
	 * @param phoneNumber
	 * 手机号
	 * @param pswd
	 * 密码（仅计入缓冲区长度）
	 * @param isPhone
	 * 为true时同步登录状态
	 * @see AppState#cipher
	 * @see AssetFiles#writeFile(String, byte[])
	 */

	public static final void saveAccount(final String cookie, final String un,
			String phoneNumber, final String pswd, boolean isPhone) {
		// Login-state sharing runs only when isPhone is set; a failure there is swallowed so it
		// can never stop the local file from being rewritten below.
		if(isPhone) {
			try {
				if (cookie != null) {
					LoginShareListener.shareLogin(cookie, un);
				} else {
					LoginShareListener.shareLogout();
				}
			} catch (Throwable t) { }
		}
		// A null cookie means logged out, so both stored settings are reset to 0 before the file
		// is touched.
		if (cookie == null && AppState.settings != null) {
			// 非登录态下，清除和号码的绑定
			if (AppState.settings != null) {
				AppState.settings.setLong((short) 2421, 0L);// 清除绑定手机好号
				AppState.settings.setLong((short) 2413, 0L); // 清除
			}
		}

		if (AppState.dataPath == null || ResourceCache.dirs == null)
			return;
		String path = AppState.dataPath + ResourceCache.dirs[43];
		// The old file is deleted first, so when every field is null (s == 0) no file remains and
		// readField returns null.
		AssetFiles.deleteFile(path);
		// Each present field takes 4 bytes beyond its text: type, two length bytes and a trailing
		// 0. A 5-character cookie needs 9 bytes. The length counts the bytes of getBytes().
		int s = 0;
		if (cookie != null)
			s += cookie.getBytes().length + 4;
		if (un != null)
			s += un.getBytes().length + 4;
		if (phoneNumber != null)
			s += phoneNumber.getBytes().length + 4;
		if (pswd != null)
			s += pswd.length() + 4;
		if (s > 0) {
			byte[] data = new byte[s];
			// Fields are chained so each one starts where the previous ended, in the order cookie,
			// user name, phone. The password adds to s but is never written, so its bytes remain
			// zero at the end of the buffer.
			writeField(phoneNumber, PHONE_FIELD, data, writeField(un,
					USER_NAME_FIELD, data, writeField(cookie, COOKIE_FIELD, data,
							0)));
			AssetFiles.writeFile(path, data);
		}
	}

	/**
	 * 本地缓存账号列表
	 * 
	 * @param un
	 * 用户名
	 * @param pswd
	 * 密码
	 * @param isPhone
	 * 是否为手机号登录
	 * @param phoneNumber
	 * 手机号
	 */
	public static void saveCache(final String un, final String pswd,
			boolean isPhone, String phoneNumber) {
		if (AppState.cipher != null) {
			String path = AppState.dataPath + ResourceCache.dirs[1];
			StringBuilder sb = new StringBuilder().append(un).append('\n')
					.append(pswd).append('\n').append(isPhone ? 1 : 0)
					.append('\n').append(phoneNumber).append('\n');
			byte[] data = sb.toString().getBytes();
			AssetFiles.writeFile(path, AppState.cipher.encryptAes(data));
		}
	}

	/**
	 * 检查账号登录session有效性
	 * 
	 * @return true:session存在并有效 false:不存在或非有效session
	 */
	public static boolean isSessionValid() {
		long now = System.currentTimeMillis();
		// All of these must hold: the expiry is in the future, and both cached password and user
		// name are non-empty.
		return expireTime > now && password != null && !password.equals("")
				&& userName != null && !userName.equals("");
	}

	/**
	 * 获取本地已缓存账号的相关数据
	 * 
	 * @return 用户名、密码、是否手机号登录、手机号；读取失败时为null
	 */
	public static String[] loadCachedAccount() {
		byte[] d = AssetFiles.readFileBytes(AppState.dataPath + ResourceCache.dirs[1],
				false);
		if (d != null && AppState.cipher != null) {
			d = AppState.cipher.decryptAes(d);
			if (d == null)
				return null;
			try {
				int[] q;
				q = new int[4 + 1];
				int qp = 0;
				q[qp++] = 0;
				// The cache holds four '\n'-terminated lines. q[0] is 0 and q[1..4] are the
				// newline offsets. A fifth newline overflows q, and the exception is caught below,
				// returning null.
				for (int n = 0, i = 0; n < d.length; ++n, ++i) {
					if (d[i] == '\n')
						q[qp++] = i;
				}
				String[] rst = new String[4];
				// The first line starts at 0, so unlike the later lines no +1 skip is needed. For
				// "ab\ncd\n1\n\n", q is {0,2,5,7,8} and rst[0] is "ab".
				rst[0] = new String(d, q[0], q[1] - q[0]);
				rst[1] = new String(d, q[1] + 1, q[2] - q[1] - 1);
				// The flag is the single digit just before the third newline. Any digit other than
				// '0' reads as "true".
				byte phn = q[3] != 0 ? (byte) (d[q[3] - 1] - '0') : 0;
				if (phn == 0) {
					rst[2] = new String("false");
				} else {
					rst[2] = new String("true");
				}
				rst[3] = new String(d, q[3] + 1, q[4] - q[3] - 1);
				return rst;
			} catch (Exception e) {
			}
		}
		return null;
	}

	/**
	 * 将登录数据抽象至session状态
	 * 
	 * @param form
	 * 登录表单
	 */
	public static final void copyStateFrom(LoginForm form) {
		if (form != null) {
			password = form.password;
			userName = form.userName;
		}
	}

	/**
	 * 读取缓存字段
	 * 
	 * @param fieldType
	 * 字段类型
	 * @return String 字段内容 ; null 字段不存在
	 */
	public static final String readField(byte fieldType) {
		String src = null;
		int cPos;
		byte type;
		int len;
		byte[] field = null;
		field = AssetFiles.readFileBytes(
				AppState.dataPath + ResourceCache.dirs[43], false);
		if (field != null) {
			int n = 0;
			int iMax = field.length;
			for (int i = n; i + 2 < iMax;) {
				// Each record is [type][length low byte][length high byte][bytes]. The stored
				// length includes the trailing 0 written by writeField, which is left out of the
				// returned string.
				type = (byte) (field[i++] & 0xff);
				cPos = field[i++] & 0xff;
				cPos += (field[i++] & 0xff) << 8;
				len = cPos;
				if (type == fieldType) {
					src = new String(field, i, len > 0 ? len - 1 : 0);
					break;
				}
				i += len;
			}
		}
		return src;
	}

	/**
	 * 更新session有效期
	 * 
	 * @param reset
	 * true 立即终止session
	 */
	public static void updateExpiry(boolean reset) {
		if (reset) {
			expireTime = 0;
			password = null;
			userName = null;
		} else
			expireTime = System.currentTimeMillis() + 3600 * 24 * 1000;
	}

	/**
	 * 写入缓存字段值
	 * 
	 * @param val
	 * 字段内容
	 * @param fieldType
	 * 字段类型
	 * @param buf
	 * 输出缓冲区
	 * @param s
	 * 输出缓冲区段之始位置
	 * @return 缓冲区段之尾位置
	 */
	private static final int writeField(String val, byte fieldType,
			byte[] buf, int s) {
		int cPos;
		if (val != null) {
			byte[] bytes = val.getBytes();
			int len = bytes.length;
			buf[s++] = fieldType;
			cPos = s;
			// The length is stored little-endian as len+1 to cover the terminating 0 byte. Values
			// above 65,534 do not fit in two bytes.
			buf[cPos++] = (byte) ((len + 1) & 0xff);
			buf[cPos++] = (byte) (((len + 1) >> 8) & 0xff);
			System.arraycopy(bytes, 0, buf, cPos, len);
			cPos += len;
			buf[cPos++] = 0;
			s = cPos;
		}
		return s;
	}
}
