/*
 * Wraps a library VideoFrame, forwarding rotation, rotated size, timestamp and reference counting
 * to it. Its buffer is wrapped once, at construction.
 */
package com.netease.nimlib.sdk.avchat.video;

import com.netease.nrtc.sdk.video.VideoFrame;

public class AVChatVideoFrame {

  private final VideoFrame frame;
  private final AVChatBuffer buffer;

  public AVChatVideoFrame(VideoFrame vf) {
    this.frame = vf;
    // Null when the frame's buffer is neither I420 nor texture, in which case getBuffer returns
    // null.
    this.buffer = AVChatBuffer.wrap(vf.getBuffer());
  }

  public AVChatBuffer getBuffer() {
    return buffer;
  }

  public int getRotatedHeight() {
    return frame.getRotatedHeight();
  }

  public int getRotatedWidth() {
    return frame.getRotatedWidth();
  }

  public int getRotation() {
    return frame.getRotation();
  }

  public long getTimestampMs() {
    return frame.getTimestampMs();
  }

  public void release() {
    frame.release();
  }

  public void retain() {
    frame.retain();
  }
}
