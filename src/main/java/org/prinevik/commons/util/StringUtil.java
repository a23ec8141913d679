package org.prinevik.commons.util;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;

public class StringUtil {

    /**
     * MD5 hex of the string's bytes in the platform charset.
     */
    public static String md5Base16(String value) {
        return DigestUtils.md5Hex(value.getBytes());
    }

    /**
     * MD5 hex of the string's UTF-8 bytes.
     */
    public static String md5Base16Utf8(String value) {
        return DigestUtils.md5Hex(value.getBytes(StandardCharsets.UTF_8));
    }
}
