/*
 * No-op video loopback returned by create when the debug flag is off. prepare and release do
 * nothing, and the other two methods return false where the working version returns true.
 */
package com.netease.nrtc.debug;

import com.netease.nrtc.engine.impl.RtcEngineImpl;

public class NrtcDebugLocalEncodeDecodeVideoNop implements INrtcDebugLocalEncodeDecodeVideo {


    @Override
    public void prepare(RtcEngineImpl engine, boolean isVideoMeeting, int layout, int mainStreamCount, int subStreamCount) {

    }

    @Override
    public boolean onReceiveVideo(byte[] data, int len, int rotation, int degree) {

        return false;
    }

    @Override
    public boolean requestRemoteKeyFrame(int type) {
        return false;
    }

    @Override
    public void release() {

    }
}
