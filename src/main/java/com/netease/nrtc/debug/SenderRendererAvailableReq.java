/*
 * Debug request whose reply, sent through resp, is a Result pairing a collection of tags with one
 * single tag.
 */
package com.netease.nrtc.debug;

import com.netease.yunxin.base.annotation.Keep;

import java.util.Collection;

@Keep
public class SenderRendererAvailableReq extends NRtcDebugReq {
    @Keep
    public SenderRendererAvailableReq(DebugReqCallback callback) {
        super(callback);
    }

    @Keep
    public static class Result {
        private String tag;
        private Collection tags;

        public Result(Collection tags, String tag) {
            this.tags = tags;
            this.tag = tag;
        }

        @Keep
        public String getTag() {
            return tag;
        }

        @Keep
        public Collection getTags() {
            return tags;
        }
    }
}
