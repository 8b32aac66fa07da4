package com.netease.yunxin.base.utils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Collection builders.
 */
public final class CollectionUtils {
    private CollectionUtils() {
    }

    @SafeVarargs
    public static <T> HashSet<T> newHashSet(T... items) {
        HashSet<T> set = new HashSet<>();
        // Duplicates collapse into one entry.
        Collections.addAll(set, items);
        return set;
    }

    /**
     * Splits s at each separator into a set of its trimmed, non-empty parts; null gives an empty
     * set.
     */
    public static Set<String> splitToSet(String s, String separator) {
        Set<String> set = new HashSet<>();
        if (s != null) {
            // Pattern.quote makes the separator literal, so "." or "|" split where they stand
            // rather than acting as regex.
            for (String part : s.split(java.util.regex.Pattern.quote(separator))) {
                if (!part.trim().isEmpty()) {
                    // Parts are trimmed before they are stored: "a, b" with "," gives "a" and "b".
                    set.add(part.trim());
                }
            }
        }
        return set;
    }
}
