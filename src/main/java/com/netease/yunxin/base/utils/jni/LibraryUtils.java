package com.netease.yunxin.base.utils.jni;

import com.netease.yunxin.base.trace.Trace;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Loads native libraries by name, looking in the app's library folder and on java.library.path.
 */
public final class LibraryUtils {
    private static final String TAG = "LibraryUtils";

    private LibraryUtils() {
    }

    /**
     * Loads lib{name}; returns false, with the error logged, when it cannot be found or loaded.
     */
    public static boolean loadLibrary(String name) {
        try {
            System.loadLibrary(name);
            return true;
        } catch (UnsatisfiedLinkError e) {
            // Only reached when the default lookup by name fails; an empty path skips the second
            // attempt.
            String path = findLibrary(name);
            if (!path.isEmpty()) {
                try {
                    System.load(path);
                    return true;
                } catch (UnsatisfiedLinkError e2) {
                    // The later error replaces the first, so the log shows why loading from the
                    // found path failed.
                    e = e2;
                }
            }
            Trace.e(TAG, "load library " + name + " failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns the full path of lib{name}, or "" when there is none: first as the app's class
     * loader finds it, then in each folder of java.library.path as it is set now.
     */
    public static String findLibrary(String name) {
        try {
            // ClassLoader.findLibrary is protected, so it is reached by reflection; any failure
            // falls through to the path search.
            Method find = ClassLoader.class.getDeclaredMethod("findLibrary", String.class);
            find.setAccessible(true);
            Object path = find.invoke(LibraryUtils.class.getClassLoader(), name);
            if (path != null) {
                return (String) path;
            }
        } catch (Exception | LinkageError ignored) {
            // not reachable on this runtime: fall back to the library path
        }
        String dirs = System.getProperty("java.library.path", "");
        for (String dir : dirs.split(File.pathSeparator)) {
            // mapLibraryName adds the platform prefix and suffix, e.g. "foo" becomes "libfoo.so"
            // on Android.
            File file = new File(dir, System.mapLibraryName(name));
            // Empty entries, from a blank property or doubled separators, are skipped rather than
            // resolved against the working folder.
            if (!dir.isEmpty() && file.isFile()) {
                return file.getAbsolutePath();
            }
        }
        return "";
    }
}
