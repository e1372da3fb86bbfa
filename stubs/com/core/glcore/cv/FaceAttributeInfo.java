// Stand-in for the outside vision library's per-face result: holds the face box found in a frame.
package com.core.glcore.cv;

public class FaceAttributeInfo {

    private final float[] origFaceRect;

    /**
     * @param origFaceRect x, y, width, height in frame pixels
     */
    public FaceAttributeInfo(float[] origFaceRect) {
        this.origFaceRect = origFaceRect;
    }

    /**
     * The face box as x, y, width, height in frame pixels.
     */
    public float[] getOrigFaceRect() {
        return origFaceRect;
    }
}
