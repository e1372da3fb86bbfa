/*
 * Coordinates per-frame vision work for the camera preview. processFrame hands each frame to an
 * ImageDetectProcessor for sampled background detection, asks the render listener for an MMCVInfo
 * and, only when face detection or body warp is on, fills that info with frame size, rotation and
 * data before running the face pipeline and body warp. Face work goes through FrameProcessor2 on
 * the caller's thread, with pet recognition taking the place of normal face processing in digimon
 * mode. Body landmarks run on a worker thread, and the warp uses the latest finished result.
 * Setters store options that the next processFrame call reads, and release frees every processor.
 */
package com.talvetra.moment.mediautils;

import android.graphics.ImageFormat;

import com.core.glcore.config.MRCoreParameters;
import com.core.glcore.config.MediaModuleGlobalConfig;
import com.core.glcore.cv.FaceRigDataInfo;
import com.core.glcore.cv.MMCVInfo;
import com.core.glcore.cv.MMFrameInfo;
import com.core.glcore.cv.MMParamsInfo;
import com.core.glcore.util.BeautyScoreHelper;
import com.core.glcore.util.BodyLandHelper;
import com.core.glcore.util.FacerigHelper;
import com.core.glcore.util.SegmentHelper;
import com.cosmos.mdlog.MDLog;
import com.talvetra.moment.config.MRecorderActions;
import com.talvetra.moment.util.ImageProcessUtil;
import com.mm.mmutil.task.ThreadUtils;
import com.momocv.bodylandmark.BodyLandmarkPostInfo;
import com.momocv.facerecog4pet.FaceRecog4Pet;
import com.momocv.facerecog4pet.FaceRecog4PetInfo;
import com.momocv.videoprocessor.VideoParams;

import java.nio.ByteBuffer;
import java.util.List;

public class ImageProcessManager {


    /**
     * Created in the constructor and set to null by release; face processing and release both use
     * it under processLock.
     */
    private FrameProcessor2 frameProcessor;
    private ImageDetectProcessor imageProcessor;
    private BodyWarpProcessor bodyWarpProcessor = null;

    /**
     * Boxed, and unboxed in processFrame's checks; it starts false and is only set through a
     * primitive parameter, so it is never null.
     */
    private Boolean bodyWarpEnabled = false;


    private boolean digimonMode = false;
    /**
     * Set by setNeedFeatureData and cleared after one feature is delivered, so each request yields
     * at most one feature.
     */
    private boolean needFeatureData = false;
    private FaceRecog4Pet faceRecognizer = null;
    /**
     * Stored by setBarenessModelPath and used only when applyBarenessPaths runs.
     */
    private String barenessModelPath = null;

    private String barenessImagePath = null;


    //face exp
    private boolean activeFaceExpressionDetect=false;

    private boolean eyeClassicSwitch=false;
    private MRecorderActions.OnFeatureDetectedListener featureDetectedListener = null;
    protected MRecorderActions.OnParameterChangedListener parameterChangedListener;


    private MRecorderActions.OnRenderFrameListener renderFrameListener;

    public void setFeatureDetectedListener(MRecorderActions.OnFeatureDetectedListener listener)
    {
        featureDetectedListener = listener;
    }


    public void setParameterChangedListener(MRecorderActions.OnParameterChangedListener parameterChangedListener) {
        this.parameterChangedListener = parameterChangedListener;
    }

    public void setRenderFrameListener(MRecorderActions.OnRenderFrameListener renderFrameListener){
        this.renderFrameListener=renderFrameListener;
    }

    /**
     * The save path is set before the model loads, so a hit found soon after loading already has a
     * directory. A null model path only logs, and a null image path leaves the previous one in
     * place.
     */
    public void applyBarenessPaths(){
        if (imageProcessor != null)
        {
            imageProcessor.setBarenessSavePath(barenessImagePath);
            imageProcessor.startBarenessCheck(barenessModelPath);
        }
    }

    public void setBarenessModelPath(String barenessModelPath)
    {
        this.barenessModelPath = barenessModelPath;
        MDLog.i("ImageProcess", "barenessModelPath = " + barenessModelPath);
    }

