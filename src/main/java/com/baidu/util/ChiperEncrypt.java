/*
 * Wraps a native library for AES, RSA and Base64 work. The static block loads the library when the
 * class is first used and ignores any failure. Every wrapper therefore catches Exception and Error
 * and returns null, false or nothing instead of throwing. Instance methods map one to one onto
 * private native methods, and the string helpers convert through a caller-given codec around the
 * byte methods. init and destroy forward to native setup and teardown.
 */
package com.baidu.util;

/**
 * 加解密模块，该模块封装了AES、RSA以及Base64编码
 */
public class ChiperEncrypt {
    static {
        try {
            // If loading fails, later native calls throw UnsatisfiedLinkError, which the wrappers
            // catch.
            System.loadLibrary("chiperencoder_v1_2");
        } catch(Exception e) { } catch(Error e) { }
    }

    /**
     * 加解密模块初始化
     */
    public final boolean init() {
        // False when the native call fails.
        boolean bInit = false;
        try {
            bInit = nativeChiperInit();
        } catch(Exception e) { } catch(Error e) { }
        return bInit;
    }

    /**
     * 加解密模块销毁通知
     */
    public final void destroy() {
        try {
            nativeChiperDestroy();
        } catch(Exception e) { } catch(Error e) { }
    }

    /**
     * 将字符串以AES方式加密并Base64编码
     * @param str 待加密的源字符串
     * @param codec 编码集
     * @return Base64字符串
     */
    public final String encryptAesB64String(String str, String codec) {
        String strOutput = null;
        try {
            if ((null != str) && (str.length() > 0) && (null != codec)) {
                // The codec bytes of str are encrypted and encoded, then read back into a string
                // with the same codec.
                byte []btInput = encryptAesB64(str.getBytes(codec));
                if (null != btInput) {
                    strOutput = new String(btInput, codec);
                }
            }
        } catch (Exception e) {
        }
        // Null for null or empty input, a null codec, an unsupported codec or a failed encryption.
        return strOutput;
    }

    /**
     * AES加密
     * @param btInput 输入字节数据
     * @return 加密后的密文字节流
     */
    public final byte[] encryptAes(byte[] btInput) {
        byte[] btOutput = null;
        try {
            // Null when the native call throws.
            btOutput = nativeAESEncrypt(btInput);
        } catch (Exception e) {
        } catch (Error e) {
        }
        return btOutput;
    }

    /**
     * AES解密
     * @param btInput 输入字节数据
     * @return 解密后的明文字节流
     */
    public final byte[] decryptAes(byte[] btInput) {
        byte[] btOutput = null;
        try {
            btOutput = nativeAESDecrypt(btInput);
        } catch (Exception e) {
        } catch (Error e) {
        }
        return btOutput;
    }

    /**
     * AES加密并base64编码
     * @param btInput 输入字节数据
     * @return base64编码后的加密字节流
     */
    public final byte[] encryptAesB64(byte[] btInput) {
        byte[] btOutput = null;
        try {
            btOutput = nativeAESB64Encrypt(btInput);
        } catch (Exception e) {
        } catch (Error e) {
        }
        return btOutput;
    }

    /**
     * Base64解码并AES解密
     * @param btInput 输入字节数据
     * @return 解密后的明文字节流
     */
    public final byte[] decryptAesB64(byte[] btInput) {
        byte[] btOutput = null;
        try {
            btOutput = nativeAESB64Decrypt(btInput);
        } catch (Exception e) {
        } catch (Error e) {
        }
        return btOutput;
    }

    /**
     * RSA加密
     * @param btInput 用于加密的原始字节数组
     * @return 加密结果字节数组
     */
    public final byte[] encryptRsa(byte[] btInput) {
        byte[] btOutput = null;
        try {
            btOutput = nativeRSAEncrypt(btInput);
        } catch (Exception e) {
        } catch (Error e) {
        }
        return btOutput;
    }

    /**
     * Protected and static so Base64Encoder in the same package can call them without an instance.
     */
    protected static final native byte[] nativeB64Encode(byte[] btInput);
    protected static final native int nativeB64GetVersion();

    /**
     * Private natives, reached only through the catching wrappers above.
     */
    private final native byte[] nativeAESEncrypt(byte[] btInput);
    private final native byte[] nativeAESDecrypt(byte[] btIn);
    private final native byte[] nativeAESB64Encrypt(byte[] btInput);
    private final native byte[] nativeAESB64Decrypt(byte[] btIn);
    private final native byte[] nativeRSAEncrypt(byte[] btIn);
    private final native boolean nativeChiperInit();
    private final native void nativeChiperDestroy();

    /**
     * Base64解码并AES解密为字符串，encryptAesB64String的逆运算 (LoginShareListener)
     */
    public final String decryptAesB64String(String str, String codec) {
        String strOutput = null;
        try {
            if ((null != str) && (str.length() > 0) && (null != codec)) {
                // Reverses encryptAesB64String: the codec bytes of str are decoded and decrypted,
                // and the plaintext is read back with the same codec.
                byte[] btOutput = decryptAesB64(str.getBytes(codec));
                if (null != btOutput) {
                    strOutput = new String(btOutput, codec);
                }
            }
        } catch (Exception e) {
        }
        // Null on null or empty input, a null codec, or any failure.
        return strOutput;
    }
}
