/*
 * Collects audio and video call statistics into reusable model objects and snapshots them once per
 * sampling period into a buffer created by GzipBuffers. After every 30 snapshots it expands the
 * buffered snapshots into one JSON report. Callers fill the models through StatsBuilder and the
 * record methods, and call flushStatistics once per period, which recomputes send and receive
 * rates and pushes a snapshot. They call writeJson when flushStatistics returns true. SampleBuffer
 * owns the models and the buffer, while the outer class owns the rate counters and the simulcast
 * entries exposed to SessionStats.
 */
package com.netease.nrtc.monitor.statistics;

import android.os.SystemClock;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.SparseArray;

import com.netease.nrtc.engine.rawapi.VideoRxSubscribeModel;
import com.netease.nrtc.engine.rawapi.VoiceRxStatistics;
import com.netease.nrtc.monitor.statistics.gzip.GzipBuffers;
import com.netease.nrtc.monitor.statistics.report.CallStats;
import com.netease.nrtc.monitor.statistics.report.ExtraStats;
import com.netease.nrtc.monitor.statistics.report.FrameSource;
import com.netease.nrtc.monitor.statistics.report.MediaStats;
import com.netease.nrtc.monitor.statistics.report.ReportBase;
import com.netease.nrtc.monitor.statistics.report.StatsReport;
import com.netease.nrtc.monitor.statistics.report.TrackSource;
import com.netease.nrtc.monitor.statistics.report.TrackStats;
import com.netease.nrtc.monitor.statistics.report.model.CallStatsModel;
import com.netease.nrtc.monitor.statistics.report.model.CustomStatsModel;
import com.netease.nrtc.monitor.statistics.report.model.MediaStatsModel;
import com.netease.nrtc.monitor.statistics.report.model.NetStatsModel;
import com.netease.nrtc.monitor.statistics.report.model.TrackStatsModel;
import com.netease.nrtc.monitor.statistics.report.model.VideoStatsModel;
import com.netease.nrtc.sdk.common.statistics.SessionStats;
import com.netease.nrtc.stats.AVSyncStat;
import com.netease.nrtc.video.codec.VideoCodecNames;
import com.netease.yunxin.base.utils.Checker;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 音视频通话统计采集类，每集合30个采样后上报
 */
public class SessionStatistics implements JsonStatsReporter {

    /**
     * 统计信息采样报告
     */
    static class SampleBuffer {

        private MediaStats videoSenderStats;
        private CallStats audioStats;
        /**
         * Used only as a parsing helper by StatsReport.parseFrames in writeJson; no setter fills
         * it.
         */
        private FrameSource rxStatsPool;
        /**
         * Receive-side report per remote uid, created on first use by getRxStats; entries are
         * removed only by clear.
         */
        private LongSparseArray rxStatsByUid;
        private ExtraStats txStats;                   //自定义信息统计
        /**
         * Used only as a parsing helper by TrackStats.parseTracks in writeJson.
         */
        private TrackSource audioTxStats;            //多流发送端统计
        /**
         * Entries are created lazily by getVideoStats and removed by clearMultiStreams;
         * resetSamples only flushes them.
         */
        private SparseArray multiStreamStats;           //（streamLevel, TrackStats）
        /**
         * Each pushSamples call appends four records in a fixed order, and writeJson reads them
         * back in that same order.
         */
        private GzipBuffers.StreamBuffer memoryPool;    //采样序列化缓存

        /**
         * Counts snapshots since the last clear and is not reset after a report, so the position
         * within a period is taken modulo 30.
         */
        private int sampleCount;

        private SampleBuffer() {
            videoSenderStats = new MediaStats();
            audioStats = new CallStats();
            rxStatsPool = new FrameSource();
            rxStatsByUid = new LongSparseArray();
            txStats = new ExtraStats();
            audioTxStats = new TrackSource();
            multiStreamStats = new SparseArray(3);
            memoryPool = GzipBuffers.create();
            sampleCount = 0;
        }

        /**
         * This only drops the report models for the level; clearSimulcastVideo removes the
         * matching SessionStats entries itself.
         */
        private void clearMultiStreams(int streamLevel) {
            // -1 表示清除全部码流
            if (streamLevel == -1) {
                multiStreamStats.clear();
            } else {
                multiStreamStats.remove(streamLevel);
            }
        }

