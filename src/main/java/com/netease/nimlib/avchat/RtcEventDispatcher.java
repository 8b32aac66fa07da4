/*
 * Turns raw RTC engine callbacks into events for the observers held by the chat manager. Most
 * callbacks first turn the engine's numeric uid into an account string through the manager. When
 * no account is found, the event is dropped, or for publish and subscribe events it is queued to
 * run again later. Extended events reach only the observers that the manager's asStateObserver
 * converts to the full observer type. Frame-filter callbacks go only to the first registered
 * observer, and that observer's boolean answer is returned to the engine. The dispatcher keeps no
 * state of its own; it reads and writes manager fields such as the observer list, lastVideoFrame,
 * channelMembers and the pending tasks.
 */
package com.netease.nimlib.avchat;

import android.text.TextUtils;

import com.netease.nimlib.log.Logger;
import com.netease.nimlib.sdk.avchat.AVChatStateObserver;
import com.netease.nimlib.sdk.avchat.AVChatStateObserverLite;
import com.netease.nimlib.sdk.avchat.model.AVChatAudioFrame;
import com.netease.nimlib.sdk.avchat.model.AVChatNetworkStats;
import com.netease.nimlib.sdk.avchat.model.AVChatSessionStats;
import com.netease.nimlib.sdk.avchat.model.AVChatVideoFrame;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.sdk.audio.AudioFrame;
import com.netease.nrtc.sdk.common.VideoFilterParameter;
import com.netease.nrtc.sdk.common.VideoFrame;
import com.netease.nrtc.sdk.common.statistics.NetStats;
import com.netease.nrtc.sdk.common.statistics.RtcStats;
import com.netease.nrtc.sdk.common.statistics.SessionStats;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every callback reads the manager's state at the moment it runs, so observers added or removed
 * between two engine events take part from the next event onward.
 */
class RtcEventDispatcher implements IRtcEventHandler {

    /**
     * The only field, which holds the observer list, the uid-to-account lookups, the main-thread
     * handler and the session data that the callbacks below act on.
     */
    final AVChatManagerImpl manager;

    RtcEventDispatcher(AVChatManagerImpl manager) {
        this.manager = manager;
    }

    @Override
    public void onConnectionTypeChanged(int newConnectionType) {
        Logger.info("AVChatManager", "onConnectionTypeChanged->" + newConnectionType);
        // No uid is involved, so this reaches observers even before any account mapping exists.
        for (AVChatStateObserverLite observer : manager.stateObservers) {
            observer.onConnectionTypeChanged(newConnectionType);
        }
    }

    @Override
    public void onNetworkQuality(long uid, int quality, NetStats stats) {
        Logger.info("AVChatManager", "onNetworkQuality->" + uid + "#" + quality);
        // Quality reports for a uid with no account are dropped silently, unlike the publish and
        // subscribe results further down, which are queued and retried.
        String account = manager.getAccountByUid(uid);
        if (TextUtils.isEmpty(account)) {
            return;
        }
        // Only loss rates and round-trip time are carried over into the public stats object;
        // nothing else from NetStats reaches observers.
        AVChatNetworkStats newStats = new AVChatNetworkStats();
        newStats.audioLostRate = stats.audioLostRate;
        newStats.videoLostRate = stats.videoLostRate;
        newStats.rtt = stats.rtt;

        for (AVChatStateObserverLite observer : manager.stateObservers) {
            observer.onNetworkQuality(account, quality, newStats);
        }
    }

    @Override
    public void onSessionStats(SessionStats stats) {
        // The engine stats are converted once, before the loop, so every observer receives the
        // same AVChatSessionStats instance.
        AVChatSessionStats newStats = AVChatSessionStats.fork(stats);
        for (AVChatStateObserverLite observer : manager.stateObservers) {
            observer.onSessionStats(newStats);
        }
    }

    @Override
    public void onReloginCallback(int result, RtcConfig config) {
        // The relogin outcome goes straight to the manager; this callback itself notifies no
        // observer.
        manager.handleRelogin(result, config);
    }

