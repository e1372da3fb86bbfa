/*
 * Captures camera preview frames, optionally runs them through VideoProcessor for beauty and face
 * data, and draws them to a preview surface and, while recording, to a GopHelper encoder surface.
 * onData runs on the camera callback thread and posts each frame to the preview HandlerThread.
 * There copyFrame splits the NV21 bytes into Y and chroma buffers under frameLock, and the
 * RenderThread takes them, hands them to CameraRender and draws with EGL contexts that share one
 * dummy context. setCameraConfig must run first, because it registers the frame callback and
 * starts the render thread; setPreviewTarget then starts preview, the preview thread and the
 * microphone. startRecord and stopRecording bracket a recording, and resume and pause tear preview
 * down. cameraLock guards most shared state, and the render thread and stopRecording also signal
 * each other on it.
 */
package com.talvetra.moment;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.Surface;

import com.core.glcore.camera.ICamera;
import com.core.glcore.camera.MCamera;
import com.core.glcore.config.MRConfig;
import com.core.glcore.config.MRCoreParameters;
import com.core.glcore.config.PacketData;
import com.core.glcore.config.Size;
import com.core.glcore.cv.FaceDetectInterface;
import com.core.glcore.cv.MMCVInfo;
import com.core.glcore.cv.MMFrameInfo;
import com.core.glcore.cv.MMParamsInfo;
import com.core.glcore.gl.EGL10Wrapper;
import com.core.glcore.util.CameraUtil;
import com.core.glcore.util.Log4Cam;
import com.talvetra.moment.config.MRecorderActions;
import com.talvetra.moment.config.VisualSizeChangeListener;
import com.talvetra.moment.mediautils.AudioHelper;
import com.talvetra.moment.mediautils.GopHelper;
import com.talvetra.moment.model.VideoFragment;
import com.talvetra.moment.render.CameraRender;
import com.momocv.videoprocessor.VideoParams;
import com.momocv.videoprocessor.VideoProcessor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import project.android.imageprocessing.filter.BasicFilter;

/**
 * 视频采集及处理客户端
 */
public class VideoClient extends BaseRecorder implements ICamera.ICameraDataCallback {

    private final String TAG = "VideoClient";
    /**
     * These codes are reported negated through errorListener, for example -303 when preview cannot
     * start.
     */
    final int ERROR_CAMERA_OPEN = 302;
    final int ERROR_PREVIEW_START = 303;
    final int ERROR_PROCESS_FRAME = 305;
    /**
     * This is in the -1000..1000 focus-area units produced by focusAt and compared by
     * isFocusMoved.
     */
    final int FOCUS_THRESHOLD = 150;
    /**
     * Guards camera and renderer calls, the previewing and recording flags, listeners and the
     * filter hand-off. stopRecording also waits on this monitor, and the render thread notifies it
     * after releasing encoderEgl.
     */
    final Object cameraLock = new Object();
    /**
     * setCameraConfig waits on this until the render thread has run renderer.prepare and set
     * renderReady.
     */
    private final Object renderLock = new Object();
    /**
     * Guards videoProcessor between the preview thread, which uses it, and resume(), which
     * releases it.
     */
    private final Object processorLock = new Object();
    /**
     * This many render passes are skipped after setEncodeConfig restarts the preview.
     */
    private final int initialSkipCount = 2;
    /**
     * Guards frameReady and the Y/chroma buffers passed from copyFrame on the preview thread to
     * the render thread.
     */
    private final Object frameLock = new Object();

    MRCoreParameters parameters;
    ICamera camera;
    CameraRender renderer;
    private AudioHelper audioRecorder;
    /**
     * The same size is used for the microphone buffer and for the encoder's audio settings.
     */
    private int audioBufferSize = 1024;
    /**
     * Passed to GopHelper.setVideoInfo as the bitrate for every recording.
     */
    private int videoBitrate = 5000000;

    /**
     * Set only when setPreviewTarget succeeds and cleared by resume. The render loop builds
     * preview EGL only while it is true, and queued frames stop using the processor once it is
     * false.
     */
    boolean previewing = false;
    private boolean recording = false;
    /**
     * Set by setPendingFilter; the render loop applies the pending filter on its next pass and
     * clears this.
     */
    private boolean filterChanged = false;
    protected Object previewSurface;
    SurfaceTexture surfaceTexture;
    /**
     * The encoder's input surface. createEncoderEgl builds encoderEgl on it once recording is
     * true.
     */
    private Surface encoderSurface = null;

    private GopHelper videoEncoder = null;

    private String videoPath = null;

    private MRecorderActions.OnRecordStartListener recordStartListener = null;
    private MRecorderActions.OnRecordStoppedListener recordStoppedListener = null;
    private MRecorderActions.OnFacedetectedListener faceDetectedListener = null;
    MRecorderActions.OnErrorListener errorListener = null;

    /*FilterList参数 */
    private BasicFilter filter = null;
    private FaceDetectInterface faceDetector = null;
    /**
     * Holds "request-sync" = 1 and is passed to the encoder on every render pass when
     * encoderGopMode is 1.
     */
    private Bundle encoderParams = new Bundle();

