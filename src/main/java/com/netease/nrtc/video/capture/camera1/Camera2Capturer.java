/*
 * Captures video from an Android Camera2 device and hands each frame to a VideoCapturerObserver,
 * either as an OES texture through a SurfaceTextureHelper or as I420 data converted from an
 * ImageReader. All camera work runs on one Handler thread, taken from the SurfaceTextureHelper
 * when it has one or created here; zoom, flash, focus, format change, switch and stop post onto
 * it, and checkCameraThread throws when camera work runs on any other thread. Start goes through
 * initialize, then startCapture, which picks a capture format and opens the device;
 * DeviceStateCallback then builds the session, and SessionStateCallback sets default modes and
 * starts the repeating request. The callback classes in this package read and write this
 * capturer's package-private fields directly. While the switching flag is set under switchLock,
 * both frame paths drop their frames.
 */
package com.netease.nrtc.video.capture.camera1;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.AndroidException;
import android.util.Range;
import android.view.Surface;

import com.netease.nrtc.engine.impl.EngineConfig2;
import com.netease.nrtc.monitor.AppForegroundMonitor;
import com.netease.nrtc.profile.ProfileManager;
import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.utility.video.YuvDump;
import com.netease.nrtc.video.capture.BaseVideoCapturer;
import com.netease.nrtc.video.channel.SenderManager;
import com.netease.nrtc.video.frame.TextureFrameBuffer;
import com.netease.nrtc.video.gl.SurfaceTextureHelper;
import com.netease.nrtc.video.render.RenderCommon;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.Size;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressLint("NewApi")
public class Camera2Capturer extends BaseVideoCapturer implements BaseVideoCapturer.CallbackHolder {
    private static final String TAG = "Camera2Capturer";
    /**
     * Set by startCapture and cleared in releaseHandler; postToCameraThread refuses to post while
     * it is false, so camera-thread work can only be queued between start and stop, and
     * startCapture's getAndSet makes a second start a no-op.
     */
    final AtomicBoolean started = new AtomicBoolean();
    /**
     * True from DeviceStateCallback.onOpened until onClosed or onDisconnected; changeCaptureFormat
     * restarts capture only while it is set.
     */
    final AtomicBoolean cameraOpened = new AtomicBoolean();
    /**
     * Follows the app's foreground state, updated by MonitorListener; capture errors reach
     * listener only while it is true, and it starts true so errors are reported before any
     * foreground event arrives.
     */
    final AtomicBoolean active = new AtomicBoolean(true);
    /**
     * Set when the device is disconnected or disabled by policy; MonitorListener consumes it to
     * restart capture once the app returns to the foreground.
     */
    final AtomicBoolean needsReopen = new AtomicBoolean();
    /**
     * Guards switching, which the frame callbacks read and switchCamera and finishSwitch write.
     */
    final Object switchLock = new Object();
    volatile boolean switching = false;
    private HandlerThread cameraThread;
    private Handler cameraHandler;
    /**
     * True only when cameraThread was created here, in which case releaseHandler quits and joins
     * it; a handler borrowed from the SurfaceTextureHelper is left running.
     */
    private boolean ownsHandlerThread = false;
    IVideoCapturer.VideoCapturerObserver observer;
    private ImageReader imageReader;
    private Surface surface;
    private FileChannel dumpChannel = null;
    private YuvDump yuvDump = null;
    /**
     * Chosen size and fps range; both frame paths read its width, height and fpsRange, and a
     * 640x480 default is put in place if a session is built before any format was set.
     */
    CaptureFormat captureFormat;
    /**
     * Zoom ratios in percent, 100 meaning no zoom, built by computeZoomRatios; setZoom takes an
     * index into this list, and it is null when the camera reports a maximum digital zoom below 1.
     */
    private ArrayList zoomRatios;
    /**
     * Last index of zoomRatios, returned as the maximum zoom; it stays 0 until ratios have been
     * computed.
     */
    private int maxZoomIndex;
    private int currentZoom;
    /**
     * Last values passed to setCaptureFormat, stored even when no format could be chosen;
     * changeCaptureFormat compares against them to skip repeated requests.
     */
    private int targetWidth = 0;
    private int targetHeight = 0;
    private int targetFrameRate = 0;
    /**
     * Scale of the fps ranges, from Camera2Helper.getFpsScale; fpsRange values are divided by it
     * before use as CONTROL_AE_TARGET_FPS_RANGE and before being reported with each texture frame.
     */
    private int fpsDivisor = 1000;
    private CameraManager cameraManager;
    /**
     * Characteristics of the camera named by cameraId; reassigned by selectCameraDevice and
     * switchToNextCamera, and null until initialize has selected a camera.
     */
    CameraCharacteristics characteristics;
    private CaptureRequest.Builder requestBuilder;
    CameraDevice cameraDevice;
    CameraCaptureSession captureSession;
    /**
     * Replaced by notifyStarted on each session start, stopped and dropped by notifyStopped; both
     * frame paths call onFrame on it.
     */
    CapturerStats frameTimeoutMonitor;
    boolean frontCamera = true;
    /**
     * Sensor orientation in degrees, attached to each frame as its rotation and used to choose
     * front-camera mirroring.
     */
    int sensorOrientation;
    /**
     * Sensor active area that applyZoom crops from.
     */
    private Rect activeArraySize;
    String cameraId;
    /**
     * IDs from Camera2Helper.listCameras in list order; switchToNextCamera cycles through them.
     */
    private ArrayList cameraIds;
    private boolean initialized = false;
    /**
     * Reset by openCamera so onFirstFrameAvailable fires once per camera open, including after a
     * restart or switch.
     */
    boolean firstFrameSent = false;
    /**
     * Receiver set by setCallback for onCaptureReady and onCaptureError, separate from the
     * inherited eventListener.
     */
    BaseVideoCapturer.CapturerCallback listener;

