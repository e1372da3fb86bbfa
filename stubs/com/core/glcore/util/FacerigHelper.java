// Stand-in for the outside vision library's face-rig (animoji) helper.
// Rule: the face is the bounding box of the Y-plane bytes with luma >= 200 (see
// com.momocv.FrameLuma); process() returns its centre (0..1 of the frame width and height) and
// its width as a share of the frame width, or null when the frame has no such byte. Face rig runs
// only while setUseAnimojiFaceRig(true) was called.
package com.core.glcore.util;

import com.core.glcore.cv.FaceRigDataInfo;
import com.core.glcore.cv.MMFrameInfo;
import com.core.glcore.cv.MMParamsInfo;
import com.momocv.FrameLuma;

public class FacerigHelper {

    private static volatile boolean useAnimojiFaceRig;

    public static void setUseAnimojiFaceRig(boolean use) {
        useAnimojiFaceRig = use;
    }

    public static boolean getUseAnimojiFaceRig() {
        return useAnimojiFaceRig;
    }

    public static FaceRigDataInfo process(MMFrameInfo frame, MMParamsInfo params) {
        int[] box = FrameLuma.faceBox(frame);
        if (box == null) {
            return null;
        }
        FaceRigDataInfo rig = new FaceRigDataInfo();
        rig.centerX = (box[0] + box[2] / 2f) / frame.getWidth();
        rig.centerY = (box[1] + box[3] / 2f) / frame.getHeight();
        rig.scale = (float) box[2] / frame.getWidth();
        return rig;
    }
}