    /*渲染数据参数 */
    private ByteBuffer yBuffer;
    /**
     * Direct buffers filled by copyFrame: the Y plane and the interleaved chroma half of each NV21
     * frame.
     */
    private ByteBuffer uvBuffer;
    private ByteBuffer yCopy = null;
    /**
     * Heap copies made by the render thread and passed to renderer.setYuvBuffers, so yBuffer and
     * uvBuffer can be refilled.
     */
    private ByteBuffer uvCopy = null;
    /**
     * True from the moment copyFrame fills the buffers until the render thread consumes them.
     * While it is true, new frames are dropped.
     */
    private Boolean frameReady = false;
    private Boolean skipFrames = false;
    /**
     * Counts down in shouldSkipFrame while skipFrames is true.
     */
    private int skipCounter = initialSkipCount;
    private RenderThread renderThread = null;

    /*Opengl参数 */
    EGL10Wrapper previewEgl = null;
    /**
     * sharedEgl is a dummy-surface context. previewEgl and encoderEgl are created with its
     * context, so they share its GL objects.
     */
    EGL10Wrapper sharedEgl = null;
    EGL10Wrapper encoderEgl = null;

    /*背加工部分 */
    HandlerThread previewThread = null;
    /**
     * onData posts frame processing to this handler, so VideoProcessor work stays off the camera
     * callback thread.
     */
    Handler previewHandler = null;
    /**
     * Selects the VideoProcessor path in onData. When it is false, frames are copied unprocessed.
     */
    private boolean beautyEnabled = false;
    /**
     * warpLevel1, warpLevel2 and warpType are passed to VideoProcessor through MMParamsInfo on
     * each processed frame.
     */
    private float warpLevel1 = 0.0f;

    private float warpLevel2 = 0.0f;

    private int warpType = 1;
    private int reserved = 0;

    private VisualSizeChangeListener visualSizeListener;

    /**
     * The window start, count and pending flag below feed dataFps in onData.
     */
    private long dataWindowStart = 0;
    private int dataFrameCount = 0;
    private int unusedCounter = 0;
    /**
     * Set by the render thread after renderer.prepare, whether or not it succeeded.
     */
    private boolean renderReady = false;

    private long recordStartTime;

    private boolean flipped = false;
    /**
     * While true, renderFrame skips drawing the preview. The encoder path still draws.
     */
    private boolean photoTaking = false;

    private FrameListener frameListener;
    /**
     * Modulus for how often a face rect is turned into a focus request, counted over frames that
     * have a face.
     */
    private int faceDetectInterval = 1;
    /**
     * Number of consecutive frames without a face after which onFaceInfo resets focus while
     * recording.
     */
    private int noFaceThreshold = 100;
    /**
     * Set when resetFocus sends the default area, and it blocks further resets until onData's
     * one-second check or setPreviewConfig clears it.
     */
    public boolean focusPending = false;
    private long cameraStartTime;
    /**
     * After setEncodeConfig starts preview, the first frame arriving more than one second later
     * clears this and forces a focus reset.
     */
    private boolean cameraStartPending = false;

    /**
     * The last focus area sent to the camera, which focusOnRect compares new areas against.
     */
    private Rect focusRect = new Rect(0, 0, 0, 0);
    private int faceFrameCounter = 0;
    private int noFaceFrameCounter = 0;
    private int previewFrameCount = 0;
    private long previewWindowStart = 0;
    private int previewFps = 20;
    private int dataFps = 20;
    private boolean previewWindowPending = true;
    private boolean dataWindowPending = true;

    /*截图 参数*/
    private boolean takePhotoRequested = false;
    private String photoPath = null;
    private MRecorderActions.OnTakePhotoListener takePhotoListener;

    /*人脸识别和美颜处理器*/
    private VideoProcessor videoProcessor;


    /**
     * Called on the preview thread for each posted frame that is about to be processed, before
     * processing.
     */
    public interface FrameListener {
        void onFrameAvailable();
    }

    /**
     * With null parameters, camera and renderer stay null until setParameters is called.
     */
    public VideoClient(MRCoreParameters parameters) {
        if (parameters != null) {
            setParameters(parameters);
        }
    }

    /**
     * Builds a new camera and renderer from parameters and clears previewing and recording.
     */
    public void setParameters(MRCoreParameters parameters) {
        this.parameters = parameters;
        camera = new MCamera(parameters);
        renderer = new CameraRender(parameters);

        previewing = false;
        recording = false;
    }

    @Override
    public void pause() {
        // The data callback is detached first, so no new frames reach onData. Then any recording
        // is finished and preview is torn down through resume.
        synchronized (this.cameraLock) {
            if (camera != null) {
                camera.setCameraDataCallback(null);
                camera.stopPreview();
            }
            if (renderer != null) {
                stopRecording();
                resume();
            }
        }
    }

    @Override
    public boolean setCameraConfig(int cameraId, MRConfig config) {


        synchronized (this.cameraLock) {
            if (!camera.prepare(cameraId, config)) {
                Log4Cam.e("Camera prepare Failed!");
                return false;
            }
            camera.setCameraDataCallback(this);
            focusRect = new Rect();
            resetFocus();

            if (renderThread == null) {
                renderThread = new RenderThread("RenderThread2");
                renderThread.start();

                synchronized (this.renderLock) {
                    try {
                        // The render thread may already have notified before this wait begins.
                        // Waiting then would never return, so renderReady is checked first.
                        if (renderReady) { // prevent deadlock
                            this.renderLock.notifyAll();
                        } else {
                            this.renderLock.wait();
                        }
                    } catch (InterruptedException e) {
                        Log4Cam.e(e.getMessage());
                    }
                }
            }

            // Video width and height come from the preview size scaled toward the visual size at
            // the camera's rotation. getEncodeSize overwrites them later when preview starts.
            Size videoSize = CameraUtil.reScaleSize(new Size(parameters.previewVideoWidth, parameters.previewVideoHeight), new Size(parameters.visualWidth, parameters.visualHeight), camera.getCameraRotation());

            parameters.videoWidth = videoSize.getWidth();
            parameters.videoHeight = videoSize.getHeight();
            parameters.cameraDataRotation = camera.getCameraRotation();

            encoderParams.putInt("request-sync", 1);

            Log4Cam.d(TAG, Build.MODEL);

            return true;
        }
    }

