/*
 * Makes the engine treat locally encoded video as if it arrived from fake remote users. prepare
 * invents user ids and announces them through engine callbacks: connect (in one-to-one mode only),
 * people joined, and remote subscribe. onReceiveVideo then hands each frame back to
 * engine.onReceiveVideo once per fake user. release clears the id lists so that prepare can run
 * again.
 */
package com.netease.nrtc.debug;

import com.netease.nrtc.engine.impl.RtcEngineImpl;
import com.netease.nrtc.internal.ConnectInfo;
import com.netease.nrtc.internal.MediaCodeMapper;
import com.netease.nrtc.internal.NEMediaEngine;
import com.netease.nrtc.internal.PeopleJoinInfo;
import com.netease.nrtc.internal.RemoteSubscribeLocalInfo;
import com.netease.nrtc.video.engine.VideoCodecSelector;
import com.netease.nrtc.voice.audio.VoiceSettings;
import com.netease.yunxin.base.trace.Trace;

import java.util.ArrayList;
import java.util.List;

/**
 * debug 编解码
 */
public class NrtcDebugLocalEncodeDecodeVideoDev implements INrtcDebugLocalEncodeDecodeVideo {

    private final static String TAG = "NrtcDebugLocalEncodeDecodeVideoDev";

    /**
     * Raw lists of boxed values: Integer stream types in decodeVideoTypes and Long ids in the uid
     * lists, which the (int) and (long) casts below rely on.
     */
    private final ArrayList decodeVideoTypes = new ArrayList();
    private final ArrayList highResUidList = new ArrayList();
    private final ArrayList lowResUidList = new ArrayList();
    /**
     * Packet counters indexed by stream type (0 high, 2 low). release does not reset them, so
     * packet ids keep rising across prepare cycles.
     */
    private final int[] packIds = new int[3];

    private boolean prepared;
    private boolean isMeeting;

    private RtcEngineImpl engine;

    private final static long UID = 1000000;

    /**
     * Connection parameters for one-to-one mode, built from this device's own codec settings with
     * the local engine version on both sides.
     */
    private ConnectInfo getConnectInfo() {
        ConnectInfo connectInfo = new ConnectInfo();
        connectInfo.setAudioParameter(VoiceSettings.getCodecIndex(false));
        connectInfo.setVideoParameter((long)VideoCodecSelector.getDefaultLevel(false));
        connectInfo.setVideoResolution((long) VideoCodecSelector.getMaxLevel(false));
        connectInfo.setMyProtocolVersion(NEMediaEngine.getVersion());
        connectInfo.setOtherProtocolVersion(NEMediaEngine.getVersion());
        connectInfo.setOtherScreenResolution(0);
        connectInfo.setOtherNetType(MediaCodeMapper.toInternalNetType(10));
        return connectInfo;
    }

    @Override
    public boolean onReceiveVideo(byte[] data, int len, int rotation, int degree) {
        // Before prepare the frame is dropped, but true is still returned, as on every other path.
        if (!prepared) {
            return true;
        }

        if (isMeeting) {
            // In meeting mode rotation picks the stream: 0 goes to every high-resolution user, 2
            // to every low-resolution user, and other values are dropped. All copies of one frame
            // share a packet id.
            if (rotation == 0) {
                int packId = ++packIds[rotation];
                for (Object uidObj : highResUidList) {
                    long uid = (long) uidObj;
                    engine.onReceiveVideo(data, uid, packId, len, rotation, true);
                }
            } else if (rotation == 2) {
                int packId = ++packIds[rotation];
                for (Object uidObj : lowResUidList) {
                    long uid = (long) uidObj;
                    engine.onReceiveVideo(data, uid, packId, len, rotation, true);
                }
            }
        } else {
            // One-to-one mode always uses the single id at index 0 and passes degree, not
            // rotation, to the engine.
            int packId = ++packIds[0];
            engine.onReceiveVideo(data, (long) highResUidList.get(0), packId, len, degree, true);
        }
        return true;
    }

