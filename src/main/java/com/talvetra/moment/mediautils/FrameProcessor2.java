package com.talvetra.moment.mediautils;

import android.graphics.ImageFormat;

import com.core.glcore.config.MRCoreParameters;
import com.core.glcore.cv.MMCVInfo;
import com.core.glcore.cv.MMFrameInfo;
import com.core.glcore.cv.MMParamsInfo;
import com.talvetra.moment.config.MRecorderActions;
import com.momocv.videoprocessor.VideoParams;
import com.momocv.videoprocessor.VideoProcessor;

import java.util.List;

/**
 * Face processing for ImageProcessManager. prepareFrame fills the shared frame and params info for
 * the current frame; processFace runs the face detector into the MMCVInfo; updateFaceInfo fits the
 * faces to the frame and sets the face warp points.
 */
class FrameProcessor2 {

    private VideoProcessor videoProcessor;
    private List<String> recycleLabels;
    private boolean pipelineShow = false;
    /**
     * Kept for load failures; the face detector here needs no model file, so nothing reports yet.
     */
    private MRecorderActions.onDotErrorListener dotErrorListener = null;

    /**
     * The rotation follows ImageProcessManager: a videoRotation of 0 uses rotateDegree, otherwise
     * 270 - videoRotation. The thin and eye scales become warp levels 1 and 2.
     */
    void prepareFrame(MRCoreParameters parameters, byte[] data, MMFrameInfo frameInfo, MMParamsInfo paramsInfo,
                      int rotateDegree, boolean frontCamera, int awlFaceType, float faceThinScale, float faceEyeScale,
                      boolean activeFaceExpressionDetect, boolean eyeClassicSwitch, boolean useDokiBeauty) {
        frameInfo.setFormat(ImageFormat.NV21);
        frameInfo.setWidth(parameters.previewVideoWidth);
        frameInfo.setHeight(parameters.previewVideoHeight);
        frameInfo.setStep_(parameters.previewVideoWidth);
        frameInfo.setDataPtr(data);
        frameInfo.setDataLen(data.length);

        paramsInfo.setRotateDegree(parameters.videoRotation == 0 ? rotateDegree : 270 - parameters.videoRotation);
        paramsInfo.setRestoreDegree(rotateDegree);
        paramsInfo.setFlipedShow(frontCamera);
        paramsInfo.setWarpType(awlFaceType);
        paramsInfo.setWarpLevel1(faceThinScale);
        paramsInfo.setWarpLevel2(faceEyeScale);
        paramsInfo.setExpressionSwitch(activeFaceExpressionDetect);
        paramsInfo.setBeautySwitch(useDokiBeauty);
        paramsInfo.setSkinSwitch(useDokiBeauty);
    }

    void processFace(MMFrameInfo frameInfo, MMParamsInfo paramsInfo, MMCVInfo mmcvInfo, int awlFaceType) {
        if (videoProcessor == null) {
            videoProcessor = new VideoProcessor();
        }
        videoProcessor.ProcessFrame(frameInfo.getFrame(), (VideoParams) paramsInfo.getParams(), mmcvInfo.getVideoInfo());
    }

    /**
     * Faces are clipped to the frame. The warp points are the first face box's corners (top-left,
     * top-right, bottom-right, bottom-left); the destination pulls the two chin corners inward by
     * warp level 1 times a tenth of the box width. Doki beauty warps by itself, so it gets none.
     */
    void updateFaceInfo(MMParamsInfo paramsInfo, MMCVInfo mmcvInfo, boolean useDokiBeauty) {
        mmcvInfo.adjustMMCVInfo();
        if (useDokiBeauty || mmcvInfo.getMaxFaceCnt() <= 0) {
            mmcvInfo.setSrcWarpPoints(null);
            mmcvInfo.setDstWarpPoints(null);
            return;
        }
        float[] r = mmcvInfo.getFaceAttributeInfo(0).getOrigFaceRect();
        float right = r[0] + r[2];
        float bottom = r[1] + r[3];
        float thin = ((VideoParams) paramsInfo.getParams()).warpLevel1 * r[2] / 10;
        mmcvInfo.setSrcWarpPoints(new float[]{r[0], r[1], right, r[1], right, bottom, r[0], bottom});
        mmcvInfo.setDstWarpPoints(new float[]{r[0], r[1], right, r[1], right - thin, bottom, r[0] + thin, bottom});
    }

    void setRecycleLabels(List<String> recycleLabels) {
        this.recycleLabels = recycleLabels;
    }

    void setPipelineShow(boolean pipelineShow) {
        this.pipelineShow = pipelineShow;
    }

    void setDotErrorListener(MRecorderActions.onDotErrorListener listener) {
        this.dotErrorListener = listener;
    }

    void release() {
        if (videoProcessor != null) {
            videoProcessor.Release();
            videoProcessor = null;
        }
    }
}
