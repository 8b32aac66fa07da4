/*
 * Numbers the reportable function calls and maps each number to the name that ApiCallEvent sends.
 * The tracker groups collected events under the "function" name by turning them into a JSON array.
 * Only these constants are registered in eventNames, so ApiCallEvent should be given one of them
 * as its type.
 */
package com.netease.nrtc.report.apicall;

import android.util.SparseArray;

import com.netease.yunxin.report.sdk.AbsEventTracker;

import java.util.ArrayList;

import org.json.JSONException;

public class FunctionEventTracker extends AbsEventTracker {
    /**
     * Static fields initialize in textual order, so counter starts at 1 and each ++counter hands
     * out the next value: customAudio is 1, selfMute is 2, and so on up to setVideoCut at 13.
     * Inserting a constant in the middle shifts every later number.
     */
    private static int counter = 1;
    public static final int customAudio = counter;
    public static final int selfMute = ++counter;
    public static final int selfMicMute = ++counter;
    public static final int setSpeaker = ++counter;
    public static final int setMic = ++counter;
    public static final int startEarBack = ++counter;
    public static final int setAllUserAudioMute = ++counter;
    public static final int setCamera = ++counter;
    public static final int setVideoQuality = ++counter;
    public static final int setVideoSub = ++counter;
    public static final int setVFps = ++counter;
    public static final int setVideoCustomBitrate = ++counter;
    public static final int setVideoCut = ++counter;
    /**
     * Filled by the static block below, which runs after the constants above, so every key already
     * holds its final value.
     */
    private static final SparseArray eventNames = new SparseArray();
    static {
        eventNames.put(customAudio, "custom_audio");
        eventNames.put(selfMute, "self_mute");
        eventNames.put(selfMicMute, "self_mic_mute");
        eventNames.put(setSpeaker, "set_speaker");
        eventNames.put(setMic, "set_mic");
        eventNames.put(startEarBack, "start_ear_back");
        eventNames.put(setAllUserAudioMute, "set_all_user_audio_mute");
        eventNames.put(setCamera, "set_camera");
        eventNames.put(setVideoQuality, "set_video_quality");
        eventNames.put(setVideoSub, "set_video_sub");
        eventNames.put(setVFps, "set_v_fps");
        eventNames.put(setVideoCustomBitrate, "set_video_custom_bitrate");
        eventNames.put(setVideoCut, "set_video_cut");
    }

    @Override
    public Object collectJson(ArrayList events) throws JSONException {
        return convertEventToJsonArray(events);
    }

    @Override
    public String eventName() {
        return "function";
    }

    /**
     * SparseArray.get returns null for a type that was never put, so an unknown type yields a null
     * name.
     */
    public static String eventNameOf(int type) {
        return (String) eventNames.get(type);
    }
}
