/*
 * Per-user received-video counters that extend RtcStatistics with cumulative and per-period
 * receive and decode counts.
 */
package com.netease.nrtc.engine.rawapi;

public class VideoRxStatistics extends RtcStatistics {
    public int receivePacketCount; //收到的包总数量，累计值
    public int receivePacketCountPeriod; //上次到本次收到包总数量
    public int decodedPacketCount; //解码数量
    public int decodedPacketCountPeriod; //上次到本次解码包数量
    @Override
    public Object clone() {
        // If super.clone throws, the trace is printed and null is returned, so callers must check
        // for null.
        VideoRxStatistics stat = null;
        try{
            stat = (VideoRxStatistics) super.clone();
        }catch(Exception e) {
            e.printStackTrace();
        }
        return stat;
    }
    @Override
    public String toString() {
        // Only cumulative counts are printed; the period counts are left out.
        return String.format("video stats[uid:%s, receive:%s, decoded:%s]",
                uid, receivePacketCount, decodedPacketCount);
    }
}
