/*
 * Holds one user id's subscription state: a video type, where -1 means no video is subscribed, and
 * an array of stream numbers. Both are volatile so readers see the latest assignment.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.utility.SdkEnvironmentLogger;
import com.netease.yunxin.base.trace.Trace;

public class UserSubscribeInfo {

    private final long uid;

    private volatile int beSubscribedVideoType;

    private volatile int[] subscribedStreams;

    public UserSubscribeInfo(long uid) {
        this(uid, -1, null);
    }

    public UserSubscribeInfo(long uid, int beSubscribedVideoType, int[] subscribedStreams) {
        this.uid = uid;
        this.beSubscribedVideoType = beSubscribedVideoType;
        this.subscribedStreams = subscribedStreams;
    }

    public long getUid() {
        return uid;
    }

    /**
     * 设置用户的被订阅视频类型
     */
    public void setBeSubscribedVideoType(int videoType) {
        // -1 is always accepted and clears the subscription. Any other type is dropped with an
        // error log when SdkEnvironmentLogger.isActiveState returns true, which keeps the old
        // value.
        if (videoType != -1) {
            if (SdkEnvironmentLogger.isActiveState(videoType)) {
                Trace.e("LocalSubscribeOrRemotePublishUserInfo", -300000L, "setBeSubscribedVideoType err , uid = " + uid + ", type  = " + videoType);
                return;
            }
        }
        this.beSubscribedVideoType = videoType;
    }

    /**
     * 设置被订阅的视频流
     *
     * @param subscribedStreams 被订阅的视频流编号
     */
    public void setSubscribedStreams(int[] subscribedStreams) {
        // The caller's array itself is stored, so later changes to it show through
        // getSubscribedStreams.
        this.subscribedStreams = subscribedStreams;
    }

    /**
     * 获取被订阅的类型
     */
    public int getBeSubscribedVideoType() {
        return beSubscribedVideoType;
    }

    /**
     * 是否被订阅了视频
     */
    public boolean isVideoSubscribed() {

        return beSubscribedVideoType != -1;
    }

    /**
     * 获取被订阅的视频流列表
     */
    public int[] getSubscribedStreams() {
        return subscribedStreams;
    }
}
