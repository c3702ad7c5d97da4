/*
 * Converts bytes to standard Base64 text and back using a shared 64-entry alphabet. Encoding packs
 * each 3 input bytes into 4 characters, adds '\n' after every 76 characters and pads the tail with
 * '='. Decoding skips whitespace, counts trailing '=' to rebuild the last partial group, and
 * returns null on any other character outside the alphabet.
 */
package com.baidu;

import java.io.UnsupportedEncodingException;

/**
 * BASE64编码解码
 * 支持LINUX风格的换行
 */
public final class Base64 {

    private static final byte[] alphabet = {
            (byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D', (byte) 'E',
            (byte) 'F', (byte) 'G', (byte) 'H', (byte) 'I', (byte) 'J',
            (byte) 'K', (byte) 'L', (byte) 'M', (byte) 'N', (byte) 'O',
            (byte) 'P', (byte) 'Q', (byte) 'R', (byte) 'S', (byte) 'T',
            (byte) 'U', (byte) 'V', (byte) 'W', (byte) 'X', (byte) 'Y',
            (byte) 'Z', (byte) 'a', (byte) 'b', (byte) 'c', (byte) 'd',
            (byte) 'e', (byte) 'f', (byte) 'g', (byte) 'h', (byte) 'i',
            (byte) 'j', (byte) 'k', (byte) 'l', (byte) 'm', (byte) 'n',
            (byte) 'o', (byte) 'p', (byte) 'q', (byte) 'r', (byte) 's',
            (byte) 't', (byte) 'u', (byte) 'v', (byte) 'w', (byte) 'x',
            (byte) 'y', (byte) 'z', (byte) '0', (byte) '1', (byte) '2',
            (byte) '3', (byte) '4', (byte) '5', (byte) '6', (byte) '7',
            (byte) '8', (byte) '9', (byte) '+', (byte) '/'
    };

    private Base64() {
    }

    /**
     * BASE64编码
     *
     * @param s 被编码的字符串
     * @param e 字符集编码类型
     * @return 可用于HTTP传输的BASE64编码
     */
    public static String encode(byte[] s, String e) throws UnsupportedEncodingException {
        // Size estimate: about 4/3 of the input, plus one slot per 76 characters for newlines,
        // plus 3 for the padded last group.
        int d = s.length * 4 / 3;
        int len = d + (d / 76 + 3);
        byte[] out = new byte[len];// + 新行的数量
        // d becomes the length covered by whole 3-byte groups; e.g. 10 input bytes give d = 9 and
        // one byte left for the switch below.
        d = s.length - (s.length % 3);

        int i, j, _chr, last;
        for (i = 0, j = 0, _chr = 0, last = -1; i < d; i += 3) {
            out[j++] = alphabet[(s[i] & 0xff) >> 2];
            out[j++] = alphabet[((s[i] & 0x3) << 4)
                    | ((s[i + 1] & 0xff) >> 4)];
            out[j++] = alphabet[((s[i + 1] & 0xf) << 2)
                    | ((s[i + 2] & 0xff) >> 6)];
            out[j++] = alphabet[s[i + 2] & 0x3f];

            // j - _chr counts only alphabet characters, so a newline follows every 19 groups (57
            // input bytes); an input that is an exact multiple of 57 bytes therefore ends with
            // '\n'.
            if ((j - _chr) % 76 == 0 && j != last) {
                out[j++] = '\n';
                _chr++;
                last = j;
            }
        }

        // One leftover byte gives two characters and '=='; e.g. 0x4D gives indexes 19 and 16, so
        // "TQ==". Two leftover bytes give three characters and one '='.
        switch (s.length - d) {
            case 1:
                out[j++] = alphabet[(s[d] & 0xff) >> 2];
                out[j++] = alphabet[(s[d] & 0x3) << 4];
                out[j++] = '=';
                out[j++] = '=';
                break;
            case 2:
                out[j++] = alphabet[(s[d] & 0xff) >> 2];
                out[j++] = alphabet[((s[d] & 0x3) << 4)
                        | ((s[d + 1] & 0xff) >> 4)];
                out[j++] = alphabet[((s[d + 1] & 0xf) << 2)];
                out[j++] = '=';
                break;
        }

        return new String(out, 0, j, e);
    }

    /**
     * BASE64解码
     *
     * @param in 需要解码的BASE64字符串
     * @return 解码后的二进制字节流
     */
    public static byte[] decode(byte[] in) {
        return decode(in, in.length);
    }

    /**
     * BASE64解码
     *
     * @param in 需要解码的BASE64字符串
     * @param l  参与解密的长度
     * @return 解码后的二进制字节流
     */
    public static byte[] decode(byte[] in, int l) {
        // Upper bound only, since whitespace counts in l; the result is trimmed to j at the end.
        // Fewer than 4 bytes return an empty array.
        byte[] out = new byte[l / 4 * 3];
        if (out.length == 0)
            return new byte[0];

        int i, j, pad = 0;
        byte _chr;

        // Walks back over trailing whitespace and '=' so l excludes them; each '=' adds to pad.
        _chr = in[l - 1];// 判断末尾填充数量
        for (i = l - 1; (_chr == '\n' || _chr == '\r' || _chr == ' ' || _chr == '\t' || _chr == '='); _chr = in[i]) {
            if (_chr == '=')
                pad++;
            l--;
            i--;
        }

        int data = 0;
        // 有效字符计数（不含空白）
        int count = 0;
        for (i = 0, j = 0, _chr = 0; i < l; i++) {
            _chr = in[i];
            if (_chr == '\n' || _chr == '\r' || _chr == ' ' || _chr == '\t') {
                continue;
            } else {
                // 'A'-'Z' map to 0-25, 'a'-'z' minus 71 to 26-51, '0'-'9' plus 4 to 52-61.
                if (_chr >= 'A' && _chr <= 'Z') {
                    _chr -= 65;
                } else if (_chr >= 'a' && _chr <= 'z') {
                    _chr -= 71;
                } else if (_chr >= '0' && _chr <= '9') {
                    _chr += 4;
                } else if (_chr == '+') {
                    _chr = 62;
                } else if (_chr == '/') {
                    _chr = 63;
                } else
                    return null;

                /* 取得编码后的数据 */
                data = (data << 6) | ((byte) _chr);

                // After every fourth character the low 24 bits of data hold the new group; older
                // bits shifted above bit 23 are masked off, so data is never reset.
                if (count % 4 == 3) {// 每4个字符组成3个字节
                    out[j++] = (byte) ((data & 0xff0000) >> 16);
                    out[j++] = (byte) ((data & 0xff00) >> 8);
                    out[j++] = (byte) (data & 0xff);
                }
                count++;
            }
        }

        // Remaining characters hold 18 bits (pad 1) or 12 bits (pad 2); shifting 6 per pad aligns
        // them to 24. E.g. "TQ==" leaves 19<<6|16, shifted by 12 to 0x4D0000, giving one byte
        // 0x4D.
        if (pad > 0) {
            data = data << (6 * pad);// 左移
            out[j++] = (byte) ((data & 0xff0000) >> 16);

            if (pad == 1) {
                out[j++] = (byte) ((data & 0xff00) >> 8);
            }
        }

        byte[] result = new byte[j];
        System.arraycopy(out, 0, result, 0, j);
        return result;
    }
}
