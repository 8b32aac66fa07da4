package com.netease.nrtc.video.render;

import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Gives a render a handle the native decoder draws into: the decoder hands each decoded frame
 * with the handle to {@link #renderFrame(long, VideoFrame)}.
 */
@Keep
public class NativeVideoRenderer {
    /**
     * Handles start at 1 and each one is handed out once, so 0 never names a render.
     */
    private static final AtomicLong nextHandle = new AtomicLong(1);
    /**
     * A concurrent map, so lookups in renderFrame need no lock against put and remove.
     */
    private static final Map<Long, IVideoRender> renders = new ConcurrentHashMap<>();

    public final long nativeVideoRenderer;

    public NativeVideoRenderer(IVideoRender render) {
        nativeVideoRenderer = nextHandle.getAndIncrement();
        renders.put(nativeVideoRenderer, render);
    }

    public void dispose() {
        // Frames for this handle are dropped from now on; the render itself is not released.
        renders.remove(nativeVideoRenderer);
    }

    /**
     * Draws a decoded frame in the render of the handle; a disposed handle drops it.
     */
    @CalledByNative
    @Keep
    static void renderFrame(long handle, VideoFrame frame) {
        IVideoRender render = renders.get(handle);
        if (render != null) {
            render.renderFrame(frame);
        }
    }
}
