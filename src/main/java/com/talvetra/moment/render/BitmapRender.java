/*
 * Draws a Bitmap through the image pipeline. An ImageBitmapInput is the root renderer, a size set
 * at any time reaches it, and setBitmap hands new images to it.
 */
package com.talvetra.moment.render;

import android.graphics.Bitmap;

import com.core.glcore.config.Size;
import com.cosmos.mdlog.MDLog;

import project.android.imageprocessing.input.ImageBitmapInput;

/**
 * 以bitmap作为输入的渲染
 */
public class BitmapRender extends ImageRender {

    private Size renderSize;
    ImageBitmapInput bitmapInput;

    @Override
    public void setSize(Size size) {
        // Stored so that initInputFilter can apply it when setSize runs before the input exists.
        renderSize = size;
        if (bitmapInput != null) {
            bitmapInput.setRenderSize(renderSize.getWidth(), renderSize.getHeight());
        }

        super.setSize(size);
    }

    private void updateRenderSize() {
        if (bitmapInput == null) {
            return;
        }

        if (renderSize != null) {
            bitmapInput.setRenderSize(renderSize.getWidth(), renderSize.getHeight());
        }
    }

    @Override
    protected void initInputFilter() {
        if (bitmapInput == null) {
            bitmapInput = new ImageBitmapInput();
        }

        // Applies a size given before startRendering. If no size was set yet, nothing is applied
        // here.
        updateRenderSize();

        setOutputRenderer(bitmapInput);
    }

    public void setBitmap(Bitmap bitmap) {
        // Null bitmaps, and calls made before initInputFilter has created the input, are dropped
        // without notice.
        if (bitmapInput != null && bitmap != null) {
            MDLog.i("MMEdiaSDK","bitmap inputrender update bitmap");
            bitmapInput.setImage(bitmap);
        }
    }
}
