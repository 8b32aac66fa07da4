package com.netease.nrtc.video.gl;

import android.graphics.SurfaceTexture;
import android.view.Surface;

/**
 * An EGL display, context and surface: the GL state one thread draws with. Contexts are shared
 * through {@link Context}, whether they come from EGL14 or the older EGL10 API.
 */
public abstract class EglBase {
    /**
     * A context other EGL contexts can share textures with.
     */
    public interface Context {
    }

    public static final int EGL_OPENGL_ES2_BIT = 4;
    public static final int EGL_RECORDABLE_ANDROID = 0x3142;

    /**
     * Each array is a flat list of numbers. CONFIG_PLAIN_565 has the same layout with 5, 6, 5 in
     * place of the three 8s.
     */
    public static final int[] CONFIG_PLAIN = {
            0x3024, 8, 0x3023, 8, 0x3022, 8, 0x3040, EGL_OPENGL_ES2_BIT, 0x3038};
    public static final int[] CONFIG_PLAIN_565 = {
            0x3024, 5, 0x3023, 6, 0x3022, 5, 0x3040, EGL_OPENGL_ES2_BIT, 0x3038};
    /**
     * Same as CONFIG_PLAIN, with one more pair before the last entry.
     */
    public static final int[] CONFIG_PIXEL_BUFFER = {
            0x3024, 8, 0x3023, 8, 0x3022, 8, 0x3040, EGL_OPENGL_ES2_BIT, 0x3033, 0x0001, 0x3038};
    /**
     * Same as CONFIG_PLAIN, with EGL_RECORDABLE_ANDROID set to 1 before the last entry.
     */
    public static final int[] CONFIG_RECORDABLE = {
            0x3024, 8, 0x3023, 8, 0x3022, 8, 0x3040, EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1, 0x3038};

    /**
     * A new EGL state sharing with the given context (null: shares with none), made by the API
     * the context comes from.
     */
    public static EglBase create(Context sharedContext, int[] configAttributes) {
        // EGL10 contexts get an EglBase10. Everything else, including null, goes to EglBase14, so
        // another kind of Context fails the cast.
        if (sharedContext instanceof EglBase10.Context) {
            return new EglBase10((EglBase10.Context) sharedContext, configAttributes);
        }
        return new EglBase14((EglBase14.Context) sharedContext, configAttributes);
    }

    public static EglBase create(Context sharedContext) {
        // The default config is CONFIG_PLAIN.
        return create(sharedContext, CONFIG_PLAIN);
    }

    public static Context createEglContext(android.opengl.EGLContext context) {
        return new EglBase14.Context(context);
    }

    public static Context createEglContext(javax.microedition.khronos.egl.EGLContext context) {
        return new EglBase10.Context(context);
    }

    /**
     * These public overloads keep createWindowSurface, which takes any Object, limited to Surface
     * and SurfaceTexture.
     */
    public void createSurface(Surface surface) {
        createWindowSurface(surface);
    }

    public void createSurface(SurfaceTexture surfaceTexture) {
        createWindowSurface(surfaceTexture);
    }

    /**
     * A window surface on a Surface or SurfaceTexture.
     */
    abstract void createWindowSurface(Object surface);

    /**
     * A 1x1 pixel buffer surface, for a context that only draws into textures.
     */
    public abstract void createDummyPbufferSurface();

    public abstract Context getEglBaseContext();

    public abstract boolean hasSurface();

    public abstract int surfaceWidth();

    public abstract int surfaceHeight();

    public abstract void releaseSurface();

    public abstract void release();

    public abstract void makeCurrent();

    public abstract void detachCurrent();

    public abstract void swapBuffers();
}
