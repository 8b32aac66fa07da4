/*
 * Extends NRtcCallback with snapshot, low-storage, and audio or audio-video recording start and
 * completion notifications, so implementers must also supply every base callback.
 */
package com.netease.nrtc.sdk;

public interface NRtcCallbackEx extends NRtcCallback {

    void onTakeSnapshotResult(long userId, boolean success, String filePath);

    void onLowStorageSpaceWarning(long needSize);

    void onAudioRecordingStart(String filePath);

    void onAudioRecordingCompletion(String filePath);

    void onAVRecordingStart(long serialNumber, String tag);

    void onAVRecordingCompletion(long serialNumber, String filePath);
}
