/*
 * Renders the ARCore camera image as a full-screen quad inside the image-processing filter chain.
 * configure must supply the session and view geometry before drawing. On the first drawSub with a
 * session, an external OES texture is created and handed to the session along with the display
 * rotation and size. Each onDrawFrame pulls the latest Frame via session.update before deferring
 * to BasicFilter.onDrawFrame. drawSub notifies the FrameListener, clears the viewport and draws
 * the camera background with UVs that ARCore transforms for the display geometry.
 */
package com.talvetra.moment.recorder2;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.cosmos.mdlog.MDLog;
import com.google.ar.core.Frame;
import com.google.ar.core.Session;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import project.android.imageprocessing.filter.BasicFilter;

public class ARCoreFilter extends BasicFilter {

    public interface FrameListener
    {
        void onFrame(Frame frame,Session session);
    }

    /**
     * -1 means the texture is not created yet; drawSub uses this to run initBuffers once.
     */
    private int textureId = -1;
    private int textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    private FloatBuffer transformedTexCoords;
    private Session session;
    private int viewWidth = 0;
    private int viewHeight = 0;
    private int displayRotation;
    private Frame frame;

    /**
     * Passes positions and texture coordinates straight through, with no matrix applied.
     */
    private final String vertexShaderSource = "precision mediump float;\n" +
            "attribute vec4 position;\n" +
            "attribute vec2 inputTextureCoordinate;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main() {\n" +
            "   gl_Position = position;\n" +
            "  textureCoordinate = inputTextureCoordinate;\n" +
            "}";

    /**
     * samplerExternalOES needs the GL_OES_EGL_image_external extension because the camera texture
     * is bound to GL_TEXTURE_EXTERNAL_OES.
     */
    private final String fragmentShaderSource = "#extension GL_OES_EGL_image_external : require\n" +
            "precision highp float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform samplerExternalOES inputImageTexture0;\n" +
            "void main() {\n" +
            "        gl_FragColor = texture2D(inputImageTexture0,textureCoordinate);\n" +
            "}";

    /**
     * The four corners are in triangle-strip order: bottom-left, top-left, bottom-right,
     * top-right.
     */
    public static final float[] VERTICES = new float[]{-1f, -1f, -1f, 1f, 1f, -1f, 1f, 1f};

    /**
     * Paired by index with VERTICES, so the bottom corners get v = 1 and the top corners v = 0.
     * These are the input UVs ARCore transforms, not the ones drawn directly.
     */
    public static final float[] TEXTURE_COORDS = new float[]{0f, 1f, 0f, 0f, 1f, 1f, 1f, 0f};


    FrameListener listener;
    public void configure(Session session,int viewWidth,int viewHeight,int displayRotation) {
        this.session = session;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.displayRotation = displayRotation;
    }

    private void initBuffers() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        this.textureId = textures[0];
        GLES20.glBindTexture(this.textureTarget, this.textureId);
        GLES20.glTexParameteri(this.textureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(this.textureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(this.textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        ByteBuffer bbVertices = ByteBuffer.allocateDirect(VERTICES.length * 4);
        bbVertices.order(ByteOrder.nativeOrder());
        vertexBuffer = bbVertices.asFloatBuffer();
        vertexBuffer.put(VERTICES);
        vertexBuffer.position(0);
        // 32 bytes is 8 floats times 4 bytes, the size of TEXTURE_COORDS.
        ByteBuffer bbTexCoords = ByteBuffer.allocateDirect(32);
        bbTexCoords.order(ByteOrder.nativeOrder());
        texCoordBuffer = bbTexCoords.asFloatBuffer();
        texCoordBuffer.put(TEXTURE_COORDS);
        texCoordBuffer.position(0);
        // Left empty here. It is filled only when drawCameraBackground sees the display geometry
        // change, and is then reused on later frames.
        ByteBuffer bbTransformedTexCoords = ByteBuffer.allocateDirect(32);
        bbTransformedTexCoords.order(ByteOrder.nativeOrder());
        transformedTexCoords = bbTransformedTexCoords.asFloatBuffer();
    }


    private void drawCameraBackground(Frame frame) {
        if (frame == null) return;
        // Transforming only on change is enough because transformedTexCoords keeps the last result
        // between frames.
        if (frame.hasDisplayGeometryChanged()) {
            frame.transformDisplayUvCoords(texCoordBuffer, transformedTexCoords);
        }

        // Draw the camera quad without depth testing or depth writes.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthMask(false);

        // A stride of 8 is two floats of 4 bytes per vertex.
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionHandle);

        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 8, transformedTexCoords);
        GLES20.glEnableVertexAttribArray(texCoordHandle);

        // Bind the camera frame texture in the correct texture unit.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, this.textureId);

        // Tell the shader we've bound the camera texture to texture unit 0.
        GLES20.glUniform1i(textureHandle, 0);

        // As a triangle strip, 4 vertices cover the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Restores depth state so later drawing in the same context tests and writes depth again.
        GLES20.glDepthMask(true);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
    }


    public void setFrameListener(FrameListener listener) {
        this.listener = listener;
    }

    public void drawSub(){

        // Runs once, because after initBuffers textureId is no longer -1. Display geometry is sent
        // only here, so values from a later configure call are never passed to setDisplayGeometry.
        if (this.textureId == -1 && this.session != null) {
            initBuffers();
            session.setCameraTextureName(this.textureId);
            session.setDisplayGeometry(displayRotation,viewWidth,viewHeight);
        }
        if(listener != null)
        {
            // frame may still be null before the first successful session.update.
            listener.onFrame(frame,session);
        }

        GLES20.glViewport(0, 0, viewWidth, viewHeight);

        GLES20.glUseProgram(this.programHandle);
        GLES20.glClearColor(this.getBackgroundRed(), this.getBackgroundGreen(), this.getBackgroundBlue(), this.getBackgroundAlpha());

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        drawCameraBackground(frame);
    }


    public void onDrawFrame() {
        this.markAsDirty();
        updateFrame();
        super.onDrawFrame();
    }

    private void updateFrame()
    {
        if(session == null)
        {
           return;
        }
        // On failure the exception is only logged and frame keeps its previous value, so the same
        // frame is drawn again.
        try {
            frame = session.update();
        }catch (Throwable throwable)
        {
            MDLog.i("ARCore", throwable.getMessage());
        }
    }

    protected String getVertexShader() {
        return this.vertexShaderSource;
    }

    protected String getFragmentShader() {
        return this.fragmentShaderSource;
    }
}
