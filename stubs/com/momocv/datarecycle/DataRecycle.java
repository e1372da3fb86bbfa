// Stand-in for the outside data-recycle detector.
// Rules: LoadModel returns true for non-empty model bytes, false for null/empty. ProcessFrame
// returns false (info untouched) when no model is loaded or the frame has no Y bytes. Otherwise,
// with m the mean Y-plane luma (unsigned): type_ = 1 when m > 128, else 0; score_ = m / 255;
// datum_buf_ = the Y plane (rows step_ bytes apart, or width when step_ is 0) as a grey JPEG at
// the frame's width and height; it returns true.
package com.momocv.datarecycle;

import android.graphics.Bitmap;

import com.core.glcore.cv.MMFrameInfo;
import com.momocv.FrameLuma;

import java.io.ByteArrayOutputStream;

public class DataRecycle {

    private boolean loaded;

    public boolean LoadModel(byte[] model) {
        loaded = model != null && model.length > 0;
        return loaded;
    }

    public boolean ProcessFrame(MMFrameInfo frame, Object params, DataRecycleInfo info) {
        int length = frame == null ? 0 : FrameLuma.yLength(frame);
        if (!loaded || length == 0) {
            return false;
        }
        float mean = FrameLuma.meanLuma(frame, null);
        info.type_ = mean > 128 ? 1 : 0;
        info.score_ = mean / 255f;
        int width = frame.getWidth(), height = frame.getHeight();
        int stride = FrameLuma.stride(frame);
        byte[] data = frame.getDataPtr();
        int[] grey = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * stride + x;
                grey[y * width + x] = 0xFF000000 | 0x010101 * (i < length ? data[i] & 0xFF : 0);
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(grey, width, height, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        info.datum_buf_ = jpeg.toByteArray();
        return true;
    }

    public void Release() {
        loaded = false;
    }
}
