// Stand-in for the outside GL filter library class GLOnScreenEndpoint: the last node of a chain,
// drawing its input texture to the current EGL surface (framebuffer 0) at its render size.
package project.android.imageprocessing.ext;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import project.android.imageprocessing.filter.BasicFilter;

public class GLOnScreenEndpoint extends BasicFilter {

    private boolean dropFirstFrame;
    private boolean firstFrameSeen;

    /** When set, the first texture received is not drawn. */
    public void setNeedDropFirstFrame(boolean drop) {
        dropFirstFrame = drop;
    }

    @Override
    protected void drawFrame() {
        if (dropFirstFrame && !firstFrameSeen) {
            firstFrameSeen = true;
            return;
        }
        super.drawFrame();
    }

    /**
     * Reads the current surface at the render size into a bitmap; null before a size is known.
     * The type is not used by this stand-in: the result is always ARGB_8888, rows as GL reads them.
     */
    public Bitmap snapPicture(int type) {
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(pixels);
        return bitmap;
    }
}
