/*
 * Captures the screen through MediaProjection into the surface texture helper's texture and turns
 * each texture update into a VideoFrame for the observer. initialize must run first, because
 * startCapture throws otherwise. startCapture obtains a projection; then, on the helper thread, it
 * creates a VirtualDisplay at the screen's real size, reports the start and begins orientation
 * tracking. stopCapture tears all of this down on the same thread and waits for it to finish. The
 * requested width, height and fps never size the display; the screen metrics always do.
 */
package com.netease.nrtc.video.capture;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.utility.video.VideoUtils;
import com.netease.nrtc.video.gl.SurfaceTextureHelper;
import com.netease.nrtc.video.render.RenderCommon;
import com.netease.yunxin.base.thread.ThreadUtils;
import com.netease.yunxin.base.trace.Trace;

@TargetApi(21)
public class ScreenVideoCapturer2 extends IVideoCapturer {
    private static final String TAG = "ScreenVideoCapturer";
    /**
     * Density passed to every virtual display this class creates.
     */
    private static int VIRTUAL_DISPLAY_DPI = 400;

    private boolean mInitialized;
    SurfaceTextureHelper mSurfaceTextureHelper;
    private IVideoCapturer.VideoCapturerObserver mObserver;

    private MediaProjection mMediaProjection;
    private final Intent mMediaProjectionPermissionResultData;
    private final MediaProjection.Callback mMediaProjectionCallback;
    private MediaProjectionManager mMediaProjectionManager;

    /**
     * Current capture size in pixels, read by the frame listener and replaced on start, on format
     * change and on orientation change.
     */
    int mWidth;
    int mHeight;
    Context mApplicationContext;
    VirtualDisplay mVirtualDisplay;
    OrientationEventListener mOrientationListener;
    /**
     * Configuration orientation last applied, which OrientationChangeListener compares against.
     */
    int mOrientation;

    public ScreenVideoCapturer2(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
        this.mInitialized = false;
        this.mMediaProjectionPermissionResultData = mediaProjectionPermissionResultData;
        this.mMediaProjectionCallback = mediaProjectionCallback;
    }


    /**
     * Sets the texture size before the display is created, so the texture buffer matches the
     * mirrored area. It needs mMediaProjection from startCapture, and every caller runs it on the
     * helper thread.
     */
    final void createVirtualDisplay() {
        mSurfaceTextureHelper.setTextureSize(mWidth, mHeight);
        mVirtualDisplay = mMediaProjection.createVirtualDisplay("NRTC_ScreenCapture", mWidth, mHeight, VIRTUAL_DISPLAY_DPI,
                3, new Surface(mSurfaceTextureHelper.getSurfaceTexture()), new VirtualDisplayCallback(this), null);
    }

