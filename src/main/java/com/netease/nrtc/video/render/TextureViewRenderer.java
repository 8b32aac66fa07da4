/*
 * A TextureView that shows video frames drawn by an EglRenderer onto its SurfaceTexture and sizes
 * itself from each frame's rotated dimensions. The SurfaceTexture callbacks, which check they run
 * on the UI thread, create and release the renderer's EGL surface. renderFrame first updates the
 * cached rotated size under layoutLock, reports first-frame and resolution events, and posts
 * requestLayout so onMeasure can compute the view size with VideoLayoutMeasure. A separate
 * sessionLock guards a single nonzero session id that tags the renderer's trace output.
 */
package com.netease.nrtc.video.render;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.ISnapshooter;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.gl.GlDrawer;
import com.netease.nrtc.video.gl.GlRectDrawer;
import com.netease.yunxin.base.annotation.GuardedBy;
import com.netease.yunxin.base.thread.ThreadUtils;
import com.netease.yunxin.base.trace.Trace;

import java.util.concurrent.CountDownLatch;

public class TextureViewRenderer extends TextureView implements TextureView.SurfaceTextureListener, EglRenderer.RendererListener, GenericVideoRender {
    private static final String TAG = "TextureViewRenderer";
    /**
     * Volatile so frameDimensionChanged can read it without the lock on every frame; writes happen
     * only under layoutLock.
     */
    @GuardedBy("layoutLock")
    private volatile int frameRotation;
    /**
     * Cleared by init, so the next rendered frame fires onFirstFrameRendered again.
     */
    private volatile boolean isFirstFrameRendered;
    private RendererEvents rendererEvents;
    @GuardedBy("layoutLock")
    private volatile int rotatedFrameHeight;
    @GuardedBy("layoutLock")
    private volatile int rotatedFrameWidth;
    @GuardedBy("sessionLock")
    private long sessionId;
    private final Object sessionLock;
    /**
     * Changed by setScalingType and read by onMeasure, both while holding layoutLock.
     */
    private final RenderCommon.VideoLayoutMeasure videoLayoutMeasure = new RenderCommon.VideoLayoutMeasure();
    private final Object layoutLock;
    private final EglRenderer eglRenderer;

    /**
     * Each constructor does the same setup, and registers the view as its own
     * SurfaceTextureListener so the EGL surface follows the TextureView's SurfaceTexture.
     */
    public TextureViewRenderer(Context context) {
        super(context);
        this.sessionLock = new Object();
        this.sessionId = 0L;
        this.layoutLock = new Object();
        this.eglRenderer = new EglRenderer();
        this.setSurfaceTextureListener(this);
    }

