/*
 * Precondition helpers that throw NullPointerException, IllegalArgumentException or AssertionError
 * on failure, plus one that logs a step's outcome through Trace.
 */
package com.netease.yunxin.base.utils;

import com.netease.yunxin.base.trace.Trace;

/**
 * Argument and state checks that throw on failure.
 */
public final class Checker {
    private Checker() {
    }

    /**
     * Returns the value it checked, so a check can sit inline in an assignment such as this.x =
     * checkNotNull(x).
     */
    public static <T> T checkNotNull(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }

    public static <T> T checkNotNull(T value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }

    public static void checkArgument(boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException();
        }
    }

    public static void checkArgument(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void assertTrue(boolean condition) {
        if (!condition) {
            // Unlike an assert statement, this throws even when JVM assertions are turned off.
            throw new AssertionError("Expected condition to be true");
        }
    }

    /**
     * Logs whether the named step succeeded and hands its result back.
     */
    public static boolean traceFuncState(boolean ok, String tag, String func) {
        // Success logs at info and failure at error, so a trace filter of Log.WARN keeps only the
        // failures.
        if (ok) {
            Trace.i(tag, func + " success");
        } else {
            Trace.e(tag, func + " failed");
        }
        return ok;
    }
}
