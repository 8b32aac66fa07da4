/*
 * Base for app-supplied video sources. Subclasses implement start, stop, format change and
 * dispose, and push raw frames through onByteBufferFrameCaptured. Each callback looks up the
 * observer held by ExternalVideoCapturer and skips the call when none is set. A pushed frame is
 * checked, wrapped in a VideoFrame, passed to the observer, then released.
 */
package com.netease.nimlib.sdk.avchat.video;

import com.netease.nimlib.log.Logger;
import com.netease.nrtc.sdk.video.ExternalVideoCapturer;
import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.utility.video.VideoUtils;

public abstract class AVChatExternalVideoCapturer extends ExternalVideoCapturer implements AVChatVideoCapturer {

  @Override public IVideoCapturer asVideoCapturer(){
    return this;
  }

  public abstract void dispose();

  public abstract void startCapture(int width, int height, int framerate);

  public abstract void changeCaptureFormat(int width, int height, int framerate);

  public abstract void stopCapture();


  public void onCapturerStarted(boolean success) {
    IVideoCapturer.VideoCapturerObserver videoCapturerObserver = super.getVideoCapturerObserver();
    if(videoCapturerObserver != null){
      videoCapturerObserver.onCapturerStarted(success);
    }
  }

  public void onCapturerStopped() {
    IVideoCapturer.VideoCapturerObserver videoCapturerObserver = super.getVideoCapturerObserver();
    if(videoCapturerObserver != null){
      videoCapturerObserver.onCapturerStopped();
    }
  }


  /**
   * Wraps the given byte array into a video frame and passes it to the capturer observer.
   */
  public int onByteBufferFrameCaptured(byte[] byteBuffer, int length, int width, int height, int rotation,int type, int format, long timestamp, boolean mirror) {
    // -10 stays the result when no observer is attached or asBuffer throws IllegalAccessException.
    int ret = -10;
    IVideoCapturer.VideoCapturerObserver videoCapturerObserver = super.getVideoCapturerObserver();

    if (byteBuffer == null) {
      Logger.e("AVChatExternalVideoCapturer","data is null");
      return  -1;
    } else if(byteBuffer.length < length ||  (VideoUtils.calcBufferSize(format,width,height) != byteBuffer.length) ){
      Logger.e("AVChatExternalVideoCapturer","Illegal data length!");
      return  -2;
    }

    try {
      VideoFrame.Buffer buffer = VideoFrame.asBuffer(byteBuffer,format, width, height);

      VideoFrame videoFrame = new VideoFrame(buffer, rotation, timestamp);
      if (videoCapturerObserver != null) {
        ret = videoCapturerObserver.onFrameCaptured(videoFrame,type,mirror);
      }
      // Released right after the observer call, whether or not an observer was attached.
      videoFrame.release();

    } catch (IllegalAccessException e) {
      Logger.e("AVChatExternalVideoCapturer"," onByteBufferFrameCaptured "+e);
    }
    return ret;
  }
}
