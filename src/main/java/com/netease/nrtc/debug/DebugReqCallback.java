/*
 * Receives the reply to a debug request; NRtcDebugReq.resp passes its result here.
 */
package com.netease.nrtc.debug;

import com.netease.yunxin.base.annotation.Keep;

@Keep
public interface DebugReqCallback {
    @Keep
    void onResp(Object result);
}