    /**
     * Passed on at once; the processor ignores a null path and keeps the old one.
     */
    public void setBarenessImagePath(String barenessImagePath)
    {
        this.barenessImagePath = barenessImagePath;
        if (imageProcessor != null)
        {
            imageProcessor.setBarenessSavePath(this.barenessImagePath);
        }
        MDLog.i("ImageProcess", "barenessImagePath = " + barenessImagePath);
    }

    /**
     * Records digimonMode even when it returns early. Returns false when a recognizer already
     * exists or digimon mode is off. The recognizer is created before the files are read and is
     * kept when the pet model can't be read, so later calls return false at once.
     */
    public boolean loadFaceRecogModel(boolean digimonMode, String facePetModelPath, String faModelPath, String fdModelPath)
    {
        MDLog.i("ImageProcess", "digimonMode = " + digimonMode + " modePath = " + facePetModelPath + " faModelPath = " + faModelPath + " fdModelPath = " + fdModelPath);

        this.digimonMode = digimonMode;
        if (faceRecognizer != null || !this.digimonMode)
            return false;

        faceRecognizer = new FaceRecog4Pet();
        byte[] facePetModelData = ImageProcessUtil.getRawDataFromFile(facePetModelPath);
        byte[] faModelData = ImageProcessUtil.getRawDataFromFile(faModelPath);
        byte[] fdModelData = ImageProcessUtil.getRawDataFromFile(fdModelPath);

        if (facePetModelData != null)
            return faceRecognizer.LoadModel(facePetModelData, faModelData, fdModelData);

        return false;
    }

    private boolean doFaceDetected = false;
    /**
     * Turns on the face pipeline; together with bodyWarpEnabled it decides whether processFrame
     * returns any info.
     */
    public void setDoFaceDetected(boolean doFaceDetected) {
        this.doFaceDetected = doFaceDetected;
        MDLog.i("ImageProcess", " doFaceDetected = " + doFaceDetected);
    }


    private float bodyWarpWidth = 0;
    /**
     * Passed to BodyWarpProcessor together with width and leg length before every warp.
     */
    private float bodyWarpScaleFactor = 0.55f;
    private float bodyWarpLegsLength = 0;

    public void setBodyWarpWidth(float bodyWarpWidth) {
        this.bodyWarpWidth = bodyWarpWidth;
        MDLog.i("ImageProcess", " bodyWarpWidth = " + bodyWarpWidth);
    }

    public void setBodyWarpScaleFactor(float bodyWarpScaleFactor) {
        this.bodyWarpScaleFactor = bodyWarpScaleFactor;
        MDLog.i("ImageProcess", " bodyWarpScaleFactor = " + bodyWarpScaleFactor);
    }

    public void setBodyWarpLegsLength(float bodyWarpLegsLength) {
        this.bodyWarpLegsLength = bodyWarpLegsLength;
        MDLog.i("ImageProcess", " bodyWarpLegsLength = " + bodyWarpLegsLength);


    }

    public float getBodyWarpWidth() {
        return bodyWarpWidth;
    }

    public float getBodyWarpLegsLength() {
        return bodyWarpLegsLength;
    }

    /**
     * Camera state from the latest processFrame call, read by the segment setup, body landmarks
     * and warp.
     */
    private int rotateDegree = 0;
    private boolean frontCamera = false;

    private MRecorderActions.onDotErrorListener dotErrorListener = null;

    /**
     * frameInfo and paramsInfo are built once and refilled for each frame by prepareFrame.
     */
    public ImageProcessManager(MRCoreParameters parameters) {
        this.parameters = parameters;
        frameProcessor = new FrameProcessor2();
        imageProcessor = new ImageDetectProcessor();
        frameInfo = new MMFrameInfo();
        paramsInfo = new MMParamsInfo(1);
        paramsInfo.setBusinessType(1);

    }