        /**
         * The order of these four writes is the record layout: audio counters, video-sender
         * counters, per-uid receive reports, then per-level stream stats. writeJson pulls buffers
         * in exactly this order, so adding or reordering a write needs the same change there.
         */
        private void pushSamples() {
            //audio
            memoryPool.write(ReportBase.serialize(audioStats.getHandlers()));
            //video send
            memoryPool.write(ReportBase.serialize(videoSenderStats.getHandlers()));
            //video rec
            memoryPool.write(StatsReport.serialize(rxStatsByUid));
            //video multi streams
            memoryPool.write(TrackStats.serialize(multiStreamStats));
            sampleCount++;
        }

        /**
         * Creates the per-level model on first use so setters never get null; it stays in the map
         * until clearMultiStreams removes it.
         */
        TrackStatsModel getVideoStats(int streamLevel) {
            TrackStats streams = (TrackStats) multiStreamStats.get(streamLevel);
            if (streams == null) {
                streams = new TrackStats();
                multiStreamStats.put(streamLevel, streams);
            }
            return (TrackStatsModel) streams.getProxy();
        }

        /**
         * Creates the report on first use, so any setter or update call for an unknown uid adds
         * that uid to later snapshots.
         */
        StatsReport getRxStats(long targetUid) {
            StatsReport report = (StatsReport) rxStatsByUid.get(targetUid);
            if (report == null) {
                report = new StatsReport();
                rxStatsByUid.put(targetUid, report);
            }
            return report;
        }

        /**
         * Runs after each report. It flushes the shared counters and each per-uid and per-level
         * model but keeps the map entries, so remote users and stream levels carry into the next
         * period.
         */
        void resetSamples() {
            txStats.flush();
            videoSenderStats.flush();
            audioStats.flush();

            for (int i = 0; i < rxStatsByUid.size(); i++) {
                ((StatsReport) rxStatsByUid.valueAt(i)).reset();
            }

            for (int i = 0; i < multiStreamStats.size(); i++) {
                ((TrackStats) multiStreamStats.valueAt(i)).flush();
            }
        }

        /**
         * Replays the buffered snapshots, with each loop pass reading the four records written by
         * one pushSamples call. Audio records merge straight into root, video-sender records into
         * tx, receive records into rx, and stream records into the multi_pub_video array. Empty
         * tx, rx or arrays are left out of root.
         */
        public void writeJson(JSONObject root) throws JSONException {
            Checker.checkNotNull(root);
            // The period's sample count is handed to parseFrames for the receive records.
            int samplesCount = getSampleCountInPeriod();
            txStats.writeJson(root);
            JSONObject tx = new JSONObject();
            JSONObject rx = new JSONObject();
            JSONArray multiStatArray = new JSONArray();

            Log.d("SessionStatistic", "buildRxJson countSampleSize:" + samplesCount);
            // prepareRead is invoked as part of this log message, before the loop reads any
            // buffer, so deleting the line also drops that call.
            Log.d("SessionStatistic", "memorySize:" + memoryPool.prepareRead());
            while (!memoryPool.isEmpty()) {
                ByteBuffer buffer = memoryPool.getBuffer();
                // A null or empty record is skipped, but the following getBuffer calls still run,
                // so each pass always makes four reads.
                if (buffer != null && buffer.remaining() > 0) {
                    ReportBase.fillJson(root, audioStats.getHandlers(), buffer.array(), buffer.arrayOffset(), buffer.remaining());
                }

                buffer = memoryPool.getBuffer();
                if (buffer != null && buffer.remaining() > 0) {
                    ReportBase.fillJson(tx, videoSenderStats.getHandlers(), buffer.array(), buffer.arrayOffset(), buffer.remaining());
                }

                buffer = memoryPool.getBuffer();
                if (buffer != null && buffer.remaining() > 0) {
                    StatsReport.parseFrames(rx, rxStatsPool, buffer, samplesCount);
                }

                buffer = memoryPool.getBuffer();
                if (buffer != null && buffer.remaining() > 0) {
                    TrackStats.parseTracks(multiStatArray, audioTxStats, buffer);
                }
            }

            if (tx.length() > 0) {
                root.put("tx", tx);
            }
            if (rx.length() > 0) {
                root.put("rx", rx);
            }

            if (multiStatArray.length() > 0) {
                root.put("multi_pub_video", multiStatArray);
            }
        }

        /**
         * This is the full reset used by the outer reset. The snapshot count restarts at zero,
         * buffered bytes are dropped and per-uid receive reports are removed, while per-level
         * stream models are only flushed.
         */
        void clear() {
            sampleCount = 0;
            resetSamples();
            memoryPool.reset();
            rxStatsByUid.clear();
        }

        /**
         * This mutates state despite its name: it pushes a snapshot first, then reports whether
         * that snapshot completed a period. The 30th, 60th and 90th calls return true.
         */
        boolean shouldFlush() {
            pushSamples();
            return sampleCount % 30 == 0;
        }

