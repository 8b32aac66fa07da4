/*
 * Bundles one reporting frame's network, audio and video groups, each with its own model proxy and
 * an enabled flag that decides whether the group is written. serialize() packs a run of frames as
 * a count followed, per frame, by net, audio and video blocks, each a length marker and a byte
 * array, with marker zero for a disabled group. parseFrames() reads that layout back, using the
 * report from a FrameSource only for its handler sets, and merges each group's values across all
 * frames into one JSON object per group.
 */
package com.netease.nrtc.monitor.statistics.report;

import android.os.Parcel;
import android.util.LongSparseArray;

import com.netease.nrtc.monitor.statistics.report.model.AudioStatsModel;
import com.netease.nrtc.monitor.statistics.report.model.NetStatsModel;
import com.netease.nrtc.monitor.statistics.report.model.VideoStatsModel;

import java.nio.ByteBuffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatsReport {
    public long timestamp;
    public long count;
    public long duration;
    private boolean hasAudio;
    private boolean hasVideo;
    private boolean hasNet;
    private NetStats2 netStats = new NetStats2();
    private AudioStats2 audioStats = new AudioStats2();
    private VideoStats videoStats = new VideoStats();

    /**
     * The private getters return null for a disabled group, which is what makes writeStats emit a
     * zero marker for it.
     */
    private AudioStats2 getAudioStats() {
        if (!this.hasAudio) {
            return null;
        }
        return this.audioStats;
    }

    private VideoStats getVideoStats() {
        if (!this.hasVideo) {
            return null;
        }
        return this.videoStats;
    }

    private NetStats2 getNetStats() {
        if (!this.hasNet) {
            return null;
        }
        return this.netStats;
    }

    public void enableAudio() {
        this.hasAudio = true;
    }

    public void setVideoEnabled(boolean enabled) {
        this.hasVideo = enabled;
    }

    public void enableNet() {
        this.hasNet = true;
    }

    /**
     * Model getters ignore the enabled flags, so values can be recorded before the group is
     * enabled.
     */
    public VideoStatsModel getVideoModel() {
        return (VideoStatsModel) this.videoStats.getProxy();
    }

    public NetStatsModel getNetModel() {
        return (NetStatsModel) this.netStats.getProxy();
    }

    public AudioStatsModel getAudioModel() {
        return (AudioStatsModel) this.audioStats.getProxy();
    }

    /**
     * Clears flags and values so the report can be refilled for the next frame; every group stays
     * disabled until enabled again.
     */
    public void reset() {
        this.hasNet = false;
        this.hasVideo = false;
        this.hasAudio = false;
        if (this.audioStats != null) {
            this.audioStats.flush();
        }

        if (this.netStats != null) {
            this.netStats.flush();
        }

        if (this.videoStats != null) {
            this.videoStats.flush();
        }

    }

    private static void writeStats(Parcel out, ReportBase stat) {
        if (stat == null) {
            out.writeInt(0);
        } else {
            // The int is only a present/absent marker for the reader; writeByteArray stores its
            // own length before the bytes, which createByteArray reads back.
            byte[] data = ReportBase.serialize(stat.handlers.values());
            out.writeInt(data.length);
            out.writeByteArray(data);
        }

    }

    private static void writeFrame(Parcel out, StatsReport frame) {
        // The order net, audio, video must match the order readFrame reads.
        writeStats(out, frame.getNetStats());
        writeStats(out, frame.getAudioStats());
        writeStats(out, frame.getVideoStats());
    }

    private static void readFrame(FrameSource source, Parcel in, JSONObject netStats, JSONObject audioStats, JSONObject videoStats) throws JSONException {
        StatsReport frame = source.getStatsReport();
        // The source report acts as a decoder: resetting it and then enabling only the groups
        // present keeps its flags matching the frame being read.
        frame.reset();
        if (in.readInt() != 0) {
            frame.enableNet();
            byte[] data = in.createByteArray();
            if (frame.getNetStats() != null) {
                ReportBase.fillJson(netStats, frame.getNetStats().handlers.values(), data, 0, data.length);
            }
        }

        if (in.readInt() != 0) {
            frame.enableAudio();
            byte[] data = in.createByteArray();
            if (frame.getAudioStats() != null) {
                ReportBase.fillJson(audioStats, frame.getAudioStats().handlers.values(), data, 0, data.length);
            }
        }

        if (in.readInt() != 0) {
            frame.setVideoEnabled(true);
            byte[] data = in.createByteArray();
            VideoStats videoStats2 = frame.getVideoStats();
            if (videoStats2 != null) {
                ReportBase.fillJson(videoStats, videoStats2.handlers.values(), data, 0, data.length);
            }
        }

    }

    private static void appendArray(String name, JSONObject json, JSONObject obj) throws JSONException {
        // An object with no keys, for example when no frame enabled that group, adds nothing, so
        // the output has no empty entries.
        if (obj.length() > 0) {
            JSONArray array = json.optJSONArray(name);
            if (null == array) {
                array = new JSONArray();
                json.put(name, array);
            }

            array.put(obj);
        }

    }

    public static void parseFrames(JSONObject json, FrameSource source, ByteBuffer buffer, int interval) throws JSONException {
        JSONObject netJson = new JSONObject();
        JSONObject audioJson = new JSONObject();
        JSONObject videoJson = new JSONObject();
        Parcel in = Parcel.obtain();
        // Reads remaining() bytes of the backing array starting at arrayOffset(), so the buffer
        // must be array-backed and hold a whole serialize() result.
        in.unmarshall(buffer.array(), buffer.arrayOffset(), buffer.remaining());
        in.setDataPosition(0);

        int count;
        int i = 0;
        // Every frame feeds the same three JSON objects, so with three audio frames each audio
        // item name maps to one array filled by three appendToJson calls.
        for(count = in.readInt(); i < count; ++i) {
            readFrame(source, in, netJson, audioJson, videoJson);
        }

        in.recycle();
        // Network values are published only when interval is positive, yet they are still decoded
        // above so the parcel stays aligned for the following blocks.
        if (interval > 0) {
            appendArray("net", json, netJson);
        }

        appendArray("audio", json, audioJson);
        appendArray("video", json, videoJson);
    }

    public static byte[] serialize(LongSparseArray frames) {
        int count = frames.size();
        Parcel out = Parcel.obtain();
        out.writeInt(count);

        // LongSparseArray indices run in ascending key order, so frames are written sorted by key.
        for(int i = 0; i < count; ++i) {
            StatsReport frame = (StatsReport)frames.valueAt(i);
            writeFrame(out, frame);
        }

        byte[] data = out.marshall();
        out.recycle();
        return data;
    }

    static class VideoStats extends ReportBase {
        private VideoStats() {
        }

        @Override
        protected Class getTargetClass() {
            return VideoStatsModel.class;
        }
    }

    static class AudioStats2 extends ReportBase {
        private AudioStats2() {
        }

        @Override
        protected Class getTargetClass() {
            return AudioStatsModel.class;
        }
    }

    static class NetStats2 extends ReportBase {
        private NetStats2() {
        }

        @Override
        protected Class getTargetClass() {
            return NetStatsModel.class;
        }
    }
}
