package com.netease.nrtc.engine.rawapi;

import com.netease.yunxin.base.utils.Checker;

import java.io.Serializable;

/**
 * A Key for an item in the config
 * <p>
 * 配置 Key
 */
public final class RtcKey<T> implements Serializable{
    /**
     * Keep this fixed so serialized keys stay compatible when the class changes.
     */
    private static final long serialVersionUID = -2842016285383205811L;
    private final String mName;
    private final Class mType;
    private final int mHash;

    /**
     * A constructor to initialize the Key with a name and the type of the value
     * <p>
     * 创建 Key
     * @param name the name of the key
     *             <p>
     *             配置项名字
     * @param type the class type of the value
     *             <p>
     *             配置项的数据类型
     */
    public RtcKey(String name, Class<T> type) {
        // Both checks run before any field is assigned, so a key is never built with a null name
        // or type.
        Checker.checkNotNull(name, "Key needs a valid name");
        Checker.checkNotNull(type, "Type needs to be non-null");
        mName = name;
        mType = type;
        // The name's hash is cached, since the name never changes after construction.
        mHash = mName.hashCode();
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The cheap hash comparison runs before the type check; a non-key object whose hash
        // differs is rejected here.
        if (obj == null || hashCode() != obj.hashCode()) {
            return false;
        }
        if (!(obj instanceof RtcKey)) {
            return false;
        }
        RtcKey<?> key = (RtcKey<?>) obj;
        // Equality is by name only; two keys with the same name but different types are equal.
        return mName.equals(key.mName);
    }

    /**
     * get the name of the key
     * <p>
     * 获取 key 的名字
     * @return the name of the key 名字
     */
    public final String getName() {
        return mName;
    }

    /**
     * get the value type of the key
     * <p>
     * 获取 key 的值类型
     * @return the Class type of the value 值的类型
     */
    public final Class<T> getType() {
        return mType;
    }

    @Override
    public final int hashCode() {
        // Depends only on the name, which keeps it consistent with equals.
        return mHash;
    }
}
