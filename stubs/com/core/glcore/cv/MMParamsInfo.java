// Stand-in for the outside vision library's per-frame parameters. The setters write into a
// com.momocv.videoprocessor.VideoParams, which getParams() returns (callers cast it to VideoParams).
package com.core.glcore.cv;

import com.momocv.videoprocessor.VideoParams;

public class MMParamsInfo {

    private final VideoParams params = new VideoParams();

    public MMParamsInfo() {
    }

    public MMParamsInfo(int businessType) {
        params.businessType = businessType;
    }

    public void setBusinessType(int businessType) {
        params.businessType = businessType;
    }

    public void setRotateDegree(int rotateDegree) {
        params.rotateDegree = rotateDegree;
    }

    public void setRestoreDegree(int restoreDegree) {
        params.restoreDegree = restoreDegree;
    }

    public void setFlipedShow(boolean flipedShow) {
        params.flipedShow = flipedShow;
    }

    public void setBeautySwitch(boolean beautySwitch) {
        params.beautySwitch = beautySwitch;
    }

    public void setSkinSwitch(boolean skinSwitch) {
        params.skinSwitch = skinSwitch;
    }

    public void setWarpType(int warpType) {
        params.warpType = warpType;
    }

    public void setWarpLevel1(float warpLevel1) {
        params.warpLevel1 = warpLevel1;
    }

    public void setWarpLevel2(float warpLevel2) {
        params.warpLevel2 = warpLevel2;
    }

    public void setFaceAlignmentVersion(int faceAlignmentVersion) {
        params.faceAlignmentVersion = faceAlignmentVersion;
    }

    public void setUseTracking(boolean useTracking) {
        params.useTracking = useTracking;
    }

    public void setExpressionSwitch(boolean expressionSwitch) {
        params.expressionSwitch = expressionSwitch;
    }

    /** The parameters as the detectors take them: always a VideoParams. */
    public Object getParams() {
        return params;
    }
}
