/*
 * Contract for local recording: init binds a controller and a listener to an output path, per-user
 * AV and audio recordings start and stop after that, and dispose2 ends it all. The controller
 * attaches or detaches a recorder handle, and RecEngine passes a handle of 0 to detach.
 */
package com.netease.nrtc.rec;

public interface Recorder {

    interface RecordController {
        boolean setUserRecording(long uid, long handle);

        boolean setAudioRecording(long handle);
    }

    interface RecordListener {
        void onAudioRecordingCompletion(String filePath);

        void onAudioRecordingStart(String filePath);

        void onAvRecordingCompletion(long uid, String filePath);

        void onAvRecordingStart(long uid, String filePath);

        void onLowStorage(long freeBytes);
    }

    void dispose2();

    boolean init(RecordController recordController, RecordListener recordListener, String filePath);

    void setAudioType2(int type);

    /**
     * Ends the recordings under way; the recorder stays initialized for the next call.
     */
    void stop();

    boolean startAudioRecording();

    boolean startAvRecording(long uid);

    boolean stopAudioRecording();

    boolean stopAvRecording(long uid);
}
