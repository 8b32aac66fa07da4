package com.netease.nrtc.sdk.common;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;

import com.netease.nrtc.video.gl.EglBase;

/**
 * An EGL14 context of the engine's own that the video engine shares textures with until the app
 * hands in its context. EGL14 is there on every supported API level (21 on).
 */
public class EglContextWrapper {
    private final EGLDisplay display;
    private final EGLContext eglContext;

    private EglContextWrapper(EGLDisplay display, EGLContext eglContext) {
        this.display = display;
        this.eglContext = eglContext;
    }

    public static EglContextWrapper createEglContext() {
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // eglInitialize writes the EGL major version into version[0] and the minor version into
        // version[1].
        EGL14.eglInitialize(display, version, 0, version, 1);
        EGLConfig[] configs = new EGLConfig[1];
        // Only one config is asked for and the count is not read. If none matches, configs[0]
        // stays null.
        EGL14.eglChooseConfig(display, EglBase.CONFIG_PIXEL_BUFFER, 0, configs, 0, 1, new int[1], 0);
        // This asks for an OpenGL ES 2 context. EGL_NO_CONTEXT means it shares with no other
        // context.
        int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        return new EglContextWrapper(display,
                EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttributes, 0));
    }

    /**
     * True whenever a non-null context object came back from createEglContext.
     */
    public boolean isEGL14Supported() {
        return eglContext != null;
    }

    /**
     * The android.opengl.EGLContext.
     */
    public Object getEglContext() {
        return eglContext;
    }

    /**
     * Only the context is destroyed here.
     */
    public void release() {
        EGL14.eglDestroyContext(display, eglContext);
    }
}
