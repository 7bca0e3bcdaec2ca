/*
 * Hashes text with SHA-256 for callers that need a hex digest.
 */
package com.galvano.android.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CodecUtils {

    /** The SHA-256 hash of the UTF-8 text, as lower-case hex. */
    public static String sha256hash(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"))) {
                // %02x on a byte prints its unsigned value as two digits, so byte -1 gives "ff"
                // and the result is always 64 characters long.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