        /**
         * Returns the number of snapshots in the current period, from 1 to 30. For example,
         * sampleCount 45 gives 15, 60 gives 30 for a just-completed period, and 0 gives 0.
         */
        int getSampleCountInPeriod() {
            if (sampleCount > 0) {
                int count = sampleCount % 30;
                if (count == 0) {
                    count = 30;
                }
                return count;
            }
            return 0;
        }

        CallStatsModel getAudioCounters() {
            return (CallStatsModel) audioStats.getProxy();
        }

        MediaStatsModel getVideoCounters() {
            return (MediaStatsModel) videoSenderStats.getProxy();
        }

        LongSparseArray getRxStatsByUid() {
            return rxStatsByUid;
        }

        CustomStatsModel getAudioSummary() {
            return (CustomStatsModel) txStats.getProxy();
        }

    }

    /**
     * Setter front end over the outer instance's state. Each setter writes into the current
     * SampleBuffer models or into outer fields, and most return this so calls can be chained.
     * Values written into the models reach a report only when the next snapshot is pushed; the
     * simulcast entries and byte totals are read directly through the outer getters.
     */
    public class StatsBuilder {

        /**
         * Elapsed-realtime of the previous setAudioIntervals call; it is 0 until the first call.
         */
        private long lastSampleTime;

        StatsBuilder() {
        }

        public StatsBuilder setAudioSentBitrate(long audioSentBitrate) {
            SessionStatistics.this.audioSentBitrate = audioSentBitrate;
            return this;
        }

        public StatsBuilder setRxBytes(long rxBytes) {
            SessionStatistics.this.rxBytes = rxBytes;
            return this;
        }

        public StatsBuilder setTxBytes(long txBytes) {
            SessionStatistics.this.txBytes = txBytes;
            return this;
        }

        public StatsBuilder setCpuRatios(float systemRatio, float appRatio) {
            sampleBuffer.getAudioCounters().setSystemCPURatio(systemRatio);
            sampleBuffer.getAudioCounters().setAppCPURatio(appRatio);
            return this;
        }

        /**
         * 音频采集、播放间隔及两次采样的间隔
         */
        public StatsBuilder setAudioIntervals(int collectInterval, int playbackInterval) {
            long now = SystemClock.elapsedRealtime();
            int duration = 0;
            // The first call has no previous time, so it records a sample interval of 0. For
            // example, calls at 10000 ms and 12000 ms record 2000 on the second call.
            if (lastSampleTime != 0) {
                duration = (int) (now - lastSampleTime);
            }
            lastSampleTime = now;
            sampleBuffer.getAudioCounters()
                    .setAudioCollectInterval(collectInterval)
                    .setAudioPlaybackInterval(playbackInterval)
                    .setSampleInterval(duration);
            return this;
        }

        public StatsBuilder setAudioPlaybackVolume2(int audioPlaybackVolume) {
            sampleBuffer.getAudioCounters().setAudioPlaybackVolume(audioPlaybackVolume);
            return this;
        }

        public StatsBuilder setBwParams(int newQosMaxBw, int newQosMaxDelay, int newQosMintRtt) {
            sampleBuffer.getVideoCounters().setBwMaxKbps(newQosMaxBw);
            sampleBuffer.getVideoCounters().setSendBufferTime(newQosMaxDelay);
            sampleBuffer.getVideoCounters().setNewQosMintRtt(newQosMintRtt);
            return this;
        }

        public StatsBuilder setHighResVideoStop2(int highResVideoStop) {
            sampleBuffer.getVideoCounters().setHighResVideoStop(highResVideoStop);
            return this;
        }

        public StatsBuilder setCaptureFps(int captureFps) {
            sampleBuffer.getVideoCounters().videoCaptureFps(captureFps);
            return this;
        }

        public StatsBuilder setAudioVolumes(int audio_volume, int audio_red_rate, int audio_capture_data_max_volume) {
            sampleBuffer.getVideoCounters().audioVolume(audio_volume);
            sampleBuffer.getVideoCounters().audioRedRate(audio_red_rate);
            sampleBuffer.getVideoCounters().audioCaptureVolume(audio_capture_data_max_volume);
            return this;
        }

        public StatsBuilder setQueueTimes(int send_queue_time, int send_queue_nearest_time) {
            sampleBuffer.getVideoCounters().setVideoQueueTime(send_queue_time);
            sampleBuffer.getVideoCounters().setAudioQueueTime(send_queue_nearest_time);
            return this;
        }

        public StatsBuilder setTxJitter2(int jitter) {
            sampleBuffer.getVideoCounters().setTxJitter(jitter);
            return this;
        }

