package com.netease.nrtc.report.firstrecv;

/**
 * The first frame received from a remote user in a call; type 0 is audio, 1 is video. Written as
 * a first packet is; trackers tell the two apart by the event's class.
 */
public class RecvFirstFrameEvent extends RecvFirstPackageEvent {
    /**
     * The ids become decimal strings so the JSON has the same shape as a first-packet event.
     */
    public RecvFirstFrameEvent(long cid, long uid, int type) {
        super(String.valueOf(cid), String.valueOf(uid), type);
    }
}