    @Override
    public void onUserJoined(long uid) {
        // The timeout for this uid is cleared before the account lookup, so it is removed even
        // when the join is still waiting for an account.
        manager.removeTimeout(uid);
        String account = manager.getAccountByUid(uid);
        if (TextUtils.isEmpty(account)) {
            Logger.warn("AVChatManager", "onUserJoin, id=" + uid + ", pending for account!");
            // The unknown uid is remembered in channelMembers, and the pending task runs 500 ms
            // later. Removing the callback first means a burst of joins gives one run: joins at 0
            // ms and 300 ms lead to one run at 800 ms, not runs at 500 ms and 800 ms.
            manager.channelMembers.add(uid);
            manager.mainHandler.removeCallbacks(manager.pendingCallTask);
            manager.mainHandler.postDelayed(manager.pendingCallTask, 500);
        } else {
            Logger.info("AVChatManager", "onUserJoin, id=" + uid + ", account=" + account);
            for (AVChatStateObserverLite observer : manager.stateObservers) {
                observer.onUserJoined(account);
            }
        }
    }

    /**
     * The mute and video-enable callbacks have empty bodies, so observers never hear of these
     * engine events.
     */
    @Override
    public void onUserMuteAudio(long uid, boolean muted) {
    }

    @Override
    public void onUserMuteVideo(long uid, boolean muted) {
    }

    @Override
    public void onUserEnableVideo(long uid, boolean enabled) {
    }

    @Override
    public void onUserLeave(long uid, RtcStats stats, int reason) {
        // Unlike most uid callbacks, an unknown account does not end the method here; the
        // one-to-one leave and the pending-audio cleanup below still run.
        String account = manager.getAccountByUid(uid);
        if (TextUtils.isEmpty(account)) {
            Logger.warn("AVChatManager", "onUserLeave, id=" + uid + ", event=" + reason + ", account=unknown!");
        } else {
            Logger.info("AVChatManager", "onUserLeave, id=" + uid + ", event=" + reason + ", account=" + account);
            for (AVChatStateObserverLite observer : manager.stateObservers) {
                observer.onUserLeave(account, reason);
            }
        }
        // In a one-to-one call the peer leaving makes this side leave the channel too; a room goes
        // on. This happens even when the leaving uid has no known account.
        if (manager.chatInfo != null && manager.chatInfo.isTwoPeople()) {
            manager.leaveChannel();
        }
        // Runs after any one-to-one leave. When the uid had no mapping, the account passed here is
        // the empty or null value from the lookup.
        manager.removePendingRemoteAudio(account);
    }

    @Override
    public void onLeaveChannel(SessionStats stats) {
        Logger.error("AVChatManager", "onLeaveChannel");
        for (AVChatStateObserverLite observer : manager.stateObservers) {
            observer.onLeaveChannel();
        }
    }

    @Override
    public void onDeviceEvent(int eventType, String deviceName) {
        Logger.info("AVChatManager", "onDeviceEvent->" + eventType + "#" + deviceName);
        for (AVChatStateObserverLite observer : manager.stateObservers) {
            observer.onDeviceEvent(eventType, deviceName);
        }
    }

    @Override
    public void onProtocolIncompatible(int status) {
        Logger.error("AVChatManager", "onProtocolIncompatible " + status);
        // Known statuses map to exit codes; any other value is passed through unchanged.
        int code = status;
        switch (status) {
            // Worked cases: status 0 is reported as 11002, status 1 as 11003, and status 5 as 5.
            case 0:
                code = 11002;
                break;
            case 1:
                code = 11003;
                break;
            default:
                break;
        }
        for (AVChatStateObserverLite observer : manager.stateObservers) {
            observer.onProtocolIncompatible(code);
        }
    }

