// Stand-in for the outside GL filter library class NV21PreviewInput: the root of a camera chain.
// It takes NV21 frames (Y plane, then interleaved V/U at half size) of its render size, uploads
// the Y plane and the chroma plane as two textures on the next draw and converts them to RGB.
package project.android.imageprocessing.input;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

public class NV21PreviewInput extends GLTextureOutputRenderer {

    private ByteBuffer yBuffer;
    private ByteBuffer uvBuffer;
    private int uvTexture;
    /** 0: chroma pairs are V,U (NV21); otherwise U,V. */
    private int chromaType;
    private volatile boolean frameUsed;

    /** Takes a frame given as its two planes; it is uploaded on the next draw. */
    public void updateYUVBuffer(ByteBuffer y, ByteBuffer uv) {
        yBuffer = y;
        uvBuffer = uv;
        frameUsed = false;
    }

    /** Takes a whole frame; type 0 is NV21 (V before U), any other value U before V. */
    public void updateYUVBuffer(byte[] data, int type) {
        int ySize = getWidth() * getHeight();
        chromaType = type;
        updateYUVBuffer(ByteBuffer.wrap(data, 0, ySize).slice(), chromaPlane(data, ySize));
    }

    /** The interleaved chroma plane that follows the Y plane. */
    protected ByteBuffer chromaPlane(byte[] data, int ySize) {
        return ByteBuffer.wrap(data, ySize, ySize / 2).slice();
    }

    /** True once the latest frame has been drawn. */
    public boolean isFrameUsed() {
        return frameUsed;
    }

    /** Rotation in degrees, a multiple of 90. */
    public void changeCurRotation(int degrees) {
        curRotation = (degrees / 90) % 4;
    }

    /** 1 keeps the image as it is; 2 mirrors it horizontally (front camera). */
    public void flipPosition(int position) {
        textureVertices = rotations(position == 2);
    }

    @Override
    protected void drawFrame() {
        if (yBuffer != null && !frameUsed) {
            texture_in = upload(texture_in, GLES20.GL_LUMINANCE, getWidth(), getHeight(), yBuffer);
            uvTexture = upload(uvTexture, GLES20.GL_LUMINANCE_ALPHA, getWidth() / 2, getHeight() / 2, uvBuffer);
            frameUsed = true;
        }
        super.drawFrame();
    }

    private static int upload(int texture, int format, int width, int height, ByteBuffer data) {
        texture = bindTexture(texture);
        data.position(0);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, width, height, 0, format, GLES20.GL_UNSIGNED_BYTE, data);
        return texture;
    }

    @Override
    protected void passShaderValues() {
        super.passShaderValues();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, uvTexture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(programHandle, "uvTexture"), 1);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(programHandle, "chromaType"), chromaType);
    }

    @Override
    protected String getFragmentShader() {
        return "precision mediump float;\n"
                + "varying vec2 textureCoordinate;\n"
                + "uniform sampler2D inputImageTexture0;\n"
                + "uniform sampler2D uvTexture;\n"
                + "uniform int chromaType;\n"
                + "void main() {\n"
                + "  float y = texture2D(inputImageTexture0, textureCoordinate).r;\n"
                + "  vec4 c = texture2D(uvTexture, textureCoordinate);\n"
                + "  float u = (chromaType == 0 ? c.a : c.r) - 0.5;\n"
                + "  float v = (chromaType == 0 ? c.r : c.a) - 0.5;\n"
                + "  gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0);\n"
                + "}";
    }

    @Override
    public void destroy() {
        super.destroy();
        if (texture_in != 0) {
            GLES20.glDeleteTextures(2, new int[]{texture_in, uvTexture}, 0);
            texture_in = 0;
            uvTexture = 0;
        }
        frameUsed = false;
    }
}
