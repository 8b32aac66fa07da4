/*
 * Runs as one step of a frame processor chain. When an owner is present and either filter flag is
 * on, it converts the frame's buffer to format 13 or 1 and hands it to the owner through the frame
 * filter or the byte-array filter. A frame the owner reports as changed is stored on info and sent
 * to the renderer. The input frame is returned unchanged in every case.
 */
package com.netease.nrtc.video.processing;

import com.netease.nrtc.sdk.common.VideoFilterParameter;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.utility.video.VideoUtils;
import com.netease.nrtc.video.channel.CaptureManager;
import com.netease.nrtc.video.channel.SenderRenderer;
import com.netease.nrtc.video.channel.SenderShared;
import com.netease.nrtc.video.engine.VideoListener;
import com.netease.nrtc.video.frame.JavaI420Buffer;
import com.netease.nrtc.video.frame.JavaNV21Buffer;

/**
 * While the owner filters frames, converts each frame to the filter's format (I420 or NV21) and
 * hands it to the owner; a frame the owner changed becomes the frame's filtered frame.
 */
public class FrameConvertProcessor implements FrameProcessorChain.FrameProcessor {
    private final SenderShared shared;
    private final SenderRenderer renderer;

    public FrameConvertProcessor(SenderShared shared, SenderRenderer renderer) {
        this.shared = shared;
        this.renderer = renderer;
    }

    @Override
    public VideoFrame process(FrameInfo info, VideoFrame frame, CaptureManager capturer) {
        VideoListener owner = shared.getOwner();
        if (owner == null || !(info.isFrameFilter() || info.isFrameFilterNew())) {
            return frame;
        }
        // Only a filter format of 13 is kept and any other value becomes 1; fromBytes maps 13 to
        // an NV21 buffer and everything else to I420.
        int format = info.getFrameFilterFormat() == 13 ? 13 : 1;
        VideoFrame.Buffer converted = frame.getBuffer().toFormat(format);
        // When both flags are set, the frame filter wins.
        VideoFrame filtered = info.isFrameFilterNew()
                ? filterFrames(owner, info, frame, converted)
                : filterBytes(owner, info, frame, converted, format);
        if (filtered != null) {
            // The result is kept on info and passed to the renderer under the FromFilter tag with
            // its own rotation.
            info.setFilteredFrame(filtered);
            renderer.onFrameRotated("FromFilter", info, filtered.getBuffer(), filtered.getRotation());
        }
        return frame;
    }

    /**
     * The byte-array filter: the owner may change the data in place.
     */
    private VideoFrame filterBytes(VideoListener owner, FrameInfo info, VideoFrame frame, VideoFrame.Buffer converted, int format) {
        com.netease.nrtc.sdk.common.VideoFrame bytes = new com.netease.nrtc.sdk.common.VideoFrame();
        bytes.width = converted.getWidth();
        bytes.height = converted.getHeight();
        bytes.format = format;
        bytes.rotation = frame.getRotation();
        bytes.dataLen = VideoUtils.calcBufferSize(format, bytes.width, bytes.height);
        bytes.data = new byte[bytes.dataLen];
        converted.toBytes(bytes.data);
        // Once its bytes are copied, converted is released; the owner works only on the array.
        converted.release();
        if (!owner.onVideoFrameFilter(bytes, info.isMirror())) {
            return null;
        }
        // Built from the fields after the callback, so any width, height, format, rotation or data
        // the owner changed is used; the timestamp comes from the input frame.
        return new VideoFrame(fromBytes(bytes.data, bytes.format, bytes.width, bytes.height), bytes.rotation, frame.getTimestampMs());
    }

    /**
     * The frame filter: the owner draws into the first frame and may read the copy.
     */
    private VideoFrame filterFrames(VideoListener owner, FrameInfo info, VideoFrame frame, VideoFrame.Buffer converted) {
        // target wraps converted, which is not released separately on this path.
        VideoFrame target = new VideoFrame(converted, frame.getRotation(), frame.getTimestampMs());
        byte[] data = new byte[VideoUtils.calcBufferSize(converted.getFormat(), converted.getWidth(), converted.getHeight())];
        converted.toBytes(data);
        // source is an independent copy made through a byte array, so the owner's drawing into
        // target cannot change it.
        VideoFrame.Buffer copy = fromBytes(data, converted.getFormat(), converted.getWidth(), converted.getHeight());
        VideoFrame source = new VideoFrame(copy, frame.getRotation(), frame.getTimestampMs());
        VideoFilterParameter parameter = new VideoFilterParameter();
        parameter.frameRotation = frame.getRotation();
        parameter.displayRotation = info.getDisplayRotation();
        parameter.isExternalMirror = info.isMirror();
        parameter.isInternalMirrored = false;
        boolean changed = owner.onVideoFramesFilter(target, new VideoFrame[]{source}, parameter);
        // The copy is released as soon as the callback returns; target is released only when the
        // owner reports no change, and otherwise it becomes the result.
        source.release();
        if (!changed) {
            target.release();
            return null;
        }
        return target;
    }

    private static VideoFrame.Buffer fromBytes(byte[] data, int format, int width, int height) {
        return format == 13 ? JavaNV21Buffer.wrap(data, width, height) : JavaI420Buffer.copyFromBytes(data, width, height);
    }
}
