/*
 * Feeds RtcStatsMonitor from one RtcEngineImpl by answering its StatsSource callbacks: the run and
 * publish flags, the publish mode for QoS, session stats turned into engine events, and a full
 * snapshot on each stats pass. onStatsBuilder reads the voice, media and video engines and uses
 * empty objects from obtain() when the voice or media engine is null. It copies the values into
 * the builder and recycles the objects once they have been read. The remote user map and the
 * subscribe infos are read afresh on every call, and getSubscribedSet reuses one set across calls.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.internal.RemoteSubscribeLocalInfo;
import com.netease.nrtc.internal.SessionInfo;
import com.netease.nrtc.monitor.RtcStatsMonitor;
import com.netease.nrtc.monitor.statistics.QosStrategy;
import com.netease.nrtc.monitor.statistics.SessionStatistics;
import com.netease.nrtc.profile.ProfileManager;
import com.netease.nrtc.report.StatsCollector;
import com.netease.nrtc.sdk.common.statistics.SessionStats;
import com.netease.nrtc.stats.AVSyncStat;
import com.netease.nrtc.stats.AudioConfigStats;
import com.netease.nrtc.stats.AudioRxInfo;
import com.netease.nrtc.stats.AudioStats;
import com.netease.nrtc.stats.DecodeStatInfo;
import com.netease.nrtc.stats.EncodeStatInfo;
import com.netease.nrtc.stats.NetStatInfo;
import com.netease.nrtc.stats.RemoteClientStats;
import com.netease.nrtc.stats.VideoJitterStats;
import com.netease.nrtc.utility.SubscribeList;
import com.netease.nrtc.video.engine.ReceiveStats;
import com.netease.nrtc.video.engine.Resolution;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class EngineStatsSource implements RtcStatsMonitor.StatsSource {
    final RtcEngineImpl engine;
    /**
     * A scratch set that is rebuilt by every getSubscribedSet call. The same instance is returned
     * each time, so a result a caller got earlier changes when the method is called again.
     */
    private HashSet<Long> userIds;

    EngineStatsSource(RtcEngineImpl engine) {
        this.engine = engine;
        this.userIds = new HashSet<>();
    }

    @Override
    public boolean isRunning() {
        return this.engine.started.get();
    }

    @Override
    public boolean isEnabled() {
        // Reports whether the video is published, independently of whether the engine has started.
        return this.engine.videoPublished;
    }

    @Override
    public void onCpuSample(QosStrategy.Builder builder) {
        builder.setStrategy(this.engine.publishMode);
    }

    @Override
    public void onSessionStats(SessionStats stats) {
        int state = stats.sessionState;
        // The session state is read from the stats before the event is built. The event is then
        // given to the engine's postEvent with its handler, so this method never calls the
        // callback itself.
        this.engine.postEvent(this.engine.handler, new SessionStatsEvent(this, this.engine.eventHandler, state, stats));
    }

    @Override
    public void onStatsBuilder(SessionStatistics.StatsBuilder builder) {
        AudioConfigStats audioConfig;
        AudioStats audioStats;
        NetStatInfo netInfo;
        long txBytes;
        long rxBytes;
        SessionInfo session;
        // Without a voice engine, empty objects from obtain() are used instead, so the builder
        // calls below never receive null.
        if (this.engine.voiceEngine != null) {
            audioConfig = this.engine.voiceEngine.getAudioConfigStats();
            audioStats = this.engine.voiceEngine.getAudioStats();
        } else {
            audioConfig = AudioConfigStats.obtain();
            audioStats = AudioStats.obtain();
        }
        // The same applies to the media engine. When it is absent, the session and network stats
        // come from obtain() and both byte counts are zero.
        if (this.engine.mediaEngine != null) {
            session = this.engine.mediaEngine.getSessionInfo();
            netInfo = this.engine.mediaEngine.getNetStatInfo();
            rxBytes = this.engine.mediaEngine.getSessionTotalRecvBytes();
            txBytes = this.engine.mediaEngine.getSessionTotalSendBytes();
        } else {
            session = SessionInfo.obtain();
            netInfo = NetStatInfo.obtain();
            rxBytes = 0;
            txBytes = 0;
        }
        // The send format of video type 0 supplies the capture frame rate reported below. The
        // codec name is also pushed to the profile sink and is later reported as the video capture
        // name.
        Resolution sendFormat = this.engine.videoEngine.getSendFormat(0);
        String codecName = this.engine.videoEngine.getCodecName();
        ProfileManager.getSink().setCodec(codecName);
        // The audio send bitrate is used twice: once on its own, and once paired with the padding
        // bitrate truncated to int. The remaining values come from netInfo, together with the
        // session byte totals.
        builder.setAudioSentBitrate(netInfo.getAudioSendBitrateKbps()).setAudioNetworkStats(netInfo.getAudioSendBitrateKbps(), (int) netInfo.getPaddingSendBitrateKbps()).setCaptureFps(sendFormat.frameRate).setAudioVolumes(audioStats.getMaxSentEnergy(), netInfo.getARedRate(), audioStats.getMaxCapturedEnergy()).setAudioPlaybackVolume2(audioStats.getMaxPlayoutEnergy()).setNetLibVersion(netInfo.getOtherVersion()).setAudioIntervals(audioStats.getCaptureInterval(), audioStats.getPlaybackInterval()).setBwParams(netInfo.getBwMaxKbps(), netInfo.getSendBufferTimeMs(), netInfo.getNewQosMinRttMs()).setQueueTimes(netInfo.getVideoPacerDelay(), netInfo.getAudioPacerDelay()).setHighResVideoStop2(netInfo.getHighResVideoCutoff()).setEngineAvAsyncTime(netInfo.getEngineAVAsyncTime()).setNetworkAvAsyncTime(netInfo.getNetworkAVAsyncTime()).setRxBytes(rxBytes).setTxBytes(txBytes).setTxRtt2(netInfo.getRtt()).setTxJitter2(netInfo.getJitter()).setTxAudioLostRate2(netInfo.getAudioLostRate()).setTxVideoLostRate2(netInfo.getVideoLossRate());
        // The push URL is reported only when both live and multi mode are on; otherwise it is an
        // empty string. The four QoS gray scale slots take the subscribe type, the ARQ mode, the
        // BWE mode and the max remote stream count, in that order.
        builder.getAudioStats().setTurnIp(session.getTurnIp()).setProxyIp(session.getProxyIp()).setChannelId(this.engine.config.channel).setAudioJBStrategy(this.engine.audioJitterType).setQosGrayScaleType1(this.engine.defaultSubscribeType).setQosGrayScaleType2(this.engine.arqMode).setQosGrayScaleType3(this.engine.bweMode).setQosGrayScaleType4(this.engine.maxRemoteStreams).setUid(this.engine.config.userId).setConnectState(this.engine.loginCode).setPushUrl(this.engine.liveEnabled && this.engine.multiMode ? this.engine.liveUrl : "").setPeerToPeer(this.engine.debugEnabled).setApmAecDelay(audioConfig.getApmAecDelay()).setApmAecNonlinear(audioConfig.getApmAecNonlinear()).setApmAecType(audioConfig.getApmAecType()).setApmAecCompressLevel(audioConfig.getApmAecCompressLevel()).setApmNsType(audioConfig.getApmNsType()).setApmNsLevel(audioConfig.getApmNsLevel()).setLocalSimulcastModel(netInfo.getSimulcastStreamMode()).setVideoCaptureName(codecName);
        // The renderer list's monitor is held for the whole loop. Code that changes the list under
        // the same lock therefore cannot alter it in the middle of the iteration.
        synchronized (this.engine.remoteRenderers) {
            for (RemoteSubscribeLocalInfo info : (List<RemoteSubscribeLocalInfo>) this.engine.remoteRenderers) {
                int videoType = info.getVideoType();
                // Each renderer entry reports stats for its own video type. Width and height come
                // from that type's send format, and the frame counts come from that type's
                // statistics store.
                Resolution streamFormat = this.engine.videoEngine.getSendFormat(videoType);
                builder.setVideoStats(videoType, netInfo.getVideoSendBitrateKbps(videoType), netInfo.getVideoRedundancyRate(videoType), netInfo.getVideoDropFrameNum(videoType), netInfo.getVideoIFrameNum(videoType), netInfo.getVideoPFrameK(videoType), netInfo.getVideoPFrameN(videoType), this.engine.getStatisticsStore(videoType).keyFrames, this.engine.getStatisticsStore(videoType).totalFrames, netInfo.getVideoLongJumpFlag(videoType), netInfo.getAvgQp(videoType), netInfo.getVideoFrameKMin(videoType), streamFormat.width, streamFormat.height, netInfo.getVideoRemoteBandwidthLimit(videoType), netInfo.getAvgEncodeUsage(videoType), netInfo.getAvgJumpFrameRate(videoType), netInfo.getAvgOverFrameRate(videoType));
                EncodeStatInfo encodeStats = this.engine.videoEngine.getEncodeStats(videoType);
                // A missing encoder result is replaced with an empty one from obtain(), so the
                // recycle at the end of the iteration runs in both cases.
                if (encodeStats == null) {
                    encodeStats = EncodeStatInfo.obtain();
                }
                builder.setVideoSentBitrate(videoType, netInfo.getVideoSendBitrateKbps(videoType));
                builder.setVideoEncodeStats(videoType, encodeStats.getEncodeFrameRate(), encodeStats.getSkipFrameRate(), encodeStats.getEncodeUsage(), encodeStats.getEncodeForceIFrame(), encodeStats.getEncodeGop(), encodeStats.getEncodeQp(), encodeStats.getEncodeBitrateKbps());
                // Here the collector is keyed by video type, while the user loop below keys it by
                // user id.
                StatsCollector.getInstance().addIntCount(videoType, encodeStats.getEncodeBitrateKbps());
                encodeStats.recycle();
            }
        }
        // Recycling has to wait until the renderer loop has finished, because that loop still
        // reads netInfo for every video type.
        audioConfig.recycle();
        audioStats.recycle();
        netInfo.recycle();
        session.recycle();
        // Every remote user except the local uid gets receive-side stats; the local user's entry
        // in the map is skipped.
        for (Long longValue : (Set<Long>) this.engine.remoteUsers.keySet()) {
            long userId = longValue.longValue();
            if (userId != this.engine.config.userId) {
                RemoteClientStats remoteInfo = null;
                VideoJitterStats videoRxStats;
                ReceiveStats receChannStats;
                DecodeStatInfo decoderStats;
                // The four receive objects come from the engines only when both the video engine
                // and the media engine exist. Otherwise each one is created empty below.
                if (this.engine.videoEngine != null && this.engine.mediaEngine != null) {
                    receChannStats = this.engine.videoEngine.getDecodeChannel(userId);
                    decoderStats = this.engine.videoEngine.getDecodeStats(userId);
                    remoteInfo = this.engine.mediaEngine.getUserStats(userId);
                    videoRxStats = this.engine.mediaEngine.getVideoJitterStats(userId);
                } else {
                    receChannStats = null;
                    decoderStats = null;
                    videoRxStats = null;
                }
                if (remoteInfo == null) {
                    remoteInfo = RemoteClientStats.obtain();
                }
                if (videoRxStats == null) {
                    videoRxStats = VideoJitterStats.obtain();
                }
                if (receChannStats == null) {
                    receChannStats = new ReceiveStats();
                }
                if (decoderStats == null) {
                    decoderStats = DecodeStatInfo.obtain();
                }
                // For a user that is not yet ready, both stuck counters are set to -1, so the
                // report carries -1 instead of a measured count.
                if (!this.engine.isUserReady(userId)) {
                    receChannStats.stuckCount = -1;
                    videoRxStats.setVideoStuckTimes(-1L);
                }
                // The byte counts feed updateBitrates. The max decode interval, the stuck times
                // and the redundancy rate are narrowed to int.
                builder.updateBitrates(userId, remoteInfo.getAudioRcvBytes(), remoteInfo.getVideoRcvBytes()).setVideoFrameInterval(userId, (int) videoRxStats.getMaxDecodeInterval()).setDisorderStats(userId, remoteInfo.getDisOrderScale(), remoteInfo.getDisOrderCount()).setVideoResolution(userId, receChannStats.width, receChannStats.height, receChannStats.frameRate).setVideoDecodeStats(userId, decoderStats.getDecodeUsage(), decoderStats.getDecodeFrames(), decoderStats.getDecodeDropped()).setRenderDiffRatios(userId, videoRxStats.getVideoRenderDiffTimeOverHighLevelRation(), videoRxStats.getVideoRenderDiffTimeOverLowLevelRation()).setVideoRecoverStats(userId, remoteInfo.getVideoFrameRecoverRatio(), (int) remoteInfo.getVideoRedundancyRate()).setLostRates(userId, remoteInfo.getVideoLossRate(), remoteInfo.getAudioLossRate()).setRemainLostRates(userId, remoteInfo.getVideoRemainLossRate(), remoteInfo.getAudioRemainLossRate()).setVideoDecodeStuckTime(userId, (int) videoRxStats.getVideoStuckTimes()).setVideoStuck(userId, receChannStats.stuckCount).setJitterStats(userId, remoteInfo.getVideoJitterBufferTime(), remoteInfo.getVideoMakeFrameTime());
                StatsCollector.getInstance().addLongCount(userId, decoderStats.getDecodeFrames());
                // remoteInfo, videoRxStats and decoderStats are recycled after their last read.
                remoteInfo.recycle();
                videoRxStats.recycle();
                decoderStats.recycle();
            }
        }
    }

    @Override
    public int fillActiveUids(long[] uids) {
        // Delegates to the voice engine and passes back its return value as the filled count.
        // Without a voice engine this method writes nothing into uids and returns 0.
        if (this.engine.voiceEngine != null) {
            return this.engine.voiceEngine.fillActiveUids(uids);
        }
        return 0;
    }

    @Override
    public void onSubscribe(SubscribeList list, boolean isAudio) {
        for (Long longValue : (Set<Long>) this.engine.remoteUsers.keySet()) {
            long userId = longValue.longValue();
            // For audio the local uid is left out, while for video every user in the map is
            // accepted, the local one included. Example: with users 10 (local) and 20, audio
            // accepts only 20, and video accepts both 10 and 20.
            if (!isAudio || userId != this.engine.config.userId) {
                list.accept(userId);
            }
        }
    }

    @Override
    public HashSet getSubscribedSet() {
        // The set is cleared first so uids from the previous call do not remain. Only entries
        // whose video is subscribed are added.
        this.userIds.clear();
        for (UserSubscribeInfo info : (Collection<UserSubscribeInfo>) this.engine.remoteSubscribeInfos.values()) {
            if (info.isVideoSubscribed()) {
                this.userIds.add(info.getUid());
            }
        }
        return this.userIds;
    }

    @Override
    public AudioRxInfo getAudioRxInfo(long uid) {
        // Without a media engine, an empty AudioRxInfo from obtain() is returned and the subscribe
        // check is skipped.
        if (this.engine.mediaEngine != null) {
            AudioRxInfo audioRxInfo = this.engine.mediaEngine.getAudioRxInfo(uid);
            // The stuck interval is overwritten with -1 while the audio is not subscribed.
            if (!this.engine.audioSubscribed) {
                audioRxInfo.setStuckTimeInterval(-1L);
            }
            return audioRxInfo;
        }
        return AudioRxInfo.obtain();
    }

    @Override
    public ReceiveStats getVideoRawStats(long uid) {
        // A user without a decode channel gets a new, empty ReceiveStats instead of null.
        ReceiveStats receChannStats = this.engine.videoEngine.getDecodeChannel(uid);
        return receChannStats == null ? new ReceiveStats() : receChannStats;
    }

    @Override
    public AVSyncStat getAvSyncStat(long uid) {
        // Falls back to an empty AVSyncStat from obtain() when there is no media engine.
        if (this.engine.mediaEngine != null) {
            return this.engine.mediaEngine.getAVSyncStat(uid);
        }
        return AVSyncStat.obtain();
    }
}
