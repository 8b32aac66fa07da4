/*
 * Holds the login encryption type and key that Java sets and native code reads. encryptType
 * defaults to 0 and encryptKey to a one-space string, so the key getter returns non-null until the
 * key is set to null.
 */
package com.netease.nrtc.internal;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

/**
 * 登录配置（加密类型和加密密钥）
 *
 */
@Keep
public class LoginExtraConfig {
    private int encryptType;
    private String encryptKey = " ";

    public void setEncryptType(int encryptType) {
        this.encryptType = encryptType;
    }

    public void setEncryptKey(String encryptKey) {
        this.encryptKey = encryptKey;
    }

    @Keep
    @CalledByNative
    public String getEncryptKey() {
        return encryptKey;
    }

    @Keep
    @CalledByNative
    public int getEncryptType() {
        return encryptType;
    }
}