    /**
     * Synchronized, so frames are handled one at a time. The frame goes to detection first, so
     * sampling continues even when this returns null. Returns null when face detection and body
     * warp are both off, discarding any info the render listener gave; processTime is updated on
     * both paths.
     */
    public synchronized MMCVInfo processFrame(byte[] data , MRCoreParameters parameters , int rotateDegree, boolean frontCamera)
    {
        long time = System.currentTimeMillis();

        this.parameters = parameters;
        this.rotateDegree = rotateDegree;
        this.frontCamera = frontCamera;

        if (imageProcessor != null)
            imageProcessor.feedFrame(data);
        MMCVInfo mmcvInfo = null;
        if(renderFrameListener !=null){
            mmcvInfo = renderFrameListener.onUpdateRenderFrame(data);
            if(mmcvInfo !=null){
                mmcvInfo.adjustMMCVInfo();
            }
        }
        if (!doFaceDetected && !bodyWarpEnabled)
        {
            processTime = System.currentTimeMillis() - time;
            return null;
        }

        if(mmcvInfo == null){
            mmcvInfo = new MMCVInfo();
        }

        mmcvInfo.setWidth(parameters.previewVideoWidth);
        mmcvInfo.setHeight(parameters.previewVideoHeight);
        // With videoRotation 0 the camera's rotateDegree is used, otherwise 270 minus
        // videoRotation: 90 gives 180 and 270 gives 0. The same rule recurs in processBodyWarp,
        // runBodyLand and syncSegmentParams.
        mmcvInfo.setCameraDegree(parameters.videoRotation == 0?rotateDegree: 270 - parameters.videoRotation);
        mmcvInfo.setRestoreDegree(rotateDegree);
        mmcvInfo.setFrameData(data);
        mmcvInfo.setFrontCamera(frontCamera);

        if (doFaceDetected)
        {
            runFrameProcessing(data, frameInfo, paramsInfo, mmcvInfo);
        }
        // Runs whether or not face detection ran.
        processBodyWarp(data, mmcvInfo);

        processTime = System.currentTimeMillis() - time;

        return mmcvInfo;
    }

    /**
     * The last finished landmarks. The worker fills a new object each time and only then
     * publishes it here, so warp never reads landmarks that are half written.
     */
    private volatile BodyLandmarkPostInfo bodyLandmarkPostInfo;

    protected long processTime = 0;
    /**
     * True while no landmark job runs; the worker sets it back after publishing a result.
     */
    private volatile boolean bodyLandReady = true;
    /**
     * Starts a landmark job only when the previous one has finished and body land is in use, so
     * one job at most runs and frameCopy is never refilled while a job reads it. The warp then
     * uses whatever landmarks were published last, which come from an earlier frame and are null
     * until the first job ends.
     */
    private void processBodyWarp(final byte[] data, MMCVInfo mmcvInfo)
    {
        if (bodyLandReady && BodyLandHelper.isUseBodyLand())
        {
            // The copy gives the worker a snapshot instead of the caller's array. The buffer is
            // reused while the frame length stays the same.
            if (frameCopy == null || frameCopy.length != data.length)
            {
                frameCopy = new byte[data.length];
            }
            System.arraycopy(data, 0, frameCopy, 0, data.length);

            bodyLandReady = false;

            ThreadUtils.execute(2,new Runnable()
            {
                @Override
                public void run()
                {
                    if (frameCopy != null)
                    {
                        runBodyLand(frameCopy);
                        bodyLandReady = true;
                    }
                }
            });
        }

        if (bodyWarpEnabled)
        {
            if (bodyWarpProcessor == null)
            {
                bodyWarpProcessor = new BodyWarpProcessor();
            }

            // Pushed on every frame, so setter changes take effect on the next warp.
            bodyWarpProcessor.setBodyWarpParam(bodyWarpWidth, bodyWarpScaleFactor, bodyWarpLegsLength);

            if (mmcvInfo == null)
            {
                mmcvInfo = new MMCVInfo();
            }

            int imageWidth = parameters.previewVideoWidth;
            int imageHeight = parameters.previewVideoHeight;
            int rotateDegree = parameters.videoRotation == 0?this.rotateDegree: 270 - parameters.videoRotation;
            int restoreDegree = this.rotateDegree;
            boolean frontCamera = this.frontCamera;

            bodyWarpProcessor.processBodyWarp(mmcvInfo, imageWidth, imageHeight, rotateDegree, restoreDegree, frontCamera, bodyLandmarkPostInfo);

        }
        else
        {
            if (mmcvInfo != null)
            {
                // Clears warp data left on the info while warp is off.
                mmcvInfo.setBodyWarpInfo(null);
            }
        }
    }

    protected MRCoreParameters parameters;

    private boolean useDokiBeauty = false;
    private float faceThinScale = 0;
    private float faceEyeScale = 0;
    private int awlFaceType = 1;

    /**
     * Held around face processing and around releasing frameProcessor, so release does not free
     * the processor in the middle of processFace.
     */
    protected Object processLock = new Object();

