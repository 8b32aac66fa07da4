/*
 * Extends an include list with an array of excluded values. It is built from a JSONObject with
 * 'include' and 'exclude' arrays, or directly from two arrays of one element type.
 */
package com.netease.nrtc.compat2;

import java.lang.reflect.Array;

import org.json.JSONObject;

public class ExcludeList extends IncludeList {
    public final Object[] mExcludes;

    public static ExcludeList convert(Class<?> cls, Object obj) {
        // Unlike IncludeList.convert, this does not accept Boolean elements, so a Boolean request
        // returns null.
        if (!(cls == Integer.class || cls == Long.class || cls == Double.class || cls == String.class)) {
            return null;
        }
        if (obj instanceof ExcludeList) {
            return (ExcludeList) ExcludeList.class.cast(obj);
        }
        return obj instanceof JSONObject ? new ExcludeList(cls, (JSONObject) obj) : null;
    }

    /**
     * Either array may be null, but not both. A missing one becomes an empty array of cls, and the
     * two arrays must then share a runtime class. BuiltinCompat passes a String[] and null with
     * String.class, which gives an empty String[] of excludes.
     */
    public static ExcludeList create(Object[] includes, Object[] excludes, Class<?> cls) {
        if (includes == null && excludes == null) {
            throw new IllegalArgumentException("both parameters is null");
        }
        if (includes == null) {
            includes = (Object[]) Array.newInstance(cls, 0);
        }
        if (excludes == null) {
            excludes = (Object[]) Array.newInstance(cls, 0);
        }
        if (includes.getClass() == excludes.getClass()) {
            return new ExcludeList(includes, excludes);
        }
        throw new IllegalArgumentException("item type is not match");
    }

    private ExcludeList(Class<?> cls, JSONObject jsonObject) {
        super(cls, jsonObject.optJSONArray("include"));
        // A missing 'exclude' key gives an empty array rather than null.
        this.mExcludes = parseJsonArray(jsonObject.optJSONArray("exclude"), cls);
    }

    private ExcludeList(Object[] includes, Object[] excludes) {
        super(includes);
        this.mExcludes = excludes;
    }
}
