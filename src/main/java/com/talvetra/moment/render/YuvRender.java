/*
 * Renders raw YUV frames. initInputFilter creates the input chosen by inputType, makes it the
 * root, and applies the stored mirroring, rotation and size. Each setter re-applies the whole
 * transform once the input exists and only stores the value before that. updateYuvBuffer hands
 * frame bytes to the input. setExtraFilter attaches one filter directly under the root.
 */
package com.talvetra.moment.render;

import com.core.glcore.config.Size;

import project.android.imageprocessing.filter.BasicFilter;
import project.android.imageprocessing.input.NV21PreviewInput;
import project.android.imageprocessing.input.NewNV21PreviewInput;
import project.android.imageprocessing.input.YUV420pPreviewInput;

/**
 * 用于YUV数据的渲染
 */
public class YuvRender extends ImageRender {

    NV21PreviewInput previewInput;
    private boolean isFront;
    private int rotation;
    private Size size;
    private BasicFilter extraFilter = null;
    /**
     * Read only when the input is created, so it must be set before startRendering. A value other
     * than 0 or 1 leaves previewInput null, so no root is set and the pipeline never starts.
     */
    private int inputType = 0;

    @Override
    public void setSize(Size size) {
        this.size = size;

        if (previewInput != null) {
            previewInput.setRenderSize(size.getWidth(), size.getHeight());
        }

        super.setSize(size);
    }

    private void applyTransform() {
        if (previewInput == null) {
            return;
        }

        // Front camera at rotation 90: rotation 270 and flip mode 2. Back camera at 90: rotation
        // 90 and flip mode 1.
        if (isFront) {
            previewInput.changeCurRotation(360 - rotation);
            previewInput.flipPosition(2);
        } else {
            previewInput.changeCurRotation(rotation);
            previewInput.flipPosition(1);
        }

        if (size != null) {
            previewInput.setRenderSize(size.getWidth(), size.getHeight());
        }
    }

    @Override
    protected void initInputFilter() {
        if (previewInput == null) {
            if (inputType == 0) {
                previewInput = new NewNV21PreviewInput();
            } else if (inputType ==1) {
                previewInput = new YUV420pPreviewInput();
            }
        }

        applyTransform();

        setOutputRenderer(previewInput);
    }

    public void setFrontCamera(boolean isFrontMirror) {
        isFront = isFrontMirror;
        applyTransform();
    }

    public void setRotation(int rot) {
        rotation = rot;
        applyTransform();
    }

    public void updateYuvBuffer(byte[] data, int type) {
        // Null data, and frames arriving before the input exists, are dropped. The type is passed
        // through unchanged.
        if (previewInput != null && data != null) {
            previewInput.updateYUVBuffer(data, type);
        }
    }

    public boolean isFrameUsed() {
        // Reports false until the input has been created.
        if (previewInput == null) {
            return false;
        }

        return previewInput.isFrameUsed();
    }

    /**
     * Ignored before startRendering. This filter is destroyed with the render, unlike those added
     * through addTargetFilter. A filter it replaces is detached and destroyed through the pipeline.
     */
    public void setExtraFilter(BasicFilter filter) {
        if (outputRenderer != null) {
            if (extraFilter != null && extraFilter != filter) {
                outputRenderer.removeTarget(extraFilter);
                recycleFilter(extraFilter);
            }
            extraFilter = filter;
            // Attached to the root YUV input itself, alongside any input filter set through
            // ImageRender.
            outputRenderer.addTarget(extraFilter);
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        if (extraFilter != null) {
            extraFilter.destroy();
            extraFilter = null;
        }
    }

    public void setInputType(int type) {
        inputType = type;
    }
}