    private MMFrameInfo frameInfo;
    private MMParamsInfo paramsInfo;
    private byte[] frameCopy;
    /**
     * Order matters: the listener runs and SegmentHelper is synced first, then prepareFrame fills
     * frameInfo and paramsInfo, which face rig, face processing, recognition, segmentation and
     * beauty score all read.
     */
    private synchronized void runFrameProcessing(byte[] data, MMFrameInfo frameInfo, MMParamsInfo paramsInfo, MMCVInfo mmcvInfo) {
        if (parameterChangedListener != null) {
            parameterChangedListener.onParameterChanged();
        }
        syncSegmentParams();
        if (frameProcessor != null)
        {
            frameProcessor.prepareFrame(parameters, data, frameInfo, paramsInfo, rotateDegree, frontCamera, awlFaceType, faceThinScale, faceEyeScale, activeFaceExpressionDetect, eyeClassicSwitch, useDokiBeauty);
        }

        if (FacerigHelper.getUseAnimojiFaceRig()) {
            FaceRigDataInfo faceRigDataInfo = FacerigHelper.process(frameInfo, paramsInfo);
            if (faceRigDataInfo != null) {
                mmcvInfo.setSingleFaceRigInfo(faceRigDataInfo);
            }
        }

        // Set on every frame after prepareFrame has filled paramsInfo.
        paramsInfo.setFaceAlignmentVersion(2);

        if (digimonMode)
        {
            runFaceRecog(frameInfo, paramsInfo);
        }else
        {
            synchronized (processLock) {
                if(frameProcessor !=null){
                    frameProcessor.processFace(frameInfo, paramsInfo, mmcvInfo, awlFaceType);
                    frameProcessor.updateFaceInfo(paramsInfo, mmcvInfo, useDokiBeauty);
                }
            }
        }

        // Segmentation repoints the shared frameInfo at the info's frame data, and the beauty
        // score step below reads frameInfo as left there.
        if (parameters.isFaceSegment) {
            runFaceSegment(mmcvInfo, frameInfo);
        }

        if (parameters.isGetBeautyScore) {
            BeautyScoreHelper.detectBeautyScore(frameInfo, mmcvInfo, SegmentHelper.getRotateDegree());
        }

        if (digimonMode) {
            // pet recognition shows no warp points
            mmcvInfo.setSrcWarpPoints(null);
            mmcvInfo.setDstWarpPoints(null);
        }



    }
    /**
     * Logs and skips when there is no info or frame data. Otherwise fills frameInfo as NV21 at the
     * info's size, with the width as row step, and takes rotation and facing from SegmentHelper as
     * syncSegmentParams set them earlier in this frame.
     */
    private void runFaceSegment(MMCVInfo mmcv, MMFrameInfo frameInfo) {
        if (mmcv == null || mmcv.frameData == null) {
            MDLog.e("lclc", "mmcv is null or mmcv.frameInfo is null");
        } else {
            MMParamsInfo tmpParamsInfo = new MMParamsInfo(4); // face segmentation
            frameInfo.setFormat(ImageFormat.NV21);
            frameInfo.setDataPtr(mmcv.frameData);
            frameInfo.setDataLen(mmcv.frameData.length);
            frameInfo.setWidth(mmcv.getWidth());
            frameInfo.setHeight(mmcv.getHeight());
            frameInfo.setStep_(mmcv.getWidth());

            tmpParamsInfo.setFlipedShow(SegmentHelper.isFrontCamera());
            tmpParamsInfo.setRotateDegree(SegmentHelper.getRotateDegree());
            tmpParamsInfo.setRestoreDegree(SegmentHelper.getRestoreDegree());

            mmcv.setFaceSegmentBuf(SegmentHelper.process(frameInfo, tmpParamsInfo, mmcv));
        }
    }

