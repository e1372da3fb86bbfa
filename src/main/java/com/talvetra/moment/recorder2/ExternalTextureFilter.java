package com.talvetra.moment.recorder2;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import project.android.imageprocessing.filter.BasicFilter;

/**
 * The pipeline root for a SurfaceTexture: draws the external OES texture given by setTextureId,
 * with the texture coordinates transformed by the SurfaceTexture's matrix and turned by the
 * rotation. Each setTextureId marks a new frame.
 */
public class ExternalTextureFilter extends BasicFilter {

    private float[] transformMatrix = new float[16];

    public ExternalTextureFilter() {
        Matrix.setIdentityM(transformMatrix, 0);
    }

    /**
     * Rotation in degrees, a multiple of 90; 360 is the same as 0.
     */
    public void setRotation(int rotation) {
        curRotation = (rotation / 90) % 4;
    }

    public void setTextureId(int textureId) {
        texture_in = textureId;
        markAsDirty();
    }

    /**
     * The 16-value matrix from SurfaceTexture.getTransformMatrix.
     */
    public void setTransformMatrix(float[] matrix) {
        transformMatrix = matrix;
    }

    @Override
    protected void passShaderValues() {
        super.passShaderValues();
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture_in);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(programHandle, "textureTransform"), 1, false,
                transformMatrix, 0);
    }

    @Override
    protected String getVertexShader() {
        return "attribute vec4 position;\n" +
                "attribute vec2 inputTextureCoordinate;\n" +
                "uniform mat4 textureTransform;\n" +
                "varying vec2 textureCoordinate;\n" +
                "void main() {\n" +
                "  gl_Position = position;\n" +
                "  textureCoordinate = (textureTransform * vec4(inputTextureCoordinate, 0.0, 1.0)).xy;\n" +
                "}";
    }

    @Override
    protected String getFragmentShader() {
        return "#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform samplerExternalOES inputImageTexture0;\n" +
                "void main() {\n" +
                "  gl_FragColor = texture2D(inputImageTexture0, textureCoordinate);\n" +
                "}";
    }
}
