/*
 * Owns a HandlerThread whose EGL context is current on a 1x1 pixel buffer, plus an external OES
 * texture and a SurfaceTexture that producers write into. Frame events, listener changes and
 * texture returns all run on that thread, so the delivery flags only change there. A new frame is
 * latched and handed out only when one is pending, none is in use and a listener is set. dispose
 * tears everything down at once, or when the outstanding texture comes back. The same thread
 * converts texture frames to I420 through an RGBA framebuffer readback.
 */
package com.netease.nrtc.video.gl;

import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;

import com.netease.nrtc.sdk.common.YuvHelper;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.frame.JavaI420Buffer;
import com.netease.nrtc.video.frame.TextureFrameBuffer;
import com.netease.nrtc.video.render.RenderCommon;
import com.netease.yunxin.base.thread.ThreadUtils;
import com.netease.yunxin.base.trace.Trace;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A SurfaceTexture on its own thread with an EGL context, for capturers that write frames into
 * a texture. Each frame goes to the listener as an OES texture, and the next one only after
 * {@link #returnTextureFrame()}. The thread also runs the capturers' own tasks.
 */
public class SurfaceTextureHelper {
    private static final String TAG = "SurfaceTextureHelper";

    /**
     * Gets each new texture frame on the helper's thread.
     */
    public interface OnTextureFrameAvailableListener {
        void onTextureFrameAvailable(int oesTextureId, float[] transformMatrix, long timestampNs);
    }

    private final Handler handler;
    private final EglBase eglBase;
    private final SurfaceTexture surfaceTexture;
    private final int oesTextureId;
    private GlRectDrawer yuvDrawer;
    private OnTextureFrameAvailableListener listener;
    private boolean hasPendingTexture;
    /**
     * Set while the listener holds the latest frame; while it is set, new frames only mark
     * hasPendingTexture.
     */
    private volatile boolean isTextureInUse;
    /**
     * Set by dispose; from then on no frame is delivered, and a returned texture triggers release.
     */
    private boolean isQuitting;
    private int textureWidth;
    private int textureHeight;

    /**
     * Returns null when EGL cannot be set up on the new thread.
     */
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        // The helper is built on the new thread while the caller waits, so the EGL context ends up
        // current on that thread, where all later GL work runs; a one-slot array carries the
        // result out of the lambda.
        HandlerThread thread = new HandlerThread(threadName);
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        SurfaceTextureHelper[] helper = new SurfaceTextureHelper[1];
        ThreadUtils.runOnThreadBlocking(handler, () -> {
            try {
                helper[0] = new SurfaceTextureHelper(sharedContext, handler);
            } catch (RuntimeException e) {
                Trace.e(TAG, threadName + " create failure: " + e);
            }
        });
        if (helper[0] == null) {
            thread.quit();
        }
        return helper[0];
    }

    private SurfaceTextureHelper(EglBase.Context sharedContext, Handler handler) {
        this.handler = handler;
        eglBase = EglBase.create(sharedContext, EglBase.CONFIG_PIXEL_BUFFER);
        try {
            eglBase.createDummyPbufferSurface();
            // The context must be current before any GL call below; on failure the EGL state is
            // released and the looper stopped before rethrowing.
            eglBase.makeCurrent();
        } catch (RuntimeException e) {
            eglBase.release();
            handler.getLooper().quit();
            throw e;
        }
        oesTextureId = generateTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        surfaceTexture = new SurfaceTexture(oesTextureId);
        // Runs on handler's thread; it only marks a frame pending, and delivery waits until the
        // previous texture is returned.
        surfaceTexture.setOnFrameAvailableListener(st -> {
            hasPendingTexture = true;
            tryDeliverTextureFrame();
        }, handler);
    }

    /**
     * Needs a current GL context; sets linear filtering and edge clamping on a new texture name
     * and leaves the target unbound.
     */
    public static int generateTexture(int target) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(target, textures[0]);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(target, 0);
        return textures[0];
    }

    /**
     * Runs draw into an RGBA framebuffer of the given size and reads the pixels back, on the
     * calling thread's current EGL context.
     */
    public static ByteBuffer drawToRgba(int width, int height, Runnable draw) {
        int[] framebuffer = new int[1];
        GLES20.glGenFramebuffers(1, framebuffer, 0);
        int rgbTexture = generateTexture(GLES20.GL_TEXTURE_2D);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, rgbTexture);
        // Allocates storage only, with no pixel data, and attaches it as the colour target of a
        // new framebuffer so that draw renders into it.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, rgbTexture, 0);
        draw.run();
        // Four bytes per pixel, so 640x480 needs 1,228,800 bytes; the framebuffer and texture are
        // deleted afterwards and the default framebuffer is bound again.
        ByteBuffer rgba = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgba);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glDeleteFramebuffers(1, framebuffer, 0);
        GLES20.glDeleteTextures(1, new int[]{rgbTexture}, 0);
        return rgba;
    }

    public void startListening(OnTextureFrameAvailableListener listener) {
        // Posted rather than blocking; once the listener is set, a frame that is already pending
        // is delivered at once.
        handler.post(() -> {
            this.listener = listener;
            tryDeliverTextureFrame();
        });
    }

    public void stopListening() {
        // Blocks until the listener is cleared on the helper's thread, so no new frame is handed
        // out after this returns.
        ThreadUtils.runOnThreadBlocking(handler, () -> listener = null);
    }

    public void setTextureSize(int width, int height) {
        textureWidth = width;
        textureHeight = height;
        // Sets the size of the buffers the producer gets from the SurfaceTexture.
        surfaceTexture.setDefaultBufferSize(width, height);
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * The listener is done with the current texture; the next frame may come.
     */
    public void returnTextureFrame() {
        handler.post(() -> {
            isTextureInUse = false;
            // If dispose came while this texture was out, the deferred teardown happens now;
            // otherwise a frame that arrived meanwhile is delivered.
            if (isQuitting) {
                release();
            } else {
                tryDeliverTextureFrame();
            }
        });
    }

    public void dispose() {
        ThreadUtils.runOnThreadBlocking(handler, () -> {
            isQuitting = true;
            // While the listener still holds a texture, release waits for returnTextureFrame.
            if (!isTextureInUse) {
                release();
            }
        });
    }

    public void checkIsOnTextureThread() {
        if (Thread.currentThread() != handler.getLooper().getThread()) {
            throw new IllegalStateException("Wrong thread.");
        }
    }

    public boolean postAtTime(Runnable runnable, Object token, long uptimeMillis) {
        return handler.postAtTime(runnable, token, uptimeMillis);
    }

    public void removeCallbacks(Object token) {
        handler.removeCallbacksAndMessages(token);
    }

    /**
     * Logs where the helper's thread is, e.g. when a camera call does not return.
     */
    public void printStackTrace() {
        Thread thread = handler.getLooper().getThread();
        StringBuilder stack = new StringBuilder(thread.getName()).append(" stacks trace:");
        for (StackTraceElement element : thread.getStackTrace()) {
            stack.append("\n  ").append(element);
        }
        Trace.w(TAG, stack.toString());
    }

    /**
     * A texture frame of the current texture; its last release returns the texture.
     */
    public TextureFrameBuffer createTextureBuffer(int width, int height, Matrix transformMatrix) {
        return new TextureFrameBuffer(width, height, VideoFrame.TextureBuffer.Type.OES, oesTextureId,
                transformMatrix, this, this::returnTextureFrame);
    }

    /**
     * Draws the texture into an RGBA framebuffer of the frame size, reads it back and converts
     * it to I420, on the helper's thread.
     */
    public VideoFrame.I420Buffer textureToYuv(TextureFrameBuffer textureBuffer) {
        VideoFrame.I420Buffer[] result = new VideoFrame.I420Buffer[1];
        // Runs blocked on the helper's thread because its EGL context is the one current there;
        // the drawer is made on first use and kept until release.
        ThreadUtils.runOnThreadBlocking(handler, () -> {
            int width = textureBuffer.getWidth();
            int height = textureBuffer.getHeight();
            if (yuvDrawer == null) {
                yuvDrawer = new GlRectDrawer();
            }
            float[] matrix = RenderCommon.convertMatrixFromAndroidGraphicsMatrix(textureBuffer.getTransformMatrix());
            ByteBuffer rgba = drawToRgba(width, height, () -> {
                // OES textures need the external sampler; any other type is drawn as a 2D RGB
                // texture.
                if (textureBuffer.getType() == VideoFrame.TextureBuffer.Type.OES) {
                    yuvDrawer.drawOes(textureBuffer.getTextureId(), matrix, width, height, 0, 0, width, height);
                } else {
                    yuvDrawer.drawRgb(textureBuffer.getTextureId(), matrix, width, height, 0, 0, width, height);
                }
            });
            JavaI420Buffer i420 = JavaI420Buffer.allocate(width, height);
            // The RGBA readback fills the Y, U and V planes of a newly allocated buffer of the
            // frame size.
            YuvHelper.RGBAToI420(rgba, i420.getDataY(), i420.getDataU(), i420.getDataV(), width, height);
            result[0] = i420;
        });
        return result[0];
    }

    private void tryDeliverTextureFrame() {
        // All four gates must pass; otherwise the frame stays pending, and a later return,
        // listener change or new frame retries.
        if (isQuitting || !hasPendingTexture || isTextureInUse || listener == null) {
            return;
        }
        isTextureInUse = true;
        // Several frame events before a delivery collapse into one, since updateTexImage latches
        // only the newest image into the OES texture.
        hasPendingTexture = false;
        surfaceTexture.updateTexImage();
        float[] transformMatrix = new float[16];
        surfaceTexture.getTransformMatrix(transformMatrix);
        // The timestamp is the SurfaceTexture's, in nanoseconds, and the matrix is a fresh
        // 16-float array for each frame.
        listener.onTextureFrameAvailable(oesTextureId, transformMatrix, surfaceTexture.getTimestamp());
    }

    private void release() {
        // GL objects are deleted while the context is still current, then the SurfaceTexture and
        // the EGL state are released, and the looper is stopped last.
        if (yuvDrawer != null) {
            yuvDrawer.release();
        }
        GLES20.glDeleteTextures(1, new int[]{oesTextureId}, 0);
        surfaceTexture.release();
        eglBase.release();
        handler.getLooper().quit();
    }
}
