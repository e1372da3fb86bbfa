package com.talvetra.moment.recorder2;

import android.opengl.GLES20;

import project.android.imageprocessing.filter.BasicFilter;

/**
 * The last node of the record branch. It draws each input into its own texture like any filter;
 * drawToCodec draws the latest input again into the EGL surface that is current, the encoder's.
 */
public class OutputFilter extends BasicFilter {

    /**
     * Does nothing before the first input arrives.
     */
    public void drawToCodec() {
        if (texture_in == 0) {
            return;
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        drawSub();
    }

    /**
     * The texture this filter draws into; 0 before its first draw.
     */
    public int getTextureId() {
        return texture_out;
    }
}
