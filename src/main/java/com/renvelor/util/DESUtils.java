/*
 * Encrypts and decrypts strings with DES in ECB mode with PKCS5 padding, carrying the ciphertext
 * as URL-safe Base64 text. A key string becomes a DES key by seeding a SHA1PRNG generator with its
 * UTF-8 bytes and letting a KeyGenerator draw from it. A null key selects the key built at class
 * load from the built-in string, so encode and decode must be given the same key string.
 */
package com.renvelor.util;

import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

import org.apache.commons.codec.binary.Base64;

public class DESUtils {

    /**
     * Built during static initialization; the string it reads is a compile-time constant, so it is
     * already set even though it is declared below.
     */
    private static Key DEFAULT_KEY = obtainKey(DESUtils.DEFAULT_SECRET_KEY);
    /**
     * 默认密钥
     */
    private final static String DEFAULT_SECRET_KEY = "www.vendor.example";

    private static final String DES = "DES";

    private static final String FORMAT = "DES/ECB/PKCS5Padding";

    /**
     * 根据指定的密钥key获取秘密密钥
     *
     * @param key 指定的密钥
     * @return 返回秘密密钥
     */
    private static Key obtainKey(String key) {
        // 判断是否指定密钥
        if (key == null) {
            // 使用默认secretKey密钥加密
            return DEFAULT_KEY;
        }
        try {
            KeyGenerator generator = KeyGenerator.getInstance(DES);
            SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
            secureRandom.setSeed(key.getBytes("UTF-8"));
            generator.init(secureRandom);
            return generator.generateKey();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String encode(String str) {
        return encode(null, str);
    }

    /**
     * 根据指定的密钥key对数据进行加密
     *
     * @param key 指定的密钥
     * @param str 要加密的数据
     * @return 加密后的数据
     */
    public static String encode(String key, String str) {
        // The text is turned into bytes with the platform default charset. Padding grows the
        // ciphertext to the next multiple of 8 above its length, so the 6-byte "123456" becomes 8
        // bytes and 11 Base64 characters, because the URL-safe form drops the trailing '='.
        return Base64.encodeBase64URLSafeString(obtainEncode(key, str.getBytes()));
    }

    public static String decode(String str) {
        return decode(null, str);
    }

    /**
     * 根据指定的密钥key对数据进行解密
     *
     * @param key 指定的密钥
     * @param str 要解密的数据
     * @return 解密后的数据
     */
    public static String decode(String key, String str) {
        // Base64.decodeBase64 accepts the URL-safe alphabet that encode produces. The decrypted
        // bytes are read back with the platform default charset.
        return new String(obtainDecode(key, Base64.decodeBase64(str)));
    }

    /**
     * 加密处理方法
     */
    private static byte[] obtainEncode(String key, byte[] data) {
        byte[] byteFina = null;
        try {
            // 根据秘密密钥获取密钥信息
            Key secretKey = obtainKey(key);
            // 实例化
            Cipher cipher = Cipher.getInstance(FORMAT);
            // 初始化
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            // 执行实际的加密操作
            byteFina = cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stays null when key derivation or encryption throws, since the exception is only
        // printed.
        return byteFina;
    }

    /**
     * 解密处理方法
     */
    private static byte[] obtainDecode(String key, byte[] data) {
        byte[] byteFina = null;
        try {
            // 根据秘密密钥获取密钥信息
            Key secretKey = obtainKey(key);
            // 实例化
            Cipher cipher = Cipher.getInstance(FORMAT);
            // 初始化
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            // 执行实际的解密操作
            byteFina = cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return byteFina;
    }

    public static void main(String[] args) {
        // 待加密内容
        String content = "123456";
        System.out.println("加密前：" + content);
        // 加密
        String encrypted = DESUtils.encode(content);
        System.out.println("加密后：" + encrypted);
        // 解密
        String decrypted = DESUtils.decode(encrypted);
        System.out.println("解密后：" + decrypted);
    }
}