        public StatsBuilder setTxVideoLostRate2(int videoLostRate) {
            sampleBuffer.getVideoCounters().setTxVideoLostRate(videoLostRate);
            return this;
        }

        public StatsBuilder setTxAudioLostRate2(int audioLostRate) {
            sampleBuffer.getVideoCounters().setTxAudioLostRate(audioLostRate);
            return this;
        }

        public StatsBuilder setTxRtt2(int txRTT) {
            sampleBuffer.getVideoCounters().setTxRtt(txRTT);
            return this;
        }

        public StatsBuilder setEngineAvAsyncTime(int keySrcDelay) {
            sampleBuffer.getVideoCounters().setEngineAVAsyncTime(keySrcDelay);
            return this;
        }

        public StatsBuilder setNetworkAvAsyncTime(int otherNetworkSyncTimeCost) {
            sampleBuffer.getVideoCounters().setNetworkAVAsyncTime(otherNetworkSyncTimeCost);
            return this;
        }

        public CustomStatsModel getAudioStats() {
            return sampleBuffer.getAudioSummary();
        }

        /**
         * Writes encoder figures to two places: the SessionStats.SimulcastVideo entry read through
         * getSimulcastVideos, and the per-level TrackStatsModel that goes into the report. Both
         * are created for this level if absent.
         */
        public void setVideoEncodeStats(int streamLevel, int fps, int skipFrameRate,
                                        int encodeCostMs, int forceIFrame, int gop, int codecMode, int hwFallback) {
            getSimulcastVideo(streamLevel).txVideoEncodedFrameRate = fps;
            getSimulcastVideo(streamLevel).txVideoSkipFrameRate = skipFrameRate;
            getSimulcastVideo(streamLevel).txVideoEncodedForceIFrame = forceIFrame;
            getSimulcastVideo(streamLevel).txVideoEncodedGop = gop;
            getSimulcastVideo(streamLevel).txVideoHwFallback = hwFallback;
            getSimulcastVideo(streamLevel).txVideoCodec = codecMode;

            TrackStatsModel model = sampleBuffer.getVideoStats(streamLevel);
            model.videoEncodeUsageMs(encodeCostMs);
            // codecMode is kept as a number on the simulcast entry but is converted to a name for
            // the report.
            model.videoCodec(VideoCodecNames.getCodecName(codecMode));
            model.videoEncForceIFrame(forceIFrame);
            model.videoEncGop(gop);
        }

        public StatsBuilder setVideoSentBitrate(int streamLevel, long encodedBitrate) {
            getSimulcastVideo(streamLevel).txVideoSentBitrate = encodedBitrate;
            return this;
        }

        /**
         * Packets per second and encoder bitrate come from videoSendRates rather than the
         * arguments, so they reflect the last flushStatistics update. Calling this for a level
         * with no recorded sends creates an empty counter that yields 0.
         */
        public StatsBuilder setVideoStats(int streamLevel, long videoRate, int videoExpectRate,
                                          int videoNoDecoder, int sendKeyCount, long PFrameRate, long maxReferRate,
                                          int sampleFps, long avgEncodeRate, int maxTotalLength,
                                          int avgLenght, int minLength, int senderWidth, int senderHeight,
                                          int bwKbps, int chipSetUpAverageTime, int bisectQuarter, int superFrameFrequency) {
            TrackStatsModel videoStats = sampleBuffer.getVideoStats(streamLevel);
            videoStats.setStreamLevel(streamLevel);
            videoStats.videoNetworkRate(videoRate);
            videoStats.videoRedundancyRate(videoExpectRate);
            videoStats.videoDropFrameNum(videoNoDecoder);
            videoStats.videoIframeNum(sendKeyCount);
            videoStats.videoPFrameK(PFrameRate);
            videoStats.videoPFrameN(maxReferRate);
            videoStats.videoQosSetFps(sampleFps);
            videoStats.setTxVideoPacketsPerSecond(videoSendRates.getPacketsPerSecond(streamLevel));
            videoStats.videoEncoderRate(videoSendRates.getBitrateKbps(streamLevel));
            videoStats.videoQosSetRate(avgEncodeRate);
            videoStats.longJumpFrameFlag(maxTotalLength);
            videoStats.setAvgQP(avgLenght);
            videoStats.videoFrameKMin(minLength);
            // The resolution is stored as text; for example, 1280 and 720 become 1280x720.
            videoStats.videoSenderResolution(senderWidth + "x" + senderHeight);
            videoStats.videoRemoteBandwidthLimit(bwKbps);
            videoStats.avgEncodeUsage(chipSetUpAverageTime);
            videoStats.avgJumpFrameRate(bisectQuarter);
            videoStats.avgOverFrameRate(superFrameFrequency);
            getSimulcastVideo(streamLevel).txVideoPacketsPerSecond = videoSendRates.getPacketsPerSecond(streamLevel);
            getSimulcastVideo(streamLevel).txVideoEncodedBitrate = videoSendRates.getBitrateKbps(streamLevel);
            return this;
        }

