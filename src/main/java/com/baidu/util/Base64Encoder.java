/*
 * Base64-encodes strings and bytes by calling the native encoder in ChiperEncrypt, swallowing
 * every failure.
 */
package com.baidu.util;

/**
 * Base64编码器
 *
 */
public class Base64Encoder {
    /**
     * 编码字符串
     * @param str 原始字符串
     * @param codec 编码集
     * @return Base64字符串
     */
    public static final String encodeString(String str, String codec) {
        String strOutput = null;
        try {
            if ((null != str) && (str.length() > 0) && (null != codec)) {
                // The same codec turns the text into bytes and the encoded bytes back into a
                // string.
                byte []btOutput = encodeBytes(str.getBytes(codec));
                if (null != btOutput) {
                    strOutput = new String(btOutput, codec);
                }
            }
        } catch (Exception e) {
        }
        // Null for null or empty input, a null codec, or any failure.
        return strOutput;
    }

    /**
     * 字节数据编码
     * @param btInput 输入字节数据
     * @return Base64编码后的字节数据，编码失败时返回输入数据
     */
    public static final byte[] encodeBytes(byte[] btInput) {
        try {
            // If the native call throws, for example because the library did not load, the input
            // is returned unchanged.
            btInput = ChiperEncrypt.nativeB64Encode(btInput);
        } catch (Exception e) {
        } catch (Error e) {
        }
        return btInput;
    }

    /**
     * 取编码模块版本号
     * @return 版本号
     */
    public static final int getVersion() {
        int iVersion = 0;
        try {
            iVersion = ChiperEncrypt.nativeB64GetVersion();
        } catch (Exception e) {
        } catch (Error e) {
        }
        // Stays 0 when the native call fails.
        return iVersion;
    }
}
