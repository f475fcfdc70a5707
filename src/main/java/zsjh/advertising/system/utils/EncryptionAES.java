package zsjh.advertising.system.utils;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 广告和配置服务器通信的加密：AES（ECB，PKCS5 填充），密文以 Base64 文本传送。The key is the
 * setting "zsjh.aes.key" (a Java system property, 16, 24 or 32 characters); without it nothing
 * can be encrypted or decrypted and both methods throw.
 */
public class EncryptionAES {
    /** 密钥的设置名 */
    public static final String KEY_PROPERTY = "zsjh.aes.key";

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private EncryptionAES() {
    }

    /** 加密，返回 Base64 文本 */
    public static String Encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] data = cipher.doFinal(text.getBytes(UTF8));
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /** 解密 Base64 文本 */
    public static String Decrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key());
        byte[] data = cipher.doFinal(Base64.decode(text.trim(), Base64.DEFAULT));
        return new String(data, UTF8);
    }

    private static SecretKeySpec key() throws Exception {
        String key = System.getProperty(KEY_PROPERTY);
        if (key == null) {
            throw new IllegalStateException("no AES key: set " + KEY_PROPERTY);
        }
        byte[] bytes = key.getBytes(UTF8);
        if (bytes.length != 16 && bytes.length != 24 && bytes.length != 32) {
            throw new IllegalStateException("AES key must be 16, 24 or 32 bytes");
        }
        return new SecretKeySpec(bytes, "AES");
    }
}