        /**
         * Turns cumulative totals into rates by differencing against this uid's previous call. The
         * report's count and duration fields hold the last audio and video totals, and timestamp
         * holds the call time. The first call for a uid only stores this baseline.
         */
        public StatsBuilder updateBitrates(long uid, long audioBits, long videoBits) {
            StatsReport targetReport = sampleBuffer.getRxStats(uid);
            long now = SystemClock.elapsedRealtime();
            if (targetReport.timestamp != 0) {
                long interval = now - targetReport.timestamp;
                long abDiff = audioBits - targetReport.count;
                long vbDiff = videoBits - targetReport.duration;
                // The difference is shifted left by 3 and divided by elapsed milliseconds. For
                // example, totals of 10000 then 35000 taken 1000 ms apart give (25000 << 3) / 1000
                // = 200.
                targetReport.getNetModel().audioBitrate((abDiff << 3) / interval);
                targetReport.getVideoModel().videoBitrate((vbDiff << 3) / interval);
            }
            // The baseline is updated on every call, including the first, so the next call
            // measures from here.
            targetReport.count = audioBits;
            targetReport.duration = videoBits;
            targetReport.timestamp = now;
            return this;
        }

        public StatsBuilder setVideoFrameInterval(long targetUid, int avInterval) {
            StatsReport targetReport = sampleBuffer.getRxStats(targetUid);
            targetReport.getVideoModel().videoFrameInterval(avInterval);
            return this;
        }

        public StatsBuilder setVideoResolution(long targetUid, int width, int height, int fps) {
            StatsReport targetReport = sampleBuffer.getRxStats(targetUid);
            targetReport.getVideoModel().videoResolution(width + "x" + height);
            targetReport.getVideoModel().videoFps(fps);
            return this;
        }

        public StatsBuilder setDisorderStats(long targetUid, int disOrderDiffScale, int disOrderDiffCount) {
            StatsReport targetReport = sampleBuffer.getRxStats(targetUid);
            targetReport.enableAudio();
            targetReport.getAudioModel().setUid(targetUid);
            targetReport.getAudioModel().setDisOrderScale(disOrderDiffScale);
            targetReport.getAudioModel().setDisOrderCount(disOrderDiffCount);
            return this;
        }

        public StatsBuilder setVideoDecodeStuckTime(long targetUid, int videoStuckTime) {
            StatsReport targetReport = sampleBuffer.getRxStats(targetUid);
            targetReport.getVideoModel().videoDecodeStuckTime(videoStuckTime);
            return this;
        }

        public StatsBuilder setRenderDiffRatios(long targetUid, long overHighRatio, long overLowRatio) {
            StatsReport targetReport = sampleBuffer.getRxStats(targetUid);
            targetReport.getVideoModel().videoRenderDiftimeOverHighlevelRatio((int) overHighRatio);
            targetReport.getVideoModel().videoRenderDiftimeOverLowlevelRatio((int) overLowRatio);
            return this;
        }

        public StatsBuilder setVideoDecodeStats(long targetUid, int decodeCostMs, int reserved, int codecMode) {
            StatsReport targetReport = sampleBuffer.getRxStats(targetUid);
            targetReport.getVideoModel().videoDecodeUsageMs(decodeCostMs);
            targetReport.getVideoModel().videoCodec(VideoCodecNames.getCodecName(codecMode));
            return this;
        }

        /**
         * Both jitter-buffer delay fields are set to -1 on every call; only the recover ratio and
         * redundancy rate come from the arguments.
         */
        public StatsBuilder setVideoRecoverStats(long targetUid, int recoverRatio, int redundancyRate) {
            StatsReport targetReport = sampleBuffer.getRxStats(targetUid);
            targetReport.getVideoModel().videoJBBufferDelayMax(-1);
            targetReport.getVideoModel().videoJBBufferDelayMin(-1);
            targetReport.getVideoModel().videoFrameRecoverRatio(recoverRatio);
            targetReport.getVideoModel().videoRedundancyRate(redundancyRate);
            return this;
        }

        public void setJitterStats(long targetUid, int framelistDelay, int frameListSize) {
            StatsReport targetReport = sampleBuffer.getRxStats(targetUid);
            targetReport.getVideoModel().videoJitterBufferWaitTime(framelistDelay);
            targetReport.getVideoModel().videoBuildFreamTime(frameListSize);
        }

