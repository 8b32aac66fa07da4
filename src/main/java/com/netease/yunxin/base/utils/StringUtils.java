package com.netease.yunxin.base.utils;

/**
 * Null-safe string checks.
 */
public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    /**
     * True for null, empty or whitespace only.
     */
    public static boolean isBlank(CharSequence s) {
        // Null skips the loop and gives true, the same as an empty or all-whitespace sequence.
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                if (!Character.isWhitespace(s.charAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    public static String trimToEmpty(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * True when s is not empty and holds only digits, so it can be parsed as a number.
     */
    public static boolean isDigitsOnly(CharSequence s) {
        // Empty or null gives false here, unlike isBlank.
        if (isEmpty(s)) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            // Character.isDigit accepts any Unicode digit, and no sign or point, so "-1" and "1.5"
            // give false.
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