    public long getProcessTime() {
        return processTime;
    }
    /**
     * Runs on the worker thread with the frame copy. ByteBuffer.wrap followed by array() returns
     * the same array, so the detector reads frameCopy directly. Results go into a new
     * BodyLandmarkPostInfo that is published only at the end; BodyLandHelper also receives it when
     * hasXE() is true.
     */
    private void runBodyLand(byte[] imageData)
    {
        MMParamsInfo tmpParamsInfo = new MMParamsInfo(5);
        // Its own frame info: the caller's thread keeps using the shared one meanwhile.
        MMFrameInfo frameInfo = new MMFrameInfo();
        frameInfo.setFormat(ImageFormat.NV21);
        frameInfo.setWidth(parameters.previewVideoWidth);
        frameInfo.setHeight(parameters.previewVideoHeight);
        frameInfo.setDataPtr(ByteBuffer.wrap(imageData).array());
        frameInfo.setDataLen(imageData.length);
        frameInfo.setStep_(parameters.previewVideoWidth);
        tmpParamsInfo.setRotateDegree(parameters.videoRotation == 0?rotateDegree: 270 - parameters.videoRotation);
        tmpParamsInfo.setRestoreDegree(rotateDegree);
        tmpParamsInfo.setFlipedShow(frontCamera);
        tmpParamsInfo.setUseTracking(true);



        BodyLandmarkPostInfo bodyLandmarkPostInfo = new BodyLandmarkPostInfo();

        BodyLandHelper.process(frameInfo, tmpParamsInfo, bodyLandmarkPostInfo);

        if(MediaModuleGlobalConfig.hasXE() ){
            BodyLandHelper.setBodyInfos(bodyLandmarkPostInfo);
        }
        this.bodyLandmarkPostInfo = bodyLandmarkPostInfo;
    }

    /**
     * Runs only with a loaded recognizer and an open feature request. The status goes to the
     * listener each time, and on ret_state_ 0 the feature is sent once and the request closes.
     * Without a listener nothing is reported and the request stays open.
     */
    private void runFaceRecog(MMFrameInfo frameInfo, MMParamsInfo paramsInfo)
    {
        if (faceRecognizer != null &&  needFeatureData)
        {
            FaceRecog4PetInfo faceRecog4PetInfo = new FaceRecog4PetInfo();
            faceRecognizer.ProcessFrame(frameInfo.getFrame(),(VideoParams) paramsInfo.getParams(),faceRecog4PetInfo);

            if(featureDetectedListener !=null){
                featureDetectedListener.onFaceDetectedStatus(faceRecog4PetInfo.ret_state_);
                if(faceRecog4PetInfo.ret_state_ == 0 && needFeatureData){
                    featureDetectedListener.onFeatureDetected(faceRecognizer.getFeature());
                    needFeatureData = false;
                }
            }
        }
    }

    /**
     * Copies the current size, rotation and facing into SegmentHelper's shared state, which
     * segmentation and the beauty score read; skipped when parameters is null.
     */
    private void syncSegmentParams()
    {
        if (parameters != null)
        {
            SegmentHelper.setWidth(parameters.previewVideoWidth);
            SegmentHelper.setHeight(parameters.previewVideoHeight);
            SegmentHelper.setRotateDegree(parameters.videoRotation==0? rotateDegree : 270 - parameters.videoRotation);
            SegmentHelper.setRestoreDegree(rotateDegree);
            SegmentHelper.setIsFrontCamera(frontCamera);
        }
    }

    public void setUseDokiBeauty(boolean useDokiBeauty) {
        this.useDokiBeauty = useDokiBeauty;
        MDLog.i("ImageProcess", "isUseDokiBeauty = " + useDokiBeauty);
    }

    /**
     * An input of 1 is stored as 9, and any other value as given; the stored value goes to
     * prepareFrame and processFace.
     */
    public void setAwlFaceType(int awlFaceType){
        if(awlFaceType==1){
            awlFaceType=9;
        }
        this.awlFaceType=awlFaceType;
        MDLog.i("ImageProcess", "mAwlFaceType = " + awlFaceType);
    }
    public void setFaceThinScale(float faceThinScale){
        this.faceThinScale=faceThinScale;
        MDLog.i("ImageProcess", "mFaceThinScale = " + faceThinScale);
    }
    public void setFaceEyeScale(float faceEyeScale){
        this.faceEyeScale=faceEyeScale;
        MDLog.i("ImageProcess", "mFaceEyeScale = " + faceEyeScale);
    }
    public float getFaceThinScale(){
        return faceThinScale;

    }
    public float getFaceEyeScale(){
        return faceEyeScale;
    }

    public void setActiveFaceExpressionDetect(boolean active){
        activeFaceExpressionDetect=active;
        MDLog.i("ImageProcess", "isActiveFaceExpressionDetect = " + activeFaceExpressionDetect);
    }

