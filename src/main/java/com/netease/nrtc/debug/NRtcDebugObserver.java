package com.netease.nrtc.debug;

/**
 * 订阅代理
 * @param <T> 事件类型
 */
public interface NRtcDebugObserver<T> {
    /**
     * Called with an event of the type the observer was registered for.
     */
    void onNRtcDebugEvent(T event);
}
