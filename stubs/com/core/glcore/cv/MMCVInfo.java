// Stand-in for the outside vision library's per-frame result: frame size, bytes and camera state
// set by the caller, the faces a detector found (VideoProcessor fills them through getVideoInfo(),
// which returns this holder), and the extra results of segmentation, beauty score, face rig and
// body warp.
package com.core.glcore.cv;

import java.util.Arrays;

public class MMCVInfo {

    public int width;
    public int height;
    public byte[] frameData;

    private int cameraDegree;
    private int restoreDegree;
    private boolean frontCamera;
    private FaceAttributeInfo[] faces = new FaceAttributeInfo[0];
    private Object bodyWarpInfo;
    private FaceRigDataInfo singleFaceRigInfo;
    private float[] srcWarpPoints;
    private float[] dstWarpPoints;
    private byte[] faceSegmentBuf;
    private float beautyScore;

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setFrameData(byte[] frameData) {
        this.frameData = frameData;
    }

    public void setCameraDegree(int cameraDegree) {
        this.cameraDegree = cameraDegree;
    }

    public void setRestoreDegree(int restoreDegree) {
        this.restoreDegree = restoreDegree;
    }

    public void setFrontCamera(boolean frontCamera) {
        this.frontCamera = frontCamera;
    }

    /** The holder a face detector fills. */
    public MMCVInfo getVideoInfo() {
        return this;
    }

    /** Sets the faces found in the frame; null or empty clears them. */
    public void setFaceAttributeInfos(FaceAttributeInfo[] faces) {
        this.faces = faces == null ? new FaceAttributeInfo[0] : faces;
    }

    public int getMaxFaceCnt() {
        return faces.length;
    }

    /** Returns null when there is no face at that index. */
    public FaceAttributeInfo getFaceAttributeInfo(int index) {
        return index >= 0 && index < faces.length ? faces[index] : null;
    }

    /**
     * Clips every face box to the frame (when the frame size is known) and drops the boxes that
     * lie wholly outside it.
     */
    public void adjustMMCVInfo() {
        if (width <= 0 || height <= 0) {
            return;
        }
        int kept = 0;
        FaceAttributeInfo[] adjusted = new FaceAttributeInfo[faces.length];
        for (FaceAttributeInfo face : faces) {
            float[] r = face.getOrigFaceRect();
            float left = Math.max(r[0], 0);
            float top = Math.max(r[1], 0);
            float right = Math.min(r[0] + r[2], width);
            float bottom = Math.min(r[1] + r[3], height);
            if (right > left && bottom > top) {
                adjusted[kept++] = new FaceAttributeInfo(new float[]{left, top, right - left, bottom - top});
            }
        }
        faces = Arrays.copyOf(adjusted, kept);
    }

    public void setBodyWarpInfo(Object bodyWarpInfo) {
        this.bodyWarpInfo = bodyWarpInfo;
    }

    public Object getBodyWarpInfo() {
        return bodyWarpInfo;
    }

    public void setSingleFaceRigInfo(FaceRigDataInfo singleFaceRigInfo) {
        this.singleFaceRigInfo = singleFaceRigInfo;
    }

    public void setSrcWarpPoints(float[] srcWarpPoints) {
        this.srcWarpPoints = srcWarpPoints;
    }

    public void setDstWarpPoints(float[] dstWarpPoints) {
        this.dstWarpPoints = dstWarpPoints;
    }

    public void setFaceSegmentBuf(byte[] faceSegmentBuf) {
        this.faceSegmentBuf = faceSegmentBuf;
    }

    public void setBeautyScore(float beautyScore) {
        this.beautyScore = beautyScore;
    }
}