    public TextureViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.sessionLock = new Object();
        this.sessionId = 0L;
        this.layoutLock = new Object();
        this.eglRenderer = new EglRenderer();
        this.setSurfaceTextureListener(this);
    }

    public TextureViewRenderer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.sessionLock = new Object();
        this.sessionId = 0L;
        this.layoutLock = new Object();
        this.eglRenderer = new EglRenderer();
        this.setSurfaceTextureListener(this);
    }

    /**
     * The four-argument View constructor exists only from API 21.
     */
    @TargetApi(21)
    public TextureViewRenderer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.sessionLock = new Object();
        this.sessionId = 0L;
        this.layoutLock = new Object();
        this.eglRenderer = new EglRenderer();
        this.setSurfaceTextureListener(this);
    }

    @Override
    public final boolean attachToSession(long userId) {
        synchronized (this.sessionLock) {
            if (this.sessionId != 0L) {
                return userId == this.sessionId;
            } else {
                this.sessionId = userId;
                this.eglRenderer.setTagId(this.sessionId);
                return this.sessionId != 0L;
            }
        }
    }

    public void clearImage() {
        this.eglRenderer.clearImage();
    }

    @Override
    public final void detachFromSession() {
        synchronized (this.sessionLock) {
            this.sessionId = 0L;
            this.eglRenderer.setTagId(this.sessionId);
        }
    }

    @Override
    public final long getAttachedSession() {
        synchronized (this.sessionLock) {
            return this.sessionId;
        }
    }

    @Override
    public void init(EglBase.Context context, RendererEvents rendererEvents) {
        // Defaults to an RGB 565 EGL config and a GlRectDrawer.
        this.init(context, rendererEvents, EglBase.CONFIG_PLAIN_565, new GlRectDrawer());
    }

    public void init(EglBase.Context context, RendererEvents rendererEvents, int[] configAttributes, GlDrawer drawer) {
        this.rendererEvents = rendererEvents;
        // Clears the cached size so the first frame after init always counts as a dimension change
        // and triggers a layout.
        synchronized (this.layoutLock) {
            this.rotatedFrameWidth = 0;
            this.rotatedFrameHeight = 0;
            this.frameRotation = 0;
        }

        this.isFirstFrameRendered = false;
        // This view becomes the renderer's listener, which is how onReportedFps receives FPS
        // values.
        this.eglRenderer.init(context, configAttributes, drawer, TextureViewRenderer.this);
    }

    @Override
    public void init(EglBase.Context context, int[] configAttributes, RendererEvents rendererEvents) {
        this.init(context, rendererEvents, configAttributes, new GlRectDrawer());
    }

    @Override
    public final boolean initialize() {
        return true;
    }

    @Override
    public final boolean isAttachedToSession() {
        synchronized (this.sessionLock) {
            return this.sessionId != 0L;
        }
    }

    @Override
    public final boolean isExternalRender() {
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        ThreadUtils.checkIsOnUiThread();
        // Width over height, e.g. 1280 by 720 gives about 1.78. Because the division is in float,
        // a zero height gives Infinity, or NaN when the width is zero as well.
        float layoutAspectRatio = (float) (r - l) / (b - t);
        this.eglRenderer.setLayoutAspectRatio(layoutAspectRatio);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ThreadUtils.checkIsOnUiThread();
        Point size;
        // Reading under the lock keeps the width and height pair consistent with a concurrent
        // updateFrameDimensionsAndReportEvents; both are 0 until the first frame arrives.
        synchronized (this.layoutLock) {
            size = this.videoLayoutMeasure.measure(widthMeasureSpec, heightMeasureSpec, this.rotatedFrameWidth, this.rotatedFrameHeight);
        }

        this.setMeasuredDimension(size.x, size.y);
        Trace.d(TAG, this.getAttachedSession(), "onMeasure(). New size: " + size.x + "x" + size.y);
    }

    @Override
    public void onReportedFps(float fps) {
        if (this.rendererEvents != null) {
            // The cast truncates, so 29.97 is reported as 29.
            this.rendererEvents.onRenderFps((int) fps);
        }

    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        ThreadUtils.checkIsOnUiThread();
        this.eglRenderer.createEglSurface(surface);
        Trace.i(TAG, this.getAttachedSession(), "onSurfaceTextureAvailable:  size: " + width + "x" + height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        ThreadUtils.checkIsOnUiThread();
        CountDownLatch completionLatch = new CountDownLatch(1);
        // The renderer counts down the latch once it has released the EGL surface.
        this.eglRenderer.releaseEglSurface(completionLatch::countDown);
        // Blocks the UI thread with a 500 ms limit so the renderer stops using the surface before
        // it is torn down. Returning true lets the TextureView release the SurfaceTexture.
        ThreadUtils.awaitUninterruptibly(completionLatch, 500L);
        Trace.i(TAG, this.getAttachedSession(), "onSurfaceTextureDestroyed");
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        ThreadUtils.checkIsOnUiThread();
        Trace.i(TAG, this.getAttachedSession(), "onSurfaceTextureSizeChanged:  size: " + width + "x" + height);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public void refreshLayout() {
        // Posting makes requestLayout run on the UI thread, so this can be called from any thread.
        this.post(this::requestLayout);
    }

    @Override
    public void release() {
        this.eglRenderer.release();
        this.detachFromSession();
    }

    @Override
    public void renderFrame(VideoFrame frame) {
        // Dimensions are updated before drawing, so a layout for the new size is already posted
        // when the frame reaches the renderer.
        this.updateFrameDimensionsAndReportEvents(frame);
        this.eglRenderer.renderFrame(frame);
    }

    @Override
    public void setEnableHardwareScaler(boolean enabled) {
    }

    @Override
    public void setMirror(final boolean mirror) {
        this.eglRenderer.setMirror(mirror);
    }

    @Override
    public void setScalingType(RenderCommon.ScalingType scalingType) {
        // Taken because onMeasure reads videoLayoutMeasure under the same lock.
        synchronized (this.layoutLock) {
            this.videoLayoutMeasure.setScalingType(scalingType);
        }
    }

    @Override
    public void setScalingType(RenderCommon.ScalingType scalingTypeMatchOrientation, RenderCommon.ScalingType scalingTypeMismatchOrientation) {
        synchronized (this.layoutLock) {
            this.videoLayoutMeasure.setScalingType(scalingTypeMatchOrientation, scalingTypeMismatchOrientation);
        }
    }

    @Override
    public boolean snapshot(ISnapshooter snapshooter) {
        // The listener is added at full scale (1.0F). Success is reported as whether a bitmap
        // arrived, and snapshot returns true before that happens.
        this.eglRenderer.addFrameListener((bitmap) -> {
            snapshooter.onSnapshotData(bitmap != null, bitmap);
        }, 1.0F);
        return true;
    }

    private boolean frameDimensionChanged(VideoFrame frame) {
        // Rotation is compared as well, so a change from 0 to 180 degrees still counts even though
        // the rotated size stays the same.
        return this.rotatedFrameWidth != frame.getRotatedWidth() || this.rotatedFrameHeight != frame.getRotatedHeight() || this.frameRotation != frame.getRotation();
    }

    private void updateFrameDimensionsAndReportEvents(VideoFrame frame) {
        if (!this.isFirstFrameRendered) {
            this.isFirstFrameRendered = true;
            Trace.i(TAG, this.getAttachedSession(), "Reporting first rendered frame.");
            if (this.rendererEvents != null) {
                this.rendererEvents.onFirstFrameRendered();
            }
        }

        // The cheap unlocked check avoids taking the lock on every frame; the check is repeated
        // under the lock so a change is recorded and reported once.
        boolean dimensionChanged = this.frameDimensionChanged(frame);
        if (dimensionChanged) {
            synchronized (this.layoutLock) {
                if (this.frameDimensionChanged(frame)) {
                    Trace.d(TAG, this.getAttachedSession(), "Reporting frame resolution changed to " + frame.getBuffer().getWidth() + "x" + frame.getBuffer().getHeight() + " with rotation " + frame.getRotation());
                    if (this.rendererEvents != null) {
                        // Reports the buffer's unrotated width and height plus the rotation, while
                        // the cached fields keep the rotated values.
                        this.rendererEvents.onFrameResolutionChanged(frame.getBuffer().getWidth(), frame.getBuffer().getHeight(), frame.getRotation());
                    }

                    this.rotatedFrameWidth = frame.getRotatedWidth();
                    this.rotatedFrameHeight = frame.getRotatedHeight();
                    this.frameRotation = frame.getRotation();
                    // onMeasure runs on the UI thread and picks up the new rotated size there.
                    this.post(this::requestLayout);
                }
            }
        }

    }
}
