// Stand-in for the outside vision library's body-landmark helper.
// Rule: the body is the bounding box of the Y-plane bytes with luma >= 200 (see
// com.momocv.FrameLuma); process() writes its four corners (top-left, top-right, bottom-right,
// bottom-left, as x, y pairs in frame pixels) into the BodyLandmarkPostInfo, or no landmarks when
// the frame has no such byte. Body landmarks run only while setUseBodyLand(true) was called.
package com.core.glcore.util;

import com.core.glcore.cv.MMFrameInfo;
import com.core.glcore.cv.MMParamsInfo;
import com.momocv.FrameLuma;
import com.momocv.bodylandmark.BodyLandmarkPostInfo;

public class BodyLandHelper {

    private static volatile boolean useBodyLand;
    private static volatile BodyLandmarkPostInfo bodyInfos;

    public static void setUseBodyLand(boolean use) {
        useBodyLand = use;
    }

    public static boolean isUseBodyLand() {
        return useBodyLand;
    }

    public static void process(MMFrameInfo frame, MMParamsInfo params, BodyLandmarkPostInfo info) {
        int[] b = FrameLuma.faceBox(frame);
        if (b == null) {
            info.landmarks_ = new float[0];
            return;
        }
        float right = b[0] + b[2];
        float bottom = b[1] + b[3];
        info.landmarks_ = new float[]{b[0], b[1], right, b[1], right, bottom, b[0], bottom};
    }

    /** Keeps the landmarks for the effects engine. */
    public static void setBodyInfos(BodyLandmarkPostInfo info) {
        bodyInfos = info;
    }

    public static void release() {
        bodyInfos = null;
    }
}
