package com.netease.nimlib.sdk.avchat.model;

/**
 * NRTC 服务地址项
 */
public class AVChatServerAddresses {

	/** reserved */
	public String compatServer;

	/** reserved */
	public String functionServer;

	/**
	 * NRTC 网络探测服务器地址
	 */
	public String netDetectServer;

	/** NOS 默认上传地址 */
	public String nosDefaultUploadSever;

	/**
	 * NOS LBS服务器地址
	 */
	public String nosLbsServer;

	/**
	 * NOS token 服务器地址
	 */
	public String nosTokenServer;

	/**
	 * 断网重连时请求音视频服务器配置的服务地址
	 */
	public String reLoginConfigServer;

	/**
	 * 第三方房间服务器地址
	 */
	public String roomServer;

	/**
	 * 统计服务器地址
	 */
	public String statisticsServer;

	/** The media engine's event report server. */
	public String reportServer;
}
