/*
 * Singleton holding the connect and login timeouts, each fixed at 30 * 1000 = 30000. The fields
 * are private and the class has no setters, so callers always read these defaults.
 */
package com.netease.nimlib;

/**
 * 连接超时、登录超时参数配置
 */
public class TimeoutConfig {

    static class Holder {
        public static final TimeoutConfig INSTANCE = new TimeoutConfig();
    }

    /**
     * 连接超时时间
     */
    private int connectTimeout = 30 * 1000;

    /**
     * 登录超时时间
     */
    private int loginTimeout = 30 * 1000;

    public static TimeoutConfig getInstance() {
        return TimeoutConfig.Holder.INSTANCE;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getLoginTimeout() {
        return loginTimeout;
    }
}
