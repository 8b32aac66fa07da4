/*
 * Mutable data holder that adds encoded-frame fields to VideoFrame: timing, size, rotation,
 * key-frame flag, and layer and frame ids.
 */
package com.netease.nrtc.video;

import com.netease.nrtc.sdk.common.VideoFrame;

public class EncodedFrame extends VideoFrame {
    public long timestampMs;
    public int rotation;
    public int size;
    public long captureTimeMs;
    public boolean keyFrame;
    public byte frameType;
    public byte temporalId;
    public byte layerId;
    public boolean isComplete;
    public int frameId;
    public int pictureId;
}
