/*
 * Turns loosely typed config values into one boxed type each. Number instances convert directly,
 * Strings are trimmed and parsed, and anything else, null included, gives null. A failed parse
 * also gives null instead of throwing, so callers must check for null before unboxing.
 */
package com.netease.nrtc.compat2;

/**
 * Converts raw config values (numbers, strings, booleans as JSON gives them) to one boxed type;
 * null when the value cannot be read as that type.
 */
public final class ValueUtils {
    private ValueUtils() {
    }

    /**
     * A string is parsed as a double and then narrowed, so "3.9" gives 3, "-2.7" gives -2 and
     * "1e10" saturates to 2147483647. Number inputs go through intValue.
     */
    public static Integer asInteger(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return (int) Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * An exact long parse is tried first, so "9007199254740993" keeps every digit. Only when that
     * fails is the text read as a double and truncated, so "2.5" gives 2 and "1e3" gives 1000.
     */
    public static Long asLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException e) {
                Double d = asDouble(value);
                return d == null ? null : d.longValue();
            }
        }
        return null;
    }

    public static Float asFloat(Object value) {
        Double d = asDouble(value);
        return d == null ? null : d.floatValue();
    }

    public static Double asDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                return Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Accepts booleans, the strings "true"/"false" in any case, and numbers (0 is false).
     */
    public static Boolean asBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // The number is narrowed to int before the zero test, so 0.5 becomes 0 and reads as false.
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            if ("true".equalsIgnoreCase(s)) {
                return Boolean.TRUE;
            }
            if ("false".equalsIgnoreCase(s)) {
                return Boolean.FALSE;
            }
        }
        // Any other string, such as "yes" or "1", gives null.
        return null;
    }

    /**
     * Strings as they are, numbers and booleans in their text form.
     */
    public static String asString(Object value) {
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        return null;
    }
}
