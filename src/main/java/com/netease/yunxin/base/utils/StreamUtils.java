package com.netease.yunxin.base.utils;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stream helpers.
 */
public final class StreamUtils {
    private StreamUtils() {
    }

    /**
     * Null is allowed; close errors are ignored.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        // Only IOException is swallowed; runtime exceptions from close still reach the caller.
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
