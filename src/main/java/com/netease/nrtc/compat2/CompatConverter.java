/*
 * Converts raw configuration values into typed objects according to a ValueType, optionally
 * restricted to a list of allowed literals. The CompatField annotation carries that type, an
 * element type for list values and the allowed strings, and the two-argument overload unpacks it.
 * Scalar cases go through ValueUtils, list cases through IncludeList and ExcludeList, and map
 * cases through JsonUtils. A null return means the value was rejected.
 */
package com.netease.nrtc.compat2;

import com.netease.yunxin.base.utils.JsonUtils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

public class CompatConverter {

    public enum ValueType {
        INT(Integer.class), LONG(Long.class), FLOAT(Float.class), DOUBLE(Double.class),
        BOOL(Boolean.class), STRING(String.class),
        IMA(IncludeList.class), MA(ExcludeList.class),
        JSON(Map.class), COLLECTION(JSONObject.class);

        /**
         * In the shown code, this class is read only from the fallback type, where it gives
         * IncludeList and ExcludeList their element class.
         */
        final Class type;

        ValueType(Class<?> clazz) {
            this.type = clazz;
        }
    }

    /**
     * Returns null when either the value or the annotation is missing, before any conversion is
     * attempted.
     */
    public static Object convert(Object o, CompatField annotation) {
        return (o == null || annotation == null) ? null : convert(o, annotation.type(), annotation.fallback(), annotation.allowed());
    }

    public static Object convert(Object obj, ValueType type, ValueType fallbackType, String[] allowed) {
        if (obj == null) {
            return null;
        }
        int length;
        int i;
        switch (type) {
            case INT:
                Integer intValue = ValueUtils.asInteger(obj);
                if (intValue == null) {
                    return null;
                }
                // The numeric and string cases share one rule. With an empty allowed list, any
                // converted value passes; otherwise the value must equal an allowed entry parsed
                // to the same type. For example, INT with allowed {"1","2"} returns 2 for Integer
                // 2 and null for Integer 3.
                length = allowed.length;
                i = 0;
                while (i < length) {
                    if (Integer.parseInt(allowed[i]) == intValue.intValue()) {
                        return intValue;
                    }
                    i++;
                }
                if (allowed.length == 0) {
                    return intValue;
                }
                return null;
            case LONG:
                Long l = ValueUtils.asLong(obj);
                if (l == null) {
                    return null;
                }
                length = allowed.length;
                i = 0;
                while (i < length) {
                    if (Long.parseLong(allowed[i]) == l.longValue()) {
                        return l;
                    }
                    i++;
                }
                if (allowed.length == 0) {
                    return l;
                }
                return null;
            case FLOAT:
                Float f = ValueUtils.asFloat(obj);
                if (f == null) {
                    return null;
                }
                length = allowed.length;
                i = 0;
                while (i < length) {
                    // Floats use exact equality, so an allowed '0.1' matches only a value that
                    // converts to the identical float.
                    if (Float.parseFloat(allowed[i]) == f.floatValue()) {
                        return f;
                    }
                    i++;
                }
                if (allowed.length == 0) {
                    return f;
                }
                return null;
            case DOUBLE:
                Double d = ValueUtils.asDouble(obj);
                if (d == null) {
                    return null;
                }
                length = allowed.length;
                i = 0;
                while (i < length) {
                    if (Double.parseDouble(allowed[i]) == d.doubleValue()) {
                        return d;
                    }
                    i++;
                }
                if (allowed.length == 0) {
                    return d;
                }
                return null;
            case BOOL:
                // Booleans ignore the allowed list.
                return ValueUtils.asBoolean(obj);
            case STRING:
                String stringValue = ValueUtils.asString(obj);
                if (stringValue == null) {
                    return null;
                }
                length = allowed.length;
                i = 0;
                while (i < length) {
                    String candidate = allowed[i];
                    if (!candidate.equals(stringValue)) {
                        i++;
                    } else {
                        return stringValue;
                    }
                }
                if (allowed.length == 0) {
                    return stringValue;
                }
                return null;
            // For list types, the fallback names the element class, so MA with fallback STRING
            // yields an ExcludeList of Strings. An element class that the list type does not
            // accept gives null.
            case IMA:
                return IncludeList.convert(fallbackType.type, obj);
            case MA:
                return ExcludeList.convert(fallbackType.type, obj);
            // Both map types accept only a JSONObject. Anything else yields an empty map rather
            // than null, so the value is never rejected.
            case JSON:
            case COLLECTION:
                if (obj instanceof JSONObject) {
                    return JsonUtils.parserToMap((JSONObject) obj);
                }
                return Collections.EMPTY_MAP;
            default:
                return null;
        }
    }

    /**
     * Runtime retention lets fields be read reflectively. By default a field is STRING with STRING
     * elements and no restriction.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD})
    public @interface CompatField {
        String[] allowed() default {};

        ValueType fallback() default ValueType.STRING;

        ValueType type() default ValueType.STRING;
    }
}
