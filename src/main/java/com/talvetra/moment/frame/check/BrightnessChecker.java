/*
 * Accepts a frame only when the mean luma inside the first face's box is strictly between 100 and
 * 170. It requires a buffer of width*height*3/2 bytes, which is a full Y plane plus half-size
 * chroma. It trims the box at the frame's right and bottom edges, sums the Y bytes through
 * sumPixels and divides by the box area. A rejected frame stores its mean in lastBrightness.
 */
package com.talvetra.moment.frame.check;

import com.core.glcore.cv.FaceAttributeInfo;
import com.core.glcore.cv.MMCVInfo;

public class BrightnessChecker implements FocusRule {

    private long lastBrightness = -20;

    @Override
    public boolean checkFrame(MMCVInfo info) {
        if (info == null || info.getMaxFaceCnt() <= 0) {
            return false;
        }
        FaceAttributeInfo attrInfo = info.getFaceAttributeInfo(0);
        if (attrInfo == null) {
            return false;
        }
        byte[] data = info.frameData;
        float[] rect = attrInfo.getOrigFaceRect();
        int imageSize = info.getWidth() * info.getHeight();
        int faceSize = (int)rect[2] * (int)rect[3];
        // frame must be a full NV21/YUV420 buffer and the face box area no larger than the frame
        if (imageSize * 3 / 2 != data.length || imageSize < faceSize) {
            return false;
        }
        int startX = Math.max((int) rect[0], 0);
        int startY = Math.max((int) rect[1], 0);
        // A box that runs past the right edge is cut to fit: for a frame 640 wide, x=600 and w=100
        // give width 40.
        int width = (int)rect[0] + (int)rect[2] > info.getWidth() ? info.getWidth() - (int) rect[0] : (int)rect[2];
        int height = (int)rect[1] + (int)rect[3] > info.getHeight() ? info.getHeight() - (int) rect[1] : (int)rect[3];

        long sum = 0;
        sum = sumPixels(info, data, startX, startY, width, height, sum);
        // For example, a 40x50 box summing 280000 gives 280000/2000 = 140, which is accepted.
        long meanLuma = sum / (width * height);
        if (meanLuma < 170 && meanLuma > 100)
            return true;
        lastBrightness = meanLuma;
        return false;
    }

    // sums the luma bytes inside the given rectangle
    private long sumPixels(MMCVInfo info, byte[] data, int startX, int startY, int width, int height,
                           long sum) {
        int w = info.getWidth();
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                sum += (data[(startY + i) * w + (startX + j)] & 0xFF);
            }
        }
        return sum;
    }

}