    @Override
    public void onAudioDeviceChanged(int device, Set availableDevices, boolean muted) {
        Logger.info("AVChatManager", "onAudioOutputDeviceChanged->" + device);
        for (AVChatStateObserverLite observer : manager.stateObservers) {
            // The engine's Set is handed on as is, so every observer receives the same set object.
            observer.onAudioDeviceChanged(device, availableDevices, muted);
        }
    }

    @Override
    public void onDisconnectServer(int reason) {
        Logger.error("AVChatManager", "onDisconnectServer " + reason);
        // Known reasons map to exit codes; any other value is passed through unchanged.
        int code = reason;
        switch (reason) {
            // Worked cases: reason 1 becomes 11001, reason 3 becomes 11005, and reason 7 stays 7.
            case 1:
                code = 11001;
                break;
            case 2:
                code = 11004;
                break;
            case 3:
                code = 11005;
                break;
            default:
                break;
        }
        for (AVChatStateObserverLite observer : manager.stateObservers) {
            observer.onDisconnectServer(code);
        }
    }

    @Override
    public void onCallEstablished() {
        Logger.info("AVChatManager", "onCallEstablished");
        for (AVChatStateObserverLite observer : manager.stateObservers) {
            observer.onCallEstablished();
        }
    }

    // The three below have no observer event; they are only logged.
    @Override
    public void onServerResetStats() {
        Logger.info("AVChatManager", "onServerResetStats");
    }

    @Override
    public void onJoinResult(int joinResult, int joinLocalId) {
        Logger.info("AVChatManager", "onJoinResult, res=" + joinResult + ", id=" + joinLocalId);
    }

    @Override
    public void onDeviceModuleInitializeResult(boolean initialized) {
        Logger.info("AVChatManager", "onDeviceModuleInitializeResult " + initialized);
    }

    @Override
    public void onJoinedChannel(int result, String channelName, String uid, int elapsed) {
        Logger.info("AVChatManager", "onJoinedChannel, res=" + result + ", elapsed=" + elapsed);
        // Any result other than 200 removes the session under chatInfo's chat id before observers
        // are told. This reads manager.chatInfo with no null check, so it must be set whenever a
        // join can fail.
        if (result != 200) {
            manager.removeSession(manager.chatInfo.getChatId());
        }
        // Observers get the engine's own result code whether or not the session was removed.
        for (AVChatStateObserverLite observer : manager.stateObservers) {
            observer.onJoinedChannel(result, channelName, uid, elapsed);
        }
    }

    /**
     * The capturer start and stop callbacks have empty bodies and notify no one.
     */
    @Override
    public void onVideoCapturerStarted(boolean success) {
    }

    @Override
    public void onVideoCapturerStopped() {
    }

    @Override
    public void onVideoFpsReported(long uid, int fps) {
        // FPS reports for unmapped uids are dropped without logging.
        String account = manager.getAccountByUid(uid);
        if (TextUtils.isEmpty(account)) {
            return;
        }
        for (AVChatStateObserverLite observer : manager.stateObservers) {
            observer.onVideoFpsReported(account, fps);
        }
    }

