// Stand-in for the outside vision library's face processor.
// Rule: a face is the bounding box of the Y-plane bytes with luma >= 200 (unsigned) in the NV21
// frame (see com.momocv.FrameLuma); ProcessFrame puts that one face (x, y, w, h in frame pixels)
// into the MMCVInfo, or clears its faces when no such byte exists, and returns whether a face was
// found. After Release() it returns false and leaves the info alone.
package com.momocv.videoprocessor;

import com.core.glcore.cv.FaceAttributeInfo;
import com.core.glcore.cv.MMCVInfo;
import com.core.glcore.cv.MMFrameInfo;
import com.momocv.FrameLuma;

public class VideoProcessor {

    private boolean released;

    public boolean ProcessFrame(MMFrameInfo frame, VideoParams params, MMCVInfo info) {
        if (released || frame == null || info == null) {
            return false;
        }
        int[] box = FrameLuma.faceBox(frame);
        if (box == null) {
            info.setFaceAttributeInfos(null);
            return false;
        }
        info.setFaceAttributeInfos(new FaceAttributeInfo[]{
                new FaceAttributeInfo(new float[]{box[0], box[1], box[2], box[3]})});
        return true;
    }

    public void Release() {
        released = true;
    }
}
