/*
 * Wraps one native media engine instance behind a lock-guarded lifecycle: init creates the native
 * instance and tracing, login/relogin/logout move it through session states, and dispose releases
 * it. The initialized flag and three atomic flags (logined, loginRequested, logoutStarted) decide
 * which calls reach native code. Most setters need only initialized, while publish/subscribe, key
 * frames, most stats and media send/receive need logined. Static volatile logout fields are shared
 * across instances, so a new login can briefly wait for the previous logout and record how long it
 * took. Calling dispose while logged in starts logout plus a background checker that retries
 * dispose until logined is cleared or a 2-second timeout fires.
 */
package com.netease.nrtc.internal;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.netease.nrtc.NrtcReport;
import com.netease.nrtc.monitor.MonitorEvents;
import com.netease.nrtc.cyclestats.CycleStatsEvent;
import com.netease.nrtc.stats.AVSyncStat;
import com.netease.nrtc.stats.AudioRxInfo;
import com.netease.nrtc.stats.NetStatInfo;
import com.netease.nrtc.stats.RTCStats;
import com.netease.nrtc.stats.RemoteClientStats;
import com.netease.nrtc.stats.VideoJitterStats;
import com.netease.nrtc.voice.frame.WrappedNativeAudioFrame;
import com.netease.yunxin.base.annotation.GuardedBy;
import com.netease.yunxin.base.trace.Trace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class NEMediaEngine {

    /**
     * In the shown code this is cleared after a successful nativeLogin and forced back to true by
     * login once its wait ends; being static and volatile, a finish reported from elsewhere is
     * seen by the next login on any instance.
     */
    public static volatile boolean logoutFinished = true;
    /**
     * Both timestamps use the SystemClock.elapsedRealtime clock; login records their difference
     * only when it is positive, so a finish time not newer than the start produces no record.
     */
    public static volatile long logoutStartTime = 0;
    public static volatile long logoutFinishTime = 0;

    /**
     * Upper bound, in milliseconds, on how long login polls for logoutFinished while holding the
     * lock.
     */
    private static long logoutWaitMs = 200;

    /**
     * Handle returned by nativeCreate and passed as the first argument of every instance native
     * call; 0 means no native instance, and dispose resets it to 0.
     */
    private long nativeHandle;

    @GuardedBy("lock")
    private boolean initialized = false;

    /**
     * Atomic because sendAudio, sendVideo and getAudio read it without taking the lock; it becomes
     * true only on nativeLogin returning 0 or through setLogined(true).
     */
    private AtomicBoolean logined = new AtomicBoolean(false);
    /**
     * Set on every login attempt, even a failed one, and cleared when logout starts; it gates
     * relogin and getSessionInfo.
     */
    private AtomicBoolean loginRequested = new AtomicBoolean(false);
    /**
     * Makes logout forward to native at most once per login, and blocks relogin once logout has
     * begun.
     */
    private AtomicBoolean logoutStarted = new AtomicBoolean(false);
    /**
     * Handed to nativeCreate; the Java side also calls onLogoutFinished on it directly when there
     * is nothing to log out or when disposal times out, skipping the call if it is null.
     */
    private NEMediaEngineSink sink;

    private final Object lock = new Object();

    public NEMediaEngine(NEMediaEngineSink sink) {
        this.sink = sink;
    }

    /**
     * Idempotent: a second call logs and returns true without recreating anything. On the first
     * call it resets all three session flags before creating the native instance, and on failure
     * ReturnTrace undoes the earlier CreateTrace so tracing stays balanced.
     */
    public boolean init() {
        boolean ok;
        synchronized (lock) {
            if (!initialized) {
                Trace.CreateTrace();
                logined.set(false);
                loginRequested.set(false);
                logoutStarted.set(false);
                // create returns 0 only when nativeCreate produced a non-zero handle.
                ok = create(sink) == 0;
                initialized = ok;

                Trace.i("NEMediaEngine", "net engine init -> " + initialized);
                if (!initialized) {
                    Trace.ReturnTrace();
                }
            } else {
                Trace.i("NEMediaEngine", "net engine is already init!");
                ok = true;
            }
        }
        return ok;
    }

    /**
     * Returns the logined flag as it stands on exit: true with only a warning when already logged
     * in, and unchanged state when not initialized. The whole login, including the bounded wait
     * for a previous logout, runs under the lock, so other locked calls stall meanwhile.
     */
    public boolean login(NEMediaEngineConfig config, LoginExtraConfig extra) {
        synchronized (lock) {
            if (initialized) {
                if (logined.get()) {
                    Trace.w("NEMediaEngine", "login warning, already logined!");
                } else {
                    Trace.d("NEMediaEngine", "login -> " + config.toString());
                    // Cost of the previous logout; for example, start 1000 and finish 1150 give
                    // 150, which is recorded and logged, while 0 or a negative value is skipped.
                    int preLogoutCost = (int) (logoutFinishTime - logoutStartTime);
                    if (preLogoutCost > 0) {
                        MonitorEvents.record(MonitorEvents.PRE_LOGIN_COAST_TIME, preLogoutCost);
                        Trace.i("NEMediaEngine", "pre login out coast time :  " + preLogoutCost);
                    }
                    if (!logoutFinished) {
                        long t = SystemClock.elapsedRealtime();
                        // Waits, 1 ms at a time on the clock it measures, with the lock held for at
                        // most logoutWaitMs (200 ms) for the previous logout to finish. If it never
                        // finishes, the flag is forced to true below, so a slow logout costs at
                        // most about 200 ms per login.
                        while ((SystemClock.elapsedRealtime() - t) < logoutWaitMs && !logoutFinished) {
                            SystemClock.sleep(1);
                        }
                        Trace.w("NEMediaEngine", "login warning, logout may finish , wait time :" + (SystemClock.elapsedRealtime() - t) + " ms , finish : " + logoutFinished);
                        // Forced true whether or not the logout actually finished, so the next
                        // login never waits again for the same logout.
                        logoutFinished = true;
                    }
                    int ret = nativeLogin(nativeHandle, config, extra);
                    // Updated after nativeLogin whatever its result: loginRequested becomes true
                    // even on failure, which lets relogin retry, while logined reflects only a 0
                    // return.
                    logoutStarted.set(false);
                    loginRequested.set(true);
                    logined.set(ret == 0);

                    if (ret == 0) {
                        // Marks a logout as pending, so the next login will wait for it unless it
                        // is reported finished first.
                        logoutFinished = false;
                    }
                }
            } else {
                Trace.e("NEMediaEngine", "login error, not initialized!");
            }
            return logined.get();
        }
    }

    /**
     * Only the first call per login session reaches nativeLogout; later calls do nothing until the
     * next login clears logoutStarted. logined is not cleared here, so it stays true until
     * setLogined(false). When not logged in, the sink is told at once that logout finished, so a
     * caller waiting for that callback is still released.
     */
    public void logout(int freezeLimitMs, int notifyGapMs, int notifyLimitMs) {
        synchronized (lock) {
            if (initialized) {
                if (logined.get()) {
                    if (!logoutStarted.get()) {
                        Trace.i("NEMediaEngine", "logout, freeze:" + freezeLimitMs + ", gap:" + notifyGapMs + ", timeout:" + notifyLimitMs);
                        // Start time that the next login subtracts from logoutFinishTime.
                        logoutStartTime = SystemClock.elapsedRealtime();
                        nativeLogout(nativeHandle, freezeLimitMs, notifyGapMs, notifyLimitMs);
                        Trace.i("NEMediaEngine", "logout -> OK");
                        logoutStarted.set(true);
                        loginRequested.set(false);
                    }
                } else {
                    Trace.w("NEMediaEngine", "logout warning, not logined!");
                    if (sink != null) {
                        sink.onLogoutFinished();
                    }
                }
            } else {
                Trace.w("NEMediaEngine", "logout warning, not initialized!");
            }
        }
    }

    /**
     * Allowed only after a login attempt and before logout starts; it changes no flags, so the
     * caller learns the outcome only from the return value.
     */
    public boolean relogin() {
        synchronized (lock) {
            boolean ok = false;
            if (initialized && loginRequested.get() && !logoutStarted.get()) {
                int ret = nativeRelogin(nativeHandle);
                Trace.i("NEMediaEngine", "relogin -> " + ret);
                ok = ret == 0;
            }
            return ok;
        }
    }

    /**
     * The only shown way besides login to change logined; the dispose checker keeps retrying until
     * this has set it to false.
     */
    public void setLogined(boolean isLogined) {
        synchronized (lock) {
            if (initialized) {
                logined.set(isLogined);
            }
        }
    }

    /**
     * Returns true when the engine is no longer initialized. While logged in it cannot release the
     * native instance yet, so it starts the checker, begins logout with zero limits and returns
     * false; otherwise it disposes the native handle, resets it to 0, returns the trace and clears
     * initialized.
     */
    public boolean dispose() {
        synchronized (lock) {
            if (initialized) {
                if (logined.get()) {
                    // The null check on checkHandler inside this call keeps the checker's own
                    // repeated dispose() calls from starting a second thread.
                    startDisposeChecker();
                    // Repeated calls from the checker reach nativeLogout only once, because
                    // logoutStarted stays true after the first call.
                    logout(0, 0, 0);
                } else {
                    int code = nativeDispose(nativeHandle);
                    nativeHandle = 0;
                    Trace.i("NEMediaEngine", "dispose result " + code);
                    Trace.ReturnTrace();
                    initialized = false;
                }
            } else {
                Trace.w("NEMediaEngine", "dispose warning, not initialized!");
            }
            return !initialized;
        }
    }

    /**
     * Non-null only while a dispose checker thread is running.
     */
    Handler checkHandler;

    /**
     * Starts a dedicated HandlerThread that retries dispose every 50 ms, first at 50 ms, and
     * schedules a timeout at 2000 ms. A successful retry quits the looper, which also drops the
     * timeout task still pending, and nulls the handler so a later dispose can start a new
     * checker.
     */
    private void startDisposeChecker() {
        if (checkHandler == null) {
            Trace.i("NEMediaEngine", "net engine dispose checker start");
            HandlerThread hThread = new HandlerThread("nrtc_check");
            hThread.start();
            checkHandler = new Handler(hThread.getLooper());
            checkHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!dispose()) {
                        // Reposts the same Runnable, so retries continue every 50 ms until dispose
                        // reports success or the timeout ends the looper.
                        checkHandler.postDelayed(this, 50);
                    } else {
                        checkHandler.getLooper().quit();
                        checkHandler = null;
                    }
                }
            }, 50);

            checkHandler.postDelayed(() -> onDisposeTimeout(), 2000);
        }
    }

    /**
     * Runs on the checker thread after 2 s. It notifies the sink, then calls dispose once more. If
     * logined is still true, that call only goes back through logout, which sends nothing since
     * logout already started, and returns false, so the engine stays initialized. The looper is
     * then stopped, ending further retries.
     */
    private void onDisposeTimeout() {
        Trace.w("NEMediaEngine", "net dispose timeout!");
        if (sink != null) {
            sink.onLogoutFinished();
        }
        dispose();
        checkHandler.getLooper().quit();
        checkHandler = null;
    }

    /**
     * Silently ignored when not initialized; the native call returns nothing, so no result is
     * reported.
     */
    public void setConfig(NEMediaEngineConfig config) {
        synchronized (lock) {
            if (initialized) {
                nativeSetNewConfig(nativeHandle, config);
            }
        }
    }

    /**
     * Maps the public net type through MediaCodeMapper before passing it on; the log line is
     * written before the lock is taken.
     */
    public boolean setNetType(int netType) {

        Trace.i("NEMediaEngine", "set net type:" + netType);
        synchronized (lock) {
            if (!initialized) {
                Trace.e("NEMediaEngine", "set net type error, not initialized!");
                return false;
            }
            return 0 == nativeSetNetType(nativeHandle, MediaCodeMapper.toInternalNetType(netType));
        }
    }

    public boolean setVideoBitrateThreshold(int bitrateMax, int bitrateMin) {

        Trace.i("NEMediaEngine", "set video bitrate threshold, max:" + bitrateMax + " kbps, min:" + bitrateMin + " kbps");
        synchronized (lock) {
            if (!initialized) {
                Trace.e("NEMediaEngine", "set video bitrate error, not initialized!");
                return false;
            }
            return 0 == nativeSetVideoBitrateThreshold(nativeHandle, bitrateMax, bitrateMin);
        }
    }

    /**
     * Unlike the neighbouring setters, any non-negative native result counts as success here, not
     * just 0.
     */
    public boolean setEncodeUsageThresholdPercent(int highUsage, int lowUsage) {

        synchronized (lock) {
            if (!initialized) {
                Trace.e("NEMediaEngine", "set setHighEncodeUsageThresholdPercent error, not initialized!");
                return false;
            }
            return 0 <= nativeSetEncodeUsageThresholdPercent(nativeHandle, highUsage, lowUsage);
        }
    }

    /**
     * The int cc is widened to the long that the native signature expects.
     */
    public boolean setVideoRealInfo(int cc, int width, int height, int frameRate) {

        synchronized (lock) {
            if (!initialized) {
                Trace.e("NEMediaEngine", "set video real bitrate error, not initialized!");
                return false;
            }
            return 0 == nativeSetVideoRealInfo(nativeHandle, cc, width, height, frameRate);
        }
    }

    public boolean setAudioBitrateRttThreshold(int bitrateMax, int bitrateMin, int rttMax, int rttMin) {

        Trace.i("NEMediaEngine", "set audio bitrate threshold and rtt, max:" + bitrateMax + " kbps, min:" + bitrateMin + " kbps, rtt_max:" + rttMax + ", rtt_min:" + rttMin);
        synchronized (lock) {
            if (!initialized) {
                Trace.e("NEMediaEngine", "set audio bitrate and rtt error, not initialized!");
                return false;
            }
            return 0 == nativeSetAudioBitrateRttThreshold(nativeHandle, bitrateMax, bitrateMin, rttMax, rttMin);
        }
    }

    public boolean requestKeyFrame(long cc, int streamType) {

        Trace.i("NEMediaEngine", "request key frame:" + cc + " , type : " + streamType);
        synchronized (lock) {
            if (logined.get()) {
                return 0 == nativeRequestKeyFrame(nativeHandle, cc, streamType);
            } else {
                Trace.e("NEMediaEngine", "request key frame error, not logined!");
                return false;
            }
        }
    }

    /**
     * When musicQosRollback is true, audioCodec is forced to 0 before the native call; the flag
     * itself is never passed to native code. netType is mapped like in setNetType.
     */
    public boolean setQosParams(int codecRate, int videoCodec, int netType, int audioCodec, boolean fullbandEnable, int bitrateModel, int turnOffVideoThr, int minKeepAudioMod, boolean musicQosRollback, int mediaHeartbeatInterval, int coder120keepTime) {

        Trace.i("NEMediaEngine", "set qos, video encode mode："
                + codecRate + ", video encode codec:" + videoCodec + ", net:" + netType
                + ", audio profile:" + audioCodec + ", audio fullBand:" + fullbandEnable
                + ", video bitrate mode:" + bitrateModel
                + ", turn off video: " + turnOffVideoThr
                + ", min keep audio mode: " + minKeepAudioMod
                + ", music qos rollback: " + musicQosRollback
                + ", arq mode: " + mediaHeartbeatInterval
                + ", frame rate: " + coder120keepTime);
        if (musicQosRollback) {
            audioCodec = 0;
        }
        synchronized (lock) {
            if (!initialized) {
                Trace.e("NEMediaEngine", "set video qos params error, not initialized!");
                return false;
            }
            return 0 == nativeSetQosParams(nativeHandle, codecRate, videoCodec, MediaCodeMapper.toInternalNetType(netType), audioCodec, fullbandEnable, bitrateModel, turnOffVideoThr, minKeepAudioMod, mediaHeartbeatInterval, coder120keepTime);
        }
    }

    /**
     * Needs only initialized, unlike start/stopVideoReceiving, and ignores both native results;
     * disabling and then enabling the jitter state for uid is what resets it.
     */
    public void resetVideoJitter(long uid) {

        Trace.i("NEMediaEngine", "reset video jitter:" + uid);
        synchronized (lock) {
            if (initialized) {
                nativeSetVideoJitterState(nativeHandle, uid, false);
                nativeSetVideoJitterState(nativeHandle, uid, true);
            }
        }
    }

    /**
     * Enables the jitter state for uid; succeeds only when logged in and the native call returns
     * 0.
     */
    public boolean startVideoReceiving(long uid) {

        Trace.i("NEMediaEngine", "start video receiving:" + uid);
        synchronized (lock) {
            if (logined.get()) {
                boolean res = 0 == nativeSetVideoJitterState(nativeHandle, uid, true);
                Trace.i("NEMediaEngine", "start video receiving res:" + res);
                return res;
            } else {
                Trace.e("NEMediaEngine", "start video receiving error, not logined!");
                return false;
            }
        }
    }

    public boolean stopVideoReceiving(long uid) {

        Trace.i("NEMediaEngine", "stop video receiving:" + uid);
        synchronized (lock) {
            if (logined.get()) {
                boolean res = 0 == nativeSetVideoJitterState(nativeHandle, uid, false);
                Trace.i("NEMediaEngine", "stop video receiving res:" + res);
                return res;
            } else {
                Trace.e("NEMediaEngine", "stop video receiving error, not logined!");
                return false;
            }
        }
    }

    /**
     * Returns NetStatInfo.obtain() when not logged in, so callers get an object instead of
     * touching native code without a session.
     */
    public NetStatInfo getNetStatInfo() {
        synchronized (lock) {
            if (logined.get()) {
                return nativeGetNetStatInfo(nativeHandle);
            } else {
                return NetStatInfo.obtain();
            }
        }
    }

    /**
     * Does nothing unless logged in. The tx snapshot forms the base of the event and the rx
     * snapshot is added to it; a null from either native call is replaced by an empty RTCStats, so
     * the event always carries both parts.
     */
    public void reportCycleStats(long channelId, long uid) {

        synchronized (lock) {
            if (logined.get()) {
                RTCStats txStat = nativeGetOnceNetStatInfo(nativeHandle);
                if (txStat == null) {
                    Trace.w("NEMediaEngine", "get net tx stat error");
                    txStat = new RTCStats(Collections.emptyMap());
                }

                RTCStats rxStat = nativeGetOnceUserStats(nativeHandle);
                if (rxStat == null) {
                    Trace.w("NEMediaEngine", "get net rx stat error");
                    rxStat = new RTCStats(Collections.emptyMap());
                }

                CycleStatsEvent event = new CycleStatsEvent(channelId, uid, txStat);
                event.addStats(rxStat);

                NrtcReport.addEvent(event);
            }
        }
    }

    /**
     * Gated by loginRequested rather than logined, so session info is available after a failed
     * login attempt and stops once logout starts; the fallback object is obtained after the lock
     * is released.
     */
    public SessionInfo getSessionInfo() {
        synchronized (lock) {
            if (loginRequested.get()) {
                return nativeGetSessionInfo(nativeHandle);
            }
        }
        return SessionInfo.obtain();
    }

    public boolean setAudioCodecType(int audioPt) {

        synchronized (lock) {
            if (!initialized) {
                Trace.e("NEMediaEngine", "set audio codec error, not initialized!");
                return false;
            }
            return 0 == nativeSetAudioCodecType(nativeHandle, audioPt);
        }

    }

    /**
     * Converts mode with MediaCodeMapper.sampleRateToCode before passing it on.
     */
    public boolean setAudioQualityMode(int mode) {
        synchronized (lock) {
            if (!initialized) {
                Trace.e("NEMediaEngine", "set audio quality error, not initialized!");
                return false;
            }
            return 0 == nativeSetAudioQualityMode(nativeHandle, MediaCodeMapper.sampleRateToCode(mode));
        }
    }

    public boolean setAudioBitrate(int bitrate) {

        synchronized (lock) {
            if (!initialized) {
                Trace.e("NEMediaEngine", "set audio bitrate error, not initialized!");
                return false;
            }
            return 0 == nativeSetAudioBitrate(nativeHandle, bitrate);
        }
    }

    /**
     * Sends mode 2 for p2p and 1 otherwise; returns false when not initialized.
     */
    public boolean setRtcMode(boolean p2p) {
        synchronized (lock) {
            if (initialized) {
                Trace.i("NEMediaEngine", "set rtc mode " + (p2p ? 2 : 1));
                return 0 == nativeSetMode(nativeHandle, p2p ? 2 : 1);
            } else {
                Trace.w("NEMediaEngine", "set rtc mode warning");
            }
        }
        return false;
    }

    public boolean setAudience(boolean isAudience) {
        synchronized (lock) {
            if (initialized) {
                Trace.i("NEMediaEngine", "set audience " + isAudience);
                return 0 == nativeSetAudience(nativeHandle, isAudience);
            } else {
                Trace.w("NEMediaEngine", "set audience warning");
            }
        }
        return false;
    }

    /**
     * Returns the native code directly when logged in and -1 otherwise; the subscribe and
     * unsubscribe methods below follow the same pattern.
     */
    public int publishVideo(List encodeModes) {
        synchronized (lock) {
            if (logined.get()) {
                return nativePublishVideo(nativeHandle, encodeModes);
            } else {
                Trace.e("NEMediaEngine", -300000L, "publish video error, not logined!");
                return -1;
            }
        }
    }

    public int unpublishVideo() {
        synchronized (lock) {
            if (logined.get()) {
                return nativeUnpublishVideo(nativeHandle);
            } else {
                Trace.e("NEMediaEngine", -300000L, "un publish video error, not logined!");
                return -1;
            }
        }
    }

    public int subscribeVideo(long peerUid, int lowStream) {
        synchronized (lock) {
            if (logined.get()) {
                return nativeSubscribeVideo(nativeHandle, peerUid, lowStream);
            } else {
                Trace.e("NEMediaEngine", -300000L, "subscribe video error, not logined! uid = " + peerUid);
                return -1;
            }
        }
    }

    public int unsubscribeVideo(long peerUid) {
        synchronized (lock) {
            if (logined.get()) {
                return nativeUnsubscribeVideo(nativeHandle, peerUid);
            } else {
                Trace.e("NEMediaEngine", -300000L, "un subscribe video error, not logined! uid = " + peerUid);
                return -1;
            }
        }
    }

    public int subscribeActiveAudio() {
        synchronized (lock) {
            if (logined.get()) {
                return nativeSubscribeActiveAudio(nativeHandle);
            } else {
                Trace.e("NEMediaEngine", -300000L, "subscribe active audio error, not logined!");
                return -1;
            }
        }
    }

    public int unsubscribeActiveAudio() {
        synchronized (lock) {
            if (logined.get()) {
                return nativeUnsubscribeActiveAudio(nativeHandle);
            } else {
                Trace.e("NEMediaEngine", -300000L, "un subscribe active audio error, not logined!");
                return -1;
            }
        }

    }

    /**
     * Any non-positive native result, or a call before init, yields 1; for example, native 0 gives
     * 1 and native 3 gives 3.
     */
    public int getLowStreamPublishResolutionLevel(int minRttMs) {
        synchronized (lock) {
            if (initialized) {
                int ret = nativeGetLowStreamPublishResolutionLevel(nativeHandle, minRttMs);
                if (ret > 0) {
                    return ret;
                } else {
                    Trace.e("NEMediaEngine", "get low stream publish internal error!!!!");
                    return 1;
                }
            } else {
                Trace.e("NEMediaEngine", "get low stream publish error, not initialized!");
                return 1;
            }
        }
    }

    /**
     * Falls back to 800 when the native value is not positive or the engine is not initialized;
     * the net type is mapped through MediaCodeMapper first.
     */
    public int getVideoDefaultBitrate(PublishVideoProfile profile, int netType) {
        synchronized (lock) {
            if (initialized) {
                int ret = nativeGetVideoDefaultBitrate(nativeHandle, profile, MediaCodeMapper.toInternalNetType(netType));
                if (ret > 0) {
                    return ret;
                } else {
                    Trace.e("NEMediaEngine", "get video default bitrate internal error!!!!");
                    return 800;
                }
            } else {
                Trace.e("NEMediaEngine", "get video default bitrate error, not initialized!");
                return 800;
            }
        }

    }

    public AVSyncStat getAVSyncStat(long cc) {
        synchronized (lock) {
            if (logined.get()) {
                return nativeGetAVSyncStat(nativeHandle, cc);
            } else {
                return AVSyncStat.obtain();
            }
        }
    }

    /**
     * Needs only initialized, not logined, and reports 0 before init or after dispose.
     */
    public long getSessionTotalSendBytes() {
        synchronized (lock) {
            if (initialized) {
                return nativeGetSessionTotalSendBytes(nativeHandle);
            } else {
                return 0;
            }
        }
    }

    public long getSessionTotalRecvBytes() {
        synchronized (lock) {
            if (initialized) {
                return nativeGetSessionTotalRecvBytes(nativeHandle);
            } else {
                return 0;
            }
        }
    }

    public VideoJitterStats getVideoJitterStats(long uid) {
        synchronized (lock) {
            if (logined.get()) {
                return nativeGetVideoJitterBufferStats(nativeHandle, uid);
            } else {
                return VideoJitterStats.obtain();
            }
        }
    }

    public AudioRxInfo getAudioRxInfo(long peerUid) {
        synchronized (lock) {
            if (logined.get()) {
                return nativeGetAudioRxInfo(nativeHandle, peerUid);
            } else {
                return AudioRxInfo.obtain();
            }
        }
    }

    public RemoteClientStats getUserStats(long peer) {
        synchronized (lock) {
            if (logined.get()) {
                return nativeGetUserStats(nativeHandle, peer);
            } else {
                return RemoteClientStats.obtain();
            }
        }
    }

    public void setLogLevel(int level) {
        synchronized (lock) {
            if (initialized) {
                nativeSetLogLevel(nativeHandle, level);
            }
        }
    }

    /**
     * Runs without the lock; the short-circuit on logined skips the native call entirely when no
     * session exists.
     */
    public boolean sendAudio(WrappedNativeAudioFrame frame) {
        return logined.get() && (0 == nativeSendAudio(nativeHandle, frame));
    }

    /**
     * Same pattern as sendAudio: no lock, and native code is reached only while logined is true.
     */
    public boolean sendVideo(byte[] data, int frameType, int frameWidth, int frameHeight, int timestamp, int rotation) {
        return logined.get() && (0 == nativeSendVideo(nativeHandle, data, frameType, frameWidth, frameHeight, timestamp, rotation));
    }

    /**
     * Returns null both when not logged in and when native code yields no frame; only the
     * not-logged-in case is logged.
     */
    public WrappedNativeAudioFrame getAudio(long uid, int samplerate) {
        if (logined.get()) {
            WrappedNativeAudioFrame res = nativeGetAudio(nativeHandle, uid, samplerate);
            if (res != null) {
                return res;
            }
        } else {
            Trace.e("NEMediaEngine", "get audio err , not login");
        }
        return null;
    }

    public boolean setLiveUrl(String url) {
        synchronized (lock) {
            if (initialized) {
                return 0 == nativeSetLiveUrl(nativeHandle, url);
            } else {
                Trace.e("NEMediaEngine", "set live url error, not initialized!");
                return false;
            }
        }
    }

    /**
     * Static and independent of any handle, so it can be called before init.
     */
    public static int getVersion() {
        return nativeVersion();
    }

    /**
     * Stores the handle returned for sink and maps a 0 handle to -1 and any other value to 0.
     */
    private int create(NEMediaEngineSink sink) {
        nativeHandle = nativeCreate(sink);
        if (nativeHandle == 0) {
            return -1;
        }
        return 0;
    }

    /**
     * Apart from nativeCreate and nativeVersion, every native method takes the handle from
     * nativeCreate as its first argument; the Java wrappers treat an int result of 0 as success.
     */
    private native int nativeLogin(long handle, NEMediaEngineConfig config, LoginExtraConfig extra);

    private native int nativeRelogin(long handle);

    private native int nativeLogout(long handle, int freezeTimeout, int notifyGap, int notifyTimeout);

    private native int nativeDispose(long handle);

    private native int nativeSetNetType(long handle, int netType);

    private native void nativeSetNewConfig(long handle, NEMediaEngineConfig config);

    private native int nativeSetVideoBitrateThreshold(long handle, int max, int min);

    private native int nativeSetVideoRealInfo(long handle, long cc, int width, int height, int frameRate);

    private native int nativeSetAudioBitrateRttThreshold(long handle, int max, int min, int rttMax, int rttMin);

    private native int nativeSetQosParams(long handle, int encodeMode, int encodeCodec, int net, int audioProfile, boolean fullbandEnable, int bitrateModel, int turnOffVideoThr, int minKeepAudioMod, int mediaHeartbeatInterval, int coder120keepTime);

    private native int nativeSetVideoJitterState(long handle, long uid, boolean enable);

    private native int nativeSetAudioCodecType(long handle, int type);

    private native int nativeSetAudioBitrate(long handle, int bitrate);

    private native int nativeSetAudioQualityMode(long handle, int mode);

    private native int nativeSetMode(long handle, int mode);

    private native int nativeSetAudience(long handle, boolean isAudience);

    private native int nativePublishVideo(long handle, List encodeModes);

    private native int nativeUnpublishVideo(long handle);

    private native int nativeSubscribeVideo(long handle, long peerUid, int lowStream);

    private native int nativeUnsubscribeVideo(long handle, long peerUid);

    private native int nativeSubscribeActiveAudio(long handle);

    private native int nativeUnsubscribeActiveAudio(long handle);

    private native int nativeSendAudio(long handle, WrappedNativeAudioFrame frame);

    private native int nativeSendVideo(long handle, byte[] data, int frameType, int width, int height, int timestamp, int rotation);

    private native int nativeSetLiveUrl(long handle, String url);

    private native int nativeGetLowStreamPublishResolutionLevel(long handle, int minRttMs);

    private native int nativeGetVideoDefaultBitrate(long handle, PublishVideoProfile profile, int net);

    /**
     * A return of 0 signals failure, as create checks.
     */
    private native long nativeCreate(NEMediaEngineSink sink);

    private native RemoteClientStats nativeGetUserStats(long handle, long cc);

    private native WrappedNativeAudioFrame nativeGetAudio(long handle, long uid, int samplerate);

    private native NetStatInfo nativeGetNetStatInfo(long handle);

    private native SessionInfo nativeGetSessionInfo(long handle);

    private native VideoJitterStats nativeGetVideoJitterBufferStats(long handle, long uid);

    private native RTCStats nativeGetOnceNetStatInfo(long handle);

    private native RTCStats nativeGetOnceUserStats(long handle);

    private native long nativeGetSessionTotalSendBytes(long handle);

    private native long nativeGetSessionTotalRecvBytes(long handle);

    private native AVSyncStat nativeGetAVSyncStat(long handle, long cc);

    private native AudioRxInfo nativeGetAudioRxInfo(long handle, long uid);

    private native int nativeSetLogLevel(long handle, int level);

    private native int nativeRequestKeyFrame(long handle, long cc, int streamType);

    private native int nativeSetEncodeUsageThresholdPercent(long handle, int highUsage, int lowUsage);

    /**
     * Static, so it needs no instance and is what getVersion calls.
     */
    public static native  int nativeVersion();
}
