/*
 * Received-audio statistics for one user. It extends RtcStatistics with counters for gap,
 * out-of-date, normal and concealed packets, freeze counts and jitter-buffer readings. Most
 * counters come in pairs: one cumulative and one for the span since the previous report. The only
 * behaviour is a clone and a readable dump; every field is public.
 */
package com.netease.nrtc.engine.rawapi;

public class VoiceRxStatistics extends RtcStatistics {
    public int gapPacketCount; //丢包总数量，累计值
    public int gapPacketCountPeriod; //上次到本次丢包数量
    public int outOfDatePacketCount; //总超时包数量, 累计值
    public int outOfDatePacketCountPeriod; //上次到本次超时包数量
    public int normalPacketCount; //总正常播放包数量，累计值
    public int normalPacketCountPeriod; //上次到本次正常播放包数量
    public int plcPacketCount; //总抗丢包包数量，累计值
    public int plcPacketCountPeriod; //上次到本次抗丢包数量
    public int stuckTimeInterval; //本次卡顿时间长度，ms
    public int freezeSessionRate; //总卡顿次数,累计值
    public int freezeSessionRatePeriod; //上次到本次卡顿次数
    //jitter buffer相关
    public int jbFramelistSize; //framelist缓存大小, 只在set-framelist命令有效(retval)
    public int jbFramelistEffSize; //当前frames最近300ms有效的个数, 只在set-framelist命令有效(retval)
    public int jbFramelistEffSize95; //当前frames 95%的有效个数, 只在set-framelist命令有效(retval)
    public int jbEffLevel; //raft等级, 只在set-framelist命令有效(retval)
    public int jbNormal; //处理普通包计数, 只在呼叫set-framelist命令清零
    public int jbLoss400; //参考用已知用户丢的包，只在呼叫set-framelist命令清零
    public int jbPlc; //抗丢包计数(播音视频文件会增加)
    public int jbCng; //抗丢包计数
    public int jbBlank; //补空帧计数
    public int jbFec; //处理fec包计数
    public int jbMiss; //丢包计数
    public int jbDelay; //参考用已知用户丢的包(专网DELAY不用)
    public int jbPutInPktNum; //jb里的包含delay包
    @Override
    public Object clone() {
        // If super.clone throws, the trace is printed and null is returned, so callers must check
        // for null before using the copy.
        VoiceRxStatistics stat = null;
        try{
            stat = (VoiceRxStatistics) super.clone();
        }catch(Exception e) {
            e.printStackTrace();
        }
        return stat;
    }
    @Override
    public String toString() {
        // uid, sessionDuration and joinedTimestamp are inherited from RtcStatistics. Several
        // fields are renamed in the output, such as gapPacketCount as gapTotal and
        // gapPacketCountPeriod as gap, and jbFramelistEffSize95 and jbLoss400 are not printed.
        return "VoiceRxStat" +
                "{" +
                "uid=" + uid +
                ", gapTotal=" + gapPacketCount +
                ", duration=" + sessionDuration +
                ", timeoutTotal=" + outOfDatePacketCount +
                ", joinedTime=" + joinedTimestamp +
                ", normalTotal=" + normalPacketCount +
                ", plcTotal=" + plcPacketCount +
                ", freezeTotal=" + freezeSessionRate +
                ", gap=" + gapPacketCountPeriod +
                ", timeout=" + outOfDatePacketCountPeriod +
                ", normal=" + normalPacketCountPeriod +
                ", plc=" + plcPacketCountPeriod +
                ", freeze=" + freezeSessionRatePeriod +
                ", stuck=" + stuckTimeInterval +
                ", jbFramelistSize=" + jbFramelistSize +
                ", jbFramelistEffSize=" + jbFramelistEffSize +
                ", jbEffLevel=" + jbEffLevel +
                ", jbNormal=" + jbNormal +
                ", jbPlc=" + jbPlc +
                ", jbCng=" + jbCng +
                ", jbBlank=" + jbBlank +
                ", jbFec=" + jbFec +
                ", jbMiss=" + jbMiss +
                ", jbDelay=" + jbDelay +
                ", jbPutInPktNum=" + jbPutInPktNum +
                '}';
    }
}