    @Override
    public boolean setEncodeConfig(int cameraId, MRConfig config) {
        synchronized (this.cameraLock) {

            this.camera.switchCamera(cameraId, config);
            getEncodeSize();
            boolean previewStarted = true;
            try {
                previewStarted = camera.startPreview(surfaceTexture);
            } catch (Exception e) {
                e.printStackTrace();
                if (errorListener != null) {
                    errorListener.onError(null, -ERROR_PREVIEW_START, 0);
                }
                return false;
            }

            if (!previewStarted) {
                if (errorListener != null) {
                    errorListener.onError(null, -ERROR_PREVIEW_START, 0);
                }
                return false;
            }

            // Arms the one-second focus reset in onData and the initial render-pass skip.
            this.cameraStartTime = System.currentTimeMillis();
            this.cameraStartPending = true;
            this.skipFrames = true;
            this.skipCounter = this.initialSkipCount;

            return true;
        }
    }
    @Override
    public void setPreviewTarget(Object surface) {

        synchronized (this.cameraLock) {
            if (previewing) {
                return;
            }

            this.previewSurface = surface;
            surfaceTexture = renderer.createTexture();

            getEncodeSize();

            // On failure previewing stays false and no new preview thread is started, so onData
            // processes no frames.
            if (!camera.startPreview(surfaceTexture)) {

                if (errorListener != null) {
                    errorListener.onError(null, -ERROR_PREVIEW_START, 0);
                }
                return;
            }

            previewThread = new HandlerThread("previewDataProcess");
            previewThread.start();
            previewHandler = new Handler(previewThread.getLooper());


            int sampleRate = this.parameters.audioRecoderSampleRate;
            int channelCount = this.parameters.audioRecoderChannelConfig;
            int audioBitrate = this.parameters.audioBitrate;

            // The microphone runs for the whole preview at 16 bits per sample. startRecord only
            // attaches a listener that forwards its PCM to the encoder.
            audioRecorder = new AudioHelper();
            audioRecorder.prepare(sampleRate, 16, channelCount, audioBufferSize);
            audioRecorder.start();

            // Set last, so frames posted earlier are still dropped at the processor check until
            // everything above exists.
            previewing = true;
        }
    }

    @Override
    public void resume() {

        synchronized (this.cameraLock) {
            if (!previewing) {
                return;
            }

            if (camera != null) {
                camera.stopPreview();
            }

            if (audioRecorder != null) {
                audioRecorder.stop();
                audioRecorder.release();
                audioRecorder = null;
            }

            if (renderThread != null) {
                // This only sets a flag. The thread finishes its current pass and then releases
                // the renderer and all EGL contexts itself.
                renderThread.requestStop();
                renderThread = null;
            }

            if (previewThread!=null){
                previewThread.quit();
            }

            previewSurface = null;
            previewing = false;

            synchronized (processorLock) {
                if (videoProcessor!=null){
                    videoProcessor.Release();
                    videoProcessor=null;
                }
            }
        }
    }

    /**
     * Starts the encoder for outputPath and hands its input surface to the render thread, which
     * draws into it from its next pass on. Unless videoOnly, the preview's microphone PCM is fed to
     * the encoder. The start listener gets whether the encoder started. index and isvertical are
     * not used here.
     */
    @Override
    public void startRecord(String outputPath, boolean videoOnly, int index, int videoWidth, int videoHeight, int fps, boolean isvertical) {
        synchronized (this.cameraLock) {
            if (recording) {
                return;
            }
            // A new encoder is built per recording. videoOnly selects 0 instead of 1 as the audio
            // flag in setVideoInfo.
            videoEncoder = new GopHelper();
            videoEncoder.setOutputPath(outputPath);
            videoEncoder.setVideoInfo(videoWidth, videoHeight, fps, videoBitrate, videoOnly ? 0 : 1, 0, GopHelper.DEFAULT_VIDEO_TYPE);
            videoEncoder.setAudioInfo(parameters.audioRecoderSampleRate, 16, parameters.audioRecoderChannelConfig, parameters.audioBitrate, audioBufferSize);
            videoEncoder.prepare();
            boolean started = videoEncoder.start();
            if (started) {
                // The render thread sees this surface once recording is true, builds encoderEgl on
                // it and then draws each frame into it.
                encoderSurface = videoEncoder.getInputSurface();
                if (!videoOnly && audioRecorder != null) {
                    audioRecorder.setAudioListener(new AudioHelper.AudioListener() {
                        @Override
                        public void onAudioFrame(PacketData data) {
                            // Not under cameraLock: resume() stops the microphone while holding
                            // it. stopRecording clears recording and waits before it releases the
                            // encoder, so a packet fed here is done by then.
                            GopHelper encoder = videoEncoder;
                            if (recording && encoder != null) {
                                encoder.feedAudioData(data);
                            }
                        }
                    });
                }
                videoPath = outputPath;
                // Uptime at start, used by stopRecording to compute the fragment's duration.
                recordStartTime = SystemClock.uptimeMillis();
                recording = true;
            } else {
                Log4Cam.e("Create encoder error !");
                videoEncoder.release();
                videoEncoder = null;
            }
            if (recordStartListener != null) {
                recordStartListener.onRecordStarted(started);
            }
        }
    }

