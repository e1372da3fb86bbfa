// Stand-in for the outside data-recycle detector.
// Rules: LoadModel returns true for non-empty model bytes, false for null/empty. ProcessFrame
// returns false (info untouched) when no model is loaded or the frame has no Y bytes. Otherwise,
// with m the mean Y-plane luma (unsigned): type_ = 1 when m > 128, else 0; score_ = m / 255;
// datum_buf_ = a copy of the Y plane (width*height bytes); it returns true.
package com.momocv.datarecycle;

import com.core.glcore.cv.MMFrameInfo;
import com.momocv.FrameLuma;

import java.util.Arrays;

public class DataRecycle {

    private boolean loaded;

    public boolean LoadModel(byte[] model) {
        loaded = model != null && model.length > 0;
        return loaded;
    }

    public boolean ProcessFrame(MMFrameInfo frame, Object params, DataRecycleInfo info) {
        if (!loaded || frame == null || FrameLuma.yLength(frame) == 0) {
            return false;
        }
        float mean = FrameLuma.meanLuma(frame, null);
        info.type_ = mean > 128 ? 1 : 0;
        info.score_ = mean / 255f;
        info.datum_buf_ = Arrays.copyOf(frame.getDataPtr(), FrameLuma.yLength(frame));
        return true;
    }

    public void Release() {
        loaded = false;
    }
}
