/*
 * Statistic group for one track, built from TrackStatsModel, plus static helpers that pack a
 * SparseArray of tracks into bytes and parse them back into JSON. Each track is written as a
 * length marker and a byte array, or a zero marker when the entry is null.
 */
package com.netease.nrtc.monitor.statistics.report;

import android.os.Parcel;
import android.util.SparseArray;

import com.netease.nrtc.monitor.statistics.report.model.TrackStatsModel;

import java.nio.ByteBuffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackStats extends ReportBase {
    @Override
    protected Class getTargetClass() {
        return TrackStatsModel.class;
    }

    private static void writeTrack(Parcel out, TrackStats stats) {
        if (stats == null) {
            out.writeInt(0);
        } else {
            byte[] data = ReportBase.serialize(stats.handlers.values());
            out.writeInt(data.length);
            out.writeByteArray(data);
        }

    }

    private static void readTrack(TrackSource source, Parcel in, JSONObject jsonTrack) throws JSONException {
        // The source's TrackStats supplies only the handler set used to decode each block.
        TrackStats trackStats = source.getTrackStats();
        if (in.readInt() > 0) {
            byte[] data = in.createByteArray();
            ReportBase.fillJson(jsonTrack, trackStats.handlers.values(), data, 0, data.length);
        }

    }

    public static void parseTracks(JSONArray json, TrackSource source, ByteBuffer buffer) throws JSONException {
        Parcel in = Parcel.obtain();
        in.unmarshall(buffer.array(), buffer.arrayOffset(), buffer.remaining());
        in.setDataPosition(0);
        int count = in.readInt();
        // All tracks merge into this single object, so each item name holds values from every
        // track in one array, and the object is added to the output only if it is non-empty.
        JSONObject track = new JSONObject();

        for(int i = 0; i < count; ++i) {
            readTrack(source, in, track);
        }

        in.recycle();
        if (track.length() > 0) {
            json.put(track);
        }

    }

    public static byte[] serialize(SparseArray trackStatsMap) {
        int count = trackStatsMap.size();
        Parcel out = Parcel.obtain();
        out.writeInt(count);

        for(int i = 0; i < count; ++i) {
            writeTrack(out, (TrackStats)trackStatsMap.valueAt(i));
        }

        byte[] data = out.marshall();
        out.recycle();
        return data;
    }
}
