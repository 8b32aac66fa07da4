/*
 * Turns an engine-level SessionStats snapshot into this public stats object. fork copies each
 * scalar counter field by field and turns each raw simulcast stream entry into a nested
 * SimulcastVideo. The session state stays private and is read only through isSessionStopped.
 * SimulcastVideo entries compare and hash by stream type alone, so two entries with the same type
 * are equal even when their rates differ.
 */
package com.netease.nimlib.sdk.avchat.model;

import com.netease.nrtc.sdk.common.statistics.SessionStats;

import java.util.ArrayList;

/**
 * 音视频通话会话统计信息类
 */
public class AVChatSessionStats{

	/**
	 * 音频通话状态 [0,4]  0: Idle; 1: Running; 2: Stopped; 3: Connecting; 4: Disconnect
	 */
	private int sessionState;

	/**
	 * 音频播放卡顿次数
	 */
	public int audioFreeze;
	/**
	 * 音频丢包
	 */
	public int audioGapPacket;
	/**
	 * 音频总包数
	 */
	public int audioTotalPacket;
	/**
	 * 音频接收帧率
	 */
	public int rxAudioPacketsPerSecond;
	/**
	 * 视频接收帧率
	 */
	public int rxVideoPacketsPerSecond;
	/**
	 * 音频发送帧率
	 */
	public int txAudioPacketsPerSecond;
	/**
	 * 音频编码码率
	 */
	public int txAudioEncodedBitrate;
	/**
	 * 音频上行码率
	 */
	public long txAudioSentBitrate;
	/**
	 * 下行字节数
	 */
	public long rxBytes;
	/**
	 * 上行字节数
	 */
	public long txBytes;
	/**
	 * Android平台上报的CPU频率
	 */
	public long appCpuFreq;
	/**
	 * 已弃用
	 */
	@Deprecated
	public int appCpuRate;
	/**
	 * 应用占用的内存大小
	 */
	public long appMemoryUse;
	/**
	 * 系统可用内存
	 */
	public long sysMemoryAvailable;
	/**
	 * 当前通话的持续时间
	 */
	public long sessionDuration;
	/**
	 * 已弃用
	 */
	@Deprecated
	public int sysCpuRate;
	/**
	 * Initial capacity 3 matches the three stream types [0,2], but it is only a sizing hint: fork
	 * appends one entry per raw stream with no limit.
	 */
	public ArrayList<SimulcastVideo> simulcastVideos = new ArrayList<SimulcastVideo>(3);

	public static class SimulcastVideo {

		/**
		 * 流类型，[0,2] 0：Low ； 1： standard ； 2： high
		 */
		public int videoType;
		/**
		 * 视频编码帧率
		 */
		public int txVideoPacketsPerSecond;
		/**
		 * 视频编码码率
		 */
		public long txVideoEncodedBitrate;
		/**
		 * 视频上行码率
		 */
		public long txVideoSentBitrate;

		/**
		 * Copies the four per-stream values from the raw entry; a null rawVideo throws
		 * NullPointerException on the first read.
		 */
		public SimulcastVideo(SessionStats.SimulcastVideo rawVideo) {
			this.videoType = rawVideo.videoType;
			this.txVideoPacketsPerSecond = rawVideo.txVideoPacketsPerSecond;
			this.txVideoEncodedBitrate = rawVideo.txVideoEncodedBitrate;
			this.txVideoSentBitrate = rawVideo.txVideoSentBitrate;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			SimulcastVideo that = (SimulcastVideo) o;

			// Only videoType decides equality; frame rate and bitrates are ignored, so lookups or
			// sets keyed on SimulcastVideo treat streams of the same type as one.
			if (videoType != that.videoType) return false;

			return true;
		}

		@Override
		public int hashCode() {
			// Returning the type itself keeps hashCode consistent with equals, which also compares
			// nothing but videoType.
			return videoType;
		}
	}

	/**
	 * Each call builds a fresh instance from primitive copies, so later changes to nrtcStats'
	 * scalar fields do not show up in the result; a null nrtcStats, or a null simulcastVideos
	 * list, throws NullPointerException.
	 */
	public static AVChatSessionStats fork(SessionStats nrtcStats) {
		AVChatSessionStats stats = new AVChatSessionStats();
		stats.sessionState = nrtcStats.sessionState;
		stats.audioFreeze = nrtcStats.audioFreeze;
		stats.audioGapPacket = nrtcStats.audioGapPacket;
		stats.audioTotalPacket = nrtcStats.audioTotalPacket;
		stats.rxAudioPacketsPerSecond = nrtcStats.rxAudioPacketsPerSecond;
		stats.rxVideoPacketsPerSecond = nrtcStats.rxVideoPacketsPerSecond;
		stats.txAudioPacketsPerSecond = nrtcStats.txAudioPacketsPerSecond;
		stats.txAudioEncodedBitrate = nrtcStats.txAudioEncodedBitrate;
		stats.txAudioSentBitrate = nrtcStats.txAudioSentBitrate;
		stats.rxBytes = nrtcStats.rxBytes;
		stats.txBytes = nrtcStats.txBytes;

		stats.appCpuFreq = nrtcStats.appCpuFreq;
		stats.appCpuRate = nrtcStats.appCpuRate;
		stats.appMemoryUse = nrtcStats.appMemoryUse;
		stats.sysMemoryAvailable = nrtcStats.sysMemoryAvailable;

		stats.sessionDuration = nrtcStats.sessionDuration;
		stats.sysCpuRate = nrtcStats.sysCpuRate;

		// Entries keep the raw list's order, and duplicates of one type are all added, because add
		// does not consult equals.
		for (SessionStats.SimulcastVideo rawVideo : nrtcStats.simulcastVideos) {
			stats.simulcastVideos.add(new SimulcastVideo(rawVideo));
		}
		return stats;
	}

	// SDK 中使用
	public boolean isSessionStopped() {
		// State 2 is Stopped in the [0,4] range listed on sessionState, so Idle, Running,
		// Connecting and Disconnect all return false.
		return sessionState == 2;
	}
}
