/*
 * Converts each ImageReader image from Camera2Capturer into an I420 VideoFrame and hands it to the
 * capturer's observer on the camera thread. Images are skipped while a camera switch runs or when
 * their plane layout does not fit the conversion; otherwise the frame carries the sensor
 * orientation as rotation and elapsedRealtime milliseconds as timestamp.
 */
package com.netease.nrtc.video.capture.camera1;

import android.media.Image;
import android.media.ImageReader;
import android.os.SystemClock;

import com.netease.nrtc.engine.impl.EngineConfig2;
import com.netease.nrtc.sdk.common.YuvHelper;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.frame.JavaI420Buffer;
import com.netease.yunxin.base.trace.Trace;

class ImageAvailableListener implements ImageReader.OnImageAvailableListener {
    final Camera2Capturer capturer;

    ImageAvailableListener(Camera2Capturer capturer) {
        this.capturer = capturer;
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        Image image;
        try {
            // acquireLatestImage skips to the newest queued image; when it throws
            // IllegalStateException this callback is skipped.
            image = reader.acquireLatestImage();
        } catch (IllegalStateException e) {
            Trace.i("Camera2Capturer", " acquireLatestImage " + e);
            return;
        }
        if (image == null) {
            Trace.e("Camera2Capturer", "failed to acquire Image from ImageReader");
            return;
        }
        synchronized (this.capturer.switchLock) {
            if (this.capturer.switching) {
                Trace.w("Camera2Capturer", "ByterBuffer: camera is switching ");
                image.close();
                return;
            }
        }
        if (this.capturer.eventListener != null && !this.capturer.firstFrameSent) {
            this.capturer.eventListener.onFirstFrameAvailable();
            this.capturer.firstFrameSent = true;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        image.getTimestamp();
        if (image.getPlanes() == null || image.getPlanes().length != 3) {
            image.close();
            return;
        }
        int strideY = image.getPlanes()[0].getRowStride();
        int strideU = image.getPlanes()[1].getRowStride();
        int strideV = image.getPlanes()[2].getRowStride();
        int chromaStrideU = image.getPlanes()[1].getPixelStride();
        int chromaStrideV = image.getPlanes()[2].getPixelStride();
        // The conversion takes a single chroma pixel stride, so U and V must agree, for example
        // both 2 for interleaved chroma or both 1 for planar chroma.
        if (chromaStrideU != chromaStrideV) {
            Trace.e("Camera2Capturer", "two chrominance (UV) has different pixel stride U: " + chromaStrideU + " V:" + chromaStrideV);
            image.close();
            return;
        }
        JavaI420Buffer i420Buffer = JavaI420Buffer.allocate(width, height);
        YuvHelper.Android420ToI420(image.getPlanes()[0].getBuffer(), strideY, image.getPlanes()[1].getBuffer(), strideU, image.getPlanes()[2].getBuffer(), strideV, chromaStrideU, i420Buffer.getDataY(), i420Buffer.getDataU(), i420Buffer.getDataV(), width, height);
        VideoFrame f = new VideoFrame(i420Buffer, this.capturer.sensorOrientation, SystemClock.elapsedRealtime());
        this.capturer.reportCaptureStats(f.getTimestampMs());
        if (EngineConfig2.debugFlagN) {
            this.capturer.dumpFrame(image, f);
        }
        if (this.capturer.frameTimeoutMonitor != null) {
            this.capturer.frameTimeoutMonitor.onFrame();
        }
        if (this.capturer.observer != null) {
            // The frame rate passed is the upper end of the chosen fps range divided by 1000.
            this.capturer.observer.onFrameCaptured(f, this.capturer.captureFormat.fpsRange.max / 1000, this.capturer.frontCamera);
        }
        // Closing the image returns it to the reader, which holds at most two.
        image.close();
        f.release();
    }
}
