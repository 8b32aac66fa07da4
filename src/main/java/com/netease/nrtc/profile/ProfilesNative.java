package com.netease.nrtc.profile;

import com.netease.yunxin.base.annotation.Keep;

/**
 * JNI entry points into the native profiler; kept from shrinking so the native side can bind them
 * by name. Callers go through ProfileManager's backends, not this class directly.
 */
@Keep
class ProfilesNative {

    /**
     * 初始化 Native 侧
     *
     * @param isStub 是否为 Stub 实现
     * @param source 数据获取器
     */
    @Keep
    static native void nativeInit(boolean isStub, ProfilesPlatformNative source);

    /**
     * 启动监控
     */
    @Keep
    static native void nativeStart();

    /**
     * 停止监控
     */
    @Keep
    static native void nativeStop();

    /**
     * 开始一个未结束计时
     *
     * @param label    标签
     * @param namespan 时间段
     * @param tag      扩展信息
     * @param event    事件句柄
     * @return         唯一标识
     */
    @Keep
    static native String nativeBegin(String label, String namespan, String tag, int event);

    /**
     * 开始一个未结束计时（多线程）
     *
     * @param label    标签
     * @param namespan 时间段
     * @param tag      扩展信息
     * @param event    事件句柄
     * @return         唯一标识
     */
    @Keep
    static native String nativeBeginMultiThread(String label, String namespan, String tag, int event);

    /**
     * 开始一个未结束计时
     *
     * @param label    标签
     * @param namespan 时间段
     * @param tag      扩展信息
     * @param id       用于唯一标识一次事件的句柄
     * @param event    事件句柄
     */
    @Keep
    static native void nativeBeginWithId(String label, String namespan, String tag, String id, int event);

    /**
     * 结束之前启动的计时
     *
     * @param id 需要结束的计时唯一标识句柄
     */
    @Keep
    static native void nativeEnd(String id);

    /**
     * 结束之前启动的计时
     *
     * @param label    标签
     * @param namespan 时间段
     * @param tag      扩展信息
     * @param id       用于唯一标识一次事件的句柄
     */
    @Keep
    static native void nativeEndWithId(String label, String namespan, String tag, String id);

    /**
     * 记录一次耗时
     *
     * @param label    标签
     * @param namespan 时间段
     * @param tag      扩展信息
     * @param event    事件句柄
     * @param cost     花费时间
     */
    @Keep
    static native void nativeCost(String label, String namespan, String tag, int event, int cost);

    /**
     * 记录一段时长
     *
     * @param label    标签
     * @param namespan 时间段
     * @param tag      扩展信息
     * @param cost     花费时间
     */
    @Keep
    static native void nativeDuration(String label, String namespan, String tag, int cost);

    /**
     * 记录一次抖动
     *
     * @param label     标签
     * @param namespan  时间段
     * @param tag       扩展信息
     * @param event     事件句柄
     * @param interval  时间间隔
     */
    @Keep
    static native void nativeJitter(String label, String namespan, String tag, int event, int interval);
}
