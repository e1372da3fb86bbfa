// Stand-in for the outside data-recycle detector's result: the frame worth keeping as a JPEG, its
// type (0 ordinary, 1 bright) and a score.
package com.momocv.datarecycle;

public class DataRecycleInfo {

    public byte[] datum_buf_;
    public int type_;
    public float score_;
}
