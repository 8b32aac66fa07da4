/*
 * Debug event that carries a reply channel. resp forwards a result to the callback, and does
 * nothing when the callback is null.
 */
package com.netease.nrtc.debug;

public abstract class NRtcDebugReq extends NRtcDebugEvent {

    final DebugReqCallback callback;

    NRtcDebugReq(DebugReqCallback callback) {
        this.callback = callback;
    }

    public final void resp(Object result) {
        if (this.callback != null) {
            this.callback.onResp(result);
        }
    }

}
