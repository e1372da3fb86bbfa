// Stand-in for the outside bareness detector.
// Rules: LoadModel returns true for non-empty model bytes, false for null/empty. ProcessFrame
// returns false (ret_state_ 0) when no model is loaded. Otherwise ret_state_ is 1 when more than
// half of the Y-plane bytes have skin-like luma (100 <= luma < 200, unsigned), else 0, and it
// returns true.
package com.momocv.barenessdetect;

import com.core.glcore.cv.MMFrameInfo;
import com.momocv.FrameLuma;

public class BarenessDetect {

    private boolean loaded;

    public boolean LoadModel(byte[] model) {
        loaded = model != null && model.length > 0;
        return loaded;
    }

    public boolean ProcessFrame(MMFrameInfo frame, Object params, BarenessDetectInfo info) {
        info.ret_state_ = 0;
        if (!loaded || frame == null) {
            return false;
        }
        info.ret_state_ = FrameLuma.shareInRange(frame, 100, 200) > 0.5f ? 1 : 0;
        return true;
    }

    public void Release() {
        loaded = false;
    }
}
