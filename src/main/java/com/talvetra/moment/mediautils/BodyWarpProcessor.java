package com.talvetra.moment.mediautils;

import com.core.glcore.cv.MMCVInfo;
import com.momocv.bodylandmark.BodyLandmarkPostInfo;

/**
 * Body warp: moves the body landmarks and hands the renderer the source and warped points as the
 * MMCVInfo's body warp info, a float[][] {src, dst} of x, y pairs in frame pixels.
 */
class BodyWarpProcessor {
    private float width = 0;
    private float scaleFactor = 0.55f;
    private float legsLength = 0;

    void setBodyWarpParam(float width, float scaleFactor, float legsLength) {
        this.width = width;
        this.scaleFactor = scaleFactor;
        this.legsLength = legsLength;
    }

    /**
     * Without landmarks (none yet, or no body found) the whole frame is the body. Around the
     * points' centre, offsets across the body grow by width * scaleFactor, and offsets below the
     * centre (towards the feet on screen) grow by legsLength * scaleFactor. For example, width 0.2
     * at 0.55 makes the body 11% wider. Points stay inside the frame.
     */
    void processBodyWarp(MMCVInfo info, int imageWidth, int imageHeight, int rotateDegree, int restoreDegree,
                         boolean frontCamera, BodyLandmarkPostInfo landmarks) {
        float[] src = landmarks != null && landmarks.landmarks_ != null && landmarks.landmarks_.length >= 2
                ? landmarks.landmarks_
                : new float[]{0, 0, imageWidth, 0, imageWidth, imageHeight, 0, imageHeight};
        int count = src.length / 2;
        float cx = 0;
        float cy = 0;
        for (int i = 0; i < count; i++) {
            cx += src[2 * i] / count;
            cy += src[2 * i + 1] / count;
        }
        // Screen down in frame axes: the frame is turned clockwise by rotateDegree for display,
        // so 0 gives +y, 90 gives +x, 180 gives -y and 270 gives -x.
        int turn = ((Math.round(rotateDegree / 90f) % 4) + 4) % 4;
        float downX = turn == 1 ? 1 : turn == 3 ? -1 : 0;
        float downY = turn == 0 ? 1 : turn == 2 ? -1 : 0;
        float[] dst = new float[count * 2];
        for (int i = 0; i < count; i++) {
            float dx = src[2 * i] - cx;
            float dy = src[2 * i + 1] - cy;
            float along = dx * downX + dy * downY;
            float across = dx * downY - dy * downX;
            across *= 1 + width * scaleFactor;
            if (along > 0) {
                along *= 1 + legsLength * scaleFactor;
            }
            dst[2 * i] = Math.max(0, Math.min(imageWidth, cx + along * downX + across * downY));
            dst[2 * i + 1] = Math.max(0, Math.min(imageHeight, cy + along * downY - across * downX));
        }
        info.setBodyWarpInfo(new float[][]{src, dst});
    }

    /**
     * Holds nothing but its settings, so there is nothing to free.
     */
    void release() {
    }
}
