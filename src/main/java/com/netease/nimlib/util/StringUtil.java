package com.netease.nimlib.util;

import java.util.UUID;

/**
 * String helpers of the IM library.
 */
public class StringUtil {

    /** A new random id, 32 hex digits. */
    public static String randomId() {
        // A UUID's 36 characters minus its four hyphens leave 32.
        return UUID.randomUUID().toString().replace("-", "");
    }
}
