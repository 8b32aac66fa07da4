/*
 * Draws video frames into an Android Surface or SurfaceTexture on a dedicated HandlerThread that
 * owns the EGL state. Producers call renderFrame from any thread. It keeps a single pending frame
 * and posts a draw, so frames arriving faster than the thread draws are released undrawn. init
 * must come first, and createEglSurface then gives the thread a target; until then each draw drops
 * its frame. releaseEglSurface frees just the target, while release frees everything. Each drawn
 * frame also feeds one-shot bitmap listeners and a once-a-second fps report.
 */
package com.netease.nrtc.video.render;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.Surface;

import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.gl.GlDrawer;
import com.netease.nrtc.video.gl.SurfaceTextureHelper;
import com.netease.yunxin.base.thread.ThreadUtils;
import com.netease.yunxin.base.trace.Trace;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws frames onto a view's surface on its own thread. Only the newest frame waits to be drawn;
 * an older one still waiting is dropped. Frame listeners get the next drawn frame as a Bitmap.
 */
public class EglRenderer {
    private static final String TAG = "EglRenderer";
    private static final long FPS_REPORT_INTERVAL_MS = 1000;

    /**
     * Gets the measured render rate once a second while frames are drawn.
     */
    public interface RendererListener {
        void onReportedFps(float fps);
    }

    /**
     * Gets one drawn frame; null when it could not be read back.
     */
    public interface FrameListener {
        void onFrame(Bitmap frame);
    }

    /**
     * A pending one-shot capture: the bitmap is the rotated frame size times scale.
     */
    private static class FrameListenerAndScale {
        final FrameListener listener;
        final float scale;

        FrameListenerAndScale(FrameListener listener, float scale) {
            this.listener = listener;
            this.scale = scale;
        }
    }

    /**
     * Guards renderThreadHandler so a post never races release nulling it. renderFrame takes
     * frameLock inside this lock, never the other way round.
     */
    private final Object handlerLock = new Object();
    private Handler renderThreadHandler;
    /**
     * Only touched from runnables on the render thread.
     */
    private EglBase eglBase;
    private GlDrawer drawer;
    private final VideoFrameDrawer frameDrawer = new VideoFrameDrawer();
    private RendererListener rendererListener;
    private final Object frameLock = new Object();
    /**
     * Holds the renderer's own reference (taken by retain) to the newest undrawn frame. It is null
     * once the render thread has taken the frame.
     */
    private VideoFrame pendingFrame;
    private final Object layoutLock = new Object();
    private float layoutAspectRatio;
    /**
     * Volatile because it is set from any thread and read by the render thread on each draw.
     */
    private volatile boolean mirror;
    private volatile long tagId;
    private final List<FrameListenerAndScale> frameListeners = new ArrayList<>();
    /**
     * Updated only on the render thread; it counts the frames drawn since statisticsStartMs.
     */
    private int framesRendered;
    private long statisticsStartMs;

    public void init(EglBase.Context sharedContext, int[] configAttributes, GlDrawer drawer, RendererListener listener) {
        synchronized (handlerLock) {
            if (renderThreadHandler != null) {
                // A second init without release fails here instead of starting another thread.
                throw new IllegalStateException("Already initialized");
            }
            this.drawer = drawer;
            this.rendererListener = listener;
            HandlerThread renderThread = new HandlerThread(TAG);
            renderThread.start();
            renderThreadHandler = new Handler(renderThread.getLooper());
            // The EGL base is created on the render thread, so it belongs to the thread that later
            // draws with it.
            ThreadUtils.runOnThreadBlocking(renderThreadHandler, () -> {
                eglBase = EglBase.create(sharedContext, configAttributes);
            });
            // Starts the first fps window.
            statisticsStartMs = SystemClock.elapsedRealtime();
        }
    }

    public void createEglSurface(SurfaceTexture surfaceTexture) {
        createEglSurfaceInternal(surfaceTexture);
    }

