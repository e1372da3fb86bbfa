// Stand-in for the outside vision library's face-segmentation helper: keeps the segmentation
// settings (size, rotation, facing) and computes a mask.
// Rule: process() returns one byte per Y-plane pixel of the NV21 frame (width*height), 255 where
// the luma (unsigned) is >= 200 (see com.momocv.FrameLuma) and 0 elsewhere; null when the frame
// has no Y bytes.
package com.core.glcore.util;

import com.core.glcore.cv.MMCVInfo;
import com.core.glcore.cv.MMFrameInfo;
import com.core.glcore.cv.MMParamsInfo;
import com.momocv.FrameLuma;

public class SegmentHelper {

    private static volatile int width;
    private static volatile int height;
    private static volatile int rotateDegree;
    private static volatile int restoreDegree;
    private static volatile boolean frontCamera;

    public static void setWidth(int w) {
        width = w;
    }

    public static void setHeight(int h) {
        height = h;
    }

    public static void setRotateDegree(int degree) {
        rotateDegree = degree;
    }

    public static void setRestoreDegree(int degree) {
        restoreDegree = degree;
    }

    public static void setIsFrontCamera(boolean front) {
        frontCamera = front;
    }

    public static int getRotateDegree() {
        return rotateDegree;
    }

    public static int getRestoreDegree() {
        return restoreDegree;
    }

    public static boolean isFrontCamera() {
        return frontCamera;
    }

    public static byte[] process(MMFrameInfo frame, MMParamsInfo params, MMCVInfo info) {
        int len = FrameLuma.yLength(frame);
        if (len == 0) {
            return null;
        }
        byte[] data = frame.getDataPtr();
        byte[] mask = new byte[len];
        for (int i = 0; i < len; i++) {
            mask[i] = (data[i] & 0xFF) >= FrameLuma.FACE_LUMA ? (byte) 255 : 0;
        }
        return mask;
    }
}
