// Stand-in for the outside pet-face recognizer.
// Rules: LoadModel returns true when the pet model bytes are non-empty (the other two models are
// optional), false for null/empty. ProcessFrame returns false and sets ret_state_ -1 when no model
// is loaded. Otherwise a face is the bounding box of the Y-plane bytes with luma >= 200 (see
// com.momocv.FrameLuma): ret_state_ is 0 and getFeature() gives the face's Y bytes averaged into
// a 4x4 grid (16 bytes, row by row) when one is found; otherwise ret_state_ is -1 and the feature
// is null.
package com.momocv.facerecog4pet;

import com.core.glcore.cv.MMFrameInfo;
import com.momocv.FrameLuma;
import com.momocv.videoprocessor.VideoParams;

public class FaceRecog4Pet {

    private static final int GRID = 4;

    private boolean loaded;
    private byte[] feature;

    public boolean LoadModel(byte[] petModel, byte[] faModel, byte[] fdModel) {
        loaded = petModel != null && petModel.length > 0;
        return loaded;
    }

    public boolean ProcessFrame(MMFrameInfo frame, VideoParams params, FaceRecog4PetInfo info) {
        feature = null;
        info.ret_state_ = -1;
        if (!loaded || frame == null) {
            return false;
        }
        int[] box = FrameLuma.faceBox(frame);
        if (box == null) {
            return true;
        }
        feature = new byte[GRID * GRID];
        for (int gy = 0; gy < GRID; gy++) {
            for (int gx = 0; gx < GRID; gx++) {
                int x0 = box[0] + box[2] * gx / GRID;
                int y0 = box[1] + box[3] * gy / GRID;
                int x1 = Math.max(box[0] + box[2] * (gx + 1) / GRID, x0 + 1);
                int y1 = Math.max(box[1] + box[3] * (gy + 1) / GRID, y0 + 1);
                feature[gy * GRID + gx] = (byte) Math.round(FrameLuma.meanLuma(frame, new int[]{x0, y0, x1 - x0, y1 - y0}));
            }
        }
        info.ret_state_ = 0;
        return true;
    }

    /** The feature of the last processed frame, or null when it had no face. */
    public byte[] getFeature() {
        return feature;
    }

    public void Release() {
        loaded = false;
        feature = null;
    }
}
