package com.netease.nimlib.sdk.avchat.model;

/**
 * 音视频视频帧
 * @deprecated 已废弃
 */
@Deprecated
public class AVChatVideoFrame {
	/**
	 * 视频一帧raw数据的大小
	 */
	public int dataLen;

	/**
	 * The original, non-mirrored frame data; per the dualInput note, it is only needed when
	 * dualInput is true.
	 */
	public byte[] data;
	/**
	 * 视频一帧raw数据
	 */
	public byte[] dataMirror;
	/**
	 * 需要渲染的视频宽
	 */
	public int width;
	/**
	 * 需要渲染的视频高
	 */
	public int height;
	/**
	 * 视频旋转
	 */
	public int rotation;
	/**
	 * 底层会根据这个数据走镜像处理 true时需同时提供原数据与镜像数据，false时只需要dataMirror数据
	 */
	public boolean dualInput;
	/**
	 * 视频一帧raw数据格式
	 */
	public int format;
}
