// Stand-in for the outside vision library's face-rig result: where the face sits in the frame,
// as FacerigHelper computes it (centre and width of the bright-luma box, each relative to the frame).
package com.core.glcore.cv;

public class FaceRigDataInfo {

    /** Face centre, 0..1 of the frame width and height. */
    public float centerX;
    public float centerY;
    /** Face width as a share of the frame width. */
    public float scale;
}
