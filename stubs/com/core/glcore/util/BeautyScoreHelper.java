// Stand-in for the outside vision library's beauty-score helper.
// Rule: the face is the bounding box of the Y-plane bytes with luma >= 200 (see
// com.momocv.FrameLuma); the score is the mean luma (unsigned) of the frame inside that box scaled
// to 0..100, written into the MMCVInfo; 0 when the frame has no face. The rotation is not used.
package com.core.glcore.util;

import com.core.glcore.cv.MMCVInfo;
import com.core.glcore.cv.MMFrameInfo;
import com.momocv.FrameLuma;

public class BeautyScoreHelper {

    public static float detectBeautyScore(MMFrameInfo frame, MMCVInfo info, int rotateDegree) {
        int[] box = FrameLuma.faceBox(frame);
        float score = box == null ? 0 : FrameLuma.meanLuma(frame, box) * 100f / 255f;
        if (info != null) {
            info.setBeautyScore(score);
        }
        return score;
    }
}
