// Stand-in for the outside library's EGL14Wrapper: one EGL context plus one surface, made through
// android.opengl.EGL14 (GLES 2). A dummy screen EGL draws into a 1x1 pbuffer, a screen EGL into a
// window surface, a MediaCodec EGL into the encoder's input surface with a recordable config.
package com.core.glcore.gl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;

public class EGL14Wrapper {
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    public EGLContext mEGLContext = EGL14.EGL_NO_CONTEXT;
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    private EGLConfig eglConfig;

    public void createDummyScreenEgl() {
        createDummyScreenEgl(EGL14.EGL_NO_CONTEXT);
    }

    public void createDummyScreenEgl(EGLContext sharedContext) {
        createContext(sharedContext, false);
        int[] attribs = {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE};
        eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, eglConfig, attribs, 0);
    }

    /** surface is a Surface, SurfaceTexture or SurfaceHolder. */
    public void createScreenEgl(EGLContext sharedContext, Object surface) {
        createContext(sharedContext, false);
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, surface, new int[]{EGL14.EGL_NONE}, 0);
    }

    public void createMediaCodecEgl(EGLContext sharedContext, Surface surface) {
        createContext(sharedContext, true);
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, surface, new int[]{EGL14.EGL_NONE}, 0);
    }

    private void createContext(EGLContext sharedContext, boolean recordable) {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(eglDisplay, version, 0, version, 1);
        int[] configAttribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                recordable ? EGL_RECORDABLE_ANDROID : EGL14.EGL_NONE, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        EGL14.eglChooseConfig(eglDisplay, configAttribs, 0, configs, 0, 1, numConfigs, 0);
        eglConfig = configs[0];
        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        mEGLContext = EGL14.eglCreateContext(eglDisplay, eglConfig, sharedContext, contextAttribs, 0);
    }

    public boolean makeCurrent() {
        return EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, mEGLContext);
    }

    public boolean swapBuffer() {
        return EGL14.eglSwapBuffers(eglDisplay, eglSurface);
    }

    /** Unbinds the context from this thread, then destroys the surface and the context. */
    public void releaseEgl() {
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
            return;
        }
        EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
        }
        if (mEGLContext != EGL14.EGL_NO_CONTEXT) {
            EGL14.eglDestroyContext(eglDisplay, mEGLContext);
        }
        eglSurface = EGL14.EGL_NO_SURFACE;
        mEGLContext = EGL14.EGL_NO_CONTEXT;
        eglDisplay = EGL14.EGL_NO_DISPLAY;
    }
}
