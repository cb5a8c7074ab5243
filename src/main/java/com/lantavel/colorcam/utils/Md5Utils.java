/*
 * Returns the MD5 digest of a string as lowercase hex, or null if hashing throws, which includes a
 * null key.
 */
package com.lantavel.colorcam.utils;

import java.security.MessageDigest;

public class Md5Utils {
    public static String md5(String key) {
        MessageDigest cache;
        String cacheKey = null;
        try {
            cache = MessageDigest.getInstance("MD5");
            cache.update(key.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : cache.digest()) {
                // Each byte gives two digits, high nibble first, so 0x0A becomes "0a" and a
                // successful result is 32 characters long.
                sb.append(Integer.toHexString((b >> 4) & 0x0F));
                sb.append(Integer.toHexString(0x0F & b));
            }
            cacheKey = sb.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return cacheKey;
    }
}
