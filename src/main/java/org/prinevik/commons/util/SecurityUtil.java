package org.prinevik.commons.util;

import org.apache.commons.codec.digest.DigestUtils;

public class SecurityUtil {

    /**
     * One-way hash of the value with the salt: SHA-256 hex.
     */
    public static String computeHash(String value, String salt) {
        return DigestUtils.sha256Hex(value + salt);
    }
}
