/*
 * Exposes FileVideoCapturer2 under a public name; an IOException from the input file reaches the
 * caller.
 */
package com.netease.nrtc.sdk.video;

import com.netease.nrtc.video.capture.FileVideoCapturer2;

import java.io.IOException;

public class FileVideoCapturer extends FileVideoCapturer2 {

    public FileVideoCapturer(String inputFile) throws IOException {
        super(inputFile);
    }

}
