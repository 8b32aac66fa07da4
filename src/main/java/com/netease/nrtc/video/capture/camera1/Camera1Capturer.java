/*
 * Drives an Android Camera1 device as a video source, delivering each frame to the observer either
 * as an OES texture from the SurfaceTextureHelper or as NV21 bytes from reusable preview callback
 * buffers. Public calls such as startCapture, changeCaptureFormat, setZoom, setFlash and
 * switchCamera post work to the helper's thread with this object as token, and only while running
 * is true; the methods that do the camera work check they are on that thread. A start opens the
 * camera, then startPreviewOnCameraThread picks an fps range and preview and picture sizes,
 * applies parameters and starts preview; a stop tears this down and clears captureConfig. Camera
 * errors can set restartPending, which the foreground listener consumes to reopen the camera when
 * the app returns to the foreground. initialize must precede startCapture, and stopCapture clears
 * initialized, so each new start needs a fresh initialize.
 */
package com.netease.nrtc.video.capture.camera1;

import android.content.Context;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Build;
import android.os.SystemClock;

import com.netease.nrtc.monitor.AppForegroundMonitor;
import com.netease.nrtc.profile.ProfileManager;
import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.capture.BaseVideoCapturer;
import com.netease.nrtc.video.channel.SenderManager;
import com.netease.nrtc.video.frame.JavaNV21Buffer;
import com.netease.nrtc.video.frame.TextureFrameBuffer;
import com.netease.nrtc.video.gl.SurfaceTextureHelper;
import com.netease.nrtc.video.render.RenderCommon;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.Size;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class Camera1Capturer extends BaseVideoCapturer implements BaseVideoCapturer.CallbackHolder {
    private static final String TAG = "Camera1Capturer";
    /**
     * Delay in milliseconds before a retry of Camera.open runs on the camera thread.
     */
    private static final int CAPTURE_RETRY_DELAY = 500;
    /**
     * Compared against retryCount after it is incremented, so with 0 the first failed open goes
     * straight to the error path.
     */
    private static final int MAX_CAPTURE_RETRY_COUNT = 0;
    /**
     * Registered with AppForegroundMonitor after a successful startCapture post and removed in
     * stopCapture.
     */
    private AppForegroundMonitor.ForegroundListener monitorListener = new CameraForegroundListener(this);
    private Camera camera;
    private CaptureFormat captureConfig;
    private IVideoCapturer.VideoCapturerObserver capturerObserver;
    private Camera.CameraInfo cameraInfo;
    private int cameraId;
    /**
     * Set under switchLock when a switch is accepted and cleared when it finishes or cannot be
     * posted, so only one switch is pending at a time.
     */
    private volatile boolean cameraSwitchPending;
    /**
     * Last requested preview size and rate, reused when the camera is reopened by a switch or a
     * foreground restart.
     */
    int previewWidth;
    int previewHeight;
    int previewFps;
    /**
     * Failed opens since the last resetAndStartCapture or foreground restart.
     */
    int retryCount;
    private CapturerStats statsReporter;
    /**
     * Reset on each open so onFirstFrameAvailable fires once per opened camera.
     */
    private boolean startNotified;
    private BaseVideoCapturer.CapturerCallback statusListener;
    /**
     * True from startCapture until a full stop; posting and every frame handler check it.
     */
    private final AtomicBoolean running = new AtomicBoolean();
    private final Object switchLock = new Object();
    /**
     * Guards cameraId while it is read for opening and advanced by a switch.
     */
    private final Object cameraIdLock = new Object();
    private FocusAreaHelper focusHelper;
    /**
     * Zoom state and torch support come from readCameraCapabilities at preview start and go back
     * to zero and false on stop.
     */
    private int zoom = 0;
    private int maxZoom = 0;
    private boolean torchSupported = false;
    private volatile boolean initialized = false;
    /**
     * Set by onCameraError and consumed by CameraForegroundListener to reopen the camera on return
     * to the foreground.
     */
    AtomicBoolean restartPending = new AtomicBoolean(false);
    /**
     * Mirrors app foreground state; error callbacks to statusListener are made only while it is
     * true.
     */
    AtomicBoolean streamingActive = new AtomicBoolean(false);
    /**
     * Maps each callback byte array given to the camera to its ByteBuffer; arrays hash by
     * identity, so onPreviewFrame uses it to reject arrays not registered for the current format.
     */
    private HashMap bufferQueue = new HashMap();
    /**
     * Built once so the same callback object is installed on every camera that is opened.
     */
    private final Camera.ErrorCallback errorCallback;

    public Camera1Capturer(boolean isCapturingToTexture, boolean isFacingFront) {
        super(isCapturingToTexture, isFacingFront);
        errorCallback = (error, camera) -> onCameraError(error, camera);
    }

    /**
     * Returns null when no camera is open or getParameters throws; each caller returns early on
     * null.
     */
    private static Camera.Parameters getParametersSafe(Camera camera) {
        Camera.Parameters parameters = null;
        try {
            if (camera != null) {
                parameters = camera.getParameters();
            }
        } catch (Exception e) {
            Trace.e(TAG, "getParametersSafe failed, " + e.getMessage());
        }
        return parameters;
    }


    /**
     * Formats sizes for logs, e.g. 640x480 and 1280x720 give "[640x480, 1280x720]"; an empty list
     * gives "[]".
     */
    private static String formatSizes(List<Camera.Size> sizeList) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        final int size = sizeList.size();
        int currentIndex = 0;
        for (Camera.Size item : sizeList) {
            sb.append(item.width);
            sb.append("x");
            sb.append(item.height);
            if (currentIndex != size - 1) {
                sb.append(", ");
            }
            currentIndex++;
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Switch camera.
     */
    private void switchCameraOnCameraThread() {
        checkOnTextureThread();
        if (!running.get()) {
            Trace.e(TAG, "switchCameraOnCameraThread: Camera is stopped");
            return;
        }
        Trace.i(TAG, "switchCameraOnCameraThread");
        // Stops without stopHandler so running stays true, which startCaptureOnCameraThread
        // requires before it reopens.
        stopCaptureOnCameraThread(false /*stopHandler*/);
        synchronized (cameraIdLock) {
            // Cycles through camera ids, e.g. with two cameras id 1 becomes 0; the next camera
            // opens at the same requested size and rate.
            cameraId = (cameraId + 1) % Camera.getNumberOfCameras();
        }
        startCaptureOnCameraThread(previewWidth, previewHeight, previewFps);
        Trace.i(TAG, "switchCameraOnCameraThread done");
    }

    /**
     * Set zoom ratio.
     */
    private void applyZoom(int value) {
        Camera.Parameters parameters = getParametersSafe(camera);
        if (null == camera || null == parameters) {
            return;
        }
        try {
            if (parameters.isZoomSupported()) {
                // Clamps to the range 0 to maxZoom: with maxZoom 30 a request of 45 becomes 30 and
                // -3 becomes 0; zoom is stored before setParameters, so it keeps the clamped value
                // even if the camera rejects it.
                zoom = value;
                if (zoom > maxZoom) {
                    zoom = maxZoom;
                } else if (zoom < 0) {
                    zoom = 0;
                }
                parameters.setZoom(zoom);
                try {
                    camera.setParameters(parameters);
                } catch (Exception e) {
                    Trace.w(TAG, "setZoom failed: " + e);
                }
            } else {
                Trace.w(TAG, "setZoom failed: not supported");
            }
        } catch (Exception e) {
            Trace.w(TAG, "setZoom failed: " + e);
            e.printStackTrace();
        }
    }


    /**
     * Opens the camera at cameraId and hands off to startPreviewOnCameraThread; returns early when
     * stopped or when a camera is already open. Success notifies the observer and statusListener,
     * and either failure path ends in a full stop before reporting.
     */
    void startCaptureOnCameraThread(int width, int height, int framerate) {
        checkOnTextureThread();
        if (!running.get()) {
            Trace.e(TAG, "startCaptureOnCameraThread: Camera is stopped");
            return;
        }
        if (camera != null) {
            Trace.e(TAG, "startCaptureOnCameraThread: Camera has already been started.");
            return;
        }

        startNotified = false;
        try {
            // Opening under cameraIdLock keeps cameraId, the open camera and cameraInfo consistent
            // with a concurrent switch.
            synchronized (cameraIdLock) {
                Trace.i(TAG, "Opening camera " + cameraId);
                if (eventListener != null) {
                    eventListener.onCameraOpening(String.valueOf(cameraId));
                }
                camera = Camera.open(cameraId);
                // A focus helper created before this open is pointed at the new camera.
                if (null != focusHelper) {
                    focusHelper.setCamera(camera);
                }
                cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraId, cameraInfo);
            }
        } catch (RuntimeException ex) {
            // Each failed open is counted; a delayed retry is posted only while the count is
            // within MAX_CAPTURE_RETRY_COUNT.
            retryCount++;
            if (retryCount <= MAX_CAPTURE_RETRY_COUNT) {
                Trace.e(TAG, "Camera.open failed, retrying " + ex.getMessage());
                postDelayedToCameraThread(CAPTURE_RETRY_DELAY, () -> retryCapture(width, height, framerate));
                return;
            }
            Trace.e(TAG, "startCapture failed " + ex.getMessage());
            // A full stop marks the capturer stopped and drops pending posted tasks before failure
            // is reported.
            stopCaptureOnCameraThread(true);
            notifyCapturerStarted(false);
            if (eventListener != null) {
                eventListener.onCameraError("Camera can not be started.");
            }
            if (statusListener != null && streamingActive.get()) {
                statusListener.onCaptureError(CaptureError.ERROR, "Open Camera1 failed");
            }
            return;
        }

        try {
            // The helper's SurfaceTexture is the preview target in both texture and byte-buffer
            // modes.
            camera.setPreviewTexture(surfaceHelper.getSurfaceTexture());
            camera.setErrorCallback(errorCallback);
            startPreviewOnCameraThread(width, height, framerate);
            notifyCapturerStarted(true);

            if (statusListener != null) {
                statusListener.onCaptureReady();
            }
        } catch (IOException | RuntimeException e) {
            Trace.e(TAG, "startCapture failed " + e.getMessage());
            stopCaptureOnCameraThread(true /* stopHandler */);
            notifyCapturerStarted(false);

            if (eventListener != null) {
                eventListener.onCameraError("Camera can not be started.");
            }
            if (statusListener != null && streamingActive.get()) {
                statusListener.onCaptureError(CaptureError.ERROR, "Open Camera1 failed");
            }
        }
    }

    /**
     * Server death is only reported; eviction, or an unknown error while the app is in the
     * background, also sets restartPending so the camera is reopened once the app returns to the
     * foreground.
     */
    private void onCameraError(int error, Camera camera) {
        String errorDescription;
        if (error == Camera.CAMERA_ERROR_SERVER_DIED) {
            errorDescription = "Camera server died!";
        } else {
            if (error == Camera.CAMERA_ERROR_EVICTED || (!streamingActive.get() && error == Camera.CAMERA_ERROR_UNKNOWN)) {
                restartPending.set(true);
            }
            errorDescription = "Camera error: " + error;
        }
        Trace.e(TAG, errorDescription);
        if (eventListener != null) {
            eventListener.onCameraError(errorDescription);
        }
        if (statusListener != null && streamingActive.get()) {
            statusListener.onCaptureError(CaptureError.ERROR, errorDescription);
        }
    }


    /**
     * Wraps each OES texture from the helper into a VideoFrame sized by captureConfig, records
     * stats and passes it to the observer with the frame-rate cap and facing.
     */
    private void onTextureFrame(int oesTextureId, float[] transformMatrix, long timestamp) {
        checkOnTextureThread();
        if (!running.get()) {
            Trace.e(TAG, "Texture frame captured but camera is no longer running.");
            // A dropped texture is still handed back to the helper.
            surfaceHelper.returnTextureFrame();
            return;
        }

        if (eventListener != null && !startNotified) {
            eventListener.onFirstFrameAvailable();
            startNotified = true;
        }

        final Matrix androidMatrix = RenderCommon.convertMatrixToAndroidGraphicsMatrix(transformMatrix);
        final TextureFrameBuffer outBuffer = new TextureFrameBuffer(captureConfig.width,
                captureConfig.height,
                VideoFrame.TextureBuffer.Type.OES,
                oesTextureId,
                androidMatrix,
                surfaceHelper,
                new TextureFrameReturner(this));
        final VideoFrame.TextureBuffer rotatedBuffer;
        // Front-facing frames pass true as the third mirror flag and back-facing frames false;
        // rotation stays 0 because cameraInfo.orientation travels with the VideoFrame instead.
        if (CameraUtils.isFrontFacing(cameraInfo)) {
            rotatedBuffer = TextureFrameBuffer.applyMirrorRotation(outBuffer,
                    false, true, 0);
        } else {
            rotatedBuffer = TextureFrameBuffer.applyMirrorRotation(outBuffer,
                    false, false, 0);
        }
        // The timestamp is taken from elapsedRealtime when the frame is handled, not from the
        // timestamp argument.
        VideoFrame frame = new VideoFrame(rotatedBuffer, cameraInfo.orientation, SystemClock.elapsedRealtime());
        reportCaptureStats(frame.getTimestampMs());
        statsReporter.onFrame();

        if (capturerObserver != null) {
            // fpsRange.max is in thousandths of a frame per second, so a range max of 30000 is
            // reported as 30.
            capturerObserver.onFrameCaptured(frame, captureConfig.fpsRange.max/1000, CameraUtils.isFrontFacing(cameraInfo));
        }
        // Drops the references this method created once the observer has returned;
        // TextureFrameReturner, given to the buffer, hands the texture back to the helper when
        // run.
        outBuffer.release();
        frame.release();
    }

    /**
     * Records a capture duration sample and opens a send timing entry for each of the High and
     * Base encode types, keyed by the frame timestamp in milliseconds.
     */
    private void reportCaptureStats(long stampMs) {
        ProfileManager.getBackend().duration("duration", "capture_duration", "", 0);
        ProfileManager.getBackend().beginWithId("summary", "sdk_send", String.valueOf(SenderManager.VideoEncodeType.High.videoType()), String.valueOf(stampMs), 0);
        ProfileManager.getBackend().beginWithId("summary", "sdk_send", String.valueOf(SenderManager.VideoEncodeType.Base.videoType()), String.valueOf(stampMs), 0);
    }

    /**
     * Applies only defaults the camera lists as supported: flash off, auto white balance,
     * continuous-video focus or else auto focus, auto antibanding, stabilization and auto scene
     * mode; a null support list skips that setting.
     */
    private void applyCameraDefaults(final Camera.Parameters parameters) {
        List<String> flashModes = parameters.getSupportedFlashModes();
        if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            Trace.i(TAG, "set flash mode off");
        }
        List<String> wbModes = parameters.getSupportedWhiteBalance();
        if (wbModes != null && wbModes.contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {
            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
            Trace.i(TAG, "set white balance auto");
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null) {
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                Trace.i(TAG, "set focus mode continuous-video");
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                Trace.i(TAG, "set focus mode auto");
            }
        }
        List<String> abModes = parameters.getSupportedAntibanding();
        if (abModes != null && abModes.contains(Camera.Parameters.ANTIBANDING_AUTO)) {
            parameters.setAntibanding(Camera.Parameters.ANTIBANDING_AUTO);
            Trace.i(TAG, "set anti banding auto");
        }
        if (parameters.isVideoStabilizationSupported()) {
            parameters.setVideoStabilization(true);
            Trace.i(TAG, "set video stabilization true");
        }
        List<String> sceneModes = parameters.getSupportedSceneModes();
        if (sceneModes != null && sceneModes.contains(Camera.Parameters.SCENE_MODE_AUTO)) {
            // getSceneMode may return null on some devices even when scene modes are listed. The
            // comparison below tolerates that.
            if (!Camera.Parameters.SCENE_MODE_AUTO.equals(parameters.getSceneMode())) {
                parameters.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
                Trace.i("TAG", "set scene mode = " + Camera.Parameters.SCENE_MODE_AUTO);
            }
        }
    }

    /**
     * Runs on the camera thread for stopCapture; counting down after the full stop releases the
     * caller waiting on the latch.
     */
    private void stopCaptureWithLatch(CountDownLatch latch) {
        stopCaptureOnCameraThread(true);
        latch.countDown();
    }

    /**
     * Tears down in order: drop buffers, optionally clear running and cancel tasks posted with
     * this as token, stop listening, stop preview and detach outputs, then release the focus
     * helper, camera and stats. Passing false keeps running true for a reopen.
     */
    void stopCaptureOnCameraThread(boolean stopHandler) {
        checkOnTextureThread();
        Trace.i(TAG, "stopCaptureOnCameraThread");
        bufferQueue.clear();
        if (stopHandler) {
            running.set(false);
            surfaceHelper.removeCallbacks(this);
        }
        surfaceHelper.stopListening();
        Trace.i(TAG, "Stop preview.");
        if (camera != null) {
            try {
                camera.stopPreview();
                camera.setPreviewCallbackWithBuffer(null);
                camera.setPreviewTexture(null);
            } catch (Exception e) {
                Trace.e(TAG, "stopPreview failed " + e.getMessage());
            }
        }
        // Clearing captureConfig makes the next startPreviewOnCameraThread do a full setup instead
        // of matching the old format and returning early.
        captureConfig = null;
        resetZoomState();

        Trace.i(TAG, "Release camera.");
        if (focusHelper != null) {
            focusHelper.release();
            focusHelper = null;
        }
        if (camera != null) {
            camera.release();
            camera = null;
        }

        if (statsReporter != null) {
            statsReporter.release();
            statsReporter = null;
        }
        if (eventListener != null) {
            eventListener.onCameraClosed();
        }
        Trace.i(TAG, "stopCaptureOnCameraThread done");
    }

    private void onPreviewFrame(byte[] data, Camera callbackCamera) {
        checkOnTextureThread();
        if (!running.get()) {
            Trace.e(TAG, "onPreviewFrame: Camera is stopped");
            return;
        }
        if (camera != callbackCamera) {
            throw new RuntimeException("Unexpected camera in callback!");
        }
        // Arrays not registered for the current format, e.g. left over from before a format change
        // cleared bufferQueue, are dropped and not given back to the camera.
        if (bufferQueue.get(data) == null) {
            Trace.e(TAG, "buffer data is not in queue buffer ,  config :" + captureConfig);
            return;
        }
        if (eventListener != null && !startNotified) {
            eventListener.onFirstFrameAvailable();
            startNotified = true;
        }
        JavaNV21Buffer buffer = JavaNV21Buffer.wrap(data, captureConfig.width, captureConfig.height);
        VideoFrame frame = new VideoFrame(buffer, cameraInfo.orientation, SystemClock.elapsedRealtime());
        reportCaptureStats(frame.getTimestampMs());
        statsReporter.onFrame();
        if (capturerObserver != null) {
            capturerObserver.onFrameCaptured(frame, captureConfig.fpsRange.max / 1000, CameraUtils.isFrontFacing(cameraInfo));
        }
        // Gives the array back to the camera after delivery; only three are registered, so each
        // array not given back leaves the camera fewer to fill.
        callbackCamera.addCallbackBuffer(data);
        frame.release();
    }

    /**
     * Posts with this as token at current uptime plus the delay; returns false without posting
     * when not running, which callers use to detect a stopped camera.
     */
    private boolean postDelayedToCameraThread(int delayMs, Runnable runnable) {
        return running.get() && surfaceHelper.postAtTime(runnable, this, SystemClock.uptimeMillis() + delayMs);
    }

    boolean postToCameraThread(Runnable runnable) {
        return postDelayedToCameraThread(0 /* delayMs */, runnable);

    }

    /**
     * Parses a numeric camera id; a parse error or lookup failure is logged and treated as not
     * front-facing.
     */
    private static boolean isFrontCameraId(String deviceName) {
        try {
            return CameraUtils.isFrontCamera(Integer.parseInt(deviceName));
        }catch (Exception e)
        {
            Trace.e("GenericCameraVideoCapturer" , "unknown camera");
            return false;
        }

    }

    private void startTextureListening() {
        surfaceHelper.startListening((oesTextureId, transformMatrix, timestamp) -> onTextureFrame(oesTextureId, transformMatrix, timestamp));
    }

    /**
     * Chooses and applies a capture format; returns early when stopped, when parameters cannot be
     * read, or when the chosen format equals the current one, so a repeated identical request
     * leaves a running preview untouched.
     */
    private void startPreviewOnCameraThread(int requestedWidth, int requestedHeight, int requestedFps) {
        checkOnTextureThread();
        if (!running.get() || camera == null) {
            Trace.e(TAG, "startPreviewOnCameraThread: Camera is stopped");
            return;
        }
        Camera.Parameters parameters = getParametersSafe(camera);
        if (null == parameters) {
            Trace.e(TAG, "startPreviewOnCameraThread: getParametersSafe failed");
            return;
        }
        Trace.i(TAG, "startPreviewOnCameraThread requested: " +
                requestedWidth + "x" + requestedHeight + "@" + requestedFps);
        // Capabilities are read even when the method returns early below.
        readCameraCapabilities(parameters);
        // The request, not the chosen size, is stored so a reopen repeats what the caller asked
        // for.
        previewWidth = requestedWidth;
        previewHeight = requestedHeight;
        previewFps = requestedFps;

        List<CaptureFormat.FpsRange> support = CameraUtils.toRangeList(parameters.getSupportedPreviewFpsRange());
        Trace.i(TAG, "Supported fps ranges: " + support);
        int desiredFps = requestedFps;
        List<CaptureFormat.FpsRange> fpsRangesList = new ArrayList<>();
        for (int index = 0; index < support.size(); index++) {
            // Ranges are in thousandths: a request of 15 keeps ranges whose max is at least 15000;
            // if none qualifies, e.g. a request of 60 on a camera topping out at 30000, the full
            // list is used.
            if (support.get(index).max >= desiredFps * 1000) {
                fpsRangesList.add(support.get(index));
            }
        }
        if (!fpsRangesList.isEmpty()) {
            support = fpsRangesList;
        }
        Trace.i(TAG, "Available fps ranges: " + support);
        CaptureFormat.FpsRange range = CameraChooser.findClosestFpsRange(support, desiredFps);
        Trace.i(TAG, "choose fps ranges: " + range);

        List<Camera.Size> previewList = parameters.getSupportedPreviewSizes();
        Size choosePreviewSize = CameraChooser.findClosestSize(CameraUtils.toSizeList(previewList), requestedWidth, requestedHeight);
        Trace.i(TAG, "supported preview sizes: " + formatSizes(previewList));
        Trace.i(TAG, "request preview size (" + requestedWidth + "x" + requestedHeight + "), choose (" + choosePreviewSize + ")");

        CaptureFormat newConfig = new CaptureFormat("Camera1",
                choosePreviewSize.getWidth(),
                choosePreviewSize.getHeight(),
                range);
        if (newConfig.equals(captureConfig)) {
            return;
        }
        applyCameraDefaults(parameters);
        applyVendorWorkarounds(parameters);
        // A range max of 0 or less leaves the camera's default fps range in place.
        if (newConfig.fpsRange.max > 0) {
            parameters.setPreviewFpsRange(newConfig.fpsRange.min, newConfig.fpsRange.max);
        }
        parameters.setPreviewSize(choosePreviewSize.getWidth(), choosePreviewSize.getHeight());
        // The preview format is set only in byte-buffer mode; texture mode takes frames from the
        // SurfaceTexture.
        if (!isCapturingToTexture) {
            parameters.setPreviewFormat(newConfig.getImageFormat());
        }

        List<Camera.Size> pictureList = parameters.getSupportedPictureSizes();
        // The picture size is chosen against the same requested size as the preview.
        Size choosePictureSize = CameraChooser.findClosestSize(CameraUtils.toSizeList(pictureList), requestedWidth, requestedHeight);
        parameters.setPictureSize(choosePictureSize.getWidth(), choosePictureSize.getHeight());
        Trace.i(TAG, "supported picture sizes: " + formatSizes(pictureList));
        Trace.i(TAG, "request picture size (" + requestedWidth + "x" + requestedHeight + "), choose (" + choosePictureSize + ")");
        // Old arrays are forgotten before new ones are registered, so frames in old-format arrays
        // are rejected.
        bufferQueue.clear();

        // A non-null captureConfig means a preview from an earlier call is running, so it is
        // stopped and its frame source detached before new parameters are set.
        if (null != captureConfig) {
            camera.stopPreview();
            if (isCapturingToTexture) {
                surfaceHelper.stopListening();
            } else {
                camera.setPreviewCallbackWithBuffer(null);
            }
        }
        Trace.i(TAG, "Start capturing: " + newConfig);
        captureConfig = newConfig;
        camera.setParameters(parameters);
        if (!isCapturingToTexture) {
            int frameSize = newConfig.getFrameSize();
            // Three callback buffers of the format's frame size are registered with the camera and
            // recorded in bufferQueue.
            for (int i = 0; i < 3; ++i) {
                ByteBuffer buffer = ByteBuffer.allocateDirect(frameSize);
                camera.addCallbackBuffer(buffer.array());
                bufferQueue.put(buffer.array(), buffer);
            }
        }
        // Display orientation stays 0; rotation reaches consumers per frame from
        // cameraInfo.orientation.
        camera.setDisplayOrientation(0);
        if (isCapturingToTexture) {
            startTextureListening();
        } else {
            useBufferPreviewCallback();
        }
        camera.startPreview();
        // Each preview start gets a fresh stats reporter bound to the current eventListener.
        if (statsReporter != null) {
            statsReporter.release();
        }
        statsReporter = new CapturerStats(eventListener);
        Trace.i(TAG, "Start capturing done");
    }


    /**
     * On one device model, matched by manufacturer and model strings, sets the contrast,
     * saturation and brightness parameters to "2"; failures are only printed.
     */
    private void applyVendorWorkarounds(Camera.Parameters parameters) {
        if (Build.MANUFACTURER.equals("XTC") && Build.MODEL.contains("Z1S")) {
            try {
                String val = "2";
                String key = "contrast";
                parameters.set(key, val);
                Trace.i(TAG, "set " + key + " " + val);
                key = "saturation";
                parameters.set(key, val);
                Trace.i(TAG, "set " + key + " " + val);
                key = "brightness";
                parameters.set(key, val);
                Trace.i(TAG, "set " + key + " " + val);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void notifyCapturerStarted(boolean success) {
        if (capturerObserver != null) {
            capturerObserver.onCapturerStarted(success);
        }
    }

    private void useBufferPreviewCallback() {
        camera.setPreviewCallbackWithBuffer((data, camera) ->
                onPreviewFrame(data, camera)
        );
    }


    private void retryCapture(int width, int height, int framerate) {
        startCaptureOnCameraThread(width, height, framerate);
    }


    /**
     * maxZoom is updated only when zoom is supported; otherwise it keeps its prior value, which a
     * stop resets to 0.
     */
    private void readCameraCapabilities(final Camera.Parameters parameters) {
        if (parameters.isZoomSupported()) {
            maxZoom = parameters.getMaxZoom();
        }
        List<String> flashModes = parameters.getSupportedFlashModes();
        torchSupported = flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    /**
     * Turns the torch on or off.
     */
    private void setTorch(boolean enable) {
        Camera.Parameters parameters = getParametersSafe(camera);
        if (null == camera || null == parameters) {
            return;
        }
        List<String> flashModes = parameters.getSupportedFlashModes();
        // Torch needs FLASH_MODE_TORCH in the supported list; disabling sets flash off.
        if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            String flashMode = enable ? Camera.Parameters.FLASH_MODE_TORCH :
                    Camera.Parameters.FLASH_MODE_OFF;
            parameters.setFlashMode(flashMode);
            try {
                camera.setParameters(parameters);
            } catch (Exception e) {
                Trace.w(TAG, "setFlash failed " + e);
            }
        } else {
            Trace.w(TAG, "setFlash failed: not supported torch flash");
        }
    }

    /**
     * Camera-thread methods call this first; the camera thread here is the helper's texture
     * thread.
     */
    private void checkOnTextureThread() {
        surfaceHelper.checkIsOnTextureThread();
    }

    /**
     * Clears the retry count so a fresh startCapture gets the full retry allowance.
     */
    private void resetAndStartCapture(int width, int height, int framerate) {
        retryCount = 0;
        startCaptureOnCameraThread(width, height, framerate);
    }

    private void dumpThreadStack() {
        surfaceHelper.printStackTrace();
    }

    /**
     * Exceptions from reconfiguring are logged and not passed back to the caller.
     */
    private void changeCaptureFormatOnThread(int width, int height, int framerate) {
        try {
            startPreviewOnCameraThread(width, height, framerate);
        } catch (Exception e) {
            Trace.e(TAG, "changeCaptureFormat failed " + e.getMessage());
        }
    }

    private void resetZoomState() {
        zoom = 0;
        maxZoom = 0;
        torchSupported = false;
    }

    private void notifyCapturerStopped() {
        if (capturerObserver != null) {
            capturerObserver.onCapturerStopped();
        }
    }

    /**
     * After the switch, clears the pending flag and reports the facing read from cameraInfo of the
     * newly opened camera.
     */
    private void switchCameraWithCallback() {
        switchCameraOnCameraThread();
        synchronized (switchLock) {
            cameraSwitchPending = false;
        }
        if (statusCallback != null) {
            statusCallback.onCameraSwitchDone(CameraUtils.isFrontFacing(cameraInfo));
        }
    }

    @Override
    public void setCallback(BaseVideoCapturer.CapturerCallback listener) {
        statusListener = listener;
    }

    /**
     * Posted to the camera thread; ignored when the capturer is not running.
     */
    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
        postToCameraThread(() -> changeCaptureFormatOnThread(width, height, framerate));
    }

    @Override
    public Object getCurrentConfig() {
        // Null while no preview format is applied.
        return this.captureConfig;
    }

    @Override
    public int getCurrentZoom() {
        return zoom;
    }

    @Override
    public int getMaxZoom() {
        return maxZoom;
    }

    @Override
    public IVideoCapturer.Type getType() {
        return IVideoCapturer.Type.CAMERA1;
    }

    @Override
    public boolean hasMultipleCameras() {
        return Camera.getNumberOfCameras() > 1;
    }

    @Override
    public void initialize(Context applicationContext, SurfaceTextureHelper surfaceTextureHelper, IVideoCapturer.VideoCapturerObserver observer) {
        // Ignored while already initialized; stopCapture clears the flag, so initialize must be
        // called again before the next start.
        if (initialized) {
            Trace.w(TAG, "duplicate initialize");
            return;
        }
        Trace.i(TAG, "initialize");
        if (CameraUtils.getCameraCount() == 0) {
            throw new RuntimeException("No cameras available");
        }
        if (applicationContext == null) {
            throw new IllegalArgumentException("applicationContext not set.");
        }
        // Picks id 1 for a front-facing request when at least two cameras exist, otherwise id 0.
        this.cameraId = (isFrontFacing && CameraChooser.getCameraCount() >= 2) ? 1 : 0;
        this.surfaceHelper = surfaceTextureHelper;
        Trace.i(TAG, "Camera1Capturer isCapturingToTexture : " + isCapturingToTexture);

        this.capturerObserver = observer;
        this.appContext = applicationContext;
        initialized = true;
    }


    @Override
    public int setFlash(boolean enable) {
        // Returns 0 when posted, 1 when the post fails because the capturer is not running, and 2
        // when torch support was not found at the last preview start.
        if (torchSupported) {
            if (postToCameraThread(() -> setTorch(enable))) {
                Trace.i(TAG, "setFlash -> " + enable);
            } else {
                Trace.w(TAG, "setFlash failed: camera may not running");
                return 1;
            }
        } else {
            Trace.w(TAG, "not supported torch flash");
            return 2;
        }
        return 0;
    }

    @Override
    public void setFocusAreas(float x, float y) {
        if (!initialized || camera == null) {
            Trace.w(TAG, "setMeteringAreas failed because camera not initialized");
        }
        // The focus helper is created lazily and bound to the current camera; a stop releases it,
        // so the next call creates a new one.
        if (null == focusHelper) {
            focusHelper = new FocusAreaHelper(appContext);
            focusHelper.setCamera(camera);
        }
        focusHelper.setFocusArea(x, y, 200, false);
    }

    @Override
    public void setMeteringAreas(float x, float y) {
        if (!initialized || camera == null) {
            Trace.w(TAG, "setMeteringAreas failed because camera not initialized");
        }
        if (null == focusHelper) {
            focusHelper = new FocusAreaHelper(appContext);
            focusHelper.setCamera(camera);
        }
        focusHelper.setFocusArea(x, y, 200, true);
    }

    @Override
    public void setZoom(int value) {
        Trace.i(TAG, "setZoom -> " + value);
        // A value equal to the stored zoom is skipped before posting.
        if (value == this.zoom) {
            return;
        }
        if (postToCameraThread(() -> applyZoom(value))) {
            /*success*/
        } else {
            Trace.w(TAG, "setZoom failed: camera may not running");
        }
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        Trace.i(TAG, "startCapture requested: " + (isFrontCameraId(String.valueOf(cameraId)) ? "front " : "back ") + width + "x" + height + "@" + framerate);
        if (!initialized) {
            throw new IllegalStateException("startCapture called in uninitialized state");
        }
        // running is set before posting because postToCameraThread refuses while it is false, and
        // it is rolled back if the post still fails.
        if (running.getAndSet(true)) {
            Trace.e(TAG, "Camera has already been started.");
            return;
        }

        if (!postToCameraThread(() -> resetAndStartCapture(width, height, framerate))) {
            notifyCapturerStarted(false /* success */);
            if (eventListener != null) {
                eventListener.onCameraError("Could not post task to camera thread.");
            }
            running.set(false);
            return;
        }

        AppForegroundMonitor.getInstance().addListener(monitorListener);
    }


    @Override
    public void stopCapture() throws InterruptedException {
        Trace.i(TAG, "stopCapture");
        AppForegroundMonitor.getInstance().removeListener(monitorListener);
        final CountDownLatch barrier = new CountDownLatch(1);
        // Posting fails only when not running; then nothing is notified and initialized stays set.
        if (postToCameraThread(() -> stopCaptureWithLatch(barrier))) {
            /*success*/
        } else {
            Trace.e(TAG, "Calling stopCapture() for already stopped camera.");
            return;
        }
        running.compareAndSet(true, false);
        // Waits up to 3000 ms for the camera thread; on timeout the thread's stack is dumped and
        // an error reported, but the stop still completes below.
        if (!barrier.await(3000, TimeUnit.MILLISECONDS)) {
            Trace.e(TAG, "Camera stop timeout");
            dumpThreadStack();
            if (eventListener != null) {
                eventListener.onCameraError("Camera stop timeout");
            }
        }

        notifyCapturerStopped();
        initialized = false;
        Trace.i(TAG, "stopCapture done");
    }


    @Override
    public int switchCamera() {
        Trace.i(TAG, "switchCamera");
        // Every path returns 0; outcomes are reported through statusCallback.
        if (CameraUtils.getCameraCount() < 2) {
            if (statusCallback != null) {
                statusCallback.onCameraSwitchError("No camera to switch to.");
            }
            return 0;
        }
        // A second request while a switch is queued or running is rejected with an error callback.
        synchronized (switchLock) {
            if (cameraSwitchPending) {
                Trace.e(TAG, "Ignoring camera switch request.");
                if (statusCallback != null) {
                    statusCallback.onCameraSwitchError("Pending camera switch already in progress.");
                }
                // todo, when should we callback 'cancelled' ?
                return 0;
            }
            cameraSwitchPending = true;
        }
        // If posting fails, cameraSwitchPending is cleared so later switch requests are accepted.
        if (postToCameraThread(this::switchCameraWithCallback)) {
            /*success*/
        } else {
            synchronized (switchLock) {
                cameraSwitchPending = false;
            }
            if (statusCallback != null) {
                statusCallback.onCameraSwitchError("Camera is stopped.");
            }
        }
        return 0;
    }
}
