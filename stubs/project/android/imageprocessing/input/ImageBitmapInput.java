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
            texture_in = bindTexture(texture_in);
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
