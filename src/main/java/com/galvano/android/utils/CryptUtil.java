/*
 * Encrypts and decrypts strings with AES, deriving both key and IV from one text key, and stores
 * the key details that Galvano.requestKeyInfo fetches. aes_encrypt lets the caller choose the
 * transformation; deCrypt always uses AES/CBC/PKCS5Padding.
 */
package com.galvano.android.utils;

import android.util.Base64;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES as the platform's servers use it. The AES-128 key is the first half of the SHA-256 hash of
 * the key text and the IV the second half; cipher text is Base64.
 */
public class CryptUtil {

    /** Key and cipher transformation handed out by the key-info request. */
    public static String gKey;
    /**
     * Set together with gKey on a successful key-info answer; it is "" when the answer lacks the
     * field and null before any answer.
     */
    public static String encryptType;

    private static final String SERVER_TRANSFORMATION = "AES/CBC/PKCS5Padding";

    public static String aes_encrypt(String plainText, String key, String transformation) throws Exception {
        // NO_WRAP keeps the Base64 output on one line.
        return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, key, transformation).doFinal(plainText.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    /** Decrypts a value that the server encrypted with the client secret as its key. */
    public static String deCrypt(String cipherText, String key) throws Exception {
        // Bad Base64, a wrong key or broken padding all surface as the thrown exception.
        return new String(cipher(Cipher.DECRYPT_MODE, key, SERVER_TRANSFORMATION).doFinal(Base64.decode(cipherText, Base64.DEFAULT)), "UTF-8");
    }

    private static Cipher cipher(int mode, String key, String transformation) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
        // Bytes 0–15 of the 32-byte hash are the key and bytes 16–31 the IV, so the same key text
        // always yields the same key and IV.
        SecretKeySpec keySpec = new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(mode, keySpec, new IvParameterSpec(Arrays.copyOfRange(hash, 16, 32)));
        return cipher;
    }
}
