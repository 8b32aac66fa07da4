package com.netease.nrtc.video.processing;

import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.engine.Resolution;

import java.util.ArrayDeque;

/**
 * What the send path knows about one captured frame: the capturer's facing and frame rate, the
 * device and display orientation, the mirror settings and the filter state. Pooled and
 * reference counted: {@link #obtain()} holds one reference, {@link #recycle()} drops it, and the
 * last release returns the object to the pool.
 */
public class FrameInfo {
    /**
     * At most 8 released objects are kept; any more are left to the garbage collector.
     */
    private static final int POOL_SIZE = 8;
    private static final ArrayDeque<FrameInfo> pool = new ArrayDeque<>();

    private int refCount;
    private boolean mirror;
    private int captureFps;
    private int frameRotation;
    private int deviceOrientation;
    private int captureOrientation;
    private boolean previewMirror;
    private boolean transportMirror;
    private int cropRatio;
    private Resolution captureFormat;
    private int displayRotation;
    private boolean frameFilter;
    private boolean frameFilterNew;
    private int frameFilterFormat;
    private int outputRotation;
    private VideoFrame filteredFrame;

    private FrameInfo() {
    }

    public static FrameInfo obtain() {
        FrameInfo info;
        // The pool lock is held only while polling; an empty pool makes a new object outside the
        // lock.
        synchronized (pool) {
            info = pool.poll();
        }
        if (info == null) {
            info = new FrameInfo();
        }
        // Only the count is reset. Fields keep the values from the object's last use, so a caller
        // must set every field it reads.
        info.refCount = 1;
        return info;
    }

    public synchronized void retain() {
        refCount++;
    }

    public void release() {
        synchronized (this) {
            // Every release but the one that brings the count to zero returns here.
            if (--refCount != 0) {
                return;
            }
            // The filtered frame's reference is dropped before pooling, so a pooled object holds
            // no frame.
            if (filteredFrame != null) {
                filteredFrame.release();
                filteredFrame = null;
            }
        }
        // This lock is taken after the object's own lock is let go, never inside it.
        synchronized (pool) {
            if (pool.size() < POOL_SIZE) {
                pool.push(this);
            }
        }
    }

    /**
     * Drops the reference that obtain gave.
     */
    public void recycle() {
        release();
    }

    /**
     * Whether the capturer faces the user (front camera): its frames are shown mirrored.
     */
    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    /**
     * The frame rate the capturer delivers.
     */
    public void setCaptureRotation(int captureFps) {
        this.captureFps = captureFps;
    }

    /**
     * The clockwise rotation the capturer gave the frame (the sensor's orientation).
     */
    public void setFrameRotation(int frameRotation) {
        this.frameRotation = frameRotation;
    }

    /**
     * How far the device is turned from its natural orientation, in degrees.
     */
    public void setDeviceOrientation(int deviceOrientation) {
        this.deviceOrientation = deviceOrientation;
    }

    /**
     * A fixed orientation (degrees) to send in instead of the device's; 0 follows the device.
     */
    public void setCaptureOrientation(int captureOrientation) {
        this.captureOrientation = captureOrientation;
    }

    /**
     * Whether the front camera's preview is mirrored.
     */
    public void setReady(boolean previewMirror) {
        this.previewMirror = previewMirror;
    }

    /**
     * Whether the front camera's frames are sent mirrored.
     */
    public void setHighProfile(boolean transportMirror) {
        this.transportMirror = transportMirror;
    }

    /**
     * The fixed crop ratio of the sent video.
     */
    public void setRotation(int cropRatio) {
        this.cropRatio = cropRatio;
    }

    public void setCaptureFormat(Resolution captureFormat) {
        this.captureFormat = captureFormat;
    }

    public void setDisplayRotation(int displayRotation) {
        this.displayRotation = displayRotation;
    }

    public void setFrameFilter(boolean frameFilter) {
        this.frameFilter = frameFilter;
    }

    public void setFrameFilterNew(boolean frameFilterNew) {
        this.frameFilterNew = frameFilterNew;
    }

    public void setFrameFilterFormat(int frameFilterFormat) {
        this.frameFilterFormat = frameFilterFormat;
    }

    public void setOutputRotation(int outputRotation) {
        this.outputRotation = outputRotation;
    }

    /**
     * Keeps the frame the owner's filter made (this takes its reference).
     */
    public synchronized void setFilteredFrame(VideoFrame frame) {
        // Replacing a frame drops the old frame's reference, so at most one frame is held.
        if (filteredFrame != null) {
            filteredFrame.release();
        }
        filteredFrame = frame;
    }

    public synchronized VideoFrame getFilteredFrame() {
        return filteredFrame;
    }

    public boolean isFrameFilter() {
        return frameFilter;
    }

    public boolean isFrameFilterNew() {
        return frameFilterNew;
    }

    public int getFrameFilterFormat() {
        return frameFilterFormat;
    }

    public int getDisplayRotation() {
        return displayRotation;
    }

    /**
     * The preview shows what the filter made.
     */
    public boolean isFilterForRender() {
        return frameFilter || frameFilterNew;
    }

    /**
     * The encoder sends what the filter made.
     */
    public boolean isFilterForEncode() {
        return frameFilter || frameFilterNew;
    }

    /**
     * The upper frame rate of the encoders: the capturer's rate.
     */
    public int getEncodeIndex() {
        return captureFps;
    }

    /**
     * The clockwise rotation that shows the frame upright: the frame's own rotation, turned by the
     * device orientation (or the fixed capture orientation) against the sensor for a back camera
     * and with it for a front camera.
     */
    public int getRotationDegrees() {
        // A nonzero fixed capture orientation wins over the device's.
        int orientation = captureOrientation != 0 ? captureOrientation : deviceOrientation;
        int degrees = mirror ? frameRotation + orientation : frameRotation - orientation;
        // Java's % keeps the sign of the dividend, hence the +360. For example, back camera at 90
        // with the device at 270: 90 - 270 = -180, which gives 180. Front camera: 90 + 270 = 360,
        // which gives 0.
        return ((degrees % 360) + 360) % 360;
    }

    /**
     * A mirrored frame turns the other way, so its rotation is not kept as is.
     */
    public boolean isRotationPreserved() {
        return !isMirror();
    }

    /**
     * Whether the frame is flipped before it is shown and sent.
     */
    public boolean isMirror() {
        // Only a front camera's frames flip, and only when preview or transport mirroring is on.
        return mirror && (previewMirror || transportMirror);
    }

    /**
     * The rotation of the preview frame.
     */
    public int getRotation() {
        return outputRotation;
    }

    /**
     * The rotation applied to the pixels before encoding: frames go out upright.
     */
    public int getEncodeRotation() {
        return outputRotation;
    }

    /**
     * The rotation sent with the encoded frame: 0, as it is already upright.
     */
    public int getSendRotation() {
        return 0;
    }
}