        /**
         * With -1, every stream level is dropped from the SessionStats map, the list and the
         * report models; otherwise only the given level is removed from all three. The list is
         * walked with an explicit iterator so matching entries can be removed during the walk.
         */
        public void clearSimulcastVideo(int streamLevel) {
            // -1 表示清除全部码流
            if (streamLevel == -1) {
                simulcastVideoList.clear();
                simulcastVideos.clear();
            } else {
                simulcastVideos.remove(streamLevel);
                for (Iterator iterator = simulcastVideoList.iterator(); iterator.hasNext(); )
                    if ((((SessionStats.SimulcastVideo) iterator.next()).videoType) == streamLevel)
                        iterator.remove();
            }
            sampleBuffer.clearMultiStreams(streamLevel);
        }

        public StatsBuilder setVideoStuck(long targetUid, int stuckCount) {
            StatsReport targetReport = sampleBuffer.getRxStats(targetUid);
            targetReport.getVideoModel().video_stuck(stuckCount);
            return this;
        }

        public StatsBuilder setLostRates(long targetUid, int videoLostRate, int audioLostRate) {
            StatsReport targetReport = sampleBuffer.getRxStats(targetUid);
            targetReport.getVideoModel().videoLostRate(videoLostRate);
            targetReport.getNetModel().audioLostRate(audioLostRate);
            return this;
        }

        public StatsBuilder setRemainLostRates(long targetUid, int videoRealLostRate, int audioRealLostRate) {
            StatsReport targetReport = sampleBuffer.getRxStats(targetUid);
            targetReport.getVideoModel().videoRemainLostRate(videoRealLostRate);
            targetReport.getNetModel().audioRemainLostRate(audioRealLostRate);
            return this;
        }

        /**
         * The network rate and padding come from the caller, while the encoder rate is read from
         * audioSendRates as last computed by flushStatistics.
         */
        public StatsBuilder setAudioNetworkStats(long audioBitrate, int paddingBitrate) {
            sampleBuffer.getVideoCounters().audioNetworkRate(audioBitrate);
            sampleBuffer.getVideoCounters().audioEncoderRate(audioSendRates.getBitrateKbps());
            sampleBuffer.getVideoCounters().paddingSendBitrate(paddingBitrate);
            return this;
        }

        /**
         * The version goes into both the audio counters and the video-sender counters.
         */
        public StatsBuilder setNetLibVersion(int version) {
            sampleBuffer.getVideoCounters().otherNetLibVersion(version);
            sampleBuffer.getAudioCounters().otherNetLibVersion(version);
            return this;
        }
    }

    private SampleBuffer sampleBuffer;      //每个周期sample的缓存，到达一定数量后序列化成json
    private final StatsBuilder builder;

    /**
     * simulcastVideos indexes entries by stream level, while simulcastVideoList holds the same
     * objects in creation order and is what getSimulcastVideos returns. getSimulcastVideo and
     * clearSimulcastVideo keep the two in step.
     */
    private SparseArray simulcastVideos;
    private ArrayList simulcastVideoList;

    /**
     * Video send rates are tracked per stream level and audio send rates with one counter; the two
     * receive counters aggregate every remote uid.
     */
    private final VideoRateTracker videoSendRates;
    private final RateCounter audioSendRates;
    private final RateCounter videoRxRates;
    private final RateCounter audioRxRates;

    /**
     * Per-uid receive counters are created on the first record call for that uid and read by
     * updateDecoderBitrates.
     */
    private final LongSparseArray audioDecoderRates;
    private final LongSparseArray videoDecoderRates;

    private long audioSentBitrate;
    /**
     * Fixed at 60 seconds for a full 30-sample period; writeJson scales it down for partial
     * periods.
     */
    private final int reportIntervalSec;
    private long rxBytes;
    private long txBytes;


    public SessionStatistics() {

        this.simulcastVideos = new SparseArray(3);
        this.simulcastVideoList = new ArrayList();
        this.reportIntervalSec = 60;
        this.sampleBuffer = new SampleBuffer();

        this.videoSendRates = new VideoRateTracker();
        this.audioSendRates = new RateCounter();
        this.videoRxRates = new RateCounter();
        this.audioRxRates = new RateCounter();
        this.audioDecoderRates = new LongSparseArray();
        this.videoDecoderRates = new LongSparseArray();
        this.builder = new StatsBuilder();
    }

