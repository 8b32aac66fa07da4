/*
 * Checks that StatsReport frames serialized from a LongSparseArray keyed by uid parse back into
 * JSON arrays, one section per model. Two frames for user 7 are serialized from the same report,
 * which is reset and refilled between them. Parsing both into one JSONObject appends one entry per
 * frame to each section that frame enabled. Each field appears as an array holding one value for
 * the user.
 */
package com.netease.nrtc.monitor.statistics.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.util.LongSparseArray;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class StatsReportTest {
    @Test
    public void sampledFramesReadBackUnderTheirKeysPerSection() throws Exception {
        StatsReport report = new StatsReport();
        report.enableNet();
        report.getNetModel().setUid(7).voiceGap(3).audioBitrate(64L);
        report.setVideoEnabled(true);
        report.getVideoModel().videoResolution("640x480").videoFps(15);
        LongSparseArray frames = new LongSparseArray();
        frames.put(7, report);
        byte[] first = StatsReport.serialize(frames);
        // After the reset, net is enabled again but video is not, so the second frame carries net
        // data only.
        report.reset();
        report.enableNet();
        report.getNetModel().setUid(7).voiceGap(5);
        byte[] second = StatsReport.serialize(frames);

        JSONObject json = new JSONObject();
        FrameSource source = new FrameSource();
        // Both frames parse into the same json, so their entries accumulate in frame order.
        StatsReport.parseFrames(json, source, ByteBuffer.wrap(first), 2);
        StatsReport.parseFrames(json, source, ByteBuffer.wrap(second), 2);

        JSONObject net = json.getJSONArray("net").getJSONObject(0);
        assertEquals(7, net.getJSONArray("uid").getLong(0));
        assertEquals(3, net.getJSONArray("voice_gap").getInt(0));
        assertEquals(64, net.getJSONArray("audio_bitrate").getLong(0));
        // The second net entry holds the second frame's gap of 5, after the first frame's 3.
        assertEquals(5, json.getJSONArray("net").getJSONObject(1).getJSONArray("voice_gap").getInt(0));
        JSONObject video = json.getJSONArray("video").getJSONObject(0);
        assertEquals("640x480", video.getJSONArray("video_resolution").getString(0));
        assertEquals(15, video.getJSONArray("video_fps").getInt(0));
        // Only one video entry, because the second frame had video disabled; audio was never
        // enabled, so no audio section exists.
        assertEquals(1, json.getJSONArray("video").length());
        assertFalse(json.has("audio"));
    }
}
