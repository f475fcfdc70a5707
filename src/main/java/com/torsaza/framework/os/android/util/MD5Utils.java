/*
 * Computes the MD5 digest of a byte array and renders it as 32 uppercase hexadecimal characters,
 * two per digest byte, high nibble first.
 */
package com.torsaza.framework.os.android.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要
 */
public class MD5Utils {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * 数据的 MD5，32 位大写十六进制
     */
    public static String getMD5(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            char[] out = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                // The mask after the shift removes sign extension from negative bytes. For
                // example, byte 0xAB (−85) gives 'A', then 'B'.
                out[i * 2] = HEX[(digest[i] >> 4) & 0x0F];
                out[i * 2 + 1] = HEX[digest[i] & 0x0F];
            }
            return new String(out);
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a required MessageDigest algorithm on the Java platform, so this branch is
            // not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