    public void setEyeClassicSwitch(boolean active){
        eyeClassicSwitch=active;
        MDLog.i("ImageProcess", "isEyeClassicSwitch = " + eyeClassicSwitch);
    }


    public void setRecycleLabels(List<String> recycleLabels) {
        if(frameProcessor !=null){
            frameProcessor.setRecycleLabels(recycleLabels);
        }
    }

    /**
     * Geometry for the sampled detectors only; the face and body steps take theirs from parameters
     * and from processFrame's arguments.
     */
    public void setFrameParams(int width, int height, int rotateDegree, int restoreDegree, boolean isFrontCamera, int imageFormat)
    {
        if (imageProcessor != null)
        {
            imageProcessor.setFrameParams(width, height, rotateDegree, restoreDegree, isFrontCamera, imageFormat);
            MDLog.i("ImageProcess",
                    "width = " + width + " height = " + height + " rotateDegree = " + rotateDegree + " restorDegree = " + restoreDegree + " isFront = " + isFrontCamera + " imageFormate = " + imageFormat);
        }
    }

    public void setNeedFeatureData(boolean needFeatureData) {
        this.needFeatureData = needFeatureData;
        MDLog.i("ImageProcess", "need feature data "+needFeatureData);
    }

    public void setUploadListener(MRecorderActions.OnMMCVModelUploadListener listener)
    {
        if (imageProcessor != null)
        {
            imageProcessor.setDataRecycleListener(listener);
        }
    }

    public void setBarenessCheckListener(MRecorderActions.OnBarenessCheckListener listener)
    {
        if (imageProcessor != null)
        {
            imageProcessor.setBarenessCheckListener(listener);
        }
    }

    public void setBarenessUploadListener(MRecorderActions.OnMMCVModelUploadListener listener)
    {
        if (imageProcessor != null)
        {
            imageProcessor.setBarenessUploadListener(listener);
        }
    }

    public void loadDataRecycleModel(String dataRecycleModelPath, String dataRecyclePath, int remainingUploads)
    {
        if (imageProcessor != null)
        {
            // The load result is not passed back to the caller.
            imageProcessor.loadDataRecycleModel(dataRecycleModelPath, dataRecyclePath, remainingUploads);
        }
    }


    public void setBodyWarpEnabled(boolean bodyWarpEnabled) {
        this.bodyWarpEnabled = bodyWarpEnabled;
        MDLog.i("ImageProcess", "Need body wrap " + bodyWarpEnabled);
    }

    public void stopBarenessCheck()
    {
        if (imageProcessor != null)
        {
            imageProcessor.stopBarenessCheck();
            MDLog.i("ImageProcess", "ImageProcessManager stopBarenessCheck !!!");
        }
    }

    /**
     * Tears down in order: recognizer, frame processor under processLock, the detection processor
     * with its thread, body warp, then BodyLandHelper's shared state. processFrame checks
     * imageProcessor and frameProcessor for null, so it skips their work after release.
     */
    public synchronized void release() {

        MDLog.i("ImageProcess", "ImageProcessManager release !!!");
        if (faceRecognizer != null)
        {
            faceRecognizer.Release();
            faceRecognizer  = null;
        }

        synchronized (processLock) {
            if (frameProcessor != null) {
                frameProcessor.release();
                frameProcessor = null;
            }
        }

        if (imageProcessor != null)
        {
            imageProcessor.release();
            imageProcessor = null;
        }

        if (bodyWarpProcessor != null)
        {
            bodyWarpProcessor.release();
            bodyWarpProcessor = null;
        }

        if(dotErrorListener !=null){
            dotErrorListener =null;
        }
        BodyLandHelper.release();
    }

    /**
     * Also forwarded to both processors as they exist at the time of the call.
     */
    public void setDotErrorListener(MRecorderActions.onDotErrorListener onDotErrorListener) {
        dotErrorListener = onDotErrorListener;
        if(frameProcessor !=null){
            frameProcessor.setDotErrorListener(dotErrorListener);
        }
        if(imageProcessor !=null){
            imageProcessor.setDotErrorListener(dotErrorListener);
        }
    }

    public void setFrameProcessorFlag(boolean pipelineShow) {
        if(frameProcessor !=null){
            frameProcessor.setPipelineShow(pipelineShow);
        }
    }
}
