/*
 * Hashes text with MD5 and renders the 16-byte digest as 32 lowercase hex characters; if the
 * platform has no MD5 it logs the error and returns null.
 */
package com.zalsabex.sdk.helper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Security {
    private Security() {
    }

    /**
     * Lowercase hex MD5 of the UTF-8 text; null when MD5 is not available.
     */
    public static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            // The text is encoded as UTF-8 before hashing, so the same text always gives the same
            // hash; a null text throws here.
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // %02x always writes two digits for a byte: 0x0a becomes "0a", and a negative byte
                // such as -1 becomes "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            BBLogger.e(e);
            return null;
        }
    }
}
