/*
 * Owns the active video capturer and the sizes and frame rate asked of it, and hands captured
 * frames to a subclass through onFrame. setCapturer installs a capturer, wires its event and
 * switch listeners and creates the surface helper; startCapture then initializes and starts it,
 * while the running flag flips only when the capturer reports back through CapturerObserver. Two
 * locks split the state: captureLock covers the capturer, the surface helper and the
 * external-source flag, and stateLock covers the capture, send and frame-rate values. A frame-rate
 * controller tracks target and output rates and drop counts.
 */
package com.netease.nrtc.video.channel;

import android.content.Context;

import com.netease.nrtc.monitor.MonitorEvents;
import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.utility.SimulcastLevelUtil;
import com.netease.nrtc.utility.video.YuvDump;
import com.netease.nrtc.video.VideoFpsController;
import com.netease.nrtc.video.capture.BaseVideoCapturer;
import com.netease.nrtc.video.engine.Resolution;
import com.netease.nrtc.video.engine.VideoListener;
import com.netease.nrtc.video.gl.SurfaceTextureHelper;
import com.netease.yunxin.base.annotation.GuardedBy;
import com.netease.yunxin.base.trace.Trace;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class CaptureManager {

    private final Object captureLock = new Object();
    @GuardedBy("mSharedEglContextLock")
    private SurfaceTextureHelper surfaceTextureHelper;

    final VideoListener config;

    /**
     * Set from CapturerObserver callbacks and cleared in stop; startCapture never sets it, so
     * isCapturing stays false until the capturer confirms it started.
     */
    AtomicBoolean running = new AtomicBoolean(false);

    private final Object stateLock = new Object();

    /**
     * The capture size is what getCurrentFormat reports, the send size is what the capturer is
     * asked for; all five values are read and written under stateLock.
     */
    private int captureWidth, captureHeight, sendWidth, sendHeight, frameRate;

    private YuvDump yuvDump = null;
    private int dumpWidth;
    private int dumpHeight;

    private VideoFpsController frameStats;
    private IVideoCapturer capturer;

    /**
     * Stays true until setCapturer sees a BaseVideoCapturer, so format changes are skipped while
     * no capturer is set.
     */
    private boolean isExternalSource = true;

    private IVideoCapturer.VideoCapturerObserver capturerObserver = new CapturerObserver(this);
    private BaseVideoCapturer.EventListener cameraEvents = new CameraEventListener(this);
    private BaseVideoCapturer.StatusCallback cameraSwitchEvents = new CameraSwitchListener(this);

    CaptureManager(VideoListener vc) {
        config = vc;
        frameStats = new VideoFpsController("CaptureManager");
    }

    // External sources are not asked to change their format.
    private void applyCaptureFormat(int width, int height, int frameRate) {
        if (isExternalSource()) {
            return;
        }
        synchronized (captureLock) {
            if (capturer == null) {
                Trace.e("CaptureManager", "changeCaptureFormat : Capturer is null!");
            } else {
                capturer.changeCaptureFormat(width, height, frameRate);
            }
        }
    }

    // Writes the frame to a Y4M file named after its upright size; a new file is started when the size changes.
    void dumpFrame(VideoFrame frame, int frameRate) {
        if (frame == null) {
            return;
        }
        int width = frame.getBuffer().getWidth();
        int height = frame.getBuffer().getHeight();
        int rotation = frame.getRotation();
        int originWidth;
        int originHeight;
        // Sizes are swapped back for 90 and 270 degrees: a 640x480 buffer with rotation 90 gives a
        // 480x640 dump.
        if (rotation % 180 == 0) {
            originWidth = width;
            originHeight = height;
        } else {
            originWidth = height;
            originHeight = width;
        }
        // On a size change the old file is closed, so the next step opens one named for the new
        // size.
        if (originWidth != dumpWidth || originHeight != dumpHeight) {
            if (yuvDump != null) {
                yuvDump.release();
                yuvDump = null;
            }

            dumpWidth = originWidth;
            dumpHeight = originHeight;
        }
        if (yuvDump == null) {
            // Example: 480x640 at rate 15 gives local_yuv_480_640_15.y4m under sdcard; if creation
            // fails the frame is not written and creation is tried again on the next frame.
            String dumpFileName = "local_yuv_" + dumpWidth + "_" + dumpHeight + "_" + frameRate + ".y4m";
            try {
                yuvDump = new YuvDump("sdcard/" + dumpFileName, dumpWidth, dumpHeight, frameRate, null);
            } catch (IOException e) {
                Trace.e("CaptureManager", "create local yuv dump file error:" + e);
            }
        }
        if (yuvDump != null) {
            yuvDump.onFrame(frame);
        }
    }
    protected abstract int onFrame(VideoFrame frame, int threshold, boolean screencast);

    private int getFrameCount() {
        return frameStats.getOutputFps();
    }

    /**
     * A zero width or height means use the stored capture size, so createFormat(0, 720) returns
     * captureWidth x captureHeight. The rate is the controller's output fps, not the configured
     * frameRate.
     */
    Resolution createFormat(int w, int h) {
        if (w * h == 0) {
            synchronized (stateLock) {
                w = captureWidth;
                h = captureHeight;
            }
        }

        int fps = getFrameCount();
        return new Resolution(w, h, fps);
    }

    Resolution getFormatForType(SenderManager.VideoEncodeType type) {
        synchronized (stateLock) {
            Resolution format = getCurrentFormat();
            // Base has no break, so after converting the format it falls through to the shared
            // return; every other type gets the current capture format unchanged. getCurrentFormat
            // takes stateLock again, which Java monitors allow.
            switch (type) {
                case Base:
                    format = SimulcastLevelUtil.toBaseFormat(format);
                default:
                    return format;
            }
        }
    }

    void resetStats() {
        frameStats.resetReportPeriod();
    }

    void setStatsMode(int fps) {
        frameStats.setTargetFrameRate(fps);
    }

    /**
     * Stores the new sizes and rate and reports through changed[0] whether the capture size
     * differs from the previous one, so the caller must pass an array with at least one element.
     * Example: going from 640x480 to 1280x720 sets changed[0] to true even if the send size stays
     * the same.
     */
    void updateCaptureParams(int captureWidth, int captureHeight, int sendWidth, int sendHeight, int frameRate, boolean[] changed) {
        boolean captureSizeChanged;
        synchronized (stateLock) {
            // The capturer is asked for the send size, not the capture size. This takes
            // captureLock while stateLock is held, so code holding captureLock must not then wait
            // for stateLock.
            applyCaptureFormat(sendWidth, sendHeight, frameRate);
            captureSizeChanged = (this.captureWidth != captureWidth || this.captureHeight != captureHeight);
            this.captureWidth = captureWidth;
            this.captureHeight = captureHeight;
            this.sendWidth = sendWidth;
            this.sendHeight = sendHeight;
            this.frameRate = frameRate;
        }
        changed[0] = captureSizeChanged;
    }

    /**
     * Refuses to start without a capturer or while one is running. An exception from initialize or
     * startCapture notifies the listener with false and skips stats setup; success is reported
     * later by the capturer through CapturerObserver.
     */
    public void startCapture(Context context, int captureWidth, int captureHeight, int sendWidth, int sendHeight, int frameRate) {
        if (capturer == null) {
            Trace.e("CaptureManager", "start failed, capturer has not set yet!");
            return;
        }

        synchronized (captureLock) {
            if (isCapturing()) {
                Trace.e("CaptureManager", "startSend : Capturer is running!");
                return;
            }
        }

        // Stored before the start attempt, so the values remain even if starting fails below.
        synchronized (stateLock) {
            this.captureWidth = captureWidth;
            this.captureHeight = captureHeight;
            this.sendWidth = sendWidth;
            this.sendHeight = sendHeight;
            this.frameRate = frameRate;
        }

        boolean started = true;

        synchronized (captureLock) {
            try {
                if (capturer != null) {
                    capturer.initialize(context, surfaceTextureHelper, capturerObserver);
                    capturer.startCapture(sendWidth, sendHeight, frameRate);
                }
            } catch (Exception e) {
                Trace.e("CaptureManager", e.getMessage());
                started = false;
            }
            if (!started) {
                if (config != null) {
                    config.notifyCaptureStarted(false);
                }
                return;
            }
        }

        // The controller's target rate follows the requested frame rate, and its report timer
        // restarts on each start that did not throw.
        setStatsMode(frameRate);
        frameStats.resetReportTimer();
    }

    public abstract long getNativeHandle();

    abstract protected SurfaceTextureHelper createSurfaceHelper();

    boolean isCapturing() {
        return running.get();
    }

    /**
     * Errors from stopCapture are logged and dispose still runs. The capturer reference is kept,
     * so a later startCapture initializes the same object again. The running flag and any open
     * dump file are cleared whether or not a capturer was set.
     */
    public void stop() {
        Trace.i("CaptureManager", "stop");
        synchronized (captureLock) {
            if (capturer == null) {
                Trace.e("CaptureManager", "stopSend : capturer is null, may not set or has stopped");
            } else {
                try {
                    capturer.stopCapture();
                } catch (Exception e) {
                    e.printStackTrace();
                    Trace.e("CaptureManager", "stop video capture error: " + e.getMessage());
                }
                capturer.dispose();
            }
            running.compareAndSet(true, false);
            if (yuvDump != null) {
                yuvDump.release();
                yuvDump = null;
            }
        }
    }

    /**
     * Returns -1 when a capture is running or the argument is null, 0 otherwise. Only
     * BaseVideoCapturer instances get the camera and switch listeners; any other capturer counts
     * as an external source and is recorded on each such call. The surface helper is created on
     * the first call and reused until releaseSurfaceHelper.
     */
    public int setCapturer(IVideoCapturer capturer) {
        synchronized (captureLock) {
            if (isCapturing() || capturer == null) {
                Trace.e("CaptureManager", "video capturer is capturing, please stop preview before set a new one!");
                return -1;
            }
            this.capturer = capturer;
            if (this.capturer instanceof BaseVideoCapturer) {
                ((BaseVideoCapturer) this.capturer).setListeners(cameraEvents, cameraSwitchEvents);
            }
            if (surfaceTextureHelper == null) {
                surfaceTextureHelper = createSurfaceHelper();
            }
            isExternalSource = !BaseVideoCapturer.class.isInstance(capturer);
            if (isExternalSource) {
                MonitorEvents.record(MonitorEvents.EXTERNAL_SOURCE);
            }
            return 0;
        }
    }

    boolean isExternalSource() {
        synchronized (captureLock) {
            return isExternalSource;
        }
    }

    /**
     * Returns the controller's target fps as set by setStatsMode.
     */
    int getFrameStats() {
        return frameStats.getTargetFps();
    }

    void startFrameStats() {
        frameStats.recordFrame();
    }

    /**
     * Reports the controller's drop decision rather than a stats on/off state.
     */
    boolean isStatsEnabled() {
        return frameStats.shouldDrop();
    }

    /**
     * enableStats and disableStats increment the controller's buffer-drop and fps-drop counters
     * respectively.
     */
    public void enableStats() {
        frameStats.countBufferDrop();
    }

    void disableStats() {
        frameStats.countFpsDrop();
    }

    /**
     * Each format is built from one locked read, so width, height and rate come from the same
     * update; this one uses the capture size, getRequestedFormat the send size.
     */
    Resolution getCurrentFormat() {
        Resolution result;
        synchronized (stateLock) {
            result = new Resolution(captureWidth, captureHeight, frameRate);
        }
        return result;
    }

    Resolution getRequestedFormat() {
        Resolution result;
        synchronized (stateLock) {
            result = new Resolution(sendWidth, sendHeight, frameRate);
        }
        return result;
    }

    /**
     * Disposes the helper at most once; a later setCapturer creates a fresh one.
     */
    public void releaseSurfaceHelper() {
        synchronized (captureLock) {
            if (surfaceTextureHelper != null) {
                surfaceTextureHelper.dispose();
                surfaceTextureHelper = null;
            }
        }
    }

    String getCapturerName() {
        // Reads the field once so the null check and getName use the same object; returns an empty
        // string when none is set.
        IVideoCapturer capturer = this.capturer;
        return capturer == null ? "" : capturer.getName();
    }
}
