/*
 * Wraps an array of values of one element type, built from a JSONArray or from an existing array,
 * and is Serializable. parseJsonArray does the JSON conversion for both this class and ExcludeList
 * and always returns an array whose runtime type is the element class.
 */
package com.netease.nrtc.compat2;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class IncludeList implements Serializable {
    public final Object[] mIncludes;

    public static IncludeList convert(Class<?> cls, Object obj) {
        // Accepts Integer, Long, Double, String and Boolean element classes and returns null for
        // any other. An existing IncludeList, including an ExcludeList, is returned unchanged, a
        // JSONArray is parsed, and any other input yields null.
        if (!(cls == Integer.class || cls == Long.class || cls == Double.class || cls == String.class || cls == Boolean.class)) {
            return null;
        }
        if (obj instanceof IncludeList) {
            return (IncludeList) IncludeList.class.cast(obj);
        }
        return obj instanceof JSONArray ? new IncludeList(cls, (JSONArray) obj) : null;
    }

    public static IncludeList create(Object[] objArr, Class<?> cls) {
        if (objArr == null) {
            throw new IllegalArgumentException("parameters is null");
        } else if (objArr.getClass().getComponentType() == cls) {
            return new IncludeList(objArr);
        } else {
            throw new IllegalArgumentException("item type is not match");
        }
    }

    IncludeList(Class<?> cls, JSONArray jsonArray) {
        this.mIncludes = parseJsonArray(jsonArray, cls);
    }

    IncludeList(Object[] objArr) {
        // Stores the caller's array itself, so later changes to that array show through.
        this.mIncludes = objArr;
    }

    // Converts each element to the given type, skipping elements that cannot be converted.
    static Object[] parseJsonArray(JSONArray jsonArray, Class<?> cls) {
        // A typed empty array keeps the (Object[]) cast valid and gives ExcludeList arrays of
        // matching class.
        if (jsonArray == null || jsonArray.length() == 0) {
            return (Object[]) Array.newInstance(cls, 0);
        }
        int length = jsonArray.length();
        List values = new ArrayList(length);
        int i = 0;
        while (i < length) {
            Object value;
            Object opt = jsonArray.opt(i);
            if (cls == Integer.class) {
                value = ValueUtils.asInteger(opt);
            } else if (cls == Long.class) {
                value = ValueUtils.asLong(opt);
            } else if (cls == Double.class) {
                value = ValueUtils.asDouble(opt);
            } else if (cls == String.class) {
                value = ValueUtils.asString(opt);
            } else {
                value = cls == Boolean.class ? ValueUtils.asBoolean(opt) : null;
            }
            // Elements that fail conversion are dropped, so the result can be shorter than the
            // input. With an unsupported cls, every element is dropped.
            if (value != null) {
                values.add(value);
            }
            i++;
        }
        Object[] objArr = (Object[]) Array.newInstance(cls, values.size());
        values.toArray(objArr);
        return objArr;
    }
}
