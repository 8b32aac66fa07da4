/*
 * Collects per-remote-user audio, video and audio/video sync statistics from a host StatsSource on
 * its own handler thread. It turns the host's cumulative counters into per-period increments,
 * pushes SessionStats snapshots back to the host, and uploads JSON reports over HTTP. start()
 * schedules statsTask about every two seconds; each run calls sampleAll(), which under statsLock
 * refreshes the per-uid maps, feeds networkStats and calls tick() to sample CPU, memory and
 * traffic and upload when networkStats signals a flush. A uid needs addUser() before its raw stats
 * are kept, and stop() reports state 2 and posts a final upload that then quits the thread.
 */
package com.netease.nrtc.monitor;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;

import com.netease.nrtc.engine.rawapi.VideoRxStatistics;
import com.netease.nrtc.engine.rawapi.VideoRxSubscribeModel;
import com.netease.nrtc.engine.rawapi.VoiceRxStatistics;
import com.netease.nrtc.engine.rawapi.VoiceTxStatistics;
import com.netease.nrtc.monitor.statistics.JsonStatsReporter;
import com.netease.nrtc.monitor.statistics.QosStrategy;
import com.netease.nrtc.monitor.statistics.SdkInfoReporter;
import com.netease.nrtc.monitor.statistics.SessionStatistics;
import com.netease.nrtc.sdk.common.statistics.RtcStats;
import com.netease.nrtc.sdk.common.statistics.SessionStats;
import com.netease.nrtc.stats.AVSyncStat;
import com.netease.nrtc.stats.AudioRxInfo;
import com.netease.nrtc.utility.SharedHandlerThread;
import com.netease.nrtc.utility.SubscribeList;
import com.netease.nrtc.video.engine.ReceiveStats;
import com.netease.yunxin.base.annotation.GuardedBy;
import com.netease.yunxin.base.http.HttpStack;
import com.netease.yunxin.base.thread.ThreadUtils;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.Checker;
import com.netease.yunxin.base.utils.LooperUtils;
import com.netease.yunxin.base.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RtcStatsMonitor {

    // Tx keys dropped from the report once uploadState has reached 3
    private static final ArrayList<String> hiddenTxKeys = new ArrayList<>();

    static {
        hiddenTxKeys.add("v_lost");
        hiddenTxKeys.add("v_cap_fps");
        hiddenTxKeys.add("real_v_res");
        hiddenTxKeys.add("set_v_kbps");
        hiddenTxKeys.add("vfkm");
    }

    /**
     * Default upload target; setReportUrl replaces it only with a non-empty value that starts with
     * "http".
     */
    private String reportUrl = "http://statistic.live.example/statistic/realtime/sdkinfo";
    /**
     * Included in uploads only after registerCpuReporter() appends it to reporters.
     */
    private final QosStrategy cpuStats = new QosStrategy();
    /**
     * Every reporter writes into the same JSONObject in list order during uploadStats:
     * networkStats first, then the SdkInfoReporter, then cpuStats if it was registered.
     */
    private final List<JsonStatsReporter> reporters = new ArrayList<>();

    /**
     * Supplies raw per-uid stats and active uids, and receives the builders and the SessionStats
     * snapshots.
     */
    final StatsSource host;
    private final Object statsLock = new Object();
    /**
     * Assigned in start(); reportAudioStateAsync, flushAsync and uploadLastPacket post to it, so
     * they need start() to have run first.
     */
    Handler handler;

    /**
     * Entries for audio, video and AV sync are created by addUser(), refreshed in place by the
     * collect*Raw methods and removed when a user's stats are collected; the raw collectors ignore
     * uids that have no entry yet.
     */
    @GuardedBy("mStatsLock") private LongSparseArray<VoiceRxStatistics> voiceRxByUid;
    /**
     * Rebuilt on every sample to hold only the entries of the uids the host reports as active,
     * then passed to networkStats.
     */
    @GuardedBy("mStatsLock") private LongSparseArray<VoiceRxStatistics> activeVoiceRx;
    @GuardedBy("mStatsLock") private VoiceTxStatistics voiceTx;
    @GuardedBy("mStatsLock") private SessionStats sessionStats;
    @GuardedBy("mStatsLock") private LongSparseArray<VideoRxStatistics> videoRxByUid;
    @GuardedBy("mStatsLock") private LongSparseArray<VideoRxStatistics> activeVideoRx;
    /**
     * An entry is created the first time a uid appears in the active list; each sample updates it
     * with whether that uid is in the host's subscribed set.
     */
    @GuardedBy("mStatsLock") private LongSparseArray<VideoRxSubscribeModel> videoSubscriptions;
    @GuardedBy("mStatsLock") private LongSparseArray<AVSyncStat> avSyncByUid;
    @GuardedBy("mStatsLock") private LongSparseArray<AVSyncStat> activeAvSync;

    /**
     * A non-null value means the monitor is running: start() does nothing while it is set, and
     * stop() clears it.
     */
    @GuardedBy("mStatsLock") private Runnable statsTask;
    /**
     * Best and worst freeze rates among users that already left, kept by accumulateVoiceSession so
     * getBestVoiceRx can compare them with the current users.
     */
    @GuardedBy("mStatsLock") private VoiceRxStatistics bestVoiceRx;
    @GuardedBy("mStatsLock") private VoiceRxStatistics worstVoiceRx;
    /**
     * Gap and total packet counts summed over departed users; created lazily on the first
     * departure.
     */
    @GuardedBy("mStatsLock") private SessionStats audioSessionStats;

    private static final long STATS_INTERVAL_MS = 2000;

    /**
     * Moves 3 to 1 when the host reports enabled, 1 to 2 when it reports disabled, and 2 to 3 at
     * the next report point; in state 3 the hiddenTxKeys are stripped from uploads.
     */
    private AtomicInteger uploadState;

    /**
     * Registered as the first reporter and also read for byte counts, rates and simulcast info.
     */
    private final SessionStatistics networkStats;
    private CpuMonitor cpuSampler;
    private MemoryMonitor memorySampler;
    private MonitorReporter sessionTracker;
    private TrafficMonitor trafficMonitor;

    /**
     * Host must be non-null. uploadState starts at 3, so the hidden tx keys are removed until the
     * host first reports itself enabled.
     */
    public RtcStatsMonitor(String qosUrl, String statsUrl, StatsSource host) {
        Checker.checkNotNull(host);
        this.host = host;
        this.uploadState = new AtomicInteger(3);

        networkStats = new SessionStatistics();
        reporters.add(networkStats);
        reporters.add(new SdkInfoReporter(qosUrl));
        activeVoiceRx = new LongSparseArray<>();
        videoSubscriptions = new LongSparseArray<>();
        voiceRxByUid = new LongSparseArray<>();
        voiceTx = new VoiceTxStatistics();
        sessionStats = new SessionStats();
        videoRxByUid = new LongSparseArray<VideoRxStatistics>();
        activeVideoRx = new LongSparseArray<VideoRxStatistics>();
        avSyncByUid = new LongSparseArray<>();
        activeAvSync = new LongSparseArray<>();
        cpuSampler = new CpuMonitor();
        memorySampler = new MemoryMonitor();
        sessionTracker = new MonitorReporter();
        trafficMonitor = new TrafficMonitor();

        // A statsUrl that is empty or not http-prefixed leaves the default reportUrl in place.
        setReportUrl(statsUrl);
    }

    /**
     * Caller holds statsLock. Removes the uid's voice entry and folds it into the departed-user
     * aggregates; when there is no entry, stats is left with only its uid.
     */
    private void accumulateVoiceSession(long uid, RtcStats stats) {
        VoiceRxStatistics voiceRx = voiceRxByUid.get(uid);
        voiceRxByUid.delete(uid);
        if (voiceRx != null) {
            voiceRx.sessionDuration = SystemClock.elapsedRealtime() - voiceRx.joinedTimestamp;
            stats.freezeSessionRate = voiceRx.freezeSessionRate;
            stats.duration = voiceRx.sessionDuration;
            // Strict comparisons keep the earlier departed user on a tie.
            if (worstVoiceRx == null || worstVoiceRx.freezeSessionRate < voiceRx.freezeSessionRate) {
                worstVoiceRx = voiceRx;
            }
            if (bestVoiceRx == null || bestVoiceRx.freezeSessionRate > voiceRx.freezeSessionRate) {
                bestVoiceRx = voiceRx;
            }
            if (audioSessionStats == null) {
                audioSessionStats = new SessionStats();
            }
            // Out-of-date packets are not part of the total. For example, gap 5, normal 90 and plc
            // 5 add 5 to audioGapPacket and 100 to audioTotalPacket.
            int totalPacket = voiceRx.gapPacketCount + voiceRx.normalPacketCount + voiceRx.plcPacketCount;
            audioSessionStats.audioGapPacket += voiceRx.gapPacketCount;
            audioSessionStats.audioTotalPacket += totalPacket;
        }
    }

    /**
     * A string starting with "https" also starts with "http", so the first prefix test already
     * accepts both.
     */
    private void setReportUrl(String url) {
        if (!TextUtils.isEmpty(url) && (url.startsWith("http") || url.startsWith("https"))) {
            reportUrl = url;
        }
    }

    /**
     * Reads the first activeCount entries of activeUids. The uploadState change happens before the
     * early return, so it is recorded even when no user is active.
     */
    private void updateVideoSubscriptions(HashSet<Long> subscribed, long[] activeUids, int activeCount, boolean enabled) {
        if (enabled) {
            uploadState.set(1);
        } else {
            uploadState.compareAndSet(1, 2);
        }

        if (activeCount <= 0) {
            return;
        }

        for (int i = 0; i < activeCount; i++) {
            long uid = activeUids[i];
            VideoRxSubscribeModel subscribe = videoSubscriptions.get(uid);
            if (subscribe == null) {
                subscribe = new VideoRxSubscribeModel(uid);
                videoSubscriptions.put(uid, subscribe);
            }
            subscribe.updateStatus(subscribed.contains(uid));
        }
    }

    /**
     * Left-pads rx.video, rx.audio, rx.net and multi_pub_video with empty objects until each has
     * "samples" entries, so the real entries line up with the newest samples. For example, samples
     * 5 and a video array of 3 give 2 empty objects followed by the 3 originals. When an array is
     * longer than samples, diff is negative, no padding is added and the entries are copied
     * unchanged.
     */
    private void padSampleArrays(JSONObject jsonObject) {
        int samples = jsonObject.optInt("samples");
        // A missing or zero samples count leaves the whole object untouched, including the tx
        // fields.
        if (samples == 0) {
            return;
        }
        JSONObject rxObject = (JSONObject) jsonObject.opt("rx");
        // multi_pub_video padding and tx key stripping are nested in this check, so they happen
        // only when an rx object is present.
        if (rxObject != null) {
            try {
                JSONArray videoArray = (JSONArray) rxObject.opt("video");
                if (videoArray != null) {
                    int length = videoArray.length();
                    if (length != samples) {
                        JSONArray newArray = new JSONArray();
                        int diff = samples - length;
                        for (int i = 0; i < diff; i++) {
                            newArray.put(new JSONObject());
                        }
                        for (int i = 0; i < length; i++) {
                            newArray.put(videoArray.get(i));
                        }
                        rxObject.put("video", newArray);
                    }
                    // The log prints the length before padding, because videoArray still refers to
                    // the old array.
                    Log.d("StatisticsMonitor", "video array  len = " + videoArray.length() + " , samples = " + samples);
                }

                JSONArray audioArray = (JSONArray) rxObject.opt("audio");
                if (audioArray != null) {
                    int audioLength = audioArray.length();
                    if (audioLength != samples) {
                        JSONArray newArray = new JSONArray();
                        int diff = samples - audioLength;
                        for (int i = 0; i < diff; i++) {
                            newArray.put(new JSONObject());
                        }
                        for (int i = 0; i < audioLength; i++) {
                            newArray.put(audioArray.get(i));
                        }
                        rxObject.put("audio", newArray);
                    }
                    Log.d("StatisticsMonitor", "audio array  len = " + audioArray.length() + " , samples = " + samples);
                }

                JSONArray netArray = (JSONArray) rxObject.opt("net");
                if (netArray != null) {
                    int netArrayLength = netArray.length();
                    if (netArrayLength != samples) {
                        JSONArray newArray = new JSONArray();
                        int diff = samples - netArrayLength;
                        for (int i = 0; i < diff; i++) {
                            newArray.put(new JSONObject());
                        }
                        for (int i = 0; i < netArrayLength; i++) {
                            newArray.put(netArray.get(i));
                        }
                        rxObject.put("net", newArray);
                    }
                    Log.d("StatisticsMonitor", "net array  len = " + netArray.length() + " , samples = " + samples);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JSONArray pubVideo = (JSONArray) jsonObject.opt("multi_pub_video");
            if (pubVideo != null) {
                try {
                    int length = pubVideo.length();
                    if (length != samples) {
                        JSONArray newArray = new JSONArray();
                        int diff = samples - length;
                        for (int i = 0; i < diff; i++) {
                            newArray.put(new JSONObject());
                        }
                        for (int i = 0; i < length; i++) {
                            newArray.put(pubVideo.get(i));
                        }
                        jsonObject.put("multi_pub_video", newArray);
                    }
                    Log.d("StatisticsMonitor", "pub video array  len = " + pubVideo.length() + " , samples = " + samples);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            if (uploadState.get() == 3) {
                JSONObject txObject = (JSONObject) jsonObject.opt("tx");
                if (txObject != null) {
                    for (String key : hiddenTxKeys) {
                        txObject.remove(key);
                    }
                }
            }
        }
    }

    /**
     * Caller holds statsLock. Only uids that have a voice entry are counted, and the period
     * counters used are those written by collectVoiceRaw earlier in the same sample.
     */
    private void collectVoiceRx(long[] uids, int uidNum) {
        activeVoiceRx.clear();
        int total = 0;
        int gap = 0;
        int i = 0;
        if (uidNum > 0) {
            while (i < uidNum) {
                VoiceRxStatistics voiceRxStatistics = voiceRxByUid.get(uids[i]);
                if (voiceRxStatistics != null) {
                    activeVoiceRx.put(uids[i], voiceRxStatistics);
                    gap += voiceRxStatistics.gapPacketCountPeriod;
                    total += voiceRxStatistics.gapPacketCountPeriod + voiceRxStatistics.normalPacketCountPeriod + voiceRxStatistics.plcPacketCountPeriod;
                }
                i++;
            }
        }
        long audioRxBytes = networkStats.getRxBytes();
        long txBytes = networkStats.getTxBytes();
        sessionStats.rxBytes = audioRxBytes;
        sessionStats.txBytes = txBytes;
        // Integer percentage of gap packets in this period across all active users. For example, 3
        // gap out of 60 total gives 5, and 0 total gives 0 instead of a division by zero.
        sessionStats.audioFreeze = total == 0 ? 0 : gap * 100 / total;
        networkStats.updateVoiceStats(activeVoiceRx);
    }

    /**
     * The state values used here are 0 for each periodic tick, 1 from markSessionStarted and 2
     * from stop. Duration is 0 until setSessionUid has set a join time. The host receives the
     * result of fork() rather than sessionStats itself.
     */
    private synchronized void reportSessionState(int state) {
        SessionStats ss = sessionStats;
        long joinedTime = this.voiceTx.joinedTimestamp;
        ss.sessionState = state;
        ss.sessionDuration = joinedTime == 0 ? 0 : SystemClock.elapsedRealtime() - joinedTime;
        SessionStats copy = ss.fork();
        this.host.onSessionStats(copy);
    }

    private void uploadAsync(String postData) {
        // Sends the HTTP post on the shared upload thread, so the monitor thread is not blocked by
        // network I/O.
        ThreadUtils.runOnThread(SharedHandlerThread.getUploadThread().getHandler(), () -> postStats(postData));
    }

    /**
     * Caller holds statsLock. Passes the active users' video entries to networkStats together with
     * every subscription model, including those of inactive users.
     */
    private void collectVideoRx(long[] uids, int uidNum) {
        this.activeVideoRx.clear();
        if (uidNum > 0) {
            for (int i = 0; i < uidNum; i++) {
                VideoRxStatistics videoRxStatistics = this.videoRxByUid.get(uids[i]);
                if (videoRxStatistics != null) {
                    this.activeVideoRx.put(uids[i], videoRxStatistics);
                }
            }
        }
        this.networkStats.updateVideoSubscribe(this.activeVideoRx, this.videoSubscriptions);
    }

    private void reportAudioState(int flag) {
        this.networkStats.getBuilder().clearSimulcastVideo(flag);
    }

    /**
     * Posts with a 10000 ms timeout. Any exception is printed and dropped, and the data is not
     * retried.
     */
    private void postStats(String postData) {
        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json;charset=utf-8");
            headers.put("Content-Encoding", "gzip");
            HttpStack.HttpStackResponse httpStackResponse = HttpStack.doPost(this.reportUrl, headers, postData.getBytes("UTF-8"), 10000);
            Trace.i("StatisticsMonitor", "upload res:" + (httpStackResponse == null ? "null" : httpStackResponse.toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void collectAvSync(long[] uids, int uidNum) {
        this.activeAvSync.clear();
        if (uidNum > 0) {
            for (int i = 0; i < uidNum; i++) {
                AVSyncStat avSyncStat = this.avSyncByUid.get(uids[i]);
                if (avSyncStat != null) {
                    this.activeAvSync.put(uids[i], avSyncStat);
                }
            }
        }
        this.networkStats.updateAvSyncStats(this.activeAvSync);
    }

    /**
     * Hands back the uid's session freeze rate and duration, and drops its voice and video entries
     * as a side effect. addUser() relies on this to clear a previous session for the same uid.
     */
    private RtcStats collectRtcStats(long uid) {
        RtcStats rtcStats = new RtcStats();
        rtcStats.uid = uid;
        synchronized (this.statsLock) {
            accumulateVoiceSession(uid, rtcStats);
            removeVideoRx(uid);
        }
        return rtcStats;
    }

    private void removeVideoRx(long uid) {
        this.videoRxByUid.delete(uid);
    }

    /**
     * Turns the host's cumulative frame counts into per-period counts. For example, a stored 100
     * received and a new 160 give a period of 60. A count lower than the stored one gives 0
     * instead of a negative value.
     */
    private void collectVideoRaw(long uid) {
        ReceiveStats stats = host.getVideoRawStats(uid);
        if (stats != null) {
            long frameRecvCount = stats.receivedCount;
            long frameDecodeCount = stats.decodedCount;
            synchronized (this.statsLock) {
                VideoRxStatistics statistics = this.videoRxByUid.get(uid);
                if (statistics != null) {
                    long recvIncrement = Math.max(frameRecvCount - statistics.receivePacketCount, 0);
                    long decodeIncrement = Math.max(frameDecodeCount - statistics.decodedPacketCount, 0);
                    // Totals are kept as int, so only the low 32 bits of each long count are
                    // stored.
                    statistics.receivePacketCount = (int) frameRecvCount;
                    statistics.decodedPacketCount = (int) frameDecodeCount;
                    statistics.receivePacketCountPeriod = (int) recvIncrement;
                    statistics.decodedPacketCountPeriod = (int) decodeIncrement;
                    this.videoRxByUid.put(uid, statistics);
                    return;
                }
                // A uid without an entry (not added through addUser) is not tracked; only a
                // warning is logged.
                this.videoRxByUid.remove(uid);
                Trace.w("StatisticsMonitor", "collect video raw stats error, stat is null");
            }
        }
    }

    /**
     * Converts the host's cumulative audio packet counts into increments the same way as
     * collectVideoRaw. The period freeze rate is gap*100/(gap+normal+plc), so 2 gap, 46 normal and
     * 2 plc give 4, and a period with no packets gives 0.
     */
    private void collectVoiceRaw(long uid) {
        AudioRxInfo audioRxInfo = host.getAudioRxInfo(uid);
        if (audioRxInfo != null) {
            int gapPacketCount = (int) audioRxInfo.getGapPacketCount();
            int outdataPacketCount = (int) audioRxInfo.getOutdataPacketCount();
            int normalPacketCount = (int) audioRxInfo.getNormalPacketCount();
            int plcPacketCount = (int) audioRxInfo.getPlcPacketCount();
            int freezeSessionRate = (int) audioRxInfo.getFreezeSessionRate();
            int stuckTimeInterval = (int) audioRxInfo.getStuckTimeInterval();
            synchronized (this.statsLock) {
                VoiceRxStatistics statistics = this.voiceRxByUid.get(uid);
                if (statistics != null) {
                    int gapIncrement = Math.max(gapPacketCount - statistics.gapPacketCount, 0);
                    int outOfDateIncrement = Math.max(outdataPacketCount - statistics.outOfDatePacketCount, 0);
                    int normalIncrement = Math.max(normalPacketCount - statistics.normalPacketCount, 0);
                    int plcIncrement = Math.max(plcPacketCount - statistics.plcPacketCount, 0);

                    int sum = gapIncrement + normalIncrement + plcIncrement;
                    int freezePeriod = sum > 0 ? ((gapIncrement * 100) / sum) : 0;

                    // update total
                    statistics.gapPacketCount = gapPacketCount;
                    statistics.normalPacketCount = normalPacketCount;
                    statistics.plcPacketCount = plcPacketCount;
                    statistics.outOfDatePacketCount = outdataPacketCount;
                    statistics.freezeSessionRate = freezeSessionRate;

                    // update period
                    statistics.gapPacketCountPeriod = gapIncrement;
                    statistics.normalPacketCountPeriod = normalIncrement;
                    statistics.plcPacketCountPeriod = plcIncrement;
                    statistics.outOfDatePacketCountPeriod = outOfDateIncrement;
                    statistics.freezeSessionRatePeriod = freezePeriod;
                    statistics.stuckTimeInterval = stuckTimeInterval;
                    statistics.sessionDuration = SystemClock.elapsedRealtime() - statistics.joinedTimestamp;

                    statistics.jbFramelistSize = (int)audioRxInfo.getJbFrameListSize();
                    statistics.jbFramelistEffSize = (int)audioRxInfo.getJbFrameListEffSize();
                    statistics.jbFramelistEffSize95 = (int)audioRxInfo.getJbFrameListEffSize95();
                    statistics.jbLoss400 = (int)audioRxInfo.getJbLoss400();

                    statistics.jbEffLevel = (int)audioRxInfo.getJbEffLevel();
                    statistics.jbNormal = (int)audioRxInfo.getJbNormal();
                    statistics.jbPlc = (int)audioRxInfo.getJbPlc();
                    statistics.jbBlank = (int)audioRxInfo.getJbBlank();
                    statistics.jbCng = (int)audioRxInfo.getJbCng();
                    statistics.jbFec = (int)audioRxInfo.getJbFec();
                    statistics.jbMiss = (int)audioRxInfo.getJbMiss();
                    statistics.jbDelay = (int)audioRxInfo.getJbBufferDelay();
                    statistics.jbPutInPktNum = audioRxInfo.getJbPutInPktNum();

                    this.voiceRxByUid.put(uid, statistics);
                } else {
                    this.voiceRxByUid.remove(uid);
                    Trace.w("StatisticsMonitor", "collect voice raw stats error, stat is null");
                    return;
                }
            }

            // The AudioRxInfo is recycled only after every value has been copied out of it.
            audioRxInfo.recycle();
        }
    }

    private void uploadLastPacket() {
        Trace.i("StatisticsMonitor", "upload  last packet");
        // stopMonitor runs on the monitor thread after any work already queued there, then quits
        // its looper.
        this.handler.post(() -> {
            stopMonitor();
        });
    }

    /**
     * Copies the host's AVSyncStat into the entry created by addUser and then recycles the host's
     * object.
     */
    private void collectAvSyncRaw(long uid) {
        AVSyncStat stat = host.getAvSyncStat(uid);
        if (stat != null) {
            synchronized (this.statsLock) {
                AVSyncStat statistics = this.avSyncByUid.get(uid);
                if (statistics != null) {
                    statistics.copyFrom(stat);
                    this.avSyncByUid.put(uid, statistics);
                } else {
                    this.avSyncByUid.remove(uid);
                    Trace.w("StatisticsMonitor", "collect video raw stats error, avStat is null");
                    return;
                }
            }
            stat.recycle();
        }
    }

    /**
     * Called on the monitor thread. The order matters: the builder is refreshed first; onSubscribe
     * receives collectAll so raw counters can be updated per uid; the active uids are then read
     * and copied into networkStats; tick() runs last and may upload what was just collected.
     */
    final void sampleAll() {
        synchronized (statsLock) {
            host.onStatsBuilder(networkStats.getBuilder());
            host.onSubscribe(this::collectAll, true);
            // Fixed buffer of 10; the count the host returns is used as the loop bound over it.
            long[] activeUids = new long[10];
            int i = host.fillActiveUids(activeUids);
            updateVideoSubscriptions(host.getSubscribedSet(), activeUids, i, host.isEnabled());
            collectVoiceRx(activeUids, i);
            collectVideoRx(activeUids, i);
            collectAvSync(activeUids, i);
            tick();

            // Runs after tick() so the CPU and memory values come from this tick's sampling.
            fillSessionStats();
        }
    }

    /**
     * Passed to the host as a SubscribeList method reference in sampleAll.
     */
    private void collectAll(long uid) {
        collectVoiceRaw(uid);
        collectVideoRaw(uid);
        collectAvSyncRaw(uid);
    }

    private void fillSessionStats() {
        sessionStats.rxAudioPacketsPerSecond = networkStats.getAudioRxRates().getPacketsPerSecond();
        sessionStats.txAudioPacketsPerSecond = networkStats.getAudioSendRates().getPacketsPerSecond();
        sessionStats.txAudioEncodedBitrate = networkStats.getAudioSendRates().getBitrateKbps();
        sessionStats.txAudioSentBitrate = networkStats.getAudioSentBitrate();
        sessionStats.rxVideoPacketsPerSecond = networkStats.getVideoRxRates().getPacketsPerSecond();
        sessionStats.simulcastVideos = networkStats.getSimulcastVideos();
        sessionStats.sysCpuRate = cpuSampler.getTotalCpuUsage();
        sessionStats.appCpuRate = cpuSampler.getAppCpuUsage();
        sessionStats.appCpuFreq = cpuSampler.getCpuFreq();
        sessionStats.sysMemoryAvailable = memorySampler.getAvailableMemoryMb();
        sessionStats.appMemoryUse = memorySampler.getAppMemoryMb();
    }

    /**
     * Clears the accumulated network statistics and the traffic totals; the next traffic sample
     * only sets a new baseline.
     */
    private void resetStats() {
        this.networkStats.reset();
        trafficMonitor.reset();
    }

    /**
     * Starts a CPU measurement, then copies the usage values into the report builder.
     */
    private void updateCpu() {
        cpuSampler.start();
        networkStats.getBuilder().setCpuRatios((float) cpuSampler.getTotalCpuUsage(), (float) cpuSampler.getAppCpuUsage());
    }

    /**
     * Runs only after an upload. Finishes a disabled-to-hidden transition (2 to 3) and moves each
     * subscription model on to its next report point.
     */
    private void advanceReportPoint() {
        uploadState.compareAndSet(2, 3);
        int size = videoSubscriptions.size();
        for (int i = 0; i < size; i++) {
            VideoRxSubscribeModel videoRxSubscribe = videoSubscriptions.valueAt(i);
            videoRxSubscribe.nextReportPoint();
        }
    }

    /**
     * On success the stats are kept and nothing is reset here. When a reporter, the padding or
     * serialisation throws, the accumulated stats are reset instead.
     */
    private void uploadStats() {
        try {
            JSONObject data = new JSONObject();
            for (JsonStatsReporter reporter : reporters) {
                reporter.writeJson(data);
            }
            padSampleArrays(data);
            String jsonData = data.toString();
            if (StringUtils.isNotEmpty(jsonData)) {
                uploadAsync(jsonData);
            }
        } catch (Exception e) {
            e.printStackTrace();
            resetStats();
        }
    }

    /**
     * Runs on the monitor thread through flushAsync; the host refreshes the builder first so the
     * upload includes its latest values.
     */
    private void flushAndUpload() {
        host.onStatsBuilder(networkStats.getBuilder());
        uploadStats();
    }

    /**
     * Runs on the monitor thread: a final upload, a reset, then the looper quits, so nothing
     * posted to handler afterwards runs.
     */
    private void stopMonitor() {
        uploadStats();
        resetStats();
        LooperUtils.quitSafely(handler);
        Trace.i("StatisticsMonitor", "Statistic monitor stopped");
    }

    /**
     * Each start creates a new HandlerThread; after stop() clears statsTask, a later start()
     * builds a fresh thread and handler.
     */
    public void start() {
        synchronized (statsLock) {
            if (statsTask == null) {
                HandlerThread handlerThread = new HandlerThread("nrtc_monitor");
                handlerThread.start();
                handler = new Handler(handlerThread.getLooper());
                statsTask = new Runnable() {
                    @Override
                    public void run() {
                        // currentThreadTimeMillis counts this thread's CPU time, not wall time.
                        // The next delay is the interval minus that time: 150 ms of work schedules
                        // the next run 1850 ms later, and more than 2000 ms gives a delay of 0.
                        long start = SystemClock.currentThreadTimeMillis();
                        // While the host is not running, sampling is skipped but the task keeps
                        // rescheduling itself.
                        if (host.isRunning()) {
                            sampleAll();
                            reportSessionState(0);
                        }
                        long end = SystemClock.currentThreadTimeMillis();
                        handler.postDelayed(this, Math.max(STATS_INTERVAL_MS - (end - start), 0));
                    }
                };
                // The first sample happens one full interval after start.
                handler.postDelayed(statsTask, STATS_INTERVAL_MS);
                Trace.i("StatisticsMonitor", "start session stats");
            }
        }
        Trace.i("StatisticsMonitor", "Statistics monitor started");
    }

    public void reportAudioStateAsync(int flag) {
        ThreadUtils.runOnThread(handler, () -> {
            reportAudioState(flag);
        });
    }

    /**
     * First discards any stats left from an earlier session of this uid, then creates fresh
     * entries timestamped with the same join time.
     */
    public void addUser(long uid) {
        synchronized (statsLock) {
            collectRtcStats(uid); // clear
            long now = SystemClock.elapsedRealtime();
            if (this.voiceRxByUid.get(uid) == null) {
                VoiceRxStatistics stats = new VoiceRxStatistics();
                stats.uid = uid;
                stats.joinedTimestamp = now;
                this.voiceRxByUid.put(uid, stats);
            }
            if (videoRxByUid.get(uid) == null) {
                VideoRxStatistics stats = new VideoRxStatistics();
                stats.uid = uid;
                stats.joinedTimestamp = now;
                this.videoRxByUid.put(uid, stats);
            }
            if (avSyncByUid.get(uid) == null) {
                // The AVSyncStat comes from obtain() and is stored with the uid and the join time
                // through its setters.
                AVSyncStat stat = AVSyncStat.obtain();
                stat.setSyncDelay(uid);
                stat.setDecodeDelay(now);
                this.avSyncByUid.put(uid, stat);
            }
        }
    }

    /**
     * The stopped state (2) is reported before statsTask is cleared. uploadLastPacket then queues
     * the final upload and thread shutdown behind any pending handler work.
     */
    public void stop() {
        synchronized (statsLock) {
            if (statsTask != null) {
                handler.removeCallbacks(statsTask);
                reportSessionState(2);
                statsTask = null;
                uploadLastPacket();
            }
        }
    }

    /**
     * The join time set here is the base for the session durations in reportSessionState and
     * getBestVoiceRx.
     */
    public void setSessionUid(long uid) {
        synchronized (statsLock) {
            this.voiceTx.uid = uid;
            this.voiceTx.joinedTimestamp = SystemClock.elapsedRealtime();
        }
    }

    /**
     * The host gets a new builder from cpuStats, and cpuStats is appended to reporters so later
     * uploads include it.
     */
    public void registerCpuReporter() {
        synchronized (statsLock) {
            host.onCpuSample(cpuStats.newBuilder());
            reporters.add(cpuStats);
        }
    }

    public void collectVoiceRawPublic(long uid) {
        collectVoiceRaw(uid);
    }

    /**
     * Has the side effects of collectRtcStats: the uid's voice and video entries are removed.
     */
    public RtcStats getRtcStats(long uid) {
        return collectRtcStats(uid);
    }

    public void markSessionStarted() {
        reportSessionState(1);
    }

    public void flushAsync() {
        ThreadUtils.runOnThread(handler, () -> {
            flushAndUpload();
        });
    }

    /**
     * Picks the current user with the lowest freeze rate, then prefers the departed best when it
     * is no worse. It also writes the combined freeze rate, bytes and duration into sessionStats
     * and logs them. With no current or departed users, it returns a new empty VoiceRxStatistics.
     */
    public VoiceRxStatistics getBestVoiceRx() {
        VoiceRxStatistics bestVoice = new VoiceRxStatistics();
        VoiceRxStatistics worstVoice = new VoiceRxStatistics();
        synchronized (statsLock) {
            int minFreeze = Integer.MAX_VALUE;
            int maxFreeze = 0;
            int gapPacket = 0;
            int normalPacket = 0;
            int plcPacket = 0;
            for (int i = 0; i < voiceRxByUid.size(); i++) {
                VoiceRxStatistics voiceRx = voiceRxByUid.valueAt(i);
                // The <= and >= comparisons let a later user win a tie.
                if (voiceRx.freezeSessionRate <= minFreeze) {
                    minFreeze = voiceRx.freezeSessionRate;
                    bestVoice = voiceRx;
                }
                if (voiceRx.freezeSessionRate >= maxFreeze) {
                    maxFreeze = voiceRx.freezeSessionRate;
                    worstVoice = voiceRx;
                }
                gapPacket += voiceRx.gapPacketCount;
                normalPacket += voiceRx.normalPacketCount;
                plcPacket += voiceRx.plcPacketCount;
            }
            int totalPacket = gapPacket + normalPacket + plcPacket;
            if (audioSessionStats != null) {
                gapPacket += audioSessionStats.audioGapPacket;
                totalPacket += audioSessionStats.audioTotalPacket;
            }

            if (bestVoiceRx != null && bestVoiceRx.freezeSessionRate <= minFreeze) {
                bestVoice = bestVoiceRx;
            }
            if (worstVoiceRx != null && worstVoiceRx.freezeSessionRate >= maxFreeze) {
                worstVoice = worstVoiceRx;
            }

            // Combined current and departed freeze percentage. For example, current gap 10 of 200
            // plus departed gap 5 of 100 gives 15*100/300 = 5.
            int freeze = totalPacket == 0 ? 0 : gapPacket * 100 / totalPacket;
            sessionStats.audioFreeze = freeze;
            sessionStats.rxBytes = networkStats.getRxBytes();
            sessionStats.txBytes = networkStats.getTxBytes();
            sessionStats.audioGapPacket = gapPacket;
            sessionStats.audioTotalPacket = totalPacket;
            long timeNow = SystemClock.elapsedRealtime();
            sessionStats.sessionDuration = timeNow - voiceTx.joinedTimestamp;
            Trace.i("StatisticsMonitor", "best " + bestVoice.toString());
            Trace.i("StatisticsMonitor", "worst " + worstVoice.toString());
            Trace.i("StatisticsMonitor", sessionStats.toString());
            return bestVoice;
        }
    }

    /**
     * Called from sampleAll under statsLock. The shared MonitorCounter.sampleCount incremented
     * here also sets TrafficMonitor's logging cadence.
     */
    void tick() {
        MonitorCounter.sampleCount++;
        updateCpu();
        memorySampler.sample();
        sessionTracker.report(cpuSampler.getTotalCpuUsage(), memorySampler.getAppMemoryMb(), memorySampler.getAvailableMemoryMb());
        trafficMonitor.sampleTraffic();
        // networkStats decides when a report is due; only then is it uploaded and the report point
        // advanced.
        if (networkStats.flushStatistics()) {
            uploadStats();
            advanceReportPoint();
        }
    }

    /**
     * fillActiveUids writes active uids into the array and returns how many it wrote. onSubscribe
     * receives collectAll as the SubscribeList. The raw getters may return null, in which case
     * that uid is skipped.
     */
    public interface StatsSource {
        boolean isRunning();

        int fillActiveUids(long[] outUids);

        void onSubscribe(SubscribeList subscribeList, boolean statsEnabled);

        AudioRxInfo getAudioRxInfo(long uid);

        void onCpuSample(QosStrategy.Builder builder);

        void onStatsBuilder(SessionStatistics.StatsBuilder builder);

        void onSessionStats(SessionStats stats);

        boolean isEnabled();

        HashSet<Long> getSubscribedSet();

        ReceiveStats getVideoRawStats(long uid);

        AVSyncStat getAvSyncStat(long uid);
    }

    public SessionStatistics getNetworkStats() {
        return networkStats;
    }
}
