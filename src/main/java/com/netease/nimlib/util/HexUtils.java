package com.netease.nimlib.util;

/**
 * Hex text of bytes.
 */
public final class HexUtils {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    /** Two lower-case hex digits per byte. */
    public static String toHexString(byte[] bytes) {
        char[] text = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask drops the sign bits; byte -1 gives "ff".
            text[2 * i] = DIGITS[(bytes[i] >> 4) & 0xf];
            text[2 * i + 1] = DIGITS[bytes[i] & 0xf];
        }
        return new String(text);
    }
}
