package com.talvetra.moment;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;

import com.core.glcore.config.MRCoreParameters;
import com.talvetra.moment.recorder.AgoraRecorder;
import com.talvetra.moment.render.PreviewRender;

/**
 * The camera client for live streaming: it renders through PreviewRender, which has no screen
 * endpoint, and hands each rendered frame's effect texture to the RenderTextureListener.
 */
public class AgoraClient extends CameraRecorder {

    private AgoraRecorder.RenderTextureListener renderTextureListener;
    private boolean surfaceChanged = false;

    public AgoraClient(MRCoreParameters params) {
        super(params);
    }

    @Override
    public void init(MRCoreParameters coreParameters) {
        super.init(coreParameters);
        this.render = new PreviewRender(coreParameters);
    }

    public void setRenderTextureListener(AgoraRecorder.RenderTextureListener listener) {
        this.renderTextureListener = listener;
    }

    /**
     * Camera frames are dropped until resume.
     */
    public void pause() {
        ignoreFrames = true;
    }

    public void resume() {
        ignoreFrames = false;
    }

    public boolean getPauseStatus() {
        return ignoreFrames;
    }

    /**
     * Draws into this texture from the next render pass on.
     */
    public void setSurface(SurfaceTexture surface) {
        synchronized (configLock) {
            previewSurface = surface;
            surfaceChanged = true;
        }
    }

    /**
     * Nothing is drawn, and no texture handed on, until a surface is set again.
     */
    public void clearSurface() {
        setSurface(null);
    }

    /**
     * An EGLContext to share textures with; it applies to contexts created afterwards.
     */
    public void setTextureObj(Object textureObj) {
        if (textureObj instanceof EGLContext) {
            sharedEglContext = (EGLContext) textureObj;
        }
    }

    /**
     * Runs on the render thread under configLock. A changed surface drops the screen context, which
     * is then made again on the new surface.
     */
    @Override
    protected void ensureScreenEgl() {
        if (surfaceChanged && screenEgl != null) {
            screenEgl.releaseEgl();
            screenEgl = null;
        }
        surfaceChanged = false;
        super.ensureScreenEgl();
    }

    /**
     * Called for every frame renderFrame draws; a frame drawn on a screen context hands its effect
     * texture, in the current EGL context, to the listener. yuv is 0: the texture is RGBA.
     */
    @Override
    protected void updatePreviewInfo(long renderTime, long encodeTime) {
        super.updatePreviewInfo(renderTime, encodeTime);
        if (renderTextureListener != null && screenEgl != null) {
            renderTextureListener.onRenderTexture(params.videoWidth, EGL14.eglGetCurrentContext(), 0,
                    ((PreviewRender) render).getEffectId());
        }
    }
}
