/*
 * Wraps one EGL10 display, config and OpenGL ES 2 context, plus at most one surface at a time. The
 * constructor initializes the display, picks the first config matching the caller's attributes and
 * creates the context, shared with another context when one is given. A caller then creates either
 * a window surface or a 1x1 pixel buffer, makes the context current on it, draws and swaps.
 * Finally release destroys the surface and context and terminates the display.
 */
package com.netease.nrtc.video.gl;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * EGL state on the older EGL10 API, for contexts an application made with it.
 */
class EglBase10 extends EglBase {
    /**
     * Attribute key for the client API version in the context attribute list; the constructor
     * pairs it with 2.
     */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    /**
     * An EGL10 context to share with.
     */
    static class Context implements EglBase.Context {
        private final EGLContext eglContext;

        Context(EGLContext eglContext) {
            this.eglContext = eglContext;
        }
    }

    private final EGL10 egl = (EGL10) EGLContext.getEGL();
    private EGLContext eglContext;
    private EGLConfig eglConfig;
    private EGLDisplay eglDisplay;
    /**
     * Starts at EGL_NO_SURFACE; both create methods refuse to run unless it still holds that
     * value, and releaseSurface puts it back.
     */
    private EGLSurface eglSurface = EGL10.EGL_NO_SURFACE;

    EglBase10(Context sharedContext, int[] configAttributes) {
        eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        // The version numbers filled in by eglInitialize are not kept; a missing display and a
        // failed initialize both end construction with the EGL error code in hex.
        if (eglDisplay == EGL10.EGL_NO_DISPLAY || !egl.eglInitialize(eglDisplay, new int[2])) {
            throw new RuntimeException("Unable to initialize EGL10: 0x" + Integer.toHexString(egl.eglGetError()));
        }
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Asks for one config only; a true result with zero matches is treated as a failure too.
        if (!egl.eglChooseConfig(eglDisplay, configAttributes, configs, 1, numConfigs) || numConfigs[0] <= 0) {
            throw new RuntimeException("No EGL config: 0x" + Integer.toHexString(egl.eglGetError()));
        }
        eglConfig = configs[0];
        EGLContext shared = sharedContext == null ? EGL10.EGL_NO_CONTEXT : sharedContext.eglContext;
        // The list pairs the client version key with 2 and ends with EGL_NONE, so the context is
        // OpenGL ES 2; with no shared context given, shared is EGL_NO_CONTEXT and the new context
        // shares no objects.
        eglContext = egl.eglCreateContext(eglDisplay, eglConfig, shared, new int[]{EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});
        if (eglContext == EGL10.EGL_NO_CONTEXT) {
            throw new RuntimeException("Failed to create EGL context: 0x" + Integer.toHexString(egl.eglGetError()));
        }
    }

    @Override
    void createWindowSurface(Object surface) {
        // Only one surface may exist at a time; call releaseSurface before creating another.
        if (eglSurface != EGL10.EGL_NO_SURFACE) {
            throw new RuntimeException("Already has an EGLSurface");
        }
        eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, surface, new int[]{EGL10.EGL_NONE});
        if (eglSurface == EGL10.EGL_NO_SURFACE) {
            throw new RuntimeException("Failed to create window surface: 0x" + Integer.toHexString(egl.eglGetError()));
        }
    }

    @Override
    public void createDummyPbufferSurface() {
        if (eglSurface != EGL10.EGL_NO_SURFACE) {
            throw new RuntimeException("Already has an EGLSurface");
        }
        // A 1x1 pixel buffer lets makeCurrent succeed without any window.
        eglSurface = egl.eglCreatePbufferSurface(eglDisplay, eglConfig,
                new int[]{EGL10.EGL_WIDTH, 1, EGL10.EGL_HEIGHT, 1, EGL10.EGL_NONE});
        if (eglSurface == EGL10.EGL_NO_SURFACE) {
            throw new RuntimeException("Failed to create pixel buffer surface: 0x" + Integer.toHexString(egl.eglGetError()));
        }
    }

    @Override
    public EglBase.Context getEglBaseContext() {
        // Each call wraps the current context value in a new object, which can be passed as the
        // shared context of another instance.
        return new Context(eglContext);
    }

    @Override
    public boolean hasSurface() {
        return eglSurface != EGL10.EGL_NO_SURFACE;
    }

    @Override
    public int surfaceWidth() {
        int[] value = new int[1];
        egl.eglQuerySurface(eglDisplay, eglSurface, EGL10.EGL_WIDTH, value);
        return value[0];
    }

    @Override
    public int surfaceHeight() {
        int[] value = new int[1];
        egl.eglQuerySurface(eglDisplay, eglSurface, EGL10.EGL_HEIGHT, value);
        return value[0];
    }

    @Override
    public void releaseSurface() {
        if (eglSurface != EGL10.EGL_NO_SURFACE) {
            egl.eglDestroySurface(eglDisplay, eglSurface);
            eglSurface = EGL10.EGL_NO_SURFACE;
        }
    }

    @Override
    public void release() {
        // The surface goes first, then the context is unbound from this thread so destroying it is
        // not deferred while it is still current, then the display is terminated; the fields are
        // reset last.
        releaseSurface();
        detachCurrent();
        egl.eglDestroyContext(eglDisplay, eglContext);
        egl.eglTerminate(eglDisplay);
        eglContext = EGL10.EGL_NO_CONTEXT;
        eglDisplay = EGL10.EGL_NO_DISPLAY;
        eglConfig = null;
    }

    @Override
    public void makeCurrent() {
        if (eglSurface == EGL10.EGL_NO_SURFACE) {
            throw new RuntimeException("No EGLSurface - can't make current");
        }
        // The one surface serves as both the draw and the read surface.
        if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw new RuntimeException("eglMakeCurrent failed: 0x" + Integer.toHexString(egl.eglGetError()));
        }
    }

    @Override
    public void detachCurrent() {
        egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
    }

    @Override
    public void swapBuffers() {
        egl.eglSwapBuffers(eglDisplay, eglSurface);
    }
}
