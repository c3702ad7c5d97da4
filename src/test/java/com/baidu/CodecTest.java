/*
 * Checks that UTF-8 text with mixed ASCII and CJK characters, encrypted by AesUtil with two fixed
 * strings and then Base64-encoded, comes back byte for byte after decoding and decryption with the
 * same strings.
 */
package com.baidu;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class CodecTest {
    @Test
    public void aesAndBase64RoundTrip() throws Exception {
        byte[] plain = "pinyin \u6c49\u5b57".getBytes("UTF-8");
        byte[] enc = AesUtil.encryptAes("0123456789abcdef", "fedcba9876543210", plain);
        String text = Base64.encode(enc, "UTF-8");
        byte[] back = AesUtil.decryptAes("0123456789abcdef", "fedcba9876543210", Base64.decode(text.getBytes("UTF-8")));
        assertArrayEquals(plain, back);
    }
}
