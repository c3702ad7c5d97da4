/*
 * Checks that AppState's shared cipher round-trips bytes and UTF-8 strings through AES, both raw
 * and Base64-wrapped, and that Base64Encoder gives standard Base64. ensureCipher must run before
 * AppState.cipher is read.
 */
package com.baidu.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.baidu.input.pub.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ChiperEncryptTest {
    @Test
    public void aesAndBase64RoundTrip() throws Exception {
        AppState.ensureCipher();
        ChiperEncrypt cipher = AppState.cipher;
        byte[] plain = "token \u4f60\u597d".getBytes("UTF-8");
        byte[] sealed = cipher.encryptAes(plain);
        // The sealed bytes must differ from the plain ones, so a cipher that returns its input
        // unchanged fails.
        assertFalse(Arrays.equals(plain, sealed));
        assertArrayEquals(plain, cipher.decryptAes(sealed));
        String text = cipher.encryptAesB64String("name \u4f60\u597d", "UTF-8");
        assertEquals("name \u4f60\u597d", cipher.decryptAesB64String(text, "UTF-8"));
        // "aGk=" is the standard Base64 of the two bytes of "hi", padding included.
        assertEquals("aGk=", Base64Encoder.encodeString("hi", "UTF-8"));
    }
}