    @Override
    public boolean onVideoFrameFilter(VideoFrame frame, boolean isMirror) {
        // Only the observer at index 0 filters frames, so the order of registration decides which
        // observer owns frame processing.
        AVChatStateObserverLite firstObserver = null;
        if (!manager.stateObservers.isEmpty()) {
            firstObserver = manager.stateObservers.get(0);
        }

        if (firstObserver != null) {
            // One wrapper is kept on the manager and reused for every frame after the first,
            // instead of being allocated per frame.
            if (manager.lastVideoFrame == null) {
                manager.lastVideoFrame = new AVChatVideoFrame();
            }
            // Every engine frame field is copied into the wrapper so the observer sees the current
            // frame through the public type.
            manager.lastVideoFrame.data = frame.data;
            manager.lastVideoFrame.dataLen = frame.dataLen;
            manager.lastVideoFrame.format = frame.format;
            manager.lastVideoFrame.height = frame.height;
            manager.lastVideoFrame.rotation = frame.rotation;
            manager.lastVideoFrame.width = frame.width;
            manager.lastVideoFrame.dataMirror = frame.dataMirror;
            manager.lastVideoFrame.dualInput = frame.dualInput;

            // Fields are copied back onto the engine frame only when the observer returns true, so
            // an observer may swap the buffer or change the size. When it returns false the engine
            // frame is left as it was and false goes back to the engine.
            boolean handled = firstObserver.onVideoFrameFilter(manager.lastVideoFrame, isMirror);
            if (handled) {
                frame.data = manager.lastVideoFrame.data;
                frame.dataLen = manager.lastVideoFrame.dataLen;
                frame.format = manager.lastVideoFrame.format;
                frame.height = manager.lastVideoFrame.height;
                frame.rotation = manager.lastVideoFrame.rotation;
                frame.width = manager.lastVideoFrame.width;
                frame.dataMirror = manager.lastVideoFrame.dataMirror;
                frame.dualInput = manager.lastVideoFrame.dualInput;
            }
            return handled;
        }
        // With no observer registered the frame is left untouched and true is returned, the same
        // answer a handling observer gives.
        return true;
    }

    @Override
    public boolean onVideoFrameFilter(com.netease.nrtc.sdk.video.VideoFrame frame,
            com.netease.nrtc.sdk.video.VideoFrame[] multiInputFrames, VideoFilterParameter parameter) {
        AVChatStateObserverLite firstObserver = null;
        if (!manager.stateObservers.isEmpty()) {
            firstObserver = manager.stateObservers.get(0);
        }

        if (firstObserver != null) {
            // This overload passes the engine's own frame objects and parameters straight to the
            // observer, so there is no wrapper and nothing to copy back.
            return firstObserver.onVideoFrameFilter(frame, multiInputFrames, parameter);
        }

        return true;
    }

    @Override
    public void onVideoFrameResolutionChanged(long uid, int width, int height, int rotate) {
        // Resolution changes for unmapped uids are dropped silently.
        String account = manager.getAccountByUid(uid);
        if (TextUtils.isEmpty(account)) {
            return;
        }
        for (AVChatStateObserverLite observer : manager.stateObservers) {
            observer.onVideoFrameResolutionChanged(account, width, height, rotate);
        }
    }

    @Override
    public void onFirstVideoFrameRendered(long uid) {
        String account = manager.getAccountByUid(uid);
        if (TextUtils.isEmpty(account)) {
            return;
        }
        for (AVChatStateObserverLite observer : manager.stateObservers) {
            observer.onFirstVideoFrameRendered(account);
        }
    }

    @Override
    public void onFirstVideoFrameAvailable(long uid) {
        Logger.info("AVChatManager", "onFirstVideoFrameAvailable->" + uid);
        // This event is logged on entry and logged again as an error when the account is missing,
        // then dropped.
        String account = manager.getAccountByUid(uid);
        if (TextUtils.isEmpty(account)) {
            Logger.error("AVChatManager", "onFirstVideoFrameAvailable # account is null");
            return;
        }
        for (AVChatStateObserverLite observer : manager.stateObservers) {
            observer.onFirstVideoFrameAvailable(account);
        }
    }

    @Override
    public void onAudioEffectPlayEvent(int type, int result) {
        for (AVChatStateObserverLite observerLite : manager.stateObservers) {
            // asStateObserver returns null for observers that only implement the lite interface,
            // and those observers are skipped for this event. The same check guards every extended
            // event below.
            AVChatStateObserver observer = manager.asStateObserver(observerLite);
            if (observer != null) {
                observer.onAudioEffectPlayEvent(type, result);
            }
        }
    }

    @Override
    public void onAudioEffectPreload(int id, int result) {
        for (AVChatStateObserverLite observerLite : manager.stateObservers) {
            AVChatStateObserver observer = manager.asStateObserver(observerLite);
            if (observer != null) {
                observer.onAudioEffectPreload(id, result);
            }
        }
    }

