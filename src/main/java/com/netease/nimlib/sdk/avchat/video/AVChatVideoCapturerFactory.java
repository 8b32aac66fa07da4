/*
 * Static factory for the SDK's capturers. File and screen capturers are built directly. Each
 * camera variant is built by the library's VideoCapturerFactory and wrapped in
 * CameraCapturerAdapter, so callers receive an AVChatCameraCapturer.
 */
package com.netease.nimlib.sdk.avchat.video;

import android.content.Intent;
import android.media.projection.MediaProjection;

import com.netease.nimlib.avchat.CameraCapturerAdapter;
import com.netease.nrtc.sdk.video.VideoCapturerFactory;

import java.io.IOException;

public class AVChatVideoCapturerFactory {



  /**
   * Propagates the IOException declared by the file capturer constructor.
   */
  public static AVChatFileVideoCapturer createFileVideoCapturer(String pathToInputFile) throws IOException {
    return new AVChatFileVideoCapturer(pathToInputFile);
  }

  public static AVChatScreenCapturer createScreenVideoCapturer(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback){
    return new AVChatScreenCapturer(mediaProjectionPermissionResultData,mediaProjectionCallback);
  }
  
  

  /**
   * captureToTexture and needPreView are forwarded unchanged. The Camera1 and Camera2 methods
   * differ only in which library factory method they call.
   */
  public static AVChatCameraCapturer createCamera1Capturer(boolean captureToTexture, boolean needPreView){
    return new CameraCapturerAdapter(VideoCapturerFactory.createCamera1Capturer(captureToTexture, needPreView));
  }

  public static AVChatCameraCapturer createCamera2Capturer(boolean captureToTexture, boolean needPreView){
    return new CameraCapturerAdapter(VideoCapturerFactory.createCamera2Capturer(captureToTexture, needPreView));
  }
  
  /**
   * Takes only needPreView, unlike the Camera1 and Camera2 variants.
   */
  @Deprecated
  public static AVChatCameraCapturer createCameraCapturer(boolean needPreView){
    return new CameraCapturerAdapter(VideoCapturerFactory.createCameraCapturer(needPreView));
  }
  
  public static AVChatCameraCapturer createCameraPolicyCapturer(boolean needPreView){
    return new CameraCapturerAdapter(VideoCapturerFactory.createCameraPolicyCapturer(needPreView));
  }
}
