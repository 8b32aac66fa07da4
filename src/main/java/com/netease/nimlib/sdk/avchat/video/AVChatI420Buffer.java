/*
 * I420 view of a wrapped buffer. It keeps its own typed reference next to the one in AVChatBuffer
 * so that it can expose the Y, U and V plane data and their row strides.
 */
package com.netease.nimlib.sdk.avchat.video;

import com.netease.nrtc.sdk.video.VideoFrame;

import java.nio.ByteBuffer;

public class AVChatI420Buffer extends AVChatBuffer {

  private final VideoFrame.I420Buffer buffer;
  AVChatI420Buffer(VideoFrame.I420Buffer buffer) {
    super(buffer);
    this.buffer = buffer;
  }
  public ByteBuffer getDataU(){
    return buffer.getDataU();
  }
  public ByteBuffer getDataV(){
    return buffer.getDataV();
  }
  public ByteBuffer getDataY(){
    return buffer.getDataY();
  }
  public int getStrideU(){
    return buffer.getStrideU();
  }
  public int getStrideV(){
    return buffer.getStrideV();
  }

  public int getStrideY(){
    return buffer.getStrideY();
  }
}