    @Override
    public boolean onAudioFrameFilter(AudioFrame frame) {
        AVChatStateObserverLite firstObserver = null;
        if (!manager.stateObservers.isEmpty()) {
            firstObserver = manager.stateObservers.get(0);
        }
        if (firstObserver != null) {
            // A new AVChatAudioFrame is built around the engine frame on each call, unlike the
            // reused video wrapper, and no fields are copied back here after the observer returns.
            return firstObserver.onAudioFrameFilter(new AVChatAudioFrame(frame));
        }
        return true;
    }

    @Override
    public void onAudioMixingEvent(int event) {
        // The static message lookup only adds readable text to the log; observers receive the raw
        // event number.
        Logger.info("AVChatManager", "onAudioMixingEvent->" + event + "#" + AVChatManagerImpl.getAudioMixingMessage(event));

        for (AVChatStateObserverLite observerLite : manager.stateObservers) {
            AVChatStateObserver observer = manager.asStateObserver(observerLite);
            if (observer != null) {
                observer.onAudioMixingEvent(event);
            }
        }
    }

    @Override
    public void onAudioRecordingStart(String filePath) {
        Logger.info("AVChatManager", "onAudioRecordingStart , fileDir:" + filePath);

        for (AVChatStateObserverLite observerLite : manager.stateObservers) {
            AVChatStateObserver observer = manager.asStateObserver(observerLite);
            if (observer != null) {
                observer.onAudioRecordingStart(filePath);
            }
        }
    }

    @Override
    public void onAudioRecordingCompletion(String file) {
        Logger.info("AVChatManager", "onAudioRecordingCompletion->filePath:" + file);

        for (AVChatStateObserverLite observerLite : manager.stateObservers) {
            AVChatStateObserver observer = manager.asStateObserver(observerLite);
            if (observer != null) {
                observer.onAudioRecordingCompletion(file);
            }
        }
    }

    @Override
    public void onAVRecordingStart(long uid, String filePath) {
        Logger.info("AVChatManager", "onAVRecordingStart , uid:" + uid + " , fileDir:" + filePath);

        // Recording events take the account from manager.recordingAccounts, not from
        // getAccountByUid, so the uid must have been entered there when recording began. Otherwise
        // the event is logged and dropped.
        String account = manager.recordingAccounts.get(uid);
        if (TextUtils.isEmpty(account)) {
            Logger.error("AVChatManager", "onAVRecordingStart # account is null");
            return;
        }
        for (AVChatStateObserverLite observerLite : manager.stateObservers) {
            AVChatStateObserver observer = manager.asStateObserver(observerLite);
            if (observer != null) {
                observer.onAVRecordingStart(account, filePath);
            }
        }
    }

    @Override
    public void onAVRecordingCompletion(long uid, String filePath) {
        Logger.info("AVChatManager", "onAVRecordingCompletion->uid:" + uid + "#filePath:" + filePath);

        String account = manager.recordingAccounts.get(uid);
        if (TextUtils.isEmpty(account)) {
            Logger.error("AVChatManager", "onAVRecordingCompletion # account is null");
            return;
        }
        for (AVChatStateObserverLite observerLite : manager.stateObservers) {
            AVChatStateObserver observer = manager.asStateObserver(observerLite);
            if (observer != null) {
                observer.onAVRecordingCompletion(account, filePath);
            }
        }
    }

    @Override
    public void onTakeSnapshotResult(long uid, boolean success, String file) {
        Logger.info("AVChatManager", "onTakeSnapshotResult->" + uid + "#" + success);

        // Snapshot results use the general uid lookup, unlike the recording callbacks above.
        String account = manager.getAccountByUid(uid);
        if (TextUtils.isEmpty(account)) {
            Logger.error("AVChatManager", "onTakeSnapshotResult # account is null");
            return;
        }
        for (AVChatStateObserverLite observerLite : manager.stateObservers) {
            AVChatStateObserver observer = manager.asStateObserver(observerLite);
            if (observer != null) {
                observer.onTakeSnapshotResult(account, success, file);
            }
        }
    }

