/*
 * Converts bytes to hex text and computes an MD5 digest as hex. A missing MD5 provider is rethrown
 * as a RuntimeException.
 */
package com.baidu;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DigestUtil {
	private DigestUtil() {}

	public static String bytesToHex(byte[] buf,
			String seperator, boolean upper) {
		StringBuilder sbDes = new StringBuilder();
		String tmp;
		for (byte value : buf) {
			// Masking with 0xFF makes negative bytes positive, so -1 gives "ff". Single digits get
			// a leading zero, and the separator follows every byte, including the last.
			tmp = Integer.toHexString(value & 0xFF);
			if (upper) {
				tmp = tmp.toUpperCase();
			}
			if (tmp.length() == 1) {
				sbDes.append("0");
			}
			sbDes.append(tmp).append(seperator);
		}
		return sbDes.toString();
	}

	public static String md5Hex(byte[] buf, boolean upper) {
		try {
			MessageDigest m = MessageDigest.getInstance("MD5");
			m.reset();
			m.update(buf);
			return bytesToHex(m.digest(), "", upper);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
    }
}
