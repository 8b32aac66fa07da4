/*
 * Lets the engine loop its own encoded video back through fake remote users for debugging. create
 * returns the working implementation only when EngineConfig2.debugFlagS is set, and a no-op one
 * otherwise.
 */
package com.netease.nrtc.debug;

import com.netease.nrtc.engine.impl.EngineConfig2;
import com.netease.nrtc.engine.impl.RtcEngineImpl;

public interface INrtcDebugLocalEncodeDecodeVideo {

    static INrtcDebugLocalEncodeDecodeVideo create() {
        if (EngineConfig2.debugFlagS) {
            return new NrtcDebugLocalEncodeDecodeVideoDev();
        }
        return new NrtcDebugLocalEncodeDecodeVideoNop();
    }

    void prepare(RtcEngineImpl engine, boolean isVideoMeeting, int layout, int mainStreamCount, int subStreamCount);
    boolean onReceiveVideo(byte[] data, int len, int rotation, int degree);
    boolean requestRemoteKeyFrame(int reason);
    void release();

}
