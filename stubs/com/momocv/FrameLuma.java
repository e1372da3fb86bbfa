// Stand-in helper shared by the vision detector stand-ins (com.momocv.* and the
// com.core.glcore.util helpers): reads the Y plane of an NV21 frame (height rows, step_ bytes
// apart, or width when step_ is 0). A face is the bounding box of the Y bytes with luma >= 200
// (unsigned); there is none when no such byte exists.
package com.momocv;

import com.core.glcore.cv.MMFrameInfo;

public final class FrameLuma {

    /** Luma at or above this marks a face pixel. */
    public static final int FACE_LUMA = 200;

    private FrameLuma() {
    }

    /** Number of readable Y bytes of the frame. */
    public static int yLength(MMFrameInfo frame) {
        byte[] data = frame.getDataPtr();
        if (data == null || frame.getWidth() <= 0 || frame.getHeight() <= 0) {
            return 0;
        }
        int len = frame.getDataLen() > 0 ? Math.min(frame.getDataLen(), data.length) : data.length;
        return Math.min(len, stride(frame) * frame.getHeight());
    }

    /** Bytes from one row of the Y plane to the next. */
    public static int stride(MMFrameInfo frame) {
        return frame.getStep_() > 0 ? frame.getStep_() : frame.getWidth();
    }

    /** The face box {x, y, w, h} in frame pixels, or null when no Y byte reaches FACE_LUMA. */
    public static int[] faceBox(MMFrameInfo frame) {
        int len = yLength(frame);
        int stride = stride(frame);
        byte[] data = frame.getDataPtr();
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = -1, bottom = -1;
        for (int i = 0; i < len; i++) {
            int x = i % stride;
            if (x < frame.getWidth() && (data[i] & 0xFF) >= FACE_LUMA) {
                int y = i / stride;
                left = Math.min(left, x);
                right = Math.max(right, x);
                top = Math.min(top, y);
                bottom = Math.max(bottom, y);
            }
        }
        return right < 0 ? null : new int[]{left, top, right - left + 1, bottom - top + 1};
    }

    /** Mean luma (0..255) of the given box, or of the whole Y plane when box is null. */
    public static float meanLuma(MMFrameInfo frame, int[] box) {
        int len = yLength(frame);
        int stride = stride(frame);
        byte[] data = frame.getDataPtr();
        long sum = 0;
        int count = 0;
        for (int i = 0; i < len; i++) {
            int x = i % stride;
            int y = i / stride;
            boolean inside = box == null ? x < frame.getWidth()
                    : x >= box[0] && x < box[0] + box[2] && y >= box[1] && y < box[1] + box[3];
            if (inside) {
                sum += data[i] & 0xFF;
                count++;
            }
        }
        return count == 0 ? 0 : (float) sum / count;
    }

    /** Share (0..1) of the Y bytes whose luma lies in [low, high). */
    public static float shareInRange(MMFrameInfo frame, int low, int high) {
        int len = yLength(frame);
        byte[] data = frame.getDataPtr();
        int count = 0;
        for (int i = 0; i < len; i++) {
            int luma = data[i] & 0xFF;
            if (luma >= low && luma < high) {
                count++;
            }
        }
        return len == 0 ? 0 : (float) count / len;
    }
}
