/*
 * Wraps a Camera1 or Camera2 capturer as a delegate, forwards control calls to it, and rebuilds it
 * when capture fails. Each constructor picks the first delegate with isCamera2Supported.
 * initialize keeps the context, texture helper and observer, so switchCapturer can set up a
 * replacement with them. startCapture arms openTimeoutTask on the main-looper handler, and the
 * delegate's callback, capturerListener, cancels it on ready or error. On error, capturerListener
 * chooses fallbackType and posts retryTask, which runs switchCapturer; switchCapturer then posts
 * restartTask, which calls startCapture with the saved width, height and fps. The initialized and
 * capturing flags make initialize come before startCapture and reject duplicate calls.
 */
package com.netease.nrtc.video.capture.camera1;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.netease.nrtc.compat.CompatManager;
import com.netease.nrtc.compat.ConfigKeys;
import com.netease.nrtc.sdk.video.CameraVideoCapturer;
import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.video.capture.BaseVideoCapturer;
import com.netease.nrtc.video.gl.SurfaceTextureHelper;
import com.netease.yunxin.base.trace.Trace;

import java.util.concurrent.atomic.AtomicBoolean;

public class CameraXCapturer extends BaseVideoCapturer {
    private Context appContext2;
    private SurfaceTextureHelper textureHelper;
    private IVideoCapturer.VideoCapturerObserver observer;
    /**
     * Time before openTimeoutTask reports a start failure through eventListener; onCaptureReady
     * and onCaptureError cancel it before then.
     */
    private final int openTimeoutMs = 4000;
    private final int retryDelayMs = 500;
    private final int restartDelayMs = 1000;
    /**
     * Last requested or last read format, kept so restartTask can start a rebuilt delegate at the
     * same size and rate.
     */
    int width;
    int height;
    int fps;
    /**
     * Same-API retries granted per camera type; retriesLeft starts here and is reset to it on the
     * move from Camera2 to Camera1.
     */
    private final int maxRetries = 1;
    private CaptureFormat currentConfig;
    /**
     * initialized gates startCapture and blocks a second initialize, and capturing blocks a second
     * startCapture; both are cleared on stop, on error and when the delegate is swapped.
     */
    final AtomicBoolean initialized = new AtomicBoolean();
    final AtomicBoolean capturing = new AtomicBoolean();
    BaseVideoCapturer.CapturerCallback capturerListener = new BaseVideoCapturer.CapturerCallback() {
        @Override
        public void onCaptureReady() {
            Trace.i("CameraXCapture", "createCapture:  " + currentType + " Done ! isTexture: " + useTexture);
            capturing.set(true);
            // Cancelling the timeout keeps a slow but successful open from being reported as an
            // error, and any pending restart is dropped.
            mainHandler.removeCallbacks(openTimeoutTask);
            mainHandler.removeCallbacks(restartTask);
        }

        @Override
        public void onCaptureError(BaseVideoCapturer.CaptureError errorType, String error) {
            Trace.i("CameraXCapture", "onFailure type: " + errorType + " , " + error);
            initialized.set(false);
            capturing.set(false);
            mainHandler.removeCallbacks(openTimeoutTask);
            mainHandler.removeCallbacks(restartTask);
            // With maxRetries 1 on Camera2, the first ERROR or FREEZE retries Camera2 and leaves
            // retriesLeft at 0. The next one moves to Camera1 and resets retriesLeft to 1. Camera1
            // then gets one more retry, and a further failure ends here with nothing posted.
            switch (errorType) {
                case ERROR:
                case FREEZE:
                    // Retry the same camera API first, then fall back from Camera2 to Camera1
                    if (retriesLeft > 0) {
                        retriesLeft--;
                        fallbackType = currentType;
                        mainHandler.postAtTime(retryTask, retryDelayMs);
                        return;
                    }
                    if (currentType == IVideoCapturer.Type.CAMERA2) {
                        fallbackType = IVideoCapturer.Type.CAMERA1;
                        mainHandler.postAtTime(retryTask, retryDelayMs);
                        retriesLeft = maxRetries;
                        return;
                    }
                    initialized.set(false);
                    capturing.set(false);
                    Trace.e("CameraXCapture", "very bad luck, both Camera1 and Camera2 are failed!!!");
                    break;
                case NO_CAMERA2:
                    fallbackType = IVideoCapturer.Type.CAMERA1;
                    mainHandler.postAtTime(retryTask, retryDelayMs);
                    break;
                // Buffer capture is switched to texture capture once; if texture capture is
                // already on, nothing is retried.
                case LOW_PERFORMANCE:
                    if (!useTexture) {
                        useTexture = true;
                        mainHandler.postAtTime(retryTask, retryDelayMs);
                    }
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Only reports through eventListener; it neither stops the delegate nor starts a retry.
     */
    final Runnable openTimeoutTask = new Runnable() {
        @Override
        public void run() {
            Trace.e("CameraXCapture", "Notice this device!!! It takes 4000 to open " + currentType);
            if (eventListener != null) {
                eventListener.onCameraError("Camera failed to start within timeout !!!");
            }
        }
    };
    /**
     * fallbackType and useTexture are read when the task runs, so they must be set before it is
     * posted, as onCaptureError does.
     */
    final Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            switchCapturer(currentType, fallbackType, useTexture);
        }
    };
    /**
     * Uses the fields, which switchCapturer refreshes from the outgoing delegate's format when one
     * was available.
     */
    final Runnable restartTask = new Runnable() {
        @Override
        public void run() {
            startCapture(width, height, fps);
        }
    };
    private CameraVideoCapturer delegate;
    IVideoCapturer.Type fallbackType;
    IVideoCapturer.Type currentType;
    boolean useTexture;
    int retriesLeft;
    Handler mainHandler;

    /**
     * Camera2 is used whenever isCamera2Supported allows it, otherwise Camera1; currentType
     * follows the delegate actually built.
     */
    public CameraXCapturer(boolean isScreen, boolean useTexture) {
        super(isScreen, useTexture);
        this.delegate = isCamera2Supported() ?
            new Camera2Capturer(isScreen, useTexture) : new Camera1Capturer(isScreen, useTexture);
        this.currentType = delegate.getType();
        this.useTexture = useTexture;
        this.retriesLeft = maxRetries;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * initialType is honoured only for CAMERA2 and only when supported; any other value, or an
     * unsupported device, gives Camera1.
     */
    public CameraXCapturer(boolean isScreen, IVideoCapturer.Type initialType, boolean useTexture) {
        super(isScreen, useTexture);
        this.delegate = isCamera2Supported() && initialType == IVideoCapturer.Type.CAMERA2 ?
            new Camera2Capturer(isScreen, useTexture) : new Camera1Capturer(isScreen, useTexture);
        this.currentType = delegate.getType();
        this.useTexture = useTexture;
        this.retriesLeft = maxRetries;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    final void switchCapturer(IVideoCapturer.Type fromType, IVideoCapturer.Type toType, boolean useTexture) {
        CameraVideoCapturer newCapturer;
        Trace.i("CameraXCapture", "switch fromType:  " + fromType + " toType: " + toType);
        // The outgoing format is read before stopping, so the replacement starts at the same size
        // and rate. If stopCapture throws, the old delegate and both flags stay as they were.
        if (this.delegate != null) {
            try {
                this.currentConfig = (CaptureFormat)this.delegate.getCurrentConfig();
                this.delegate.stopCapture();
                this.delegate = null;
                this.initialized.set(false);
                this.capturing.set(false);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        if (this.currentConfig != null) {
            this.width = this.currentConfig.width;
            this.height = this.currentConfig.height;
            // fpsRange.max is in thousandths of a frame per second, so 30000 becomes 30.
            this.fps = this.currentConfig.fpsRange.max / 1000;
        }

        // Any type other than CAMERA2 gets a Camera1 delegate.
        switch (toType) {
            case CAMERA1:
                newCapturer = new Camera1Capturer(this.isFrontFacing, this.useTexture);
                break;
            case CAMERA2:
                newCapturer = new Camera2Capturer(this.isFrontFacing, this.useTexture);
                break;
            default:
                newCapturer = new Camera1Capturer(this.isFrontFacing, this.useTexture);
        }

        this.delegate = newCapturer;
        // This passes initialize's duplicate check only because initialized was cleared above or
        // by onCaptureError. It also re-attaches capturerListener and the listeners to the new
        // delegate.
        this.initialize(this.appContext2, this.textureHelper, this.observer);
        // Only one restartTask stays pending.
        this.mainHandler.removeCallbacks(restartTask);
        this.mainHandler.postAtTime(this.restartTask, 1000L);
        this.currentType = toType;
        this.useTexture = useTexture;
    }
    /**
     * A CompatManager entry for NO_CAMERA2_BLACKLIST set to true forces Camera1; otherwise Camera2
     * needs API level 21 or higher.
     */
    private boolean isCamera2Supported() {
        if (CompatManager.isEnabled(ConfigKeys.NO_CAMERA2_BLACKLIST))
            return !CompatManager.getBoolean(ConfigKeys.NO_CAMERA2_BLACKLIST, false) && Build.VERSION.SDK_INT >= 21;
        return Build.VERSION.SDK_INT >= 21;
    }

    /**
     * The values are stored even with no delegate, so a later restart uses them.
     */
    public void changeCaptureFormat(int i, int i2, int i3) {
        this.width = i;
        this.height = i2;
        this.fps = i3;
        if (this.delegate != null) {
            this.delegate.changeCaptureFormat(i, i2, i3);
        }
    }

    public void dispose() {
        this.mainHandler.removeCallbacks(openTimeoutTask);
        this.mainHandler.removeCallbacks(retryTask);
        this.mainHandler.removeCallbacks(restartTask);
        if (this.delegate != null) {
            this.delegate.dispose();
        }
    }

    /**
     * Refreshes the cached format from the delegate; with no delegate the last cached format is
     * returned.
     */
    public Object getCurrentConfig() {
        if (this.delegate != null) {
            this.currentConfig = (CaptureFormat) this.delegate.getCurrentConfig();
        }
        return this.currentConfig;
    }

    public int getCurrentZoom() {
        if (this.delegate != null) {
            return this.delegate.getCurrentZoom();
        }
        return -1;
    }

    public int getMaxZoom() {
        if (this.delegate != null) {
            return this.delegate.getMaxZoom();
        }
        return -1;
    }

    public String getName() {
        if (this.delegate != null) {
            // The suffix shows whether frames travel as textures (_TEX) or buffers (_BUF).
            return this.delegate.getName() + (this.useTexture ? "_TEX" : "_BUF");
        }
        return null;
    }

    public IVideoCapturer.Type getType() {
        if (this.delegate != null) {
            return this.delegate.getType();
        }
        return null;
    }

    public boolean hasMultipleCameras() {
        if (this.delegate != null) {
            return this.delegate.hasMultipleCameras();
        }
        return false;
    }

    /**
     * Must run before startCapture; a second call is ignored until initialized is cleared by stop,
     * error or a switch.
     */
    public void initialize(Context appContext, SurfaceTextureHelper surfaceHelper, IVideoCapturer.VideoCapturerObserver observer) {
        Trace.i("CameraXCapture", "initialize  start");
        if (appContext == null) {
            throw new RuntimeException("applicationContext is null.");
        }
        if (this.initialized.getAndSet(true)) {
            Trace.w("CameraXCapture", "duplicate initialize");
            return;
        }
        this.appContext2 = appContext;
        this.textureHelper = surfaceHelper;
        this.observer = observer;
        if (this.delegate != null) {
            this.delegate.initialize(appContext, surfaceHelper, observer);
            // The callback routes ready and error events back to capturerListener, which drives
            // the retry and fallback logic.
            if (this.delegate instanceof BaseVideoCapturer.CallbackHolder && this.capturerListener != null) {
                ((BaseVideoCapturer.CallbackHolder)this.delegate).setCallback(this.capturerListener);
            }

            if (this.delegate instanceof BaseVideoCapturer && (this.eventListener != null || this.statusCallback != null)) {
                ((BaseVideoCapturer) this.delegate).setListeners(this.eventListener, this.statusCallback);
            }
        }

        Trace.i("CameraXCapture", "initialize  end");
    }

    public int setFlash(boolean enable) {
        if (this.delegate != null) {
            return this.delegate.setFlash(enable);
        }
        return -1;
    }

    public void setFocusAreas(float x, float y) {
        if (this.delegate != null) {
            this.delegate.setFocusAreas(x, y);
        }
    }

    public void setMeteringAreas(float x, float y) {
        if (this.delegate != null) {
            this.delegate.setMeteringAreas(x, y);
        }
    }

    public void setZoom(int zoom) {
        if (this.delegate != null) {
            this.delegate.setZoom(zoom);
        }
    }

    public void startCapture(int width, int height, int fps) {
        Trace.i("CameraXCapture", "startCapture start");
        if (!this.initialized.get()) {
            throw new IllegalStateException("startCapture called in uninitialized state");
        }
        if (this.capturing.getAndSet(true)) {
            Trace.w("CameraXCapture", "Camera has already been started,pls stop camera before start camera again");
            return;
        }

        // The timeout is armed before the delegate starts. capturing is already true at this
        // point, so a second call made before the camera is ready is also ignored.
        mainHandler.postDelayed(openTimeoutTask, openTimeoutMs);
        this.width = width;
        this.height = height;
        this.fps = fps;
        if (this.delegate != null) {
            this.delegate.startCapture(width, height, fps);
            this.currentConfig = (CaptureFormat)this.delegate.getCurrentConfig();
        }

        Trace.i("CameraXCapture", "startCapture end");
    }

    /**
     * Clears initialized as well, so initialize must be called again before the next startCapture.
     * A pending retryTask is removed only by dispose.
     */
    public void stopCapture() throws InterruptedException {
        this.mainHandler.removeCallbacks(openTimeoutTask);
        this.mainHandler.removeCallbacks(restartTask);
        if (this.delegate != null) {
            this.delegate.stopCapture();
        }
        this.initialized.set(false);
        this.capturing.set(false);
    }

    public int switchCamera() {
        if (this.delegate != null) {
            return this.delegate.switchCamera();
        }
        return -1;
    }

}
