package com.dalvinex.ver_id.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * String utility methods
 */
public class StringUtil {
    /**
     * Calculate MD5 hash of a string
     * @param s String to hash
     * @return MD5 hash
     */
    public static String md5(String s) {
        String hex = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the hash of non-ASCII text depends on
            // it.
            md.update(s.getBytes());
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking makes the byte unsigned and padding keeps two digits, so 0x0A becomes
                // "0a" and the result is always 32 lowercase hex characters.
                StringBuilder h = new StringBuilder(Integer.toHexString(b & 0xFF));
                while (h.length() < 2) h.insert(0, "0");
                sb.append(h);
            }
            hex = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Null only when MD5 is unavailable.
        return hex;
    }
}
