/*
 * Counts feature use for an engine session in a static map keyed by the int constants below. On
 * reset, it turns the map into one JSON report and posts it from the shared upload thread. The
 * record overloads may run on any thread. They share one lock with reset, which snapshots and
 * clears the map in a single locked block, so no entry is reported twice or lost between the two
 * steps. Nothing is sent until setFunctionServer has supplied a URL, yet reset still clears what
 * was recorded.
 */
package com.netease.nrtc.monitor;

import com.netease.nrtc.utility.SharedHandlerThread;
import com.netease.yunxin.base.http.HttpStack;
import com.netease.yunxin.base.thread.ThreadUtils;
import com.netease.yunxin.base.trace.Trace;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Feature-usage counters of one engine session. record(event) counts a use, record(event, value)
 * keeps the latest setting; reset() sends what was recorded to the function server as gzipped
 * JSON {"platform", "time", "functions": {name: value}} and starts over.
 */
public final class MonitorEvents {
    /**
     * Each constant is an index into NAMES, so constant n reports under NAMES[n]; a new event
     * needs a constant and a name at the same position, since reset finds names by this index
     * alone.
     */
    public static final int NET_DETECT = 0;
    public static final int CALL_CONTROL = 1;
    public static final int KEEP_CALLING = 2;
    public static final int MODE_CHANGED = 3;
    public static final int ANCHOR_CHANGED = 4;
    public static final int COMPATIBILITY_CONFIG = 5;
    public static final int PRE_LOGIN_COAST_TIME = 6;
    public static final int AUDIO_AEC = 7;
    public static final int AUDIO_AGC = 8;
    public static final int AUDIO_NS = 9;
    public static final int AUDIO_HIGH_QUALITY = 10;
    public static final int AUDIO_FRAME_FILTER = 11;
    public static final int CAPTURE_ORIENTATION = 12;
    public static final int CAPTURER_FRONT_CAMERA = 13;
    public static final int CAPTURER_BACK_CAMERA = 14;
    public static final int EXTERNAL_SOURCE = 15;
    public static final int FIXED_CROP_RATIO = 16;
    public static final int LOCAL_PREVIEW_MIRROR = 17;
    public static final int ROTATE_IN_RENDERING = 18;
    public static final int TRANSPORT_MIRROR = 19;
    public static final int VIDEO_DECODER_MODE = 20;
    public static final int VIDEO_ENCODER_MODE = 21;
    public static final int VIDEO_FRAME_RATE = 22;
    public static final int VIDEO_MAX_BITRATE = 23;
    public static final int VIDEO_PREVIEW_QUALITY = 24;
    public static final int VIDEO_QUALITY = 25;
    public static final int VIDEO_DEVICE_EVENT = 26;
    public static final int VIDEO_FRAME_FILTER = 27;
    public static final int SERVER_AUDIO_RECORD = 28;
    public static final int SERVER_VIDEO_RECORD = 29;
    public static final int SERVER_RECORD_MODE = 30;
    public static final int PLAY_AUDIO_EFFECT = 31;
    public static final int PUSH_EXTERNAL_AUDIO_DATA = 32;
    public static final int REGISTER_PLAY_AUDIO_CALLBACK = 33;
    public static final int REGISTER_REMOTE_AUDIO_CALLBACK = 34;
    public static final int START_AUDIO_MIXING = 35;
    public static final int SEEK_AUDIO_MIXING = 36;
    public static final int SET_AUDIO_MIXING_PLAYBACK_VOLUME = 37;
    public static final int SET_AUDIO_MIXING_SEND_VOLUME = 38;
    public static final int SET_AS_MAIN_AREA = 39;
    public static final int SET_AUTO_PUBLISH = 40;
    public static final int SET_CHANNEL_PROFILE = 41;
    public static final int SET_LOCAL_VIDEO_SIMULCAST_MODEL = 42;
    public static final int SET_MICROPHONE_MUTE = 43;
    public static final int SET_PLAY_CAPTURED_VOLUME = 44;
    public static final int SET_ROLE = 45;
    public static final int SET_SPEAKER = 46;
    public static final int SET_VIDEO_QUALITY = 47;
    public static final int SUBSCRIBE_ACTIVE_AUDIO = 48;
    public static final int TAKE_SNAPSHOT = 49;
    public static final int START_AUDIO_RECORDING = 50;
    public static final int START_AV_RECORDING = 51;
    public static final int START_PLAY_CAPTURE = 52;
    public static final int START_VIDEO_PREVIEW = 53;
    public static final int CHANNEL_DEFAULT = 54;
    public static final int CHANNEL_ACTIVE = 55;
    public static final int CHANNEL_LIVE = 56;
    public static final int MUTE_LOCAL_AUDIO = 57;
    public static final int MUTE_LOCAL_VIDEO = 58;
    public static final int MUTE_REMOTE_AUDIO = 59;
    public static final int MUTE_REMOTE_VIDEO = 60;
    public static final int MUTE_REMOTE_ALL_AUDIO = 61;

