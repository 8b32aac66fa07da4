/*
 * Shows video in a SurfaceView by passing each frame to an EglRenderer, which draws onto the
 * view's Surface. It reports the first frame, size or rotation changes and the frame rate to a
 * RendererEvents listener. The SurfaceHolder callbacks create and release the EGL surface on the
 * UI thread. Frames may arrive from another thread, so the frame size that measuring reads is
 * guarded by layoutLock and layout requests are posted. A session id, guarded by sessionLock, ties
 * the view to one user at a time.
 */
package com.netease.nrtc.video.render;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.ISnapshooter;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.gl.GlRectDrawer;
import com.netease.yunxin.base.thread.ThreadUtils;
import com.netease.yunxin.base.trace.Trace;

import java.util.concurrent.CountDownLatch;

/**
 * Draws frames with an EglRenderer onto this view's Surface; the SurfaceView twin of
 * TextureViewRenderer, with the same session and layout rules.
 */
public class SurfaceViewRenderer extends SurfaceView implements SurfaceHolder.Callback, EglRenderer.RendererListener, GenericVideoRender {
    private static final String TAG = "SurfaceViewRenderer";
    private final Object sessionLock = new Object();
    /**
     * Zero means no session; any other value is the user id that owns this view until
     * detachFromSession.
     */
    private long sessionId;
    /**
     * Guards videoLayoutMeasure and keeps the three frame fields below changing together, so
     * onMeasure never pairs a width from one frame with a height from another.
     */
    private final Object layoutLock = new Object();
    private final RenderCommon.VideoLayoutMeasure videoLayoutMeasure = new RenderCommon.VideoLayoutMeasure();
    private final EglRenderer eglRenderer = new EglRenderer();
    private RendererEvents rendererEvents;
    private volatile boolean isFirstFrameRendered;
    private volatile int rotatedFrameWidth;
    private volatile int rotatedFrameHeight;
    private volatile int frameRotation;

    public SurfaceViewRenderer(Context context) {
        super(context);
        // Each constructor registers the view as its own holder callback, so surfaceCreated and
        // surfaceDestroyed drive the EGL surface's lifetime.
        getHolder().addCallback(this);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        getHolder().addCallback(this);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        getHolder().addCallback(this);
    }

    @Override
    public final boolean attachToSession(long userId) {
        synchronized (sessionLock) {
            // Already attached: succeeds only for the same id, so a second user cannot take over
            // the view, and the tag is left as it is.
            if (sessionId != 0L) {
                return userId == sessionId;
            }
            sessionId = userId;
            eglRenderer.setTagId(sessionId);
            // Attaching with 0 stores 0, which leaves the view unattached, so the call reports
            // false.
            return sessionId != 0L;
        }
    }

    @Override
    public final void detachFromSession() {
        synchronized (sessionLock) {
            // Clears the owner whichever id attached it.
            sessionId = 0L;
            eglRenderer.setTagId(0L);
        }
    }

    @Override
    public final long getAttachedSession() {
        synchronized (sessionLock) {
            return sessionId;
        }
    }

    @Override
    public final boolean isAttachedToSession() {
        synchronized (sessionLock) {
            return sessionId != 0L;
        }
    }

    @Override
    public final boolean initialize() {
        return true;
    }

    @Override
    public final boolean isExternalRender() {
        return false;
    }

    @Override
    public void init(EglBase.Context sharedContext, RendererEvents rendererEvents) {
        init(sharedContext, EglBase.CONFIG_PLAIN, rendererEvents);
    }

    @Override
    public void init(EglBase.Context sharedContext, int[] configAttributes, RendererEvents rendererEvents) {
        this.rendererEvents = rendererEvents;
        // Zeroing the last frame size and rotation makes the first frame after init count as a
        // change, which fires onFrameResolutionChanged and a relayout.
        synchronized (layoutLock) {
            rotatedFrameWidth = 0;
            rotatedFrameHeight = 0;
            frameRotation = 0;
        }
        isFirstFrameRendered = false;
        eglRenderer.init(sharedContext, configAttributes, new GlRectDrawer(), this);
    }

    @Override
    public void refreshLayout() {
        // Posted so callers off the UI thread can use it; the measure it triggers runs on the UI
        // thread, where onMeasure checks that it does.
        post(this::requestLayout);
    }