    /**
     * Built lazily from the current characteristics by setFocusAreas or setMeteringAreas and
     * dropped in stopCaptureInternal, so the next call rebuilds it for the camera then open.
     */
    private FocusAreaCalculator focusHelper = null;

    /**
     * Each callback holds this capturer and writes its fields; the device, session, capture and
     * image callbacks are all registered with cameraHandler, so they run on the camera thread.
     */
    private final CameraDevice.StateCallback deviceStateCallback = new DeviceStateCallback(this);
    private final CameraCaptureSession.StateCallback sessionStateCallback = new SessionStateCallback(this);
    private final CameraCaptureSession.CaptureCallback captureCallback = new CaptureCallback(this);
    private final ImageReader.OnImageAvailableListener imageListener = new ImageAvailableListener(this);

    public Camera2Capturer(boolean mirrored, boolean enabled) {
        super(mirrored, enabled);
    }

    private void notifyStopped() {
        // The frame monitor is stopped and dropped so no frame timeout is tracked after stop, then
        // the observer is told.
        if (frameTimeoutMonitor != null) {
            frameTimeoutMonitor.stop();
            frameTimeoutMonitor = null;
        }
        if (observer != null) {
            observer.onCapturerStopped();
        }
    }

    /**
     * Crops a rectangle centred on the active array to the ratio at index zoom and submits it as
     * the repeating request's SCALER_CROP_REGION. For a 4000x3000 array and ratio 200 (2.0x) the
     * half sizes are 1000 and 750, giving left 1000, top 750, right 3000, bottom 2250. Does
     * nothing before a session exists, and currentZoom changes only when the request was
     * submitted.
     */
    private void applyZoom(int zoom) {
        if (captureSession == null) {
            return;
        }
        float ratio = (Float) zoomRatios.get(zoom) / 100f;
        double halfWidth = activeArraySize.width() / (ratio * 2d);
        double halfHeight = activeArraySize.height() / (ratio * 2d);
        int left = activeArraySize.width() / 2 - (int) halfWidth;
        int right = activeArraySize.width() / 2 + (int) halfWidth;
        int top = activeArraySize.height() / 2 - (int) halfHeight;
        int bottom = activeArraySize.height() / 2 + (int) halfHeight;

        Rect croppedSensorArea = new Rect(left, top, right, bottom);
        requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, croppedSensorArea);
        try {
            submitRequest();
        } catch (CameraAccessException | IllegalArgumentException | IllegalStateException e) {
            e.printStackTrace();
            Trace.e(TAG, "setZoom failed: " + e.getMessage());
            return;
        }
        currentZoom = zoom;
    }

    /**
     * Texture-path frame callback, run on the SurfaceTextureHelper's texture thread. Wraps the OES
     * texture at the capture size in a TextureFrameBuffer, applies a -90 degree rotation and the
     * camera's mirroring, then sends the frame with sensorOrientation as rotation and
     * elapsedRealtime milliseconds as timestamp.
     */
    private void onTextureFrame(int textureId, float[] transformMatrix, long timestampNs) {
        surfaceHelper.checkIsOnTextureThread();

        synchronized (switchLock) {
            // Returning the texture frame while dropping it lets the helper deliver later frames.
            if (switching) {
                surfaceHelper.returnTextureFrame();
                Trace.w(TAG, "Texture : camera is switching ");
                return;
            }
        }

        if (eventListener != null && !firstFrameSent) {
            eventListener.onFirstFrameAvailable();
            firstFrameSent = true;
        }

        Matrix matrix = RenderCommon.convertMatrixToAndroidGraphicsMatrix(transformMatrix);
        final TextureFrameBuffer tfb = new TextureFrameBuffer(captureFormat.width, captureFormat.height, VideoFrame.TextureBuffer.Type.OES, textureId, matrix, surfaceHelper, new TextureReturnRunnable(this));

        VideoFrame.TextureBuffer buffer;

        // Front cameras whose sensor orientation is 270 get the first mirror flag, other front
        // cameras the second; back cameras are only rotated.
        if (frontCamera) {
            if (sensorOrientation % 360 == 270) {
                buffer = TextureFrameBuffer.applyMirrorRotation(tfb, true, false, -90);
            } else {
                buffer = TextureFrameBuffer.applyMirrorRotation(tfb, false, true, -90);
            }
        } else {
            buffer = TextureFrameBuffer.applyMirrorRotation(tfb, false, false, -90);
        }
        VideoFrame frame = new VideoFrame(buffer, sensorOrientation, SystemClock.elapsedRealtime());
        reportCaptureStats(frame.getTimestampMs());

        if (frameTimeoutMonitor != null) {
            frameTimeoutMonitor.onFrame();
        }
        if (observer != null) {
            // The reported frame rate is the upper end of the chosen fps range divided back by
            // fpsDivisor.
            observer.onFrameCaptured(frame, captureFormat.fpsRange.max / fpsDivisor, frontCamera);
        }
        // This method's references to the buffers are dropped once the observer has returned.
        tfb.release();
        frame.release();

    }

    /**
     * Records profiling events for each captured frame: a capture duration, and the start of an
     * sdk_send span for both the High and Base encode types keyed by the frame's capture time in
     * milliseconds.
     */
    void reportCaptureStats(long captureTime) {
        ProfileManager.getBackend().duration("duration", "capture_duration", "", 0);
        ProfileManager.getBackend().beginWithId("summary", "sdk_send", String.valueOf(SenderManager.VideoEncodeType.High.videoType()), String.valueOf(captureTime), 0);
        ProfileManager.getBackend().beginWithId("summary", "sdk_send", String.valueOf(SenderManager.VideoEncodeType.Base.videoType()), String.valueOf(captureTime), 0);
    }

    /**
     * Switches autofocus to AUTO, sets the focus region with weight 0 and starts an AF trigger in
     * the repeating request; skipped before a session exists, and submit failures are only
     * printed.
     */
    private void applyFocusArea(Rect focusRect) {
        if (captureSession == null) {
            return;
        }
        MeteringRectangle focusArea = new MeteringRectangle(focusRect, 0);
        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        requestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{focusArea});
        requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
        try {
            submitRequest();
        } catch (CameraAccessException | IllegalArgumentException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the auto-exposure region in the repeating request, with AF mode set to AUTO as in
     * applyFocusArea; skipped while there is no session.
     */
    private void applyMeteringArea(MeteringRectangle camMeteringRect) {
        if (captureSession == null) {
            return;
        }
        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        requestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{camMeteringRect});
        try {
            submitRequest();
        } catch (CameraAccessException | IllegalArgumentException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Debug dump used by the ImageReader path when EngineConfig2.debugFlagN is on: appends the
     * image's three planes to rawCaptured.yuv in the app's external files directory, opening the
     * channel on first use, then closes the image; the converted frame goes to yuvDump when one
     * exists. stopCapture closes both.
     */
    void dumpFrame(Image image, VideoFrame videoFrame) {
        if (image != null) {
            if (dumpChannel == null) {
                try {
                    dumpChannel = new FileOutputStream(new File(appContext.getExternalFilesDir(null), "rawCaptured.yuv")).getChannel();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            try {
                dumpChannel.write(image.getPlanes()[0].getBuffer());
                dumpChannel.write(image.getPlanes()[1].getBuffer());
                dumpChannel.write(image.getPlanes()[2].getBuffer());
            } catch (IOException e) {
                e.printStackTrace();
            }
            image.close();
        }
        if (videoFrame != null) {
            if (yuvDump != null) {
                yuvDump.onFrame(videoFrame);
            }
        }

    }

    /**
     * Runs on the camera thread for stopCapture; counting down only after teardown lets the
     * waiting caller go on.
     */
    private void stopCaptureOnThread(final CountDownLatch countDownLatch) {
        stopCaptureInternal();
        countDownLatch.countDown();
    }

    /**
     * Called from SessionStateCallback with the session outcome; a fresh CapturerStats replaces
     * any previous one, but only when an eventListener exists to report to.
     */
    void notifyStarted(boolean succeeded) {
        if (frameTimeoutMonitor != null) {
            frameTimeoutMonitor.stop();
        }
        if (eventListener != null) {
            frameTimeoutMonitor = new CapturerStats(eventListener);
        }
        if (observer != null) {
            observer.onCapturerStarted(succeeded);
        }
    }

    /**
     * Stores the requested targets, then picks the supported fps range closest to targetFrameRate
     * and the supported size closest to the target width and height via CameraChooser. Returns
     * false and leaves captureFormat unchanged when the camera lists no fps ranges or no sizes. It
     * does not touch an open session; callers restart capture to apply the result.
     */
    private boolean setCaptureFormat(int targetWidth, int targetHeight, int targetFrameRate) {
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        this.targetFrameRate = targetFrameRate;

        Range[] ranges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        // fpsDivisor is set before converting the ranges, because toRangeList and every later use
        // of fpsRange depend on the same scale.
        fpsDivisor = Camera2Helper.getFpsScale(ranges);
        final List supportedFpsRanges = Camera2Helper.toRangeList(ranges, fpsDivisor);

        Trace.i(TAG, "supported framerateRanges: " + supportedFpsRanges);

        List supportSizes = Camera2Helper.getSupportedSizes(characteristics);
        Trace.i(TAG, "supported preview sizes: " + supportSizes);
        if (supportedFpsRanges.isEmpty() || supportSizes.isEmpty()) {
            Trace.e(TAG, "No supported capture formats.");
            return false;
        }
        final CaptureFormat.FpsRange fpsRange;

        fpsRange = CameraChooser.findClosestFpsRange(supportedFpsRanges, this.targetFrameRate);
        Size size = CameraChooser.findClosestSize(supportSizes, targetWidth, targetHeight);
        captureFormat = new CaptureFormat("Camera2", size.getWidth(), size.getHeight(), fpsRange);
        Trace.i(TAG, "set captureFormat to width: " + captureFormat.width + " height: " + captureFormat.height + " fps: " + captureFormat.fpsRange.toString());
        return true;
    }

    /**
     * Asynchronous: the result arrives in DeviceStateCallback on cameraHandler, which goes on to
     * createCaptureSession. A SecurityException, for example without camera permission, or an
     * access failure is reported as a camera error and nothing further happens.
     */
    private void openCamera() {
        try {
            firstFrameSent = false;
            Trace.i(TAG, "startCaptureInternal isFrontCamera: " + frontCamera + " CameraOrientation: " + sensorOrientation + " CameraId:" + cameraId);
            cameraManager.openCamera(cameraId, deviceStateCallback, cameraHandler);
        } catch (SecurityException | CameraAccessException e) {
            e.printStackTrace();
            if (eventListener != null) {
                eventListener.onCameraError("Camera2 openCamera failed");
            }
        }
    }

    /**
     * Turns the torch on or off in the repeating request; reached from setFlash on the camera
     * thread and skipped before a session exists.
     */
    private void setFlashMode(boolean on) {
        if (captureSession == null) {
            return;
        }
        try {
            if (on) {
                requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            } else {
                requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            }
            submitRequest();
        } catch (CameraAccessException | IllegalArgumentException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tears down the session and device on the camera thread and reopens cameraId, so the session
     * is rebuilt with the current captureFormat; used after a format change, a camera switch and a
     * return to the foreground.
     */
    final void restartCapture() {
        Trace.i(TAG, "restartCaptureInternal ");
        checkCameraThread();
        stopCaptureInternal();
        openCamera();
        Trace.i(TAG, "restartCaptureInternal end");
    }

    /**
     * Releases capture resources in reverse order of setup: repeating request, session, device,
     * ImageReader, surface, then texture listening. Each step checks for null, so calling it when
     * capture never opened or was already stopped does no harm. Must run on the camera thread.
     */
    private void stopCaptureInternal() {
        Trace.i(TAG, "stopCaptureInternal ");
        checkCameraThread();
        try {
            // A failure to stop repeating is only printed so the rest of the teardown still runs.
            if (captureSession != null) {
                captureSession.stopRepeating();
            }
        } catch (CameraAccessException | IllegalStateException e) {
            e.printStackTrace();
        }

        if (this.captureSession != null) {
            this.captureSession.close();
            this.captureSession = null;
        }

        if (this.cameraDevice != null) {
            this.cameraDevice.close();
            this.cameraDevice = null;
        }

        if (this.imageReader != null) {
            // The listener is detached before the reader closes so no late image callback reaches
            // this capturer.
            imageReader.setOnImageAvailableListener((ImageReader.OnImageAvailableListener) null, (Handler) null);
            imageReader.close();
            imageReader = null;
        }

        if (this.surface != null) {
            surface.release();
            surface = null;
        }

        if (this.surfaceHelper != null) {
            // Any texture frame still held is returned before listening stops.
            surfaceHelper.returnTextureFrame();
            surfaceHelper.stopListening();
        }
        if (focusHelper != null) {
            focusHelper = null;
        }
        Trace.i(TAG, "stopCaptureInternal end");
    }

    /**
     * Moves cameraId to the next entry in cameraIds, wrapping around, and reloads characteristics,
     * orientation, active array and facing. With IDs [0, 1] and the current ID at index 1, the
     * next index is (1 + 1) % 2 = 0; an ID missing from the list gives indexOf -1 and so index 0.
     * Returns false, reopening nothing, when there is no list, fewer than two cameras or the
     * characteristics cannot be read.
     */
    private boolean switchToNextCamera() {
        if (cameraIds == null) {
            Trace.e(TAG, "Camera DevicesIds is NULL ");
            return false;
        }
        try {
            if (cameraIds != null && cameraIds.size() < 2) {
                Trace.e(TAG, "can not switch Camera, CameraDevices Num:" + cameraIds.size());
                if (this.statusCallback != null) {
                    this.statusCallback.onCameraSwitchError("No camera to switch to.");
                }
                return false;
            }
            int index = cameraIds.indexOf(cameraId);
            cameraId = (String) cameraIds.get((index + 1) % cameraIds.size());
            characteristics = cameraManager.getCameraCharacteristics(cameraId);
            Trace.i(TAG, "switch to Camera ID:" + cameraId + " mCameraDeviceIds size: " + cameraIds.size());
        } catch (CameraAccessException e) {
            e.printStackTrace();
            return false;
        }
        sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        activeArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

        Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
        if (facing.equals(CameraCharacteristics.LENS_FACING_FRONT)) {
            frontCamera = true;
        } else {
            frontCamera = false;
        }

        return true;
    }

    /**
     * Sets auto control, stabilization and the zoom ratio table on a new request builder; called
     * from SessionStateCallback.onConfigured before the first submit, so the ratios follow the
     * camera of the current session.
     */
    final void applyDefaultModes() {
        this.requestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        this.enableStabilization();
        this.computeZoomRatios();
    }

    /**
     * Prefers optical stabilization and turns video stabilization off when using it; otherwise
     * uses video stabilization with optical off; otherwise only logs a warning.
     */
    private void enableStabilization() {
        int[] modes = this.characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
        if (modes != null) {
            for (int mode : modes) {
                if (mode == CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON) {
                    this.requestBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON);
                    this.requestBuilder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
                    Trace.i(TAG, "Using optical stabilization.");
                    return;
                }
            }
        }

        modes = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);

        for (int mode : modes) {
            if (mode == CameraCharacteristics.CONTROL_VIDEO_STABILIZATION_MODE_ON) {
                this.requestBuilder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON);
                this.requestBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF);
                Trace.i(TAG, "Using video stabilization.");
                return;
            }
        }

        Trace.w(TAG, "Stabilization not available.");
    }

    /**
     * Builds 100 zoom steps in percent from 100 up to the maximum digital zoom times 100: index i
     * from 1 to 98 holds 100 + i * step with step = (maxZoom - 100) / 100, and index 99 holds
     * maxZoom. For a maximum of 4.0, step is 3, the list runs 100, 103, ..., 394, 400 and
     * maxZoomIndex is 99.
     */
    private void computeZoomRatios() {
        float maxDigitalZoom = (Float) characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        if (maxDigitalZoom >= 1.0F) {
            float maxZoom = maxDigitalZoom * 100f;
            float step = (maxZoom - 100f) / 100f;
            zoomRatios = new ArrayList();
            zoomRatios.add(100f);

            for (int i = 1; i < 99; ++i) {
                zoomRatios.add(100f + (float) i * step);
            }

            zoomRatios.add(maxZoom);
            maxZoomIndex = zoomRatios.size() - 1;
        } else {
            zoomRatios = null;
        }

    }

    /**
     * Replaces the repeating request with the builder's current settings; every setting change
     * goes through here, so changes accumulate in requestBuilder. Callers check for a session
     * first and catch the access and state exceptions.
     */
    final void submitRequest() throws CameraAccessException {
        this.captureSession.setRepeatingRequest(this.requestBuilder.build(), this.captureCallback, this.cameraHandler);
    }

    /**
     * Uses the SurfaceTextureHelper's handler when there is one, so camera work runs on the
     * helper's thread; otherwise starts a private HandlerThread.
     */
    private void initHandler() {
        if (this.surfaceHelper != null && this.surfaceHelper.getHandler() != null) {
            this.cameraHandler = this.surfaceHelper.getHandler();
            this.ownsHandlerThread = false;
        } else {
            Trace.e(TAG, "failed to get handler from SurfaceTextureHelper");
            this.cameraThread = new HandlerThread("Camera2Background");
            this.cameraThread.start();
            this.cameraHandler = new Handler(this.cameraThread.getLooper());
            this.ownsHandlerThread = true;
        }
    }

    /**
     * Clears started first so postToCameraThread refuses new work. A private thread is quit after
     * its pending messages and joined; a borrowed handler only has the callbacks and messages
     * whose token is this capturer removed, and keeps running.
     */
    private void releaseHandler() {
        started.set(false);
        if (ownsHandlerThread && this.cameraThread != null) {
            this.cameraThread.quitSafely();
            try {
                this.cameraThread.join();
                this.cameraThread = null;
                this.cameraHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            Trace.i(TAG, "remove all callbacks and messages from camera thread");
            this.cameraHandler.removeCallbacksAndMessages(this);
        }
    }

    // Called from the device state callback once the camera is opened
    final void createCaptureSession() {
        // Builds a TEMPLATE_RECORD request targeting one surface, the SurfaceTextureHelper's
        // texture in texture mode and otherwise the ImageReader's surface; the session result
        // arrives in SessionStateCallback, which submits the request.
        try {
            this.requestBuilder = this.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            if (isCapturingToTexture) {
                try {
                    this.startTextureListening();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.surface = new Surface(this.surfaceHelper.getSurfaceTexture());
            } else {
                this.startImageReader();
                this.surface = this.imageReader.getSurface();
            }
            this.requestBuilder.addTarget(this.surface);
            // The AE target fps range takes the chosen fps range divided by fpsDivisor.
            requestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range(captureFormat.fpsRange.min / fpsDivisor, captureFormat.fpsRange.max / fpsDivisor));
            this.cameraDevice.createCaptureSession(Arrays.asList(this.surface), this.sessionStateCallback, this.cameraHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sizes the SurfaceTexture to the capture format and routes its frames to onTextureFrame;
     * without a helper it only logs and sets no texture listener.
     */
    private void startTextureListening() {
        if (this.surfaceHelper == null) {
            Trace.e(TAG, "SurfaceTextureHelper is null");
        } else {
            if (this.captureFormat == null) {
                Trace.e(TAG, "capture config not set, will use default capture config for SurfaceTexture");
                this.captureFormat = new CaptureFormat("Camera2", 640, 480, 0, 30);
            }
            this.surfaceHelper.setTextureSize(this.captureFormat.width, this.captureFormat.height);
            this.surfaceHelper.startListening(this::onTextureFrame);
        }
    }

    /**
     * Creates a YUV_420_888 ImageReader at the capture size that holds at most two images, with
     * ImageAvailableListener called on the camera thread.
     */
    private void startImageReader() {
        checkCameraThread();
        if (this.captureFormat == null) {
            Trace.e(TAG, "capture config not set, will use default capture config for ImageReader");
            this.captureFormat = new CaptureFormat("Camera2", 640, 480, 0, 30);
        }
        this.imageReader = ImageReader.newInstance(this.captureFormat.width, this.captureFormat.height, ImageFormat.YUV_420_888, 2);
        if (this.imageReader == null) {
            Trace.e(TAG, "create ImageReader Failed");
            return;
        }
        this.imageReader.setOnImageAvailableListener(this.imageListener, this.cameraHandler);
    }

    /**
     * Guard used by each camera-thread method and callback; throws IllegalStateException when
     * called from any other thread.
     */
    final void checkCameraThread() {
        if (Thread.currentThread() != this.cameraHandler.getLooper().getThread()) {
            throw new IllegalStateException("Wrong thread");
        }
    }


    // Picks the first camera whose facing matches the requested one
    private void selectCameraDevice() {
        // Throws when no camera is listed. A failure reading characteristics returns early without
        // setting orientation or active array size, and if no camera matches the requested facing
        // the last listed camera stays selected.
        this.cameraIds = Camera2Helper.listCameras(this.cameraManager);
        if (this.cameraIds == null || this.cameraIds != null && this.cameraIds.size() <= 0) {
            throw new RuntimeException("No cameras available!");
        }

        Iterator iterator = this.cameraIds.iterator();

        // The outer loop runs once: the inner loop stops at the first camera whose facing matches
        // isFrontFacing, then orientation and active array size are read for the selected camera.
        while (true) {
            while (iterator.hasNext()) {
                this.cameraId = (String) iterator.next();

                try {
                    this.characteristics = this.cameraManager.getCameraCharacteristics(this.cameraId);
                } catch (CameraAccessException | IllegalArgumentException e) {
                    Trace.e(TAG, "CameraManager getCameraCharacteristics exception " + e);
                    return;
                }
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);

                if (isFrontFacing) {
                    if (facing.equals(CameraCharacteristics.LENS_FACING_FRONT)) {
                        frontCamera = true;
                        break;
                    }
                    continue;
                } else {
                    if (!facing.equals(CameraCharacteristics.LENS_FACING_FRONT)) {
                        frontCamera = false;
                        break;
                    }
                }
            }

            sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            activeArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            return;
        }
    }

    /**
     * Runs on the camera thread after changeCaptureFormat to rebuild the session at the new
     * format.
     */
    private void restartAfterSwitch() {
        this.restartCapture();
    }

    /**
     * Runs on the camera thread for switchCamera: reopens on the already selected new cameraId and
     * reports the new facing, and only then clears switching, so frames are dropped until the
     * reopen has been started.
     */
    private void finishSwitch() {
        restartCapture();
        if (statusCallback != null) {
            statusCallback.onCameraSwitchDone(frontCamera);
        }
        synchronized (switchLock) {
            switching = false;
        }
    }

    @Override
    public void setCallback(CapturerCallback callback) {
        this.listener = callback;
    }

    /**
     * Returns false when capture is not started, no handler exists or the post fails; callers use
     * this to detect a stopped capturer.
     */
    boolean postToCameraThread(Runnable runnable) {
        return started.get() && this.cameraHandler != null && this.cameraHandler.post(runnable);
    }

    /**
     * Reads the hardware level of cameraId: LEGACY and unrecognised levels give false, FULL,
     * LIMITED, LEVEL_3 and EXTERNAL give true, and a missing CameraManager or a failed lookup
     * gives false.
     */
    public boolean isCamera2Supported(String cameraId) {
        if (cameraManager == null) {
            Trace.e(TAG, "CameraManager is null");
            return false;
        } else {
            boolean level = true;
            String levelstring = "";
            try {
                int supportLevel = cameraManager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                switch (supportLevel) {
                    case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY:
                        levelstring = "LEGACY:device has very limited capabilities";
                        level = false;
                        break;
                    case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL:
                        levelstring = "FULL:device is capable of supporting advanced imaging applications.";
                        break;
                    case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED:
                        levelstring = "LIMITED:device represents the baseline feature set";
                        break;
                    case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3:
                        levelstring = "LEVEL_3:device is capable of YUV reprocessing and RAW data capture,"
                                + "in addition to FULL-Level";
                        break;
                    case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL:
                        levelstring = "EXTERNAL:device identical to a LIMITED level device,"
                                + "which is backed by an external camera";
                        break;
                    default:
                        levelstring = "Unknown";
                        level = false;
                        break;
                }
            } catch (AndroidException e) {
                Trace.e(TAG, "Camera access exception: " + e);
                return false;
            }
            Trace.i(TAG, "android sdk version:" + Build.VERSION.SDK_INT + " Camera2 support level:" + levelstring);
            return level;
        }
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
        Trace.i(TAG, "changeCaptureFormat width: " + width + " height: " + height + " frameRate: " + framerate);
        // Does nothing before initialize has loaded characteristics, or when the request equals
        // the last one. When a format is chosen while the camera is open, capture restarts on the
        // camera thread; otherwise the new format waits for the next open.
        if (characteristics == null) {
            Trace.e(TAG, "Characteristics is not created");
            return;
        }
        if (targetWidth == width && targetHeight == height && targetFrameRate == framerate) {
            Trace.w(TAG, "same format already set to camera device");
            return;
        }
        if (setCaptureFormat(width, height, framerate)) {
            if (cameraOpened.get()) {
                if (!postToCameraThread(() -> restartAfterSwitch())) {
                    Trace.e(TAG, "post restartCaptureInternal failed ");
                }
            }
        }
        Trace.i(TAG, "changeCaptureFormat end ");
    }

    @Override
    public Object getCurrentConfig() {
        return this.captureFormat;
    }

    @Override
    public int getCurrentZoom() {
        return currentZoom;
    }

    @Override
    public int getMaxZoom() {
        // The maximum is an index into zoomRatios, 99 once ratios exist, not a ratio.
        return maxZoomIndex;
    }

    @Override
    public IVideoCapturer.Type getType() {
        return IVideoCapturer.Type.CAMERA2;
    }

    @Override
    public boolean hasMultipleCameras() {
        try {
            return cameraManager != null && cameraManager.getCameraIdList().length > 1;
        } catch (CameraAccessException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void initialize(Context context, SurfaceTextureHelper surfaceHelper, IVideoCapturer.VideoCapturerObserver observer) {
        Trace.i(TAG, "initialize start");
        // A second call before stopCapture is ignored; stopCapture clears initialized, so
        // initialize must run again before the next start.
        if (initialized) {
            Trace.w(TAG, "duplicate initialize");
            return;
        }
        if (context == null) {
            throw new IllegalArgumentException("applicationContext not set.");
        }
        this.appContext = context;
        this.cameraManager = (CameraManager) this.appContext.getSystemService(Context.CAMERA_SERVICE);
        // The camera is picked before any handler exists; this throws when the device lists no
        // cameras.
        this.selectCameraDevice();
        this.surfaceHelper = surfaceHelper;
        this.observer = observer;
        frontCamera = isFrontFacing;
        initHandler();
        initialized = true;
        // The foreground listener stays registered until stopCapture removes it.
        AppForegroundMonitor.getInstance().addListener(monitorListener);
        Trace.i(TAG, "initialize end");
    }

    /**
     * Updates active and restarts capture on return to the foreground after the camera was lost;
     * see MonitorListener.
     */
    private AppForegroundMonitor.ForegroundListener monitorListener = new MonitorListener(this);

    @Override
    public int setFlash(boolean on) {
        // Returns 2 when there are no characteristics or no flash unit, 1 when the request could
        // not be posted, for example after stop, and 0 once the change is queued.
        boolean flashAvailable = characteristics != null && characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        if (!flashAvailable) {
            return 2;
        }
        if (!postToCameraThread(() -> setFlashMode(on))) {
            return 1;
        }
        return 0;
    }

    @Override
    public void setFocusAreas(float x, float y) {
        if (focusHelper == null) {
            focusHelper = new FocusAreaCalculator(characteristics, appContext);
        }
        // Focus uses an area size of 200 with weight 0, metering an area size of 300 with weight
        // 500; the rectangle is converted on the caller's thread and applied on the camera thread.
        focusHelper.setFocusAreaSize(200);
        RectF focusRectf = focusHelper.createFocusArea(x, y);
        Rect camRect = focusHelper.transformRect(focusRectf);
        postToCameraThread(() -> this.applyFocusArea(camRect));
    }

    @Override
    public void setMeteringAreas(float x, float y) {
        if (focusHelper == null) {
            focusHelper = new FocusAreaCalculator(characteristics, appContext);
        }

        focusHelper.setFocusAreaSize(300);
        RectF meteringRectf = focusHelper.createFocusArea(x, y);
        Rect camRect = focusHelper.transformRect(meteringRectf);
        MeteringRectangle camMeteringRect = new MeteringRectangle(camRect, 500);
        postToCameraThread(() -> this.applyMeteringArea(camMeteringRect));
    }

    @Override
    public void setZoom(int zoom) {
        // zoom is an index into zoomRatios; negative values throw, and the change is applied on
        // the camera thread only while started.
        if (zoom < 0) {
            throw new RuntimeException();
        }
        postToCameraThread(() -> this.applyZoom(zoom));
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        Trace.i(TAG, "startCapture");
        // Requires initialize; the atomic getAndSet makes a second start before stop a no-op.
        if (!this.initialized) {
            throw new IllegalStateException("startCapture called in uninitialized state");
        }
        if (started.getAndSet(true)) {
            Trace.e(TAG, "Camera has already been started,pls stop camera before start camera again");
            return;
        }
        // The camera stays closed only when the level check fails, a listener exists and the app
        // is active; in that case the listener gets NO_CAMERA2.
        if ((!isCamera2Supported(cameraId) && listener != null) && active.get()) {
            listener.onCaptureError(CaptureError.NO_CAMERA2, "Camera2 support level is not satisfied, use Camera1");
            return;
        } else {
            setCaptureFormat(width, height, framerate);
            openCamera();
        }
        Trace.i(TAG, "startCapture end");
    }

    @Override
    public void stopCapture() throws InterruptedException {
        Trace.i(TAG, "stopCapture");
        // Teardown runs on the camera thread while this thread waits up to 3000 ms; on timeout an
        // error is reported and the stop goes on anyway. If nothing could be posted the capturer
        // counts as already stopped and nothing else is released.
        CountDownLatch countDownLatch = new CountDownLatch(1);
        boolean posted = postToCameraThread(() -> this.stopCaptureOnThread(countDownLatch));
        if (!posted) {
            Trace.e(TAG, "Camera stop err , already stop");
            return;
        }
        boolean awaitSuccess = countDownLatch.await(3000, TimeUnit.MILLISECONDS);
        if (!awaitSuccess) {
            Trace.e(TAG, "Camera stop timeout");
            if (eventListener != null) {
                eventListener.onCameraError("Camera stop timeout");
            }
        }
        // Released after the wait so a private camera thread is joined only after teardown has run
        // or timed out.
        this.releaseHandler();
        // Dump files are closed only when the debug flag is on, matching when dumpFrame writes
        // them.
        if (EngineConfig2.debugFlagN) {
            try {
                if (dumpChannel != null) {
                    dumpChannel.close();
                }
                if (yuvDump != null) {
                    yuvDump.release();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.notifyStopped();
        AppForegroundMonitor.getInstance().removeListener(monitorListener);
        this.initialized = false;
        Trace.i(TAG, "stopCapture end");
    }

    @Override
    public int switchCamera() {
        Trace.i(TAG, "switchCamera");
        // Returns 0 when the switch was queued or one is already in progress, and -1 when not
        // started, when there is no other camera or when posting failed; each failure path clears
        // switching.
        if (started.get()) {
            synchronized (switchLock) {
                if (switching) {
                    Trace.w(TAG, "Ignoring camera switch request.");
                    return 0;
                }
                switching = true;
            }
            // The next camera is chosen on the caller's thread, and the capture format is
            // recomputed for it with the current width and height and the last target frame rate
            // before the reopen is posted.
            if (switchToNextCamera()) {
                if (captureFormat != null) {
                    setCaptureFormat(captureFormat.width, captureFormat.height, targetFrameRate);
                }

                if (!postToCameraThread(() -> finishSwitch())) {
                    Trace.i(TAG, "switchCamera err , may stopped");
                    synchronized (switchLock) {
                        switching = false;
                    }
                    if (statusCallback != null) {
                        statusCallback.onCameraSwitchError("post Message to camera thread failed");
                    }
                    return -1;
                }
                Trace.i(TAG, "switchCamera end");
                return 0;
            } else {
                Trace.e(TAG, "switchCameraId failed ");
                synchronized (switchLock) {
                    switching = false;
                }
            }
        } else {
            Trace.e(TAG, "camera is not started ,switch failed");
        }
        return -1;
    }

}