    /**
     * Creates the entry on first use and adds it to both the map and the list, so lookups and the
     * returned list see the same object.
     */
    private SessionStats.SimulcastVideo getSimulcastVideo(int streamLevel) {
        SessionStats.SimulcastVideo video = (SessionStats.SimulcastVideo) simulcastVideos.get(streamLevel);
        if (video == null) {
            video = new SessionStats.SimulcastVideo(streamLevel);
            simulcastVideos.put(streamLevel, video);
            simulcastVideoList.add(video);
        }
        return video;
    }

    /**
     * For each uid that has a receive report, this recomputes that uid's audio and video counters
     * and copies their kbps into the report. A uid with no counter gets 0. Because it walks the
     * reports rather than the counters, counters for uids without a report are not updated.
     */
    private void updateDecoderBitrates() {
        LongSparseArray rxStatsReports = sampleBuffer.getRxStatsByUid();
        int size = rxStatsReports.size();

        for (int i = 0; i < size; i++) {
            long uid = rxStatsReports.keyAt(i);
            NetStatsModel audioStats = ((StatsReport) rxStatsReports.valueAt(i)).getNetModel();
            VideoStatsModel videoStats = ((StatsReport) rxStatsReports.valueAt(i)).getVideoModel();
            RateCounter audioCounter = ((RateCounter) this.audioDecoderRates.get(uid));
            if (audioCounter != null) {
                audioCounter.update();
                audioStats.audioDecoderBitrate(audioCounter.getBitrateKbps());
            } else {
                audioStats.audioDecoderBitrate(0);
            }

            RateCounter videoCounter = (RateCounter) this.videoDecoderRates.get(uid);
            if (videoCounter != null) {
                videoCounter.update();
                videoStats.videoDecoderBitrate(videoCounter.getBitrateKbps());
            } else {
                videoStats.videoDecoderBitrate(0);
            }
        }
    }

    /**
     * Clears rate histories, per-uid counters and the sample buffer. The simulcast entries, byte
     * totals and audio sent bitrate are kept.
     */
    public void reset() {
        videoSendRates.reset();
        audioSendRates.reset();
        videoRxRates.reset();
        audioRxRates.reset();

        videoDecoderRates.clear();
        audioDecoderRates.clear();
        sampleBuffer.clear();
    }

    public void recordVideoSendRate(int streamLevel, long byteCount) {
        videoSendRates.record(streamLevel, byteCount);
    }

    public void recordAudioSendRate(long byteCount) {
        audioSendRates.record(byteCount);
    }

    /**
     * Each receive sample feeds both the aggregate counter and this uid's own counter, which is
     * created on first use.
     */
    public void recordAudioRxRate(long uid, long byteCount) {
        audioRxRates.record(byteCount);
        RateCounter counter = (RateCounter) this.audioDecoderRates.get(uid);
        if (counter == null) {
            counter = new RateCounter();
            this.audioDecoderRates.put(uid, counter);
        }
        counter.record(byteCount);
    }

    /**
     * RateCounter.record treats the value passed as period as a byte count and multiplies it by 8,
     * the same as in recordAudioRxRate.
     */
    public void recordVideoRxRate(long uid, long period) {
        this.videoRxRates.record(period);
        RateCounter counter = (RateCounter) this.videoDecoderRates.get(uid);
        if (counter == null) {
            counter = new RateCounter();
            this.videoDecoderRates.put(uid, counter);
        }
        counter.record(period);
    }

    /**
     * Null or empty input changes nothing. For each uid the report is created if needed and its
     * net section enabled. voiceCount is the sum of the gap, normal and plc packet counts; for
     * example, 2, 95 and 3 give 100.
     */
    public void updateVoiceStats(LongSparseArray voiceRxStats) {
        if (voiceRxStats != null && voiceRxStats.size() != 0) {
            for (int i = 0; i < voiceRxStats.size(); i++) {
                long uid = voiceRxStats.keyAt(i);
                VoiceRxStatistics statistics = (VoiceRxStatistics) voiceRxStats.valueAt(i);
                sampleBuffer.getRxStats(uid).enableNet();
                NetStatsModel netStatsModel = sampleBuffer.getRxStats(uid).getNetModel();
                netStatsModel.setUid(uid);
                netStatsModel.voiceGap(statistics.gapPacketCountPeriod);
                netStatsModel.voiceCount(statistics.gapPacketCountPeriod + statistics.normalPacketCountPeriod + statistics.plcPacketCountPeriod);
                netStatsModel.audiojbDelay(statistics.jbDelay);
                netStatsModel.audioStuck(statistics.stuckTimeInterval);
                netStatsModel.jbPutInPktNum(statistics.jbPutInPktNum);
                netStatsModel.jbFrameListSize(statistics.jbFramelistSize);
                netStatsModel.jbFrameListEffSize(statistics.jbFramelistEffSize);
                netStatsModel.jbFrameListEffSize95(statistics.jbFramelistEffSize95);
                netStatsModel.jbLoss400(statistics.jbLoss400);
            }
        }
    }

