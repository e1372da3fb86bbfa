// Stand-in for the outside GL filter library class GLTextureOutputRenderer: a node that draws
// into its own framebuffer texture (texture_out) and hands that texture to each of its targets;
// a node with no targets ends the chain and draws into the current EGL surface.
// It keeps the graph (targets), the output size and the rotation; GL calls go through GLES20.
package project.android.imageprocessing.input;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

public abstract class GLTextureOutputRenderer {

    /** Full-screen quad, triangle-strip order: bottom-left, bottom-right, top-left, top-right. */
    private static final float[] QUAD = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /** Texture coordinates of QUAD for rotations 0, 90, 180 and 270 degrees. */
    private static final float[][] ROTATIONS = {
            {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f},
            {1f, 0f, 1f, 1f, 0f, 0f, 0f, 1f},
            {1f, 1f, 0f, 1f, 1f, 0f, 0f, 0f},
            {0f, 1f, 0f, 0f, 1f, 1f, 1f, 0f}};

    protected int programHandle;
    protected int positionHandle;
    protected int texCoordHandle;
    protected int textureHandle;
    /** The texture this node draws from. */
    protected int texture_in;
    /** The texture this node draws into; handed to the targets. */
    protected int texture_out;
    private int frameBuffer;
    /** Rotation index: 0, 1, 2, 3 for 0, 90, 180, 270 degrees. */
    protected int curRotation;
    protected FloatBuffer renderVertices = toBuffer(QUAD);
    protected FloatBuffer[] textureVertices = rotations(false);

    private final List<GLTextureInputRenderer> targets = new ArrayList<>();
    private int width;
    private int height;
    /** Set by setRenderSize; the size then no longer follows the source. */
    private boolean fixedSize;
    private boolean sizeChanged;

    private static FloatBuffer toBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /** The four rotations of the texture coordinates, mirrored horizontally when asked. */
    protected static FloatBuffer[] rotations(boolean mirror) {
        FloatBuffer[] result = new FloatBuffer[4];
        for (int r = 0; r < 4; r++) {
            float[] coords = ROTATIONS[r].clone();
            for (int i = 0; mirror && i < coords.length; i += 2) {
                coords[i] = 1f - coords[i];
            }
            result[r] = toBuffer(coords);
        }
        return result;
    }

    public synchronized void addTarget(GLTextureInputRenderer target) {
        if (!targets.contains(target)) {
            targets.add(target);
        }
    }

    public synchronized void removeTarget(GLTextureInputRenderer target) {
        targets.remove(target);
    }

    public synchronized void clearTarget() {
        targets.clear();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Fixes the output size; the framebuffer is resized on the next draw. */
    public void setRenderSize(int width, int height) {
        fixedSize = false;
        setWidth(width);
        setHeight(height);
        fixedSize = true;
    }

    /** Ignored once setRenderSize fixed the size. */
    protected void setWidth(int width) {
        if (!fixedSize && this.width != width) {
            this.width = width;
            sizeChanged = true;
        }
    }

    protected void setHeight(int height) {
        if (!fixedSize && this.height != height) {
            this.height = height;
            sizeChanged = true;
        }
    }

    /**
     * Called by a target once it has drawn from texture_out. This stand-in draws each node
     * synchronously before its targets, so there is no buffer to hold and nothing to release.
     */
    public void unlockRenderBuffer() {
    }

    /** Draws this node, then hands texture_out to every target. */
    public void onDrawFrame() {
        if (programHandle == 0) {
            initShaders();
        }
        if (sizeChanged) {
            sizeChanged = false;
            handleSizeChange();
        }
        drawFrame();
        List<GLTextureInputRenderer> current;
        synchronized (this) {
            current = new ArrayList<>(targets);
        }
        for (GLTextureInputRenderer target : current) {
            target.newTextureReady(texture_out, this, true);
        }
    }

    private void initShaders() {
        programHandle = GLES20.glCreateProgram();
        GLES20.glAttachShader(programHandle, compile(GLES20.GL_VERTEX_SHADER, getVertexShader()));
        GLES20.glAttachShader(programHandle, compile(GLES20.GL_FRAGMENT_SHADER, getFragmentShader()));
        GLES20.glLinkProgram(programHandle);
        positionHandle = GLES20.glGetAttribLocation(programHandle, "position");
        texCoordHandle = GLES20.glGetAttribLocation(programHandle, "inputTextureCoordinate");
        textureHandle = GLES20.glGetUniformLocation(programHandle, "inputImageTexture0");
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    protected String getVertexShader() {
        return "attribute vec4 position;\n"
                + "attribute vec2 inputTextureCoordinate;\n"
                + "varying vec2 textureCoordinate;\n"
                + "void main() {\n"
                + "  gl_Position = position;\n"
                + "  textureCoordinate = inputTextureCoordinate;\n"
                + "}";
    }

    protected String getFragmentShader() {
        return "precision mediump float;\n"
                + "varying vec2 textureCoordinate;\n"
                + "uniform sampler2D inputImageTexture0;\n"
                + "void main() {\n"
                + "  gl_FragColor = texture2D(inputImageTexture0, textureCoordinate);\n"
                + "}";
    }

    /** Binds texture, first creating it when it is 0, with linear minification; returns its id. */
    protected static int bindTexture(int texture) {
        if (texture == 0) {
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            texture = ids[0];
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        return texture;
    }

    /** (Re)creates texture_out and its framebuffer at the current size. */
    protected void handleSizeChange() {
        int[] ids = new int[1];
        texture_out = bindTexture(texture_out);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        if (frameBuffer == 0) {
            GLES20.glGenFramebuffers(1, ids, 0);
            frameBuffer = ids[0];
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture_out, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /** Draws into this node's framebuffer, or into the current surface when it is the chain's end. */
    protected void drawFrame() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, targets.isEmpty() ? 0 : frameBuffer);
        drawSub();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /** Draws texture_in over the whole viewport with the current program. */
    protected void drawSub() {
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(programHandle);
        GLES20.glClearColor(getBackgroundRed(), getBackgroundGreen(), getBackgroundBlue(), getBackgroundAlpha());
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        passShaderValues();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        disableDrawArray();
    }

    protected void passShaderValues() {
        renderVertices.position(0);
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 8, renderVertices);
        GLES20.glEnableVertexAttribArray(positionHandle);
        textureVertices[curRotation].position(0);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 8, textureVertices[curRotation]);
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture_in);
        GLES20.glUniform1i(textureHandle, 0);
    }

    protected void disableDrawArray() {
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
    }

    /** The clear colour is opaque black. */
    protected float getBackgroundRed() {
        return 0f;
    }

    protected float getBackgroundGreen() {
        return 0f;
    }

    protected float getBackgroundBlue() {
        return 0f;
    }

    protected float getBackgroundAlpha() {
        return 1f;
    }

    /** Frees this node's program, output texture and framebuffer; the targets are kept. */
    public void destroy() {
        if (programHandle != 0) {
            GLES20.glDeleteProgram(programHandle);
            programHandle = 0;
        }
        if (texture_out != 0) {
            GLES20.glDeleteTextures(1, new int[]{texture_out}, 0);
            texture_out = 0;
        }
        if (frameBuffer != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{frameBuffer}, 0);
            frameBuffer = 0;
        }
        sizeChanged = width > 0 && height > 0;
    }
}