    /**
     * Real metrics cover the full physical screen, including areas used by system bars.
     */
    final DisplayMetrics getDisplayMetrics() {
        WindowManager wm = (WindowManager) mApplicationContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    /**
     * Records the starting orientation for the listener to compare against. Each call creates and
     * enables a new listener, which stopCapture disables.
     */
    private void listenOrientationChange() {
        if (mApplicationContext == null) {
            return;
        }
        // 开始监听屏幕旋转
        mOrientation = mApplicationContext.getResources().getConfiguration().orientation;
        mOrientationListener = new OrientationChangeListener(this, mApplicationContext, SensorManager.SENSOR_DELAY_UI);
        mOrientationListener.enable();
    }

    @Override
    public synchronized void initialize(final Context applicationContext, final SurfaceTextureHelper surfaceTextureHelper,
                                           final IVideoCapturer.VideoCapturerObserver capturerObserver) {
        Trace.i(TAG, "initialize...");
        // A repeated call keeps the first arguments and returns.
        if (this.mInitialized) {
            Trace.w(TAG, "duplicate initialize");
            return;
        }
        // The observer is stored before the remaining checks, so it stays set even when a later
        // null argument throws.
        if (capturerObserver == null) {
            throw new RuntimeException("capturerObserver not set.");
        } else {
            this.mObserver = capturerObserver;
            if (surfaceTextureHelper == null) {
                throw new RuntimeException("surfaceTextureHelper not set.");
            } else if (applicationContext == null) {
                throw new RuntimeException("applicationContext not set.");
            } else {
                this.mSurfaceTextureHelper = surfaceTextureHelper;
                this.mApplicationContext = applicationContext;
                this.mMediaProjectionManager = (MediaProjectionManager) applicationContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                this.mInitialized = true;
            }
        }
    }

    @Override
    public synchronized void startCapture(int width, int height, int fps) {
        Trace.i(TAG, "startCapture:"+width+"x"+height+"@"+fps);
        if (!this.mInitialized) {
            throw new IllegalStateException("startCapture called in uninitialized state");
        }
        // Each start gets a new projection from the stored permission data. stopCapture stops that
        // projection and clears the field.
        this.mMediaProjection = this.mMediaProjectionManager.getMediaProjection(-1, this.mMediaProjectionPermissionResultData);
        // A null handler means the callback runs on the calling thread's looper.
        this.mMediaProjection.registerCallback(this.mMediaProjectionCallback, (Handler)null);

        // Posted without waiting, so startCapture returns before onCapturerStarted fires.
        ThreadUtils.runOnThread(this.mSurfaceTextureHelper.getHandler(), ()-> {
            DisplayMetrics displayMetrics = getDisplayMetrics();

            mWidth = displayMetrics.widthPixels;
            mHeight = displayMetrics.heightPixels;
            createVirtualDisplay();

            mObserver.onCapturerStarted(true);

            listenOrientationChange();
        });

        // Each texture update becomes a frame sized by the current mWidth and mHeight, with the
        // display's rotation and an elapsedRealtime timestamp in milliseconds. The rate is always
        // reported as 30, and the frame is released after the observer returns.
        mSurfaceTextureHelper.startListening((tex, transform, timestampNs) -> {
            VideoFrame.TextureBuffer buffer = this.mSurfaceTextureHelper.createTextureBuffer(mWidth, mHeight,
                    RenderCommon.convertMatrixToAndroidGraphicsMatrix(transform));
            VideoFrame frame = new VideoFrame(buffer, VideoUtils.getDisplayRotation(mApplicationContext), SystemClock.elapsedRealtime());
            if (mObserver != null) {
                mObserver.onFrameCaptured(frame, 30, false);
            }
            frame.release();

        });
    }

    @Override
    public synchronized void changeCaptureFormat(int width, int height, int fps) {
        Trace.i(TAG, "changeCaptureFormat:"+width+"x"+height+"@"+fps);
        // Only logs; the null-display check below is what returns early.
        if (!this.mInitialized) {
            Trace.w(TAG, "changeCaptureFormat ignored!");
        }

        if (mVirtualDisplay == null) {
            return;
        }

        // Blocks until the display is rebuilt at the current screen size; the width, height and
        // fps arguments are not applied.
        ThreadUtils.runOnThreadBlocking(this.mSurfaceTextureHelper.getHandler(), ()-> {
            DisplayMetrics displayMetrics = getDisplayMetrics();

            mWidth = displayMetrics.widthPixels;
            mHeight = displayMetrics.heightPixels;
            mVirtualDisplay.release();

            createVirtualDisplay();
        });
    }

    @Override
    public synchronized void stopCapture() {
        Trace.i(TAG, "stopCapture");
        if (!this.mInitialized) {
            Trace.w(TAG, "stopCapture ignored!");
        }

        // Waits for teardown on the helper thread. Orientation tracking and texture listening stop
        // first, so no rebuild or frame uses the display and projection released after them.
        ThreadUtils.runOnThreadBlocking(this.mSurfaceTextureHelper.getHandler(), ()-> {
            if (mOrientationListener != null) {
                mOrientationListener.disable();
            }
            mSurfaceTextureHelper.stopListening();

            if (mObserver != null) {
                mObserver.onCapturerStopped();
            }
            if (mVirtualDisplay != null) {
                mVirtualDisplay.release();
                mVirtualDisplay = null;
            }

            if (this.mMediaProjection != null) {
                this.mMediaProjection.unregisterCallback(this.mMediaProjectionCallback);
                this.mMediaProjection.stop();
                this.mMediaProjection = null;
            }
        });
    }

    @Override
    public synchronized void dispose() {
        Trace.i(TAG, "dispose");
        // Only clears the flag so initialize can run again; a running capture is not stopped here.
        this.mInitialized = false;
    }

    @Override
    public Type getType() {
        return Type.SCREEN_CAST;
    }
}
