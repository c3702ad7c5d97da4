/*
 * Encrypts and decrypts whole byte arrays with AES in CBC mode and PKCS5 padding. Each call builds
 * a fresh Cipher, so the methods share no state. The key and IV strings become bytes through the
 * platform default charset, so a round trip needs the same iv and key strings and the same charset
 * on both sides.
 */
package com.baidu;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesUtil
{
    private AesUtil()
    {
    }

    public static byte[] encryptAes(String iv, String key, byte[] src)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException
    {

        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");

        // init throws InvalidKeyException unless the key bytes number 16, 24 or 32. It throws
        // InvalidAlgorithmParameterException unless the IV bytes number 16.
        c.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv.getBytes()));

        src = c.doFinal(src);
        return src;
    }

    public static byte[] decryptAes(String iv, String key, byte[] src)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException
    {

        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");

        c.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv.getBytes()));

        src = c.doFinal(src);
        return src;
    }
}
