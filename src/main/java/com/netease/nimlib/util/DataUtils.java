/*
 * Small helpers: lenient integer parsing, deep copying by serialization, and a null-tolerant
 * emptiness check for collections.
 */
package com.netease.nimlib.util;

import android.text.TextUtils;

import com.netease.nimlib.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;

/**
 * Miscellaneous utilities
 */
public class DataUtils {
    private static final String TAG = "a";

    /**
     * 安全的转成int
     */
    public static int parseIntSafe(String num) {
        // Null, empty, malformed or out-of-range input all give 0, for example "12a" or
        // "3000000000", so a returned 0 can't tell a real zero from a failure.
        if (TextUtils.isEmpty(num)) {
            return 0;
        } else {
            try {
                return Integer.parseInt(num);
            } catch (Exception e) {
                //非正常数字
                return 0;
            }
        }
    }

    /**
     * Every object in the graph must be Serializable; otherwise the error is logged and null is
     * returned, which looks the same as a null origin.
     */
    public static Object deepClone(Object origin) {
        if (origin == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ObjectOutputStream oo = new ObjectOutputStream(bo);
            oo.writeObject(origin);
            ByteArrayInputStream bi = new ByteArrayInputStream(bo.toByteArray());
            ObjectInputStream oi = new ObjectInputStream(bi);
            return oi.readObject();
        } catch (Exception e) {
            Logger.e(TAG, "deepClone err , origin = " + origin + " , e = " + e.getMessage());
            return null;
        }
    }

    public static boolean isEmpty(Collection collection) {
        return collection == null || collection.isEmpty();
    }
}
