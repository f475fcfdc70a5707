/*
 * Encodes bytes to Base64 characters and decodes them back using a 128-entry lookup from character
 * to 6-bit value, built once in the static initializer. Encoding always pads to a multiple of
 * four; decoding skips whitespace, rejects data after '=', and rebuilds bytes from however many
 * values remain.
 */
package com.torsaza.framework.os.android.util;

/**
 * Base64 编码/解码（RFC 4648 标准字母表，带 '=' 补位）
 */
public class Base64 {

    private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
            .toCharArray();

    private static final int[] DECODE_TABLE = new int[128];

    static {
        for (int i = 0; i < DECODE_TABLE.length; i++) {
            // -1 marks characters outside the alphabet, which decode rejects.
            DECODE_TABLE[i] = -1;
        }
        for (int i = 0; i < ALPHABET.length; i++) {
            DECODE_TABLE[ALPHABET[i]] = i;
        }
    }

    /**
     * 编码，结果每 3 字节对应 4 个字符，不换行
     */
    public static char[] encode(byte[] data) {
        if (data == null) {
            return null;
        }
        // Rounds up to whole 3-byte groups: one input byte still takes 4 chars, e.g. 0x4D encodes
        // as "TQ==".
        char[] out = new char[((data.length + 2) / 3) * 4];
        int o = 0;
        for (int i = 0; i < data.length; i += 3) {
            int b0 = data[i] & 0xFF;
            int b1 = (i + 1 < data.length) ? (data[i + 1] & 0xFF) : 0;
            int b2 = (i + 2 < data.length) ? (data[i + 2] & 0xFF) : 0;
            out[o++] = ALPHABET[b0 >> 2];
            out[o++] = ALPHABET[((b0 & 0x03) << 4) | (b1 >> 4)];
            out[o++] = (i + 1 < data.length) ? ALPHABET[((b1 & 0x0F) << 2) | (b2 >> 6)] : '=';
            out[o++] = (i + 2 < data.length) ? ALPHABET[b2 & 0x3F] : '=';
        }
        return out;
    }

    /**
     * 解码，忽略空白字符；含非法字符时抛出 IllegalArgumentException
     */
    public static byte[] decode(String str) {
        if (str == null) {
            return null;
        }
        int[] vals = new int[str.length()];
        int n = 0;
        int pad = 0;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (Character.isWhitespace(c)) {
                continue;
            }
            if (c == '=') {
                pad++;
                continue;
            }
            // c >= 128 is tested first so the table is never indexed out of range; any letter
            // after an '=' is rejected.
            if (pad > 0 || c >= 128 || DECODE_TABLE[c] < 0) {
                throw new IllegalArgumentException("Illegal base64 character: " + c);
            }
            vals[n++] = DECODE_TABLE[c];
        }
        // A lone leftover value carries only 6 bits, not a whole byte, so it is an error; 2 or 3
        // leftovers give 1 or 2 bytes.
        if (n % 4 == 1) {
            throw new IllegalArgumentException("Illegal base64 length");
        }
        // Size matches the loop: for n = 6, 6*3/4 = 4 bytes, three from the first group and one
        // from the two-value tail.
        byte[] out = new byte[n * 3 / 4];
        int o = 0;
        for (int i = 0; i < n; i += 4) {
            int v0 = vals[i];
            int v1 = vals[i + 1];
            int v2 = (i + 2 < n) ? vals[i + 2] : 0;
            int v3 = (i + 3 < n) ? vals[i + 3] : 0;
            out[o++] = (byte) ((v0 << 2) | (v1 >> 4));
            if (i + 2 < n) {
                out[o++] = (byte) (((v1 & 0x0F) << 4) | (v2 >> 2));
            }
            if (i + 3 < n) {
                out[o++] = (byte) (((v2 & 0x03) << 6) | v3);
            }
        }
        return out;
    }
}
