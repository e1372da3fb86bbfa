/*
 * Camera render with no on-screen output. The tail feeds effectFilter, which feeds recordFilter,
 * which feeds encodeFilter. getEffectId exposes effectFilter's texture for use elsewhere.
 * updateSize sizes recordFilter at the rotated preview size instead of the encode size. It gives
 * no size to effectFilter or encodeFilter, and the input is set up as in CameraRender. No screen
 * endpoint is built, so snapshot returns null.
 */
package com.talvetra.moment.render;

import com.core.glcore.config.MRCoreParameters;
import com.core.glcore.config.Size;

import project.android.imageprocessing.filter.colour.NormalFilter;
import project.android.imageprocessing.input.NV21PreviewInput;

public class PreviewRender extends CameraRender {
    com.talvetra.moment.recorder2.OutputFilter effectFilter;

    public PreviewRender(MRCoreParameters param) {
        super(param);
    }

    @Override
    protected void initInternalFilter() {
        previewInput = new NV21PreviewInput();
        encodeFilter = new com.talvetra.moment.recorder2.OutputFilter();
        effectFilter = new com.talvetra.moment.recorder2.OutputFilter();
        recordFilter = new com.talvetra.moment.recorder2.RecordFilter();
        mTailRender = new NormalFilter();


        mRootRender = previewInput;
        // The chain order is tail, effectFilter, recordFilter, encodeFilter.
        mTailRender.addTarget(effectFilter);

        recordFilter.addTarget(encodeFilter);
        effectFilter.addTarget(recordFilter);

    }

    /**
     * Returns 0 when there is no effect filter, which GL treats as no texture.
     */
    public int getEffectId() {
        int id = 0;
        if (effectFilter != null) {
            id = effectFilter.getTextureId();
        }
        return id;
    }

    @Override
    void updateSize(Size rotatedSize, boolean isFlip, int rotation) {
        int curPreviewWidth = rotatedSize.getWidth();
        int curPreviewHeight = rotatedSize.getHeight();

        // Unlike CameraRender, the record stage follows the rotated preview size, while the input
        // keeps the preview video dimensions.
        if (recordFilter != null) {
            recordFilter.setRenderSize(curPreviewWidth, curPreviewHeight);
        }
        if (previewInput != null) {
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
}
