package com.netease.nrtc.sdk.common;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.os.Build;

import com.netease.nrtc.video.gl.EglBase;

import javax.microedition.khronos.egl.EGL10;

/**
 * An EGL context of the engine's own that the video engine shares textures with until the app
 * hands in its context. It is an EGL14 context from API level 17 on, else an EGL10 one.
 */
public class EglContextWrapper {
    private final Object display;
    private final Object eglContext;

    private EglContextWrapper(Object display, Object eglContext) {
        this.display = display;
        this.eglContext = eglContext;
    }

    public static EglContextWrapper createEglContext() {
        int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        int[] numConfigs = new int[1];
        if (isEGL14Available()) {
            EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            EGL14.eglInitialize(display, version, 0, version, 1);
            EGLConfig[] configs = new EGLConfig[1];
            EGL14.eglChooseConfig(display, EglBase.CONFIG_PIXEL_BUFFER, 0, configs, 0, 1, numConfigs, 0);
            return new EglContextWrapper(display,
                    EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttributes, 0));
        }
        EGL10 egl = (EGL10) javax.microedition.khronos.egl.EGLContext.getEGL();
        javax.microedition.khronos.egl.EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        egl.eglInitialize(display, new int[2]);
        javax.microedition.khronos.egl.EGLConfig[] configs = new javax.microedition.khronos.egl.EGLConfig[1];
        egl.eglChooseConfig(display, EglBase.CONFIG_PIXEL_BUFFER, configs, 1, numConfigs);
        return new EglContextWrapper(display,
                egl.eglCreateContext(display, configs[0], EGL10.EGL_NO_CONTEXT, contextAttributes));
    }

    private static boolean isEGL14Available() {
        return Build.VERSION.SDK_INT >= 17;
    }

    public boolean isEGL14Supported() {
        return eglContext instanceof EGLContext;
    }

    /**
     * An android.opengl.EGLContext when isEGL14Supported, else a javax EGL10 context.
     */
    public Object getEglContext() {
        return eglContext;
    }

    public void release() {
        if (isEGL14Supported()) {
            EGL14.eglDestroyContext((EGLDisplay) display, (EGLContext) eglContext);
        } else {
            ((EGL10) javax.microedition.khronos.egl.EGLContext.getEGL()).eglDestroyContext(
                    (javax.microedition.khronos.egl.EGLDisplay) display, (javax.microedition.khronos.egl.EGLContext) eglContext);
        }
    }
}