    public void createEglSurface(Surface surface) {
        createEglSurfaceInternal(surface);
    }

    private void createEglSurfaceInternal(Object surface) {
        synchronized (handlerLock) {
            if (renderThreadHandler == null) {
                return;
            }
            renderThreadHandler.post(() -> {
                // Only the first surface is used; a later call while one exists is ignored until
                // releaseEglSurface.
                if (eglBase != null && !eglBase.hasSurface()) {
                    if (surface instanceof Surface) {
                        eglBase.createSurface((Surface) surface);
                    } else {
                        eglBase.createSurface((SurfaceTexture) surface);
                    }
                    eglBase.makeCurrent();
                    // Uploaded pixel rows are read with no row padding, so planes whose width is
                    // not a multiple of 4 upload correctly.
                    GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
                }
            });
        }
    }

    /**
     * Drops the surface on the render thread, then runs completion (also when not initialized).
     */
    public void releaseEglSurface(Runnable completion) {
        synchronized (handlerLock) {
            if (renderThreadHandler == null) {
                // When not initialized, completion runs at once on the caller's thread instead of
                // the render thread.
                completion.run();
                return;
            }
            // Posted at the front of the queue, the surface is dropped before frames already
            // posted, which then find no surface and are released undrawn.
            renderThreadHandler.postAtFrontOfQueue(() -> {
                if (eglBase != null) {
                    eglBase.detachCurrent();
                    eglBase.releaseSurface();
                }
                completion.run();
            });
        }
    }

    /**
     * Frees the GL state and ends the render thread; init may be called again after it.
     */
    public void release() {
        synchronized (handlerLock) {
            if (renderThreadHandler == null) {
                return;
            }
            Handler handler = renderThreadHandler;
            // Cleared first so that any renderFrame, clearImage or surface call from now on
            // returns without posting.
            renderThreadHandler = null;
            ThreadUtils.runOnThreadBlocking(handler, () -> {
                if (drawer != null) {
                    drawer.release();
                    drawer = null;
                }
                frameDrawer.release();
                if (eglBase != null) {
                    eglBase.release();
                    eglBase = null;
                }
            });
            // quitSafely lets messages already due run before the thread ends.
            handler.getLooper().quitSafely();
        }
        synchronized (frameLock) {
            // A frame handed over but never drawn still holds the renderer's reference, so that
            // reference is dropped here.
            if (pendingFrame != null) {
                pendingFrame.release();
                pendingFrame = null;
            }
        }
    }

