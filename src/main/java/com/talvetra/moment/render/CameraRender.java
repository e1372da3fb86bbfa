/*
 * Renders camera NV21 data to the screen and to an encoder. initInternalFilter builds the graph:
 * the YUV input is the root, and the NormalFilter tail fans out to the screen endpoint and to
 * recordFilter, which feeds encodeFilter. A display draw first uploads the latest Y and UV
 * buffers, then runs the pipeline. A codec draw asks encodeFilter to draw to the encoder.
 * updateSize sizes each stage: the screen endpoint gets the rotated size, the record and encode
 * stages get the encode dimensions, and the input gets the preview dimensions along with its
 * rotation and mirroring.
 */
package com.talvetra.moment.render;

import android.graphics.Bitmap;

import com.core.glcore.config.MRCoreParameters;
import com.core.glcore.config.Size;

import java.nio.ByteBuffer;

import project.android.imageprocessing.ext.GLOnScreenEndpoint;
import project.android.imageprocessing.filter.colour.NormalFilter;
import project.android.imageprocessing.input.NV21PreviewInput;
import project.android.imageprocessing.input.NewNV21PreviewInput;

/**
 * YUV相机数据的渲染
 */
public class CameraRender extends BasicRender {

    NV21PreviewInput previewInput;
    com.talvetra.moment.recorder2.OutputFilter encodeFilter;
    com.talvetra.moment.recorder2.RecordFilter recordFilter;
    GLOnScreenEndpoint screenEndpoint;
    public ByteBuffer yBuffer;
    public ByteBuffer uvBuffer;

    public CameraRender(MRCoreParameters param) {
        super(param);
    }

    @Override
    protected void initInternalFilter() {
        previewInput = new NewNV21PreviewInput();
        encodeFilter = new com.talvetra.moment.recorder2.OutputFilter();
        recordFilter = new com.talvetra.moment.recorder2.RecordFilter();
        mTailRender = new NormalFilter();
        screenEndpoint = new GLOnScreenEndpoint();
        screenEndpoint.setNeedDropFirstFrame(true);

        mRootRender = previewInput;
        // The tail has two targets: recordFilter for encoding and screenEndpoint for display.
        mTailRender.addTarget(recordFilter);
        mTailRender.addTarget(screenEndpoint);

        recordFilter.addTarget(encodeFilter);

    }

    /**
     * Only the references are kept. Their contents are uploaded on every display draw, so the
     * caller must refill these buffers in place or call this again.
     */
    public void setYuvBuffers(ByteBuffer yBuffer, ByteBuffer uvBuffer) {
        this.yBuffer = yBuffer;
        this.uvBuffer = uvBuffer;
    }

    @Override
    protected void drawDataToDispalay() {
        // Nothing is uploaded or drawn until the pipeline exists. The upload comes before
        // onDrawFrame so that the frame uses the newest YUV data.
        if (null != pipeline) {
            if (null != previewInput) {
                previewInput.updateYUVBuffer(yBuffer, uvBuffer);
            }
            pipeline.onDrawFrame();
        }

        super.drawDataToDispalay();

    }

    @Override
    protected void drawDataToCodec() {
        if (null != encodeFilter) {
            encodeFilter.drawToCodec();
        }
    }

    @Override
    public void release() {
        // Each resource is nulled after it is released, so a second call skips it.
        super.release();
        if (null != encodeFilter) {
            encodeFilter.destroy();
            encodeFilter = null;
        }

        if (null != uvBuffer) {
            uvBuffer.clear();
            uvBuffer = null;
        }

        if (null != yBuffer) {
            yBuffer.clear();
            yBuffer = null;
        }
        if (null != previewInput) {
            previewInput.destroy();
            previewInput = null;
        }
    }

    @Override
    void updateSize(Size rotatedSize, boolean isFlip, int rotation) {
        int curWidth = rotatedSize.getWidth();
        int curHeight = rotatedSize.getHeight();
        if (screenEndpoint != null) {
            screenEndpoint.setRenderSize(curWidth, curHeight);
        }

        if (encodeFilter != null) {
            // The record and encode stages use the configured encode dimensions, not rotatedSize.
            encodeFilter.setRenderSize(mrCoreParameters.encodeWidth, mrCoreParameters.encodeHeight);
        }

        if (recordFilter != null) {
            recordFilter.setRenderSize(mrCoreParameters.encodeWidth, mrCoreParameters.encodeHeight);
        }

        if (previewInput != null) {
            // Front camera at rotation 90: rotation 270 and flip mode 2. Back camera at 90:
            // rotation 90 and flip mode 1. For rotation 0 the front path passes 360.
            if (isFlip) {
                previewInput.changeCurRotation(360 - rotation);
                previewInput.flipPosition(2);
            } else {
                previewInput.changeCurRotation(rotation);
                previewInput.flipPosition(1);
            }
            previewInput.setRenderSize(mrCoreParameters.previewVideoWidth, mrCoreParameters.previewVideoHeight);
        }
    }

    /**
     * Returns null when initInternalFilter built no screen endpoint, as in PreviewRender.
     */
    public Bitmap snapshot(int type) {
        if (screenEndpoint != null) {
            return screenEndpoint.snapPicture(type);
        } else {
            return null;
        }

    }


}