    /**
     * Returns null when not recording. Otherwise it returns a fragment whose duration is uptime
     * now minus the start, for example 15250 - 10000 = 5250 ms.
     */
    public VideoFragment stopRecording() {
        synchronized (this.cameraLock) {
            try {
                if (!this.recording) {
                    return null;
                }
                this.recording = false;
                // wait releases cameraLock, so the render thread can enter, see recording false,
                // release encoderEgl and notify. That ends the wait early, and 200 ms bounds it if
                // no notify comes.
                this.cameraLock.wait(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (audioRecorder != null) {
                audioRecorder.setAudioListener(null);
            }

            if (videoEncoder != null) {
                videoEncoder.release();
                videoEncoder = null;
            }

            if (recordStoppedListener != null) {
                recordStoppedListener.onRecordReleased();
            }
        }

        // Built outside the lock from videoPath and recordStartTime as they were last set.
        VideoFragment videoFragment = new VideoFragment();
        videoFragment.setVideoPath(this.videoPath);
        videoFragment.setDuration(SystemClock.uptimeMillis() - recordStartTime);
        return videoFragment;
    }

    @Override
    public void setZoom(float warpLevel) {
        warpLevel2 = warpLevel;
    }

    @Override
    public void setFrameRate(int warpType) {
        if (warpType == 1) {
            warpType = 9;
        }
        this.warpType = warpType;
    }

    @Override
    public void setSharpenLevel(float warpLevel) {
        warpLevel1 = warpLevel;
    }

    @Override
    public void setEnableFlash(boolean beautyEnable) {
        beautyEnabled = beautyEnable;
    }

    @Override
    public void setBitrate(int interval) {
        // Values below 1 are ignored. The value becomes faceDetectInterval, the modulus used in
        // onFaceInfo.
        if (interval <= 0) return;
        faceDetectInterval = interval;
    }

    /**
     * Camera callback for each preview frame, assumed NV21 of the preview size. It updates the
     * data rate, handles the delayed focus reset and posts the rest to the preview thread.
     */
    public void onData(final byte[] data) {
        dataFrameCount++;
        // Frames are counted over windows of just over one second. When a window closes, dataFps
        // takes its count, and the same frame opens a new window. For example, 20 frames in 1005
        // ms gives 20. renderFrame keeps previewFps the same way.
        if (dataWindowStart != 0 && System.currentTimeMillis() - dataWindowStart > 1000) {
            dataFps = dataFrameCount;
            dataWindowPending = true;
            dataFrameCount = 0;
            dataWindowStart = 0;
        }

        // Fires once per preview start, on the first frame more than one second after it.
        // focusPending is cleared so resetFocus is not blocked.
        if (System.currentTimeMillis() - cameraStartTime > 1000 && cameraStartPending) {
            this.cameraStartPending = false;
            this.focusPending = false;
            resetFocus();
        }

        if (dataWindowPending) {
            dataWindowStart = System.currentTimeMillis();
            dataWindowPending = false;
        }

        if (previewThread != null && previewHandler != null) {
            previewHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A frame is skipped when the previous one has not yet been consumed by the
                    // render thread. copyFrame checks again under frameLock.
                    if (!frameReady && data != null) {
                        if (frameListener != null) {
                            frameListener.onFrameAvailable();
                        }
                        if (beautyEnabled) {

                            long start = System.currentTimeMillis();
                            MMFrameInfo frameInfo = new MMFrameInfo();
                            MMParamsInfo paramsInfo = new MMParamsInfo();
                            MMCVInfo videoInfo = new MMCVInfo();
                            frameInfo.setFormat(ImageFormat.NV21);
                            frameInfo.setWidth(parameters.previewVideoWidth);
                            frameInfo.setHeight(parameters.previewVideoHeight);
                            // wrap(data).array() returns data itself, so the processor receives
                            // the camera's own array.
                            frameInfo.setDataPtr(ByteBuffer.wrap(data).array());
                            frameInfo.setDataLen(data.length);

                            // When videoRotation is 0, the camera rotation is used. Otherwise it
                            // is 270 minus videoRotation, for example 90 gives 180.
                            int cameraRotDegree = parameters.videoRotation == 0 ? camera.getCameraRotation() : (270 - parameters.videoRotation);
                            int restoreDegrees = camera.getCameraRotation();

                            paramsInfo.setRotateDegree(cameraRotDegree);
                            paramsInfo.setRestoreDegree(restoreDegrees);
                            paramsInfo.setFlipedShow(camera.isFront());
                            paramsInfo.setBeautySwitch(true);
                            paramsInfo.setSkinSwitch(true);
                            paramsInfo.setWarpType(warpType);
                            paramsInfo.setWarpLevel1(warpLevel1);
                            paramsInfo.setWarpLevel2(warpLevel2);

                            synchronized (processorLock) {
                                // resume() clears previewing before it releases the processor
                                // under this lock, so a frame still queued then neither uses
                                // nor recreates it.
                                if (!previewing) {
                                    return;
                                }
                                if (videoProcessor == null) {
                                    videoProcessor = new VideoProcessor();
                                }
                                // getParams() is typed Object. At run time it must return a
                                // VideoParams, or this cast throws ClassCastException.
                                videoProcessor.ProcessFrame(frameInfo.getFrame(), (VideoParams) paramsInfo.getParams(), videoInfo.getVideoInfo());
                            }

                            long elapse = System.currentTimeMillis() - start;

                            videoInfo.setFrontCamera(camera.isFront());
                            videoInfo.setCameraDegree(parameters.videoRotation == 0 ? camera.getCameraRotation() : (270 - parameters.videoRotation));
                            paramsInfo.setRestoreDegree(camera.getCameraRotation());
                            videoInfo.setFrameData(data);
                            videoInfo.setWidth(parameters.previewVideoWidth);
                            videoInfo.setHeight(parameters.previewVideoHeight);
                            // Face results from this frame drive focus and the face listener.
                            onFaceInfo(videoInfo);

                            // videoInfo is passed so a face-detecting filter receives this frame's
                            // results.
                            copyFrame(data, videoInfo);
                            long elapse2 = System.currentTimeMillis() - start;
                        } else {
                            // Without beauty, no processing runs. The face detector still gets an
                            // MMCVInfo carrying the raw frame, size and camera orientation.
                            MMCVInfo cvInfo = new MMCVInfo();
                            cvInfo.setWidth(parameters.previewVideoWidth);
                            cvInfo.setHeight(parameters.previewVideoHeight);
                            cvInfo.setFrameData(data);
                            cvInfo.width = parameters.previewVideoWidth;
                            cvInfo.height = parameters.previewVideoHeight;
                            cvInfo.setCameraDegree(camera.getCameraRotation());
                            cvInfo.setFrontCamera(camera.isFront());

                            long start = System.currentTimeMillis();
                            copyFrame(data, cvInfo);
                        }
                    }
                }
            });
        }
    }

    /**
     * Tells the face listener on every frame whether any face was found. With faces, it focuses on
     * the first face on every faceDetectInterval-th face frame: with interval 3, face frames 1, 4,
     * 7 and so on. After noFaceThreshold consecutive empty frames it resets focus, but only while
     * recording.
     */
    private void onFaceInfo(MMCVInfo videoInfo) {
        if (videoInfo == null) {
            return;
        }
        if (faceDetectedListener != null) {
            boolean hasFace = videoInfo.getMaxFaceCnt() != 0;
            faceDetectedListener.onFaceDetected(hasFace);
        }

        if (videoInfo.getMaxFaceCnt() > 0) {

            if (faceFrameCounter % faceDetectInterval == 0) {
                faceFrameCounter = 0;
                if (videoInfo.height > 0 && videoInfo.width > 0) {
                    float[] rect = videoInfo.getFaceAttributeInfo(0).getOrigFaceRect();
                    // The face rect is x, y, width, height and is turned into left, top, right and
                    // bottom for focusAt.
                    focusAt(videoInfo.width, videoInfo.height, rect[0], rect[1], rect[0] + rect[2], rect[1] + rect[3], 1);
                }
            }
            faceFrameCounter++;
            noFaceFrameCounter = 0;

        } else {
            noFaceFrameCounter++;

            // Equality, followed by a reset to 0, means the check fires once per noFaceThreshold
            // empty frames.
            if (noFaceFrameCounter == noFaceThreshold) {
                noFaceFrameCounter = 0;
                if (isRecording()) {
                    resetFocus();
                }
            }
        }

    }

    private void setFaceInfo(MMCVInfo cvInfo) {
        if (faceDetector != null) {
            faceDetector.setMMCVInfo(cvInfo);
        }
    }

    /**
     * Runs on the preview thread. It fills yBuffer and uvBuffer, passes cvInfo to the face
     * detector and wakes the render thread.
     */
    private void copyFrame(final byte[] data, MMCVInfo cvInfo) {
        synchronized (frameLock) {
            if (frameReady || data == null) {
                return;
            }

            // NV21 layout is a full-size Y plane followed by interleaved chroma at half that size.
            // For example, at 1280x720 this gives 921600 Y bytes plus 460800 chroma bytes, 1382400
            // in total. The buffers are sized again whenever the preview size changes, and data
            // must hold at least size * 3 / 2 bytes.
            final int size = parameters.previewVideoWidth * parameters.previewVideoHeight;
            // A frame of the earlier size, still queued when the size changed, is dropped.
            if (data.length < size * 3 / 2) {
                return;
            }

            // Buffers are reallocated only when the preview size changes. Otherwise they are
            // reused each frame.
            if (yBuffer == null || yBuffer.capacity() != size) {
                yBuffer = ByteBuffer.allocateDirect(size);
            }

            if (uvBuffer == null || uvBuffer.capacity() != size / 2) {
                uvBuffer = ByteBuffer.allocateDirect(size / 2);
            }

            yBuffer.clear();
            uvBuffer.clear();
            yBuffer.position(0);
            uvBuffer.position(0);

            yBuffer.put(data, 0, size);
            uvBuffer.put(data, size, size / 2);

            yBuffer.position(0);
            uvBuffer.position(0);
            // Blocks further copies until the render thread has taken this frame.
            frameReady = true;

            if (cvInfo != null) {
                setFaceInfo(cvInfo);
            }

            // Wakes the render thread if it is in frameLock.wait(pauseTime).
            frameLock.notifyAll();
        }
    }

    @Override
    public void removeOnRecordStartListener(MRecorderActions.OnRecordStartListener listener) {
        synchronized (this.cameraLock) {
            this.recordStartListener = listener;
        }
    }

    @Override
    public void removeOnRecordStoppedListener(MRecorderActions.OnRecordStoppedListener listener) {
        synchronized (this.cameraLock) {
            this.recordStoppedListener = listener;
        }
    }

    @Override
    public void setOnErrorListener(MRecorderActions.OnErrorListener listener) {
        this.errorListener = listener;
    }


    private void focusAt(float width, float height, float nFaceLeft, float nFaceTop, float nFaceRight, float nFaceBottom, float rightMargin) {
        // Only left and top are clamped from below and only right and bottom from above, which
        // keeps the area inside the frame.
        float fFaceLeft = (nFaceLeft > 0) ? nFaceLeft : 0;
        float fFaceTop = (nFaceTop > 0) ? nFaceTop : 0;
        float fFaceRight = (nFaceRight > width) ? width : nFaceRight;
        float fFaceBottom = (nFaceBottom > height) ? height : nFaceBottom;

        // Converts pixel coordinates to the -1000..1000 space of android.hardware.Camera focus
        // areas. For example, with width 720 and left 180: 180 * 2000 / 720 - 1000 = -500. The
        // clamps above keep left and top at or above -1000 and right and bottom at or below 1000.
        int left = (int) (fFaceLeft * 2000 / width - 1000);
        int top = (int) (fFaceTop * 2000 / height - 1000);
        int right = (int) (fFaceRight * 2000 / width - 1000);
        int bottom = (int) (fFaceBottom * 2000 / height - 1000);

        Rect loc = new Rect(left, top, right, bottom);
        focusOnRect(loc, null);
    }

    /**
     * Takes effect on the render thread's next pass, which calls applyFilter under cameraLock, so
     * selectFilter runs on the render thread.
     */
    private void setPendingFilter(BasicFilter newFilter) {
        synchronized (this.cameraLock) {
            this.filter = newFilter;
            this.filterChanged = true;
        }
    }

    private void applyFilter() {
        synchronized (this.cameraLock) {
            if (renderer != null && filter != null) {
                renderer.selectFilter(filter);
            }

            filterChanged = false;
        }
    }

    /**
     * Called on every render pass while previewing. It creates only what is missing: first the
     * shared dummy context, then previewEgl once previewSurface is set.
     */
    protected void initEgl() {

        if (sharedEgl == null) {
            sharedEgl = new EGL10Wrapper();
            sharedEgl.createDummyScreenEgl();
        }
        if (previewEgl == null && sharedEgl != null && previewSurface != null) {
            previewEgl = new EGL10Wrapper();
            previewEgl.createScreenEgl(sharedEgl.mEGLContext, previewSurface);
        }
    }

    /**
     * Created only once sharedEgl exists and startRecord has provided encoderSurface.
     */
    protected void createEncoderEgl() {
        if (sharedEgl != null && encoderEgl == null && encoderSurface != null) {
            encoderEgl = new EGL10Wrapper();
            encoderEgl.createMediaCodecEgl(sharedEgl.mEGLContext, encoderSurface);
        }
    }

    /**
     * Each call while skipping uses up one count. With a count of 2, the first two calls return
     * true and the third returns false.
     */
    boolean shouldSkipFrame() {
        if (skipFrames) {
            skipCounter--;
            if (skipCounter == 0) {
                skipFrames = false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs on the render thread after the frame's YUV buffers are set. It draws to the preview,
     * takes a requested photo, then draws the encoder frame from the same renderer state.
     */
    void renderFrame() {

        if (shouldSkipFrame()) {
            return;
        }

        previewFrameCount++;
        if (previewWindowStart != 0 && System.currentTimeMillis() - previewWindowStart > 1000) {
            previewFps = previewFrameCount;
            previewWindowPending = true;
            previewFrameCount = 0;
            previewWindowStart = 0;
        }

        if (previewWindowPending) {
            previewWindowStart = System.currentTimeMillis();
            previewWindowPending = false;
        }
        long start = System.currentTimeMillis();
        try {
            if (previewEgl != null) {
                // After a snapshot, photoTaking stays true, so the preview is not redrawn until
                // takePhoto clears it.
                if (!photoTaking) {
                    previewEgl.makeCurrent();
                    renderer.drawFrame(0);
                    captureFrame();
                    previewEgl.swapBuffer();
                }
            }
            long elapse = System.currentTimeMillis() - start;

            if (encoderEgl != null) {
                // In GOP mode 1, encoderParams are passed to the encoder before every encoded
                // frame.
                if (parameters.encoderGopMode == 1) {
                    videoEncoder.setParameters(encoderParams);
                }

                encoderEgl.makeCurrent();
                renderer.drawCodecFrame();
                encoderEgl.swapBuffer();
            }

            long elapse3 = System.currentTimeMillis()-start;
        } catch (Throwable e) {
            if (errorListener != null) {
                errorListener.onError(null, -ERROR_PROCESS_FRAME, 0);
            }
        }
    }

    /**
     * Surfaces built on the shared context are released first, then the shared context. A failure
     * is printed, and anything not yet reached stays set.
     */
    private void releaseEgl() {
        try {
            if (previewEgl != null) {
                previewEgl.releaseEgl();
                previewEgl = null;
            }

            if (encoderEgl != null) {
                encoderEgl.releaseEgl();
                encoderEgl = null;
            }

            if (sharedEgl != null) {
                sharedEgl.releaseEgl();
                sharedEgl = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setVisualSizeChangeListener(VisualSizeChangeListener listener) {
        this.visualSizeListener = listener;
    }

    /**
     * Owns all GL work: renderer preparation, EGL creation and release, filter changes and
     * drawing.
     */
    private class RenderThread extends Thread {

        /**
         * Read once when the thread is constructed. It bounds each wait for a new frame, in
         * milliseconds.
         */
        private final int pauseTime = parameters.threadPauseTimeForData;
        private boolean stopRequested = false;

        RenderThread(String name) {
            super(name);
        }

        /**
         * Set under cameraLock and checked at the bottom of each loop pass.
         */
        public void requestStop() {
            synchronized (cameraLock) {
                this.stopRequested = true;
            }
        }

        @Override
        public void run() {

            // renderReady is set on both outcomes, so setCameraConfig is released even if prepare
            // fails. In that case the thread ends without rendering.
            if (!renderer.prepare(null, null)) {
                Log4Cam.e("Render prepare failed!");
                synchronized (renderLock) {
                    renderReady = true;
                    renderLock.notifyAll();
                }
                return;
            } else {
                synchronized (renderLock) {
                    renderReady = true;
                    renderLock.notifyAll();
                }
            }

            do {
                long start = System.currentTimeMillis();
                // Per-pass housekeeping under cameraLock: preview EGL setup, encoder EGL lifecycle
                // and pending filters.
                synchronized (cameraLock) {
                    if (previewing) {
                        try {
                            initEgl();
                        } catch (Exception e) {
                            // Both contexts are dropped, so the next pass retries initEgl from
                            // scratch.
                            e.printStackTrace();
                            try {
                                if (sharedEgl != null) {
                                    sharedEgl.releaseEgl();
                                    sharedEgl = null;
                                }

                                if (previewEgl != null) {
                                    previewEgl.releaseEgl();
                                    previewEgl = null;
                                }
                            } catch (Exception ee) {
                                ee.printStackTrace();
                                previewEgl = null;
                                sharedEgl = null;
                            }
                        }
                    }

                    if (recording) {
                        createEncoderEgl();
                    } else {
                        if (encoderEgl != null) {
                            encoderEgl.releaseEgl();
                            encoderEgl = null;
                            // Wakes stopRecording, which waits on cameraLock for the encoder
                            // surface to be released.
                            cameraLock.notifyAll();
                        }
                    }

                    if (filterChanged) {
                        applyFilter();
                    }
                }

                synchronized (frameLock) {
                    if (!frameReady) {
                        try {
                            // Waits at most pauseTime ms. continue then goes to the loop
                            // condition, so a stop request is still seen.
                            frameLock.wait(pauseTime);
                        } catch (InterruptedException ex) {
                        }
                    }

                    if (!frameReady) {
                        continue;
                    }

                    final int size = parameters.previewVideoWidth * parameters.previewVideoHeight;

                    // Copies are resized when the preview size changes. A size of 0 keeps the old
                    // ones.
                    if ((yCopy == null || yCopy.capacity() != size) && size > 0) {
                        yCopy = ByteBuffer.allocate(size);
                    }

                    if ((uvCopy == null || uvCopy.capacity() != size / 2) && size > 0) {
                        uvCopy = ByteBuffer.allocate(size / 2);
                    }

                    if (yBuffer != null && yCopy != null) {
                        yCopy.position(0);
                        // Copies yBuffer from position 0 up to its limit, which copyFrame left at
                        // its capacity.
                        yCopy.put(yBuffer);
                    }

                    if (uvBuffer != null && uvCopy != null) {
                        uvCopy.position(0);
                        uvCopy.put(uvBuffer);
                    }
                    yCopy.position(0);
                    uvCopy.position(0);

                    if (uvCopy != null && yCopy != null) {
                        renderer.setYuvBuffers(yCopy, uvCopy);
                    }

                    // Lets copyFrame accept the next frame while this one is drawn.
                    frameReady = false;
                }


                try {
                    // Runs outside frameLock, so the preview thread can fill the next frame during
                    // drawing.
                    renderFrame();
                } catch (Exception e) {
                    if (errorListener != null) {
                        errorListener.onError(null, -ERROR_PROCESS_FRAME, 0);
                    }
                }
            } while (!stopRequested);
            // After a stop, the renderer and every EGL context are released on this thread.
            renderer.release();
            releaseEgl();
        }
    }

    @Override
    public void setMute(boolean recordFlipped) {
        this.flipped = recordFlipped;
    }

    @Override
    public void setOnFaceDetectedListener(MRecorderActions.OnFacedetectedListener listener) {
        this.faceDetectedListener = listener;
    }

    @Override
    public int getEncodeFps() {
        return dataFps;
    }

    @Override
    public int getCameraFps() {
        return previewFps;
    }

    @Override
    public boolean setPreviewConfig(int cameraId, MRConfig config) {
        synchronized (this.cameraLock) {
            this.camera.resetCamera(cameraId, config);
            boolean previewStarted = camera.startPreview(surfaceTexture);
            this.focusPending = false;
            resetFocus();
            if (!previewStarted) {
                if (errorListener != null) {
                    errorListener.onError(null, -ERROR_PREVIEW_START, 0);
                }
                return false;
            }
        }
        return true;
    }


    /**
     * Replaces any existing file with a JPEG at quality 90. The stream is closed even if
     * compression throws.
     */
    private void writeBitmap(Bitmap bmp, String path) throws IOException {
        if (path == null || bmp == null) {
            throw new NullPointerException("Bitmap or path is null");
        }
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
        FileOutputStream stream = new FileOutputStream(file);
        try {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            stream.flush();
        } finally {
            stream.close();
        }
    }

    /**
     * The photo listener gets 0 with no error on success, or -1 with the exception.
     */
    protected void savePhoto(Bitmap bitmap, String path) {
        try {
            writeBitmap(bitmap, path);

            if (takePhotoListener != null) {
                takePhotoListener.onTakePhotoComplete(0, null);
            }
        } catch (Exception e) {
            if (takePhotoListener != null) {
                takePhotoListener.onTakePhotoComplete(-1, e);
            }
        }
    }

    /**
     * Runs on the render thread after drawFrame and before swapBuffer. The file is written on a
     * new thread, so compression does not hold up the render loop.
     */
    private void captureFrame() {
        if (takePhotoRequested) {

            try {
                photoTaking = true;
                final Bitmap bitmap;
                bitmap = renderer.snapshot(parameters.videoRotation);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        savePhoto(bitmap, photoPath);
                    }
                }).start();
            } catch (Exception e) {
                photoTaking = false;

                if (takePhotoListener != null) {
                    takePhotoListener.onTakePhotoComplete(-1, e);
                }
            }


            // Cleared on both outcomes, so each request gets one snapshot attempt.
            takePhotoRequested = false;

        }
    }

    @Override
    public void setOnTakePhotoListener(MRecorderActions.OnTakePhotoListener listener) {
        takePhotoListener = listener;
    }

    /**
     * Requests one photo: the render thread snapshots its next drawn frame into path as a JPEG and
     * calls the photo listener. Clearing photoTaking lets the preview draw again, so a request
     * after an earlier photo is served too.
     */
    public void takePhoto(String path) {
        synchronized (this.cameraLock) {
            photoPath = path;
            photoTaking = false;
            takePhotoRequested = true;
        }
    }

    @Override
    public boolean isFrontCamera() {
        if (camera != null)
            return camera.isFront();
        else
            return false;
    }
    @Override
    public boolean isFlashOn() {

        if (camera != null)
            return camera.isSupportFlashAutoMode();
        else
            return false;
    }

    @Override
    public boolean isRecording() {
        return recording;
    }

    @Override
    public void setEnableSpeedup(boolean enabled) {
        super.setEnableSpeedup(enabled);
    }

    @Override
    public void addFilter(BasicFilter filter) {

        if (filter instanceof FaceDetectInterface) {
            this.faceDetector = (FaceDetectInterface) filter;
        }
        setPendingFilter(filter);
    }

    @Override
    public void removeFilter(BasicFilter filter) {
        renderer.addFilterToDestroy(filter);

    }

    @Override
    public void setOnCameraSetListener(ICamera.onCameraSetListener listener) {
        if(camera!=null){
            camera.setOnCameraSetListener(listener);
        }
    }

    @Override
    public void setOutputPath(String path) {
        this.videoPath = path;
    }

    @Override
    public String getOutputPath() {
        return videoPath;
    }


    @Override
    public void focusOnRect(Rect rect, Camera.AutoFocusCallback cb) {
        if (camera != null) {
            if (isFocusMoved(focusRect, rect) || !isRecording()) {
                focusRect.set(rect);
                camera.focusOnRect(focusRect, cb);
            }
        }
    }

    /**
     * Returns true if width, height or any edge differs by more than FOCUS_THRESHOLD. For example,
     * (-100,-100,100,100) against (0,0,200,200) differs by 100 on each edge and is not moved,
     * while against (100,100,300,300) it is.
     */
    private boolean isFocusMoved(Rect rect1, Rect rect2) {
        float width1 = rect1.width();
        float height1 = rect1.height();
        float width2 = rect2.width();
        float height2 = rect2.height();

        if (Math.abs(width2 - width1) > FOCUS_THRESHOLD || Math.abs(height2 - height1) > FOCUS_THRESHOLD) {
            return true;
        }

        if (Math.abs(rect1.left - rect2.left) > FOCUS_THRESHOLD || Math.abs(rect1.right - rect2.right) > FOCUS_THRESHOLD || Math.abs(rect1.top - rect2.top) > FOCUS_THRESHOLD || Math.abs(rect1.bottom - rect2.bottom) > FOCUS_THRESHOLD) {
            return true;
        }
        return false;
    }


    /**
     * 重置焦点
     */
    private void resetFocus() {
        // Focuses on the centre area from -100 to 100 on each axis. focusPending stops repeats
        // until it is cleared.
        if (camera != null && !focusPending) {
            Rect rect = new Rect(-100, -100, 100, 100);
            focusOnRect(rect, null);
            focusPending = true;
        }
    }


    @Override
    public Size getEncodeSize() {

        synchronized (this.cameraLock) {
            Size size = CameraUtil.rescalAspectRatio(new Size(parameters.previewVideoWidth, parameters.previewVideoHeight), camera.getCameraRotation(), new Size(parameters.visualWidth, parameters.visualHeight));

            parameters.videoWidth = size.getWidth();
            parameters.videoHeight = size.getHeight();

            if (visualSizeListener != null) {
                visualSizeListener.onVisualSizeChanged(size.getWidth(), size.getHeight());
            }

            renderer.updateRenderSize(size, camera.isFront(), camera.getCameraRotation());
            return size;
        }
    }

}
