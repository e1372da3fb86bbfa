// Stand-in for the outside GL filter library class ImageBitmapInput: the root of a bitmap chain.
// It uploads the bitmap given to setImage as a texture on the next draw and draws it at its
// render size (the bitmap's size when no render size was set).
package project.android.imageprocessing.input;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

public class ImageBitmapInput extends GLTextureOutputRenderer {

    private Bitmap image;
    private boolean imageChanged;

    public synchronized void setImage(Bitmap bitmap) {
        image = bitmap;
        imageChanged = true;
        setWidth(bitmap.getWidth());
        setHeight(bitmap.getHeight());
    }

    @Override
    protected synchronized void drawFrame() {
        if (imageChanged) {
            if (texture_in == 0) {
                int[] ids = new int[1];
                GLES20.glGenTextures(1, ids, 0);
                texture_in = ids[0];
            }
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture_in);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, image, 0);
            imageChanged = false;
        }
        super.drawFrame();
    }

    @Override
    public void destroy() {
        super.destroy();
        if (texture_in != 0) {
            GLES20.glDeleteTextures(1, new int[]{texture_in}, 0);
            texture_in = 0;
        }
        imageChanged = image != null;
    }
}