    public void setTagId(long tagId) {
        this.tagId = tagId;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    /**
     * The view's width over height; frames are cropped to it. 0 shows frames uncropped.
     */
    public void setLayoutAspectRatio(float layoutAspectRatio) {
        synchronized (layoutLock) {
            this.layoutAspectRatio = layoutAspectRatio;
        }
    }

    public void addFrameListener(FrameListener listener, float scale) {
        synchronized (frameListeners) {
            frameListeners.add(new FrameListenerAndScale(listener, scale));
        }
    }

    public void renderFrame(VideoFrame frame) {
        synchronized (handlerLock) {
            if (renderThreadHandler == null) {
                return;
            }
            synchronized (frameLock) {
                // Only the newest frame is kept, and an older undrawn one loses the renderer's
                // reference. For example, if frames A then B arrive before the thread runs, A is
                // released, B is drawn, and the second posted draw finds nothing and returns.
                if (pendingFrame != null) {
                    pendingFrame.release();
                }
                pendingFrame = frame;
                // The renderer takes its own reference, which the render thread releases after
                // drawing or dropping the frame.
                pendingFrame.retain();
            }
            // One draw is posted per call even when it replaces a pending frame; the extra posts
            // find pendingFrame null.
            renderThreadHandler.post(this::renderFrameOnRenderThread);
        }
    }

    /**
     * Paints the surface black.
     */
    public void clearImage() {
        synchronized (handlerLock) {
            if (renderThreadHandler == null) {
                return;
            }
            // Posted at the front so the surface is cleared before frames already posted are
            // drawn.
            renderThreadHandler.postAtFrontOfQueue(() -> {
                if (eglBase != null && eglBase.hasSurface()) {
                    GLES20.glClearColor(0, 0, 0, 0);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                    eglBase.swapBuffers();
                }
            });
        }
    }

    private void renderFrameOnRenderThread() {
        VideoFrame frame;
        synchronized (frameLock) {
            // Taking the frame and clearing the field under the lock leaves the frame owned by
            // this run alone.
            frame = pendingFrame;
            pendingFrame = null;
        }
        if (frame == null) {
            return;
        }
        // Before createEglSurface or after releaseEglSurface there is nothing to draw on.
        if (eglBase == null || !eglBase.hasSurface()) {
            Trace.d(TAG, tagId, "Dropping frame - No surface");
            frame.release();
            return;
        }
        float frameAspectRatio = frame.getRotatedWidth() / (float) frame.getRotatedHeight();
        float drawnAspectRatio;
        synchronized (layoutLock) {
            // A layout ratio of 0 means the drawn and frame ratios match, so nothing is cropped.
            // For example, a rotated 480x640 frame (0.75) in a square view (1.0) makes
            // getLayoutMatrix keep scaleX at 1 and set scaleY to 0.75, cropping the top and
            // bottom.
            drawnAspectRatio = layoutAspectRatio != 0f ? layoutAspectRatio : frameAspectRatio;
        }
        Matrix drawMatrix = RenderCommon.convertMatrixToAndroidGraphicsMatrix(
                RenderCommon.getLayoutMatrix(mirror, frameAspectRatio, drawnAspectRatio));
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        frameDrawer.drawFrame(frame, drawer, drawMatrix, 0, 0, eglBase.surfaceWidth(), eglBase.surfaceHeight());
        eglBase.swapBuffers();
        // Listeners are served before the release below, while the frame's reference is still
        // held.
        notifyFrameListeners(frame);
        frame.release();
        updateStatistics();
    }

    private void notifyFrameListeners(VideoFrame frame) {
        List<FrameListenerAndScale> listeners;
        synchronized (frameListeners) {
            // Each listener gets one frame: the list is copied and cleared, so a listener added
            // during the callbacks waits for the next drawn frame.
            if (frameListeners.isEmpty()) {
                return;
            }
            listeners = new ArrayList<>(frameListeners);
            frameListeners.clear();
        }
        for (FrameListenerAndScale item : listeners) {
            // For example, scale 0.5 on a rotated 1280x720 frame gives 640x360. max(1, ...) keeps
            // a tiny scale from producing a 0-size bitmap.
            int width = Math.max(1, (int) (item.scale * frame.getRotatedWidth()));
            int height = Math.max(1, (int) (item.scale * frame.getRotatedHeight()));
            ByteBuffer pixels = SurfaceTextureHelper.drawToRgba(width, height,
                    () -> frameDrawer.drawFrame(frame, drawer, null, 0, 0, width, height));
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Rewinding makes copyPixelsFromBuffer read from the first pixel.
            pixels.rewind();
            bitmap.copyPixelsFromBuffer(pixels);
            item.listener.onFrame(bitmap);
        }
    }

    private void updateStatistics() {
        framesRendered++;
        long now = SystemClock.elapsedRealtime();
        long elapsed = now - statisticsStartMs;
        // For example, 45 frames over 1500 ms reports 45 * 1000 / 1500 = 30 fps, and then the
        // count and window restart.
        if (elapsed >= FPS_REPORT_INTERVAL_MS) {
            if (rendererListener != null) {
                rendererListener.onReportedFps(framesRendered * 1000f / elapsed);
            }
            framesRendered = 0;
            statisticsStartMs = now;
        }
    }
}
