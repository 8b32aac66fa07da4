/*
 * Numbers device and media events reported through onDeviceEvent: camera codes sit in the 1000s,
 * while recorder, mixing and effect codes sit in the 3000s.
 */
package com.netease.nrtc.engine.rawapi;

public interface RtcDeviceEvent {
    /**
     * 摄像头设备事件
     */

    int CAMERA_OPENING = 1001;
    int CAMERA_OPEN_ERROR = 1002;
    int CAMERA_RUNNING_FREEZED = 1003;
    int CAMERA_CLOSED = 1004;
    int CAMERA_OPENED = 1005;

    int CAMERA_SWITCH_OK = 1110;
    int CAMERA_SWITCH_ERROR = 1111;

    /**
     * 录音设备事件
     */

    int AUDIO_RECORDER_OPENING = 3001;
    /**
     * Recorder codes 3001 to 3005 follow the same last-digit order as camera codes 1001 to 1005.
     */
    int AUDIO_RECORDER_OPEN_ERROR = 3002;
    int AUDIO_RECORDER_RUNNING_FREEZED = 3003;
    int AUDIO_RECORDER_CLOSED = 3004;
    int AUDIO_RECORDER_OPENED = 3005;


    /**
     * 混音事件
     */
    int AUDIO_MIXING_STARTED = 3101;
    int AUDIO_MIXING_ERROR = 3102;

    /**
     * Finished is 3104; no constant here uses 3103.
     */
    int AUDIO_MIXING_FINISHED = 3104;

    /**
     * 音效事件
     */
    int AUDIO_EFFECT_PRELOAD_SUCCESS = 3201;
    int AUDIO_EFFECT_PRELOAD_COUNT_LIMIT = 3202;
    int AUDIO_EFFECT_PRELOAD_TOO_LONG = 3203;
    int AUDIO_EFFECT_PRELOAD_FAILED = 3204;

    int AUDIO_EFFECT_PLAY_COMPLETE = 3205;
}
