/*
 * Expands bytes into bits, eight per byte, least significant bit first; for example 0x05 gives
 * true, false, true and then five falses.
 */
package com.netease.nimlib.util;

public class ByteUtils {
    public static boolean[] toBooleanArray(byte[] input) {
        boolean[] result = new boolean[input.length * 8];
        int k = 0;
        for (int i = 0; i < input.length; i++) {
            for (int j = 0; j <= 7; j++) {
                result[k++] = ((input[i] & (1 << j)) >> j) == 1;
            }
        }
        return result;
    }
}