    @Override
    public void onLowStorageSpaceWarning(long availableSize) {
        // Storage warnings carry no uid, so they reach every full observer with no account lookup.
        Logger.info("AVChatManager", "onLowStorageSpaceWarning->availableSize:" + availableSize);

        for (AVChatStateObserverLite observerLite : manager.stateObservers) {
            AVChatStateObserver observer = manager.asStateObserver(observerLite);
            if (observer != null) {
                observer.onLowStorageSpaceWarning(availableSize);
            }
        }
    }

    @Override
    public void onAudioMixingProgressUpdated(long current, long total) {
        // Progress updates are passed on without logging, unlike the other mixing event.
        for (AVChatStateObserverLite observerLite : manager.stateObservers) {
            AVChatStateObserver observer = manager.asStateObserver(observerLite);
            if (observer != null) {
                observer.onAudioMixingProgressUpdated(current, total);
            }
        }
    }

    @Override
    public void onLiveEvent(int type) {
        Logger.error("AVChatManager", "onLiveEvent = " + type);

        for (AVChatStateObserverLite observerLite : manager.stateObservers) {
            // Live events go through the lite interface, so every registered observer receives
            // them without the asStateObserver check.
            observerLite.onLiveEvent(type);
        }
    }

    @Override
    public void onReportSpeaker(int speakerNumber, long[] speakers, int[] volumes, int totalVolume) {
        // The map is built from the first speakerNumber entries, so speakers and volumes must each
        // hold at least that many elements. Unmapped uids are skipped, and a repeated account
        // keeps the volume of its last index. Example: speakers [10, 20] and volumes [30, 50],
        // where only uid 10 maps to "a", give {"a"=30}.
        Map<String, Integer> map = new HashMap<>();
        for (int index = 0; index < speakerNumber; index++) {
            long uid = speakers[index];

            String account = manager.getAccountByUid(uid);
            if (TextUtils.isEmpty(account)) {
                continue;
            }

            map.put(account, volumes[index]);
        }

        // No event is sent when no speaker mapped to an account. totalVolume is passed on
        // unchanged, including any volume from skipped speakers.
        if (!map.isEmpty()) {
            for (AVChatStateObserverLite observerLite : manager.stateObservers) {
                observerLite.onReportSpeaker(map, totalVolume);
            }
        }
    }

    @Override
    public void onPublishVideoResult(int result) {
        Logger.info("AVChatManager", "onPublishVideoResult , result : " + result);

        for (AVChatStateObserverLite observerLite : manager.stateObservers) {
            AVChatStateObserver observer = manager.asStateObserver(observerLite);
            if (observer != null) {
                observer.onPublishVideoResult(result);
            }
        }
    }

    @Override
    public void onUnpublishVideoResult(int result) {
        Logger.info("AVChatManager", "onUnpublishVideoResult , result : " + result);

        for (AVChatStateObserverLite observerLite : manager.stateObservers) {
            AVChatStateObserver observer = manager.asStateObserver(observerLite);
            if (observer != null) {
                observer.onUnpublishVideoResult(result);
            }
        }
    }

    @Override
    public void onRemotePublishVideo(long uid, int[] layers) {
        // The account is looked up and logged before the empty check, so an unknown uid appears in
        // the log as null or empty.
        final String account = manager.getAccountByUid(uid);
        Logger.info("AVChatManager", "onRemotePublishVideo , account : " + account);

        if (TextUtils.isEmpty(account)) {
            // When the account is unknown, a runnable keyed by the uid is handed to the manager.
            // It calls this same method again with the same uid and layers, so the lookup is
            // repeated, and if the uid is still unmapped another runnable is queued.
            manager.addPendingRunnable(uid,
                    new Runnable() {
                        @Override
                        public void run() {
                            onRemotePublishVideo(uid, layers);
                        }
                    });
            return;
        }

        for (AVChatStateObserverLite observerLite : manager.stateObservers) {
            AVChatStateObserver observer = manager.asStateObserver(observerLite);
            if (observer != null) {
                observer.onRemotePublishVideo(account, layers);
            }
        }
    }

