/*
 * Publish-subscribe channel for debug events: observers register per event class, fireEvent
 * delivers to them, and clear drops every subscription.
 */
package com.netease.nrtc.debug;

import com.netease.yunxin.base.annotation.Keep;

@Keep
public interface NRtcDebugBridge {

    /**
     * 消息
     */
    @Keep
    void fireEvent(NRtcDebugEvent event);

    /**
     * 订阅
     */
    <T> void observe(Class<T> cls, NRtcDebugObserver<T> observer);

    /**
     * 清除
     */
    void clear();

}
