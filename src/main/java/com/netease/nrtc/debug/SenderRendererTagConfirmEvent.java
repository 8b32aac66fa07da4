/*
 * Debug event carrying one tag string, delivered through the bridge to observers registered for
 * this class.
 */
package com.netease.nrtc.debug;

import com.netease.yunxin.base.annotation.Keep;

@Keep
public class SenderRendererTagConfirmEvent extends NRtcDebugEvent {

    private final String tag;

    @Keep
    public SenderRendererTagConfirmEvent(String tag) {
        this.tag = tag;
    }

    public String getTag()  {
        return this.tag;
    }


}