    @Override
    public void onRemoteUnpublishVideo(long uid) {
        final String account = manager.getAccountByUid(uid);
        Logger.info("AVChatManager", "onRemoteUnpublishVideo , account : " + account);

        // Same deferral as for publish: the queued runnable re-enters this method with the uid
        // once the manager runs it.
        if (TextUtils.isEmpty(account)) {
            manager.addPendingRunnable(uid,
                    new Runnable() {
                        @Override
                        public void run() {
                            onRemoteUnpublishVideo(uid);
                        }
                    });
            return;
        }

        for (AVChatStateObserverLite observerLite : manager.stateObservers) {
            AVChatStateObserver observer = manager.asStateObserver(observerLite);
            if (observer != null) {
                observer.onRemoteUnpublishVideo(account);
            }
        }
    }

    @Override
    public void onSubscribeVideoResult(long uid, final int layer, int result) {
        final String account = manager.getAccountByUid(uid);
        Logger.info("AVChatManager", "onSubscribeVideoResult , account : " + account
                + " ,type : " + layer + " ,ret : " + result);

        if (TextUtils.isEmpty(account)) {
            // Final copies for the anonymous runnable; layer is already a final parameter, so it
            // is captured directly.
            final long finalUid = uid;
            final int finalResult = result;
            manager.addPendingRunnable(finalUid,
                    new Runnable() {
                        @Override
                        public void run() {
                            onSubscribeVideoResult(finalUid, layer, finalResult);
                        }
                    });
            return;
        }

        for (AVChatStateObserverLite observerLite : manager.stateObservers) {
            AVChatStateObserver observer = manager.asStateObserver(observerLite);
            if (observer != null) {
                observer.onSubscribeVideoResult(account, layer, result);
            }
        }
    }

    @Override
    public void onUnsubscribeVideoResult(long uid, final int layer, int result) {
        final String account = manager.getAccountByUid(uid);
        Logger.info("AVChatManager", "onUnsubscribeVideoResult , account : " + account
                + " ,type : " + layer + " ,ret : " + result);

        if (TextUtils.isEmpty(account)) {
            // Same deferral pattern as the subscribe result, re-entering this method with the same
            // three values.
            final long finalUid = uid;
            final int finalResult = result;
            manager.addPendingRunnable(finalUid,
                    new Runnable() {
                        @Override
                        public void run() {
                            onUnsubscribeVideoResult(finalUid, layer, finalResult);
                        }
                    });
            return;
        }

        for (AVChatStateObserverLite observerLite : manager.stateObservers) {
            AVChatStateObserver observer = manager.asStateObserver(observerLite);
            if (observer != null) {
                observer.onUnsubscribeVideoResult(account, layer, result);
            }
        }
    }

    @Override
    public void onSubscribeAudioResult(int result) {
        // Audio subscribe results carry no uid, so there is no account lookup and nothing is
        // deferred.
        Logger.info("AVChatManager", "onSubscribeAudioResult , ret : " + result);

        for (AVChatStateObserverLite observerLite : manager.stateObservers) {
            AVChatStateObserver observer = manager.asStateObserver(observerLite);
            if (observer != null) {
                observer.onSubscribeAudioResult(result);
            }
        }
    }

    @Override
    public void onUnsubscribeAudioResult(int result) {
        // Same as the subscribe case: every full observer receives the raw result with no uid
        // handling.
        Logger.info("AVChatManager", "onUnsubscribeAudioResult , ret : " + result);

        for (AVChatStateObserverLite observerLite : manager.stateObservers) {
            AVChatStateObserver observer = manager.asStateObserver(observerLite);
            if (observer != null) {
                observer.onUnsubscribeAudioResult(result);
            }
        }
    }

}