    /**
     * Only uids in rxUids are touched. A uid missing from subscribeConfigs has video reporting
     * turned off; otherwise needReport decides. subscribeConfigs must be non-null whenever rxUids
     * is non-empty.
     */
    public void updateVideoSubscribe(LongSparseArray rxUids, LongSparseArray subscribeConfigs) {
        if (rxUids != null && rxUids.size() != 0) {
            for (int i = 0; i < rxUids.size(); i++) {
                long uid = rxUids.keyAt(i);
                VideoRxSubscribeModel item = (VideoRxSubscribeModel) subscribeConfigs.get(uid);
                sampleBuffer.getRxStats(uid).setVideoEnabled(item != null ? item.needReport() : false);
                sampleBuffer.getRxStats(uid).getVideoModel().setUid(uid);
            }
        }
    }

    /**
     * Reports are created for uids seen here for the first time. The timestamp differences and
     * counts are narrowed from long to int before they are stored.
     */
    public void updateAvSyncStats(LongSparseArray avSyncStats) {
        if (avSyncStats != null && avSyncStats.size() != 0) {
            for (int i = 0; i < avSyncStats.size(); i++) {
                long uid = avSyncStats.keyAt(i);
                AVSyncStat avsyncStat = (AVSyncStat) avSyncStats.valueAt(i);
                VideoStatsModel videoStatsModel = sampleBuffer.getRxStats(uid).getVideoModel();
                if (videoStatsModel != null) {
                    videoStatsModel.vsyncMaxVideoAudioTimestampDiff((int) avsyncStat.getMaxVideoAudioTimestampDiff());
                    videoStatsModel.vsyncDecodeOnlyFrame((int) avsyncStat.getDecodeOnlyFrames());
                }
                NetStatsModel netStatsModel = sampleBuffer.getRxStats(uid).getNetModel();
                if (netStatsModel != null) {
                    netStatsModel.asyncMaxAudioVideoTimestampDiff((int) avsyncStat.getMaxAudioVideoTimestampDiff());
                    netStatsModel.asyncAudioJitterbufferExtraDelay((int) avsyncStat.getAudioJitterbufferExtraDelay());
                }
            }
        }

    }


    /**
     * Call order matters: rates are recomputed first so the packet rate and decoder bitrates
     * copied here are current when shouldFlush serializes the snapshot. Returns true when this
     * snapshot completes a 30-sample period, meaning writeJson should be called.
     */
    public boolean flushStatistics() {
        videoSendRates.update();
        audioSendRates.update();
        videoRxRates.update();
        audioRxRates.update();

        // The audio send packet rate is copied into the model here rather than through
        // StatsBuilder.
        sampleBuffer.getVideoCounters().setTxAudioPacketsPerSecond(audioSendRates.getPacketsPerSecond());

        updateDecoderBitrates();

        return sampleBuffer.shouldFlush();
    }

    @Override
    public void writeJson(JSONObject json) throws JSONException {
        Checker.checkNotNull(json);
        // samples is the count in the current period. interval is 60 for a full period and
        // otherwise 2 per sample, so 15 samples give 30.
        int statSize = sampleBuffer.getSampleCountInPeriod();
        json.put("samples", statSize);
        if (statSize == 30) {
            json.put("interval", reportIntervalSec);
        } else {
            json.put("interval",
                    (int) (statSize * 60 / 30));
        }
        sampleBuffer.writeJson(json);
        // The models are flushed after the report, but per-uid and per-level entries and the
        // running snapshot count remain.
        sampleBuffer.resetSamples();
    }

    public StatsBuilder getBuilder() {
        return builder;
    }

    public long getAudioSentBitrate() {
        return audioSentBitrate;
    }

    /**
     * Returns the live list held by this object, so later setters and clearSimulcastVideo change
     * what the caller holds.
     */
    public ArrayList getSimulcastVideos() {
        return simulcastVideoList;
    }

    public long getRxBytes() {
        return rxBytes;
    }

    public long getTxBytes() {
        return txBytes;
    }

    /**
     * Returns the shared counter itself; its values reflect the last update run by
     * flushStatistics.
     */
    public RateCounter getVideoRxRates() {
        return videoRxRates;
    }

    public RateCounter getAudioRxRates() {
        return audioRxRates;
    }

    public RateCounter getAudioSendRates() {
        return audioSendRates;
    }

}
