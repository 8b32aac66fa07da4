/*
 * Wraps a video library frame buffer and forwards size, format, conversion and reference-count
 * calls to it. wrap picks the I420 or texture subclass from the buffer's runtime type. Of the
 * transforms, only cropAndScale rewraps its result; toFormat, rotate, mirror and toI420 return the
 * library's own types.
 */
package com.netease.nimlib.sdk.avchat.video;

import com.netease.nrtc.sdk.video.VideoFrame;

public abstract class AVChatBuffer implements VideoFrame.Buffer {
  private final VideoFrame.Buffer buffer;

  AVChatBuffer(VideoFrame.Buffer b) {
    this.buffer = b;
  }

  /**
   * Returns null for any buffer that is neither I420 nor texture, so an AVChatVideoFrame built on
   * such a buffer holds a null buffer.
   */
  static AVChatBuffer wrap(VideoFrame.Buffer b) {
    if (b instanceof VideoFrame.I420Buffer) {
      return new AVChatI420Buffer((VideoFrame.I420Buffer) b);
    } else if (b instanceof VideoFrame.TextureBuffer) {
      return new AVChatTextureBuffer((VideoFrame.TextureBuffer) b);
    } else {
      return null;
    }
  }
  
  @Override
  public int getWidth(){
    return this.buffer.getWidth();
  }
  @Override
  public int getHeight(){
    return this.buffer.getHeight();
  }
  
  public int getFormat() {
      return buffer.getFormat();
  }
  
  public void toBytes(byte[] dst){
  }
  @Override
  public AVChatBuffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
    // The cropped buffer goes back through wrap, so this can return null if the library hands back
    // an unrecognized buffer type.
    return wrap(buffer.cropAndScale(cropX, cropY, cropWidth, cropHeight, scaleWidth, scaleHeight));
  }
  @Override
  public VideoFrame.Buffer toFormat(int format) {
    return buffer.toFormat(format);
  }
  @Override
  public VideoFrame.Buffer rotate(int rotation) {
    return buffer.rotate(rotation);
  }
  @Override
  public void retain(){
    // Reference counting acts on the wrapped buffer, so retain and release calls on this object
    // must stay paired.
    buffer.retain();
  }
  @Override
  public void release() {
    buffer.release();
  }

  @Override
  public VideoFrame.I420Buffer toI420() {
    return buffer.toI420();
  }

  @Override
  public VideoFrame.Buffer mirror(boolean mirrorX, boolean mirrorY) {
    return buffer.mirror(mirrorX, mirrorY);
  }
}
