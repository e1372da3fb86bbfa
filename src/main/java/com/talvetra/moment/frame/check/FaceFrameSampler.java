/*
 * Passes most frames but rejects one out of every `interval` frames with a face. It also rejects a
 * frame after every `noFaceLimit` consecutive frames without one. A face frame restarts the
 * no-face run, and an interval of zero or less passes every frame.
 */
package com.talvetra.moment.frame.check;

import com.core.glcore.cv.MMCVInfo;

public class FaceFrameSampler implements FocusRule {

    private int frameCount = 0;

    private int interval = 100;

    private int noFaceLimit = 100;

    private int noFaceCount = 0;

    @Override
    public boolean checkFrame(MMCVInfo frame) {
        if (interval <= 0) {
            return true;
        }
        if (frame.getMaxFaceCnt() > 0) {
            // The first face frame (count 0) is rejected and the counter restarts at 1. With
            // interval 100, counts 1 to 99 pass and count 100 is rejected again.
            if (frameCount % interval == 0) {
                frameCount = 1;
                return false;
            } else {
                frameCount++;
            }
            noFaceCount = 0;
        } else {
            noFaceCount++;
            if (noFaceCount == noFaceLimit) {
                noFaceCount = 0;
                return false;
            }
        }
        return true;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

}
