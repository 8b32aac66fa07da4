/*
 * Measures milliseconds of elapsed realtime from a base time and from start() to end(). Every
 * result is cast to int and clamped at 0.
 */
package com.netease.nrtc.monitor;

import android.os.SystemClock;

/**
 * 监控计时器.<br/>
 * 用来计算事件按时间轴排列的统计数据<br/>
 * |---offset---|--duration--|<br/>
 * 使用SystemClock.elapsedRealtime()方法计时<br/>
 */
public class ElapsedTimer {
    /**
     * Set by the caller, normally an elapsedRealtime value, so offsets share one clock.
     */
    private long baseTime;
    private long startTime;
    private long endTime;
    private boolean ended = false;

    /**
     * 记录调用该方法的时间点
     */
    public void start() {
        this.startTime = SystemClock.elapsedRealtime();
    }

    /**
     * 设置基准时间
     *
     * @param baseTime timer的基准时间
     */
    public void setBaseTime(long baseTime) {
        this.baseTime = baseTime;
    }

    /**
     * 记录调用该方法的时间点，表示完成
     */
    public void end() {
        this.endTime = SystemClock.elapsedRealtime();
        ended = true;
    }

    /**
     * 计算开始时间点距离基准时间的偏移量
     *
     * @return 偏移量
     */
    public int getStartOffset() {
        long offset = startTime - baseTime;

        // A start earlier than the base gives a negative offset, which reports as 0.
        return Math.max((int) offset, 0);
    }

    /**
     * 计算开始到完成的持续时间
     *
     * @return 持续时长
     */
    public int getRunDuration() {
        // Before end() is called endTime is 0, so the negative result clamps to 0.
        long duration = endTime - startTime;

        return Math.max((int) duration, 0);
    }

    /**
     * 计算运行总时间(自基准时间到完成)
     *
     * @return 总时长
     */
    public int getTotalDuration() {
        // Spans from the base time to end(); for example, base 1000 and end 1750 give 750.
        long totalDuration = endTime - baseTime;

        return Math.max((int) totalDuration, 0);
    }

}
