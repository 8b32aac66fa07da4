package com.netease.nimlib.sdk.avchat.video;

import com.netease.nrtc.sdk.video.FileVideoCapturer;
import com.netease.nrtc.sdk.video.IVideoCapturer;

import java.io.IOException;

/**
 * Feeds frames read from a video file; construction fails with IOException when the file cannot be
 * opened.
 */
public class AVChatFileVideoCapturer extends FileVideoCapturer implements AVChatVideoCapturer {

    /**
     * Create a file video capturer using a given video file.
     */
    public AVChatFileVideoCapturer(String inputFile) throws IOException {
        super(inputFile);
    }

    @Override
    public IVideoCapturer asVideoCapturer(){
        return this;
    }

}
