// Stand-in for the outside library's EGL10Wrapper, the older-API twin of EGL14Wrapper with the
// same calls (dummy, screen and MediaCodec EGL, makeCurrent, swapBuffer, releaseEgl). Here it does
// the same work through EGL14, so mEGLContext is an android.opengl.EGLContext.
package com.core.glcore.gl;

public class EGL10Wrapper extends EGL14Wrapper {
}