    @Override
    public void prepare(RtcEngineImpl engine, boolean isVideoMeeting, int layout, int mainStreamCount, int subStreamCount) {
        if (prepared) {
            return;
        }

        Trace.i(TAG, "prepare ,"
                + " meeting :" + isVideoMeeting
                + ", model : " + layout
                + " , high count:" + mainStreamCount
                + ", low count: " + subStreamCount);

        ArrayList<RemoteSubscribeLocalInfo> remoteSubscribeLocalInfoList;


        // decodeVideoTypes lists mainStreamCount entries of 0 followed by subStreamCount entries
        // of 2.
        if (isVideoMeeting) {
            for (int i = 0; i < mainStreamCount; i++) {
                decodeVideoTypes.add(0);
            }
            for (int i = 0; i < subStreamCount; i++) {
                decodeVideoTypes.add(2);
            }

            // Layout 1 registers both high and low users. Other layouts keep only the high ones,
            // so low-stream frames then reach nobody.
            if (layout == 1) {
                for (int i = 0; i < decodeVideoTypes.size(); i++) {
                    // Each id encodes position and type. With two main streams and one sub stream
                    // the types are 0,0,2 and the ids are 1000000, 1001000 and 1002002.
                    long uid = UID + i * 1000 + (int) decodeVideoTypes.get(i);
                    if ((int) decodeVideoTypes.get(i) == 0) {
                        highResUidList.add(uid);
                    } else if ((int) decodeVideoTypes.get(i) == 2) {
                        lowResUidList.add(uid);
                    }
                }
            } else {
                for (int i = 0; i < decodeVideoTypes.size(); i++) {
                    long uid = UID + i * 1000 + (int) decodeVideoTypes.get(i);
                    if ((int) decodeVideoTypes.get(i) == 0) {
                        highResUidList.add(uid);
                    }
                }
            }


            for (Object uid : lowResUidList) {
                engine.onPeopleJoined((long)uid, new PeopleJoinInfo(NEMediaEngine.getVersion(),0, 1));
            }

            for (Object uid : highResUidList) {
                engine.onPeopleJoined((long)uid, new PeopleJoinInfo(NEMediaEngine.getVersion(),0, 1));
            }

            remoteSubscribeLocalInfoList = new ArrayList<>();

            if (!lowResUidList.isEmpty()) {
                remoteSubscribeLocalInfoList.add(new RemoteSubscribeLocalInfo(2, 0));
            }

            if (!highResUidList.isEmpty()) {
                remoteSubscribeLocalInfoList.add(new RemoteSubscribeLocalInfo(0, 0));
            }

        } else {
            highResUidList.add(UID);
            engine.onConnected(getConnectInfo());
            engine.onPeopleJoined((long) highResUidList.get(0), new PeopleJoinInfo(NEMediaEngine.getVersion(),0, 1));
            remoteSubscribeLocalInfoList = new ArrayList<>();
            remoteSubscribeLocalInfoList.add(new RemoteSubscribeLocalInfo(0, 0));
        }

        engine.onRemoteSubscribeCallback(remoteSubscribeLocalInfoList);



        // engine and isMeeting are set only here, so onReceiveVideo and requestRemoteKeyFrame
        // depend on prepare having run at least once.
        this.engine = engine;
        this.isMeeting = isVideoMeeting;
        prepared = true;
    }

    @Override
    public void release() {
        prepared = false;
        decodeVideoTypes.clear();
        highResUidList.clear();
        lowResUidList.clear();

        Trace.i(TAG,"release " );
    }

    @Override
    public boolean requestRemoteKeyFrame(int type) {
        // Relies on engine from a prior prepare; asks the engine for a key frame for user 0 and
        // the given type.
        this.engine.onForceIdrFrame(0L, type);
        return true;
    }
}
