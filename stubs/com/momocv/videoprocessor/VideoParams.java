// Stand-in for the outside vision library's parameter block of VideoProcessor; MMParamsInfo writes
// its settings here and hands this object out through getParams().
package com.momocv.videoprocessor;

public class VideoParams {

    public int businessType;
    public int rotateDegree;
    public int restoreDegree;
    public boolean flipedShow;
    public boolean beautySwitch;
    public boolean skinSwitch;
    public int warpType;
    public float warpLevel1;
    public float warpLevel2;
    public int faceAlignmentVersion;
    public boolean useTracking;
    public boolean expressionSwitch;
}
