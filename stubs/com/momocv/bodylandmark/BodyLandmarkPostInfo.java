// Stand-in for the outside body-landmark result: the landmarks BodyLandHelper found in a frame.
package com.momocv.bodylandmark;

public class BodyLandmarkPostInfo {

    /**
     * Landmarks as x, y pairs in frame pixels (the four corners of the bright-luma box: top-left,
     * top-right, bottom-right, bottom-left); empty when the frame holds no body.
     */
    public float[] landmarks_ = new float[0];
}