    @Override
    public void setMirror(boolean mirror) {
        eglRenderer.setMirror(mirror);
    }

    @Override
    public void setScalingType(RenderCommon.ScalingType scalingType) {
        synchronized (layoutLock) {
            videoLayoutMeasure.setScalingType(scalingType);
        }
    }

    @Override
    public void setScalingType(RenderCommon.ScalingType scalingTypeMatchOrientation, RenderCommon.ScalingType scalingTypeMismatchOrientation) {
        synchronized (layoutLock) {
            videoLayoutMeasure.setScalingType(scalingTypeMatchOrientation, scalingTypeMismatchOrientation);
        }
    }

    @Override
    public void setEnableHardwareScaler(boolean enabled) {
    }

    @Override
    public void release() {
        eglRenderer.release();
        // The drawing side is released first, then the owner is cleared so another user can
        // attach.
        detachFromSession();
    }

    public void clearImage() {
        eglRenderer.clearImage();
    }

    @Override
    public void renderFrame(VideoFrame frame) {
        // The flag is set before the callback, so only the first frame after init reports; init
        // clears it again.
        if (!isFirstFrameRendered) {
            isFirstFrameRendered = true;
            if (rendererEvents != null) {
                rendererEvents.onFirstFrameRendered();
            }
        }
        synchronized (layoutLock) {
            // The check uses the rotated size plus rotation, but the callback gets the buffer's
            // own width and height; for example a 640x480 buffer with rotation 90 reports (640,
            // 480, 90).
            if (rotatedFrameWidth != frame.getRotatedWidth() || rotatedFrameHeight != frame.getRotatedHeight()
                    || frameRotation != frame.getRotation()) {
                if (rendererEvents != null) {
                    rendererEvents.onFrameResolutionChanged(frame.getBuffer().getWidth(), frame.getBuffer().getHeight(), frame.getRotation());
                }
                rotatedFrameWidth = frame.getRotatedWidth();
                rotatedFrameHeight = frame.getRotatedHeight();
                frameRotation = frame.getRotation();
                // Posted because frames may arrive off the UI thread; onMeasure then reads the new
                // rotated size.
                post(this::requestLayout);
            }
        }
        eglRenderer.renderFrame(frame);
    }

    @Override
    public boolean snapshot(ISnapshooter snapshooter) {
        // The listener asks for a bitmap at full scale (1.0), and a null bitmap is passed on as
        // failure. The method returns true once the listener is added; the result arrives later
        // through snapshooter.
        eglRenderer.addFrameListener(bitmap -> snapshooter.onSnapshotData(bitmap != null, bitmap), 1.0f);
        return true;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        ThreadUtils.checkIsOnUiThread();
        Point size;
        synchronized (layoutLock) {
            // Measured from the latest rotated frame size and the scaling type; before any frame
            // both sizes are 0.
            size = videoLayoutMeasure.measure(widthSpec, heightSpec, rotatedFrameWidth, rotatedFrameHeight);
        }
        setMeasuredDimension(size.x, size.y);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        ThreadUtils.checkIsOnUiThread();
        // Passes the view's width over height to the renderer; for example a 1080x1920 layout
        // gives 0.5625.
        eglRenderer.setLayoutAspectRatio((right - left) / (float) (bottom - top));
    }

    @Override
    public void onReportedFps(float fps) {
        if (rendererEvents != null) {
            // Truncated, so 29.7 fps is reported as 29.
            rendererEvents.onRenderFps((int) fps);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        ThreadUtils.checkIsOnUiThread();
        // Gives the renderer the new Surface to draw on; surfaceDestroyed takes it away again.
        eglRenderer.createEglSurface(holder.getSurface());
        Trace.i(TAG, getAttachedSession(), "surfaceCreated");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Trace.i(TAG, getAttachedSession(), "surfaceChanged: " + width + "x" + height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        ThreadUtils.checkIsOnUiThread();
        // Blocks the UI thread for at most 500 ms until the renderer has let go of the Surface,
        // because the Surface is no longer valid once this callback returns. After the timeout the
        // method returns anyway.
        CountDownLatch completionLatch = new CountDownLatch(1);
        eglRenderer.releaseEglSurface(completionLatch::countDown);
        ThreadUtils.awaitUninterruptibly(completionLatch, 500L);
    }
}
