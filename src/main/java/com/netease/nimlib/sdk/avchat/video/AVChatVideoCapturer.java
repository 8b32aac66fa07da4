/*
 * Common type for capturers that can expose the underlying IVideoCapturer.
 */
package com.netease.nimlib.sdk.avchat.video;

import com.netease.nrtc.sdk.video.IVideoCapturer;

public interface AVChatVideoCapturer {

  IVideoCapturer asVideoCapturer();
}
