/*
 * Draws an external texture produced by a SurfaceTexture. initInputFilter creates an
 * ExternalTextureFilter as the root and applies any stored rotation and size. The setters store
 * their values so they take effect whether called before or after startRendering. Each draw hands
 * the filter the texture id and the SurfaceTexture's current transform matrix before the pipeline
 * runs.
 */
package com.talvetra.moment.render;

import android.graphics.SurfaceTexture;

import com.core.glcore.config.Size;

/**
 * 用于纹理的渲染
 */
public class TextureRender extends ImageRender {
    com.talvetra.moment.recorder2.ExternalTextureFilter textureFilter;
    private float[] transformMatrix;
    int rotation;
    int textureId;
    /**
     * This is separate from ImageRender's private field of the same name, so ImageRender.destroy
     * does not release it.
     */
    SurfaceTexture surfaceTexture;
    Size size;


    @Override
    protected void initInputFilter() {
        if (textureFilter == null) {
            textureFilter = new com.talvetra.moment.recorder2.ExternalTextureFilter();
        }
        // A stored rotation of 0 is skipped here, while a stored 90 becomes 270. setRotation(0)
        // after creation passes 360 instead.
        if (rotation != 0) {
            textureFilter.setRotation((360 - rotation));
        }
        if (textureFilter != null && size != null) {
            textureFilter.setRenderSize(size.getWidth(), size.getHeight());
        }
        setOutputRenderer(textureFilter);
    }


    @Override
    public void setSize(Size size) {
        super.setSize(size);
        this.size = size;
        if (textureFilter != null) {
            textureFilter.setRenderSize(size.getWidth(), size.getHeight());
        }

    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
        if (textureFilter != null) {
            textureFilter.setRotation((360 - rotation));
        }
    }

    @Override
    protected void drawPipeline() {
        if (textureFilter != null) {
            textureFilter.setTextureId(textureId);
            //更新纹理的变换矩阵
            if (transformMatrix == null) {
                // Allocated once for the 4x4 matrix and reused on every frame.
                transformMatrix = new float[16];
            }
            // surfaceTexture is read without a null check, so setSurfaceTexture must run before
            // the first draw; the matrix is re-read each frame.
            surfaceTexture.getTransformMatrix(transformMatrix);
            textureFilter.setTransformMatrix(transformMatrix);
        }
        super.drawPipeline();
    }

    @Override
    public void destroy() {
        // ImageRender.destroy does not destroy the root renderer, so the texture filter is
        // destroyed here.
        super.destroy();

        if (null != textureFilter) {
            textureFilter.destroy();
            textureFilter = null;
        }
        transformMatrix = null;

    }

    /**
     * textureId is handed to the filter on every draw.
     */
    public void setSurfaceTexture(SurfaceTexture surfaceTexture, int textureId) {
        this.surfaceTexture = surfaceTexture;
        this.textureId = textureId;

    }
}