    private static final String[] NAMES = {
            "net_detect", "call_control", "keep_calling", "mode_changed", "anchor_changed",
            "compatibility_config", "pre_login_coast_time", "audio_aec", "audio_agc", "audio_ns",
            "audio_high_quality", "audio_frame_filter", "capture_orientation",
            "capturer_front_camera", "capturer_back_camera", "external_source", "fixed_crop_ratio",
            "local_preview_mirror", "rotate_in_rendering", "transport_mirror", "video_decoder_mode",
            "video_encoder_mode", "video_frame_rate", "video_max_bitrate", "video_preview_quality",
            "video_quality", "video_device_event", "video_frame_filter", "server_audio_record",
            "server_video_record", "server_record_mode", "play_audio_effect",
            "push_external_audio_data", "register_play_audio_callback",
            "register_remote_audio_callback", "start_audio_mixing", "seek_audio_mixing",
            "set_audio_mixing_playback_volume", "set_audio_mixing_send_volume", "set_as_main_area",
            "set_auto_publish", "set_channel_profile", "set_local_video_simulcast_model",
            "set_microphone_mute", "set_play_captured_volume", "set_role", "set_speaker",
            "set_video_quality", "subscribe_active_audio", "take_snapshot", "start_audio_recording",
            "start_av_recording", "start_play_capture", "start_video_preview", "channel_default",
            "channel_active", "channel_live", "mute_local_audio", "mute_local_video",
            "mute_remote_audio", "mute_remote_video", "mute_remote_all_audio"
    };

    /**
     * Maps each event id to its count or latest value and is guarded by locking on the map itself;
     * LinkedHashMap keeps ids in first-recorded order, the order reset adds them to the report.
     */
    private static final Map<Integer, Integer> values = new LinkedHashMap<>();
    /**
     * Declared volatile so reset, on any thread, sees the latest URL without taking the map lock.
     */
    private static volatile String functionServer;

    private MonitorEvents() {
    }

    /**
     * Passing null turns uploading off: reset then clears the counters without sending them.
     */
    public static void setFunctionServer(String url) {
        functionServer = url;
    }

    /**
     * Adds one to the event's entry, starting at 1 when it is absent; e.g. three calls with
     * AUDIO_AEC report audio_aec: 3. A count past Integer.MAX_VALUE wraps to a negative number.
     */
    public static void record(int event) {
        synchronized (values) {
            Integer count = values.get(event);
            values.put(event, count == null ? 1 : count + 1);
        }
    }

    /**
     * Overwrites the entry instead of counting, e.g. record(VIDEO_FRAME_RATE, 15) then
     * record(VIDEO_FRAME_RATE, 30) reports 30; the overloads share one entry, so a later
     * record(event) adds one to that value.
     */
    public static void record(int event, int value) {
        synchronized (values) {
            values.put(event, value);
        }
    }

    /**
     * Posts the recorded values on the upload thread (when a server is set and anything was
     * recorded) and clears them.
     */
    public static void reset() {
        // Built on the calling thread under the lock and then handed to the upload thread; reset
        // does not touch it after the hand-off.
        final JSONObject functions = new JSONObject();
        synchronized (values) {
            try {
                // An id with no name, such as 62 or -1, throws out of this loop. The catch logs
                // it, names added so far stay, the remaining entries are dropped, and the map is
                // still cleared below.
                for (Map.Entry<Integer, Integer> entry : values.entrySet()) {
                    functions.put(NAMES[entry.getKey()], entry.getValue());
                }
            } catch (Exception e) {
                Trace.e("MonitorEvents", "build report error: " + e.getMessage());
            }
            // Clearing happens whether or not building succeeded, so each reset starts a fresh
            // count.
            values.clear();
        }
        final String url = functionServer;
        // No post when there is no server or nothing was recorded, so an idle session sends
        // nothing.
        if (url == null || functions.length() == 0) {
            return;
        }
        // The network call runs on the upload thread, so reset returns without waiting for it.
        ThreadUtils.runOnThread(SharedHandlerThread.getUploadThread().getHandler(), () -> post(url, functions));
    }

    /**
     * Wraps the functions with the platform and a send-time stamp, encodes the body as UTF-8 and
     * posts it with JSON and gzip headers; the response code is only logged, and a failure is
     * logged without retry, so that report is lost.
     */
    private static void post(String url, JSONObject functions) {
        try {
            JSONObject body = new JSONObject();
            body.put("platform", "android");
            body.put("time", System.currentTimeMillis());
            body.put("functions", functions);
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json;charset=utf-8");
            headers.put("Content-Encoding", "gzip");
            HttpStack.HttpStackResponse response = HttpStack.doPost(url, headers, body.toString().getBytes("UTF-8"), 10000);
            Trace.i("MonitorEvents", "upload res:" + response.code);
        } catch (Exception e) {
            Trace.e("MonitorEvents", "upload error: " + e.getMessage());
        }
    }
}
