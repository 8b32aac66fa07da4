/*
 * Abstract base for config parsers that turn a file path or an input stream into a map and can
 * filter each entry through an optional ValueVerifier. Subclasses call verify per entry; verifyAll
 * applies the same check to a whole map and keeps only the entries whose verified value is not
 * null.
 */
package com.netease.nrtc.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class ConfigParser {
    /**
     * Returns the value to keep, possibly changed, for the given key; returning null makes
     * verifyAll and the JSON parser drop the entry.
     */
    public interface ValueVerifier {
        Object verify(String key, Object value);
    }

    private final ValueVerifier verifier;

    public ConfigParser(ValueVerifier verifier) {
        this.verifier = verifier;
    }

    /**
     * With no verifier every value, including null, is returned unchanged.
     */
    protected Object verify(String key, Object value) {
        if (verifier == null) {
            return value;
        } else {
            return verifier.verify(key, value);
        }
    }

    /**
     * 解析配置文件
     *
     * @return Map<String , Object>,map的key是String类型，value类型不定，根据配置项而定。
     * 内容为空或解析失败时返回空map。
     */
    public abstract Map parse(String path) throws IOException;

    /**
     * 解析配置文件
     *
     * @return Map<String , Object>,map的key是String类型，value类型不定，根据配置项而定。
     * 内容为空或解析失败时返回空map。
     */
    public abstract Map parse(InputStream inputStream) throws IOException;

    /**
     * A null map gives an immutable empty map; otherwise a new HashMap is returned and the input
     * is left as is.
     */
    public Map verifyAll(Map map) {
        if (map == null) {
            return Collections.emptyMap();
        }
        Iterator iterator = map.keySet().iterator();
        Map result = new HashMap();
        while (iterator.hasNext()) {
            // Keys must be Strings or this cast throws ClassCastException.
            String mMapKey = (String) iterator.next();
            Object mMapValue = map.get(mMapKey);
            mMapValue = verify(mMapKey, mMapValue);
            if (mMapValue != null) {
                result.put(mMapKey, mMapValue);
            }
        }
        return result;
    }
}
