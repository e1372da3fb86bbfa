/*
 * Runs a camera preview, with optional encoding, across a camera callback thread and a render
 * thread that share frame buffers and flags under separate locks. onData passes at most one
 * pending frame to the callback thread, which runs vision processing and then cacheFrame;
 * cacheFrame copies the Y and chroma planes into direct buffers, sets frameReady and wakes the
 * render thread. The render thread applies EGL, encoder and filter changes under configLock and
 * copies the pending planes into its own buffers under dataLock. It then draws the frame to the
 * screen, takes a requested photo, and while recording draws the frame again into the encoder's
 * input surface. Frames reach the encoder and photos are taken only while the render thread
 * started by startPreview is running.
 */
package com.talvetra.moment;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.opengl.EGLContext;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.core.glcore.camera.ICamera;
import com.core.glcore.camera.MCamera;
import com.core.glcore.config.MRConfig;
import com.core.glcore.config.MRCoreParameters;
import com.core.glcore.config.PacketData;
import com.core.glcore.config.Size;
import com.core.glcore.cv.FaceDetectInterface;
import com.core.glcore.cv.MMCVInfo;
import com.core.glcore.gl.EGL14Wrapper;
import com.core.glcore.util.BitmapPrivateProtocolUtil;
import com.core.glcore.util.CameraUtil;
import com.core.glcore.util.Log4Cam;
import com.core.glcore.util.XEFaceInfoHelper;
import com.cosmos.mdlog.MDLog;
import com.talvetra.moment.config.MRecorderActions;
import com.talvetra.moment.config.VisualSizeChangeListener;
import com.talvetra.moment.mediautils.AudioHelper;
import com.talvetra.moment.mediautils.ImageProcessManager;
import com.talvetra.moment.mediautils.GopHelper;
import com.talvetra.moment.model.VideoFragment;
import com.talvetra.moment.recorder.MultiRecorder;
import com.talvetra.moment.render.BasicRender;
import com.talvetra.moment.render.CameraRender;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;

import project.android.imageprocessing.filter.BasicFilter;
import project.android.imageprocessing.inter.IVideoTrackTime;

public class CameraRecorder implements ICamera.ICameraDataCallback {
    private final String TAG = "VideoClient";

    /**
     * Reported negated as the second argument to the error listener: the camera code from
     * startPreview and the render code from the render loop.
     */
    final int ERROR_CAMERA = 0x12e; 
    final int ERROR_ENCODE = 0x12f; 
    final int ERROR_RENDER = 0x131; 

    /**
     * Smallest change, in the camera's -1000..1000 focus-area units, of any edge or of the size
     * that lets the front camera refocus; see isFocusChanged.
     */
    int focusThreshold = 60;
    /**
     * Guards previewSurface, eglEnabled, the encoder fields, encodeEnabled and the filter; the
     * render thread holds it while it builds or drops EGL contexts, and stopRecording waits on it
     * until encodeEgl is gone.
     */
    final Object configLock = new Object();

    /**
     * startPreview waits on this lock until the render thread sets renderReady, which it does
     * whether render.prepare succeeds or fails.
     */
    protected final Object prepareLock = new Object();
    protected final Object surfaceLock = new Object();
    protected final int pauseFrameCount = 2;
    /**
     * Guards the handoff of a single frame: frameReady, the input buffers and mmcvInfoQueue;
     * cacheFrame notifies it and the render loop waits on it.
     */
    protected final Object dataLock = new Object();
    protected final Object drawLock = new Object();

    MRCoreParameters params;
    protected BasicRender render;
    ICamera camera;

    /**
     * Set by startPreview and cleared by stopPreview; the render loop builds the screen EGL only
     * while it is true.
     */
    boolean eglEnabled = false;
    /**
     * True while recording; the render loop creates encodeEgl while it is set and releases it on
     * the first pass after it is cleared.
     */
    protected boolean encodeEnabled = false;

    protected boolean filterDirty = false;


    protected Object previewSurface;
    protected Surface encodeSurface = null;

    protected GopHelper mediaEncoder = null;
    protected AudioHelper audioHelper = null;
    protected String outputPath = null;

    protected MRecorderActions.OnRecordStartListener recordStartListener = null;
    protected MRecorderActions.OnRecordStoppedListener recordStopListener = null;

    protected MRecorderActions.OnFacedetectedListener faceDetectedListener = null;

    /**
     * Below 0.8 the render loop drops every fourth encoder frame, and below 0.5 every second one;
     * see renderFrame.
     */
    protected float speedRatio = 1.0f;

    MRecorderActions.OnErrorListener errorListener = null;

    protected BasicFilter currentFilter = null;
    protected FaceDetectInterface faceDetector = null;

    protected IVideoTrackTime trackTimeProvider = null;
    protected Bundle gopBundle = new Bundle();

    /**
     * Direct buffers filled by cacheFrame on the callback thread: a Y plane of frameSize bytes and
     * a chroma plane of half that size.
     */
    private ByteBuffer inputY;
    private ByteBuffer inputUV;
    /**
     * Heap copies owned by the render thread and given to the render, so the callback thread can
     * refill inputY and inputUV with the next frame while these are being drawn.
     */
    private ByteBuffer frameY = null;
    private ByteBuffer frameUV = null;

    /**
     * Set by cacheFrame when a frame waits in inputY/inputUV and cleared by the render loop once
     * it has copied that frame; while it is set, onData posts no work and cacheFrame drops frames.
     */
    protected Boolean frameReady = false;
    /**
     * When set, shouldSkipFrame drops rendered frames until skipCount reaches 0 and then clears
     * this flag.
     */
    protected Boolean skipFrames = false;
    protected int skipCount = 2;

    EGLContext sharedEglContext = null;
    protected RenderThread renderThread = null;

    EGL14Wrapper screenEgl = null;
    EGL14Wrapper dummyEgl = null;
    EGL14Wrapper encodeEgl = null;

    HandlerThread callbackThread = null;
    Handler callbackHandler = null;

    protected VisualSizeChangeListener visualSizeListener;

    private long lastFpsTimeMs = 0;
    private int frameCountInWindow = 0;
    private int pendingFrames = 0;


    protected boolean renderReady = false;

    private boolean pendingFlag = false;
    protected boolean photoInProgress = false;

    private boolean firstFrameDone = false;
    boolean ignoreFrames = false;


    private int pendingCount = 0;

    /**
     * Frames with a face between refocuses, and consecutive faceless frames before the front
     * camera falls back to a centered focus area; a faceDetectInterval of 0 or less turns face
     * handling off.
     */
    private int faceDetectInterval = 100;
    private int noFaceThreshold = 100;
    /**
     * Last focus area sent to the camera; focusOnRect compares each new area against it.
     */
    private android.graphics.Rect focusRect = new Rect(0, 0, 0, 0);
    private int faceFrameCounter = 0;
    private int noFaceFrameCounter = 0;

    protected int renderFrameCount = 0;

    protected long renderFpsStartMs = 0;

    /**
     * Both rates are measured over one-second windows and start at 20 until the first window ends;
     * renderFps also sets the encoder frame rate in startRecording.
     */
    protected int renderFps = 20;
    protected int cameraFps = 20;
    protected long aveProcessTime = 0;


    protected boolean takePhotoRequested = false;

    protected String photoPath = null;

    protected MRecorderActions.OnTakePhotoListener takePhotoListener;

    /**
     * Y-plane byte count, the preview width times its height, set by startPreview; cacheFrame
     * needs a frame of at least 1.5 times this.
     */
    int frameSize = 0;

    protected MRecorderActions.OnEncodeSizeChangeListener encodeSizeListener = null;

    private MRecorderActions.OnFirstFrameRenderedListener firstFrameListener = null;

    protected MultiRecorder.cameraPreviewInfo previewInfoListener = null;
    public MultiRecorder.PreviewInfo previewInfo;

    private boolean copyInputData = false;

    private byte[] inputCopy;

    /**
     * Counts every frame drawn while encodeEgl exists; its value decides which frames the
     * speedRatio drop skips.
     */
    private long encodeFrameCount;

    private boolean faceDetectEnabled;

    private ImageProcessManager mmcvProcessor;

    /**
     * Wall-clock ms recorded after the encoder and audio have started; stopRecording subtracts it
     * to get the fragment duration.
     */
    private long recordStartTime;


    public CameraRecorder(MRCoreParameters params) {
        // With null params no field is set, so init must be called before any other method.
        if (null != params) {
            init(params);
        }
    }

    public void init(MRCoreParameters coreParameters) {

        // Creates the camera, render and vision processor from these parameters; the EGL and
        // encode flags stay off until startPreview and startRecording turn them on.
        this.params = coreParameters;
        this.camera = new MCamera(coreParameters);
        this.render = new CameraRender(coreParameters);
        this.eglEnabled = false;
        this.encodeEnabled = false;
        mmcvProcessor = new ImageProcessManager(params);
    }

    /**
     * Starts the preview on surface: the callback thread that analyses frames, the render thread
     * (waiting until its render is prepared), then the front camera on the render's texture.
     * Returns false, after telling the error listener, when the camera does not start.
     */
    public boolean startPreview(Object surface) {
        // Published under configLock because the render loop reads previewSurface and eglEnabled
        // under the same lock when it builds the screen EGL.
        synchronized (configLock) {
            previewSurface = surface;
            eglEnabled = true;
            photoInProgress = false;
        }
        // Taken from the preview size now in params, e.g. 1280 x 720 gives 921600 Y bytes.
        frameSize = params.previewVideoWidth * params.previewVideoHeight;
        // The callback thread is created once and reused until stopPreview quits it.
        if (callbackThread == null) {
            callbackThread = new HandlerThread("CameraCallback");
            callbackThread.start();
            callbackHandler = new Handler(callbackThread.getLooper());
        }
        if (renderThread == null) {
            renderThread = new RenderThread();
            renderThread.recorder = this;
            renderThread.waitTimeoutMs = params.threadPauseTimeForData;
            renderThread.start();
            // Blocks until RenderThread.run sets renderReady, so the render has run prepare before
            // createTexture is called below.
            synchronized (prepareLock) {
                while (!renderReady) {
                    try {
                        prepareLock.wait();
                    } catch (InterruptedException e) {
                        // An interrupt does not end the wait, because the loop tests renderReady
                        // again.
                        e.printStackTrace();
                    }
                }
            }
        }
        camera.setCameraDataCallback(this);
        // The camera is always opened front-facing with a default MRConfig and previews into a
        // texture the render creates; on failure both threads keep running until stopPreview.
        if (!camera.prepare(Camera.CameraInfo.CAMERA_FACING_FRONT, new MRConfig()) || !camera.startPreview(render.createTexture())) {
            if (errorListener != null) {
                errorListener.onError(null, -ERROR_CAMERA, 0);
            }
            return false;
        }
        // Runs after the camera has started, since the size depends on the camera rotation.
        computeRenderSize();
        return true;
    }

    /**
     * Stops the camera and waits for the render thread, which releases the render and the EGL
     * contexts before it ends, then quits the callback thread. startPreview may run again.
     */
    public void stopPreview() {
        // The callback is detached first, so no new frames are posted while the threads shut down.
        camera.setCameraDataCallback(null);
        camera.stopPreview();
        if (renderThread != null) {
            // Set before the notify, so the render thread, once woken from its dataLock wait, sees
            // it at the loop test and leaves.
            renderThread.stopRequested = true;
            synchronized (dataLock) {
                dataLock.notifyAll();
            }
            try {
                renderThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            renderThread = null;
            // Reset so a later startPreview waits for the new render thread's prepare.
            renderReady = false;
        }
        if (callbackThread != null) {
            // quit discards messages still queued, so pending frame analysis is dropped.
            callbackThread.quit();
            callbackThread = null;
            callbackHandler = null;
        }
        eglEnabled = false;
    }

    /**
     * Stops recording and preview and frees the vision processing; later frames are dropped.
     */
    public void release() {
        // stopRecording returns at once when nothing is recording.
        stopRecording(null);
        stopPreview();
        if (mmcvProcessor != null) {
            mmcvProcessor.release();
            // Once mmcvProcessor is null, posted work skips analysis and caching, so no more
            // frames reach the render.
            mmcvProcessor = null;
        }
    }

    /**
     * Face analysis on each frame, which feeds the face-detected listener and the refocus on faces.
     */
    public void setFaceDetectEnabled(boolean enabled) {
        faceDetectEnabled = enabled;
        if (mmcvProcessor != null) {
            mmcvProcessor.setDoFaceDetected(enabled);
        }
    }

    public void setVisualSizeChangeListener(VisualSizeChangeListener listener) {
        this.visualSizeListener = listener;
    }

    public void onData(final byte[] data) {
        // While ignoreFrames is set, frames are dropped before they are even counted.
        if (ignoreFrames) {
            return;
        }
        // count camera frames per second
        frameCountInWindow++;
        // Example: 28 frames counted once more than 1000 ms have passed since the window began
        // makes cameraFps 28.
        if (System.currentTimeMillis() - lastFpsTimeMs > 1000) {
            cameraFps = frameCountInWindow;
            frameCountInWindow = 0;
            lastFpsTimeMs = System.currentTimeMillis();
        }

        // Only one frame is in flight: while frameReady holds a frame for the render, new camera
        // frames are dropped here.
        if (!frameReady && data != null) {
            
            if (callbackThread != null && callbackHandler != null) {
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the callback thread, because an earlier posted frame
                        // may have set frameReady since this task was posted.
                        if (!frameReady && data != null) {
                            final byte[] inputData = processInput(data);
                            if (mmcvProcessor != null) {
                                // Vision processing runs before caching, so the info queued with
                                // the frame belongs to these same bytes.
                                MMCVInfo videoInfo = mmcvProcessor.processFrame(inputData, params, camera.getCameraRotation(), camera.isFront());
                                if (faceDetectInterval > 0 && faceDetectEnabled) {
                                    handleFaceInfo(videoInfo);
                                }
                                cacheFrame(inputData, videoInfo);
                            }
                        }
                    }
                });
            } else {
                return;
            }
        }
    }

    byte[] processInput(byte[] data) {
        // With copyInputData set, the first data array is copied once and that copy is returned on
        // every later call; with it cleared the copy is dropped and data passes through unchanged.
        if (copyInputData) {
            if (inputCopy == null) {
                inputCopy = Arrays.copyOf(data, data.length);
            }
            return inputCopy;
        } else {
            if (inputCopy != null) {
                inputCopy = null;
            }
            return data;
        }
    }

    /**
     * Refocuses on the first face every faceDetectInterval frames that contain a face. Because the
     * counter starts at 0, the first such frame triggers it. After noFaceThreshold consecutive
     * frames without a face that count restarts, and the front camera falls back to a centered
     * area.
     */
    private void handleFaceInfo(MMCVInfo videoInfo) {
        if (videoInfo == null) {
            return;
        }
        if (faceDetectedListener != null) {
            boolean faceFound = videoInfo.getMaxFaceCnt() == 0 ? false : true;
            faceDetectedListener.onFaceDetected(faceFound);
        }
        if (videoInfo.getMaxFaceCnt() > 0) {
            
            // With faceDetectInterval 100, the counter values 0, 100, 200 and so on trigger a
            // refocus; the reset to 0 and the increment below leave the counter at 1 after each
            // trigger.
            if (faceFrameCounter % faceDetectInterval == 0) {
                faceFrameCounter = 0;
                
                if (videoInfo.height > 0 && videoInfo.width > 0) {
                    // The face rect is read as x, y, width, height, so right and bottom are formed
                    // by adding the width and the height.
                    float[] faceRect = videoInfo.getFaceAttributeInfo(0).getOrigFaceRect();
                    focusOnFace(videoInfo.width, videoInfo.height, faceRect[0], faceRect[1], faceRect[0] + faceRect[2], faceRect[1] + faceRect[3], 1.0f);
                }
            }
            faceFrameCounter++;
            noFaceFrameCounter = 0;
        } else {
            noFaceFrameCounter++;
            // With noFaceThreshold 100, the 100th faceless frame in a row resets the counter, so
            // the fallback repeats every 100 such frames until a face returns.
            if (noFaceFrameCounter == noFaceThreshold) {
                noFaceFrameCounter = 0;
                if (isFrontCamera()) {
                    resetFocus();
                }
            }
        }
    }

    // maps a face rect in image coordinates to the camera's -1000..1000 focus area
    private void focusOnFace(float imageWidth, float imageHeight, float l, float t, float r, float b, float faceprocess) {
        // Edges are clamped to the image so the mapped area stays within -1000..1000; e.g. with
        // imageWidth 720, a left of 180 maps to 180 * 2000 / 720 - 1000 = -500.
        float left = l > 0 ? l : 0;
        float top = t > 0 ? t : 0;
        float right = r > imageWidth ? imageWidth : r;
        float bottom = b > imageHeight ? imageHeight : b;
        Rect cameraRect = new Rect(
                (int) (left * 2000f / imageWidth - 1000f),
                (int) (top * 2000f / imageHeight - 1000f),
                (int) (right * 2000f / imageWidth - 1000f),
                (int) (bottom * 2000f / imageHeight - 1000f)
        );
        focusOnRect(cameraRect, null);
    }

    private void setFaceInfo(MMCVInfo videoInfo) {
        if (faceDetector != null) {
            faceDetector.setMMCVInfo(videoInfo);
        }
    }

    LinkedList<MMCVInfo> mmcvInfoQueue = new LinkedList<>();

    private void cacheFrame(byte[] frame, MMCVInfo videoInfo) {
        synchronized (dataLock) {
            // A frame already waiting for the render is never overwritten.
            if (frameReady) {
                return;
            }
            if (frame == null) {
                return;
            }
            // Needs the Y plane plus half as much chroma: for 1280 x 720, frameSize 921600
            // requires at least 1382400 bytes; shorter frames are dropped without waking the
            // render.
            if (frame.length >= frameSize * 3 >> 1) {
                // The direct buffers are reallocated only when the preview size changes.
                if (inputY == null || inputY.capacity() != frameSize) {
                    inputY = ByteBuffer.allocateDirect(frameSize);
                }

                if (inputUV == null || inputUV.capacity() != frameSize / 2) {
                    inputUV = ByteBuffer.allocateDirect(frameSize / 2);
                }
                try {
                    inputY.clear();
                    inputUV.clear();
                    inputY.position(0);
                    inputUV.position(0);
                    // The Y plane is the first frameSize bytes, and the chroma plane is the next
                    // frameSize / 2.
                    inputY.put(frame, 0, frameSize);
                    inputUV.put(frame, frameSize, frameSize / 2);
                    // Rewound so the render loop's put copies each plane from its start.
                    inputY.position(0);
                    inputUV.position(0);
                    frameReady = true;
                } catch (Exception e) {
                    // A failed copy leaves frameReady false, so the next frame is tried instead.
                    return;
                }

                if (videoInfo != null) {
                    // Queued under dataLock, so the render loop takes it together with the frame.
                    mmcvInfoQueue.addLast(videoInfo);
                    XEFaceInfoHelper.setFaceInfo(videoInfo);
                }
                dataLock.notifyAll();
            }
        }
    }

    private void applyFilter() {
        // Called from the render loop, which already holds configLock; Java monitors are
        // reentrant. filterDirty is cleared even when no filter is set.
        synchronized (configLock) {
            if (render != null && currentFilter != null) {
                render.selectFilter(currentFilter);
            }
            filterDirty = false;
        }
    }

    protected void ensureScreenEgl() {
        // The offscreen dummy context comes first, shared with sharedEglContext when one is set;
        // the screen and encoder contexts are created against it.
        if (dummyEgl == null) {
            dummyEgl = new EGL14Wrapper();
            if (sharedEglContext != null) {
                dummyEgl.createDummyScreenEgl(sharedEglContext);
            } else {
                dummyEgl.createDummyScreenEgl();
            }
        }

        if (screenEgl == null && dummyEgl != null) {
            // Without a preview surface no screen EGL is made, and the render loop tries again on
            // each pass.
            if (previewSurface != null) {
                screenEgl = new EGL14Wrapper();
                screenEgl.createScreenEgl(dummyEgl.mEGLContext, previewSurface);
            }
        }
    }

    protected void ensureEncodeEgl() {
        // Needs the dummy context and the encoder's input surface from startRecording; until both
        // exist the render loop tries again on each pass.
        if (dummyEgl != null && encodeEgl == null && encodeSurface != null) {
            encodeEgl = new EGL14Wrapper();
            encodeEgl.createMediaCodecEgl(dummyEgl.mEGLContext, encodeSurface);
        }
    }

    boolean shouldSkipFrame() {
        if (skipFrames) {
            // Example: with skipCount 2, two frames are dropped and then skipFrames is cleared;
            // skipCount is not restored here.
            if (--skipCount == 0) {
                skipFrames = false;
            }
            return true;
        }
        return false;
    }

    protected void updatePreviewInfo(long renderTime, long encodeTime) {
        // The first call starts the window, so the first rate is reported about a second later.
        if (renderFpsStartMs == 0) {
            renderFpsStartMs = System.currentTimeMillis();
        }
        renderFrameCount++;
        if (System.currentTimeMillis() - renderFpsStartMs > 1000) {
            renderFps = renderFrameCount;
            renderFrameCount = 0;
            renderFpsStartMs = System.currentTimeMillis();
        }
        if (previewInfoListener != null) {
            if (previewInfo == null) {
                // One PreviewInfo is reused, so the listener receives the same object, updated on
                // each frame.
                previewInfo = new MultiRecorder.PreviewInfo();
            }
            previewInfo.cameraFps = cameraFps;
            previewInfo.renderFPS = renderFps;
            previewInfo.toScreenMs = renderTime;
            previewInfo.toCodecMs = encodeTime;
            previewInfo.inWidth = params.encodeWidth;
            previewInfo.inHeight = params.encodeHeight;
            previewInfo.realWidth = params.previewVideoWidth;
            previewInfo.realHeight = params.previewVideoHeight;
            previewInfo.aveProcessTime = aveProcessTime;
            // With videoRotation 90 the reported rotation is 270 - 90 = 180; with 0 the camera
            // rotation is used as it is.
            previewInfo.rotation = params.videoRotation == 0 ? camera.getCameraRotation() : 270 - params.videoRotation;
            previewInfoListener.onCameraInfo(previewInfo);
        }
    }

    void renderFrame() {
        if (shouldSkipFrame()) {
            return;
        }

        long startTime = System.currentTimeMillis();

        try {
            // While photoInProgress is set the screen is not drawn. It is cleared when the snapshot
            // throws, when a new photo is requested and when the preview starts again.
            if (null != screenEgl && !photoInProgress) {
                screenEgl.makeCurrent();
                render.setTimeStamp(System.currentTimeMillis());
                render.drawFrame(0);
                // Runs between drawing and swapping, so the snapshot reads the frame just drawn
                // before the buffers are swapped.
                capturePhoto();
                screenEgl.swapBuffer();
                // The first-frame listener fires once for the life of this object, because
                // firstFrameDone is never cleared.
                if (!firstFrameDone) {
                    firstFrameDone = true;
                    if (firstFrameListener != null) {
                        firstFrameListener.onFirstFrameRendered();
                    }
                }
            }

            long renderTime = System.currentTimeMillis() - startTime;

            if (encodeEgl != null) {
                // The count also advances when encodeEnabled is false, for instance on the pass
                // before encodeEgl is released.
                encodeFrameCount++;
                
                if (encodeEnabled) {
                    // drop some encoder frames while speedRatio is low
                    if (speedRatio < 0.5f && encodeFrameCount % 2 == 0) {
                        return;
                    }
                    if (speedRatio < 0.8f && encodeFrameCount % 4 == 0) {
                        return;
                    }
                }

                // In GOP mode 1, gopBundle is passed to the encoder before every encoded frame.
                if (params.encoderGopMode == 1) {
                    mediaEncoder.setParameters(gopBundle);
                }
                // The same frame is drawn again, at encode size, into the encoder's input surface.
                encodeEgl.makeCurrent();
                render.drawCodecFrame();
                encodeEgl.swapBuffer();
            }

            updatePreviewInfo(renderTime, System.currentTimeMillis() - startTime - renderTime);
        } catch (Throwable e) {
            e.printStackTrace();
            if (errorListener != null) {
                errorListener.onError(null, -ERROR_RENDER, 0);
            }
        }
    }

    /**
     * Owns the render and every EGL context: it prepares the render, loops over config, frame
     * handoff and drawing until stopRequested, and releases them all on this same thread.
     */
    protected class RenderThread extends Thread {
        protected int waitTimeoutMs;
        protected boolean stopRequested;
        CameraRecorder recorder;

        @Override
        public void run() {
            // renderReady is set even on failure, so startPreview does not wait forever; the
            // thread then ends without drawing.
            if (!recorder.render.prepare(null, null)) {
                Log4Cam.e("Render prepare failed!");
                synchronized (recorder.prepareLock) {
                    recorder.renderReady = true;
                    recorder.prepareLock.notifyAll();
                }
                return;
            }

            synchronized (recorder.prepareLock) {
                recorder.renderReady = true;
                recorder.prepareLock.notifyAll();
            }

            do {

                System.currentTimeMillis();

                synchronized (recorder.configLock) {


                    // On an EGL setup failure both contexts are released and nulled, so the next
                    // pass rebuilds them from scratch.
                    if (recorder.eglEnabled) {
                        try {
                            recorder.ensureScreenEgl();
                        } catch (Exception e) {
                            e.printStackTrace();
                            try {
                                if (recorder.dummyEgl != null) {
                                    recorder.dummyEgl.releaseEgl();
                                    recorder.dummyEgl = null;
                                }
                                if (recorder.screenEgl != null) {
                                    recorder.screenEgl.releaseEgl();
                                    recorder.screenEgl = null;
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                                recorder.screenEgl = null;
                                recorder.dummyEgl = null;
                            }
                        }
                    }

                    // Once encodeEnabled is cleared, the encoder EGL is released here and
                    // stopRecording, which waits on configLock for this, is woken.
                    if (recorder.encodeEnabled) {
                        recorder.ensureEncodeEgl();
                    } else if (recorder.encodeEgl != null) {
                        recorder.encodeEgl.releaseEgl();
                        recorder.encodeEgl = null;
                        recorder.configLock.notifyAll();
                    }

                    if (recorder.filterDirty) {
                        recorder.applyFilter();
                    }
                }

                synchronized (recorder.dataLock) {
                    if (!recorder.frameReady) {
                        try {
                            // The timed wait lets the loop check the config and stopRequested
                            // again even when no frame arrives.
                            recorder.dataLock.wait(waitTimeoutMs);
                        } catch (InterruptedException e) {

                        }
                    }
                    if (!recorder.frameReady) {
                        continue;
                    }
                    int currentFrameSize = recorder.params.previewVideoWidth * recorder.params.previewVideoHeight;
                    // preview size changed: drop all buffers
                    if (recorder.frameY != null && currentFrameSize != recorder.frameY.capacity()) {
                        recorder.frameY.clear();
                        recorder.frameY = null;
                        recorder.frameUV.clear();
                        recorder.frameUV = null;
                        recorder.inputY.clear();
                        recorder.inputY = null;
                        recorder.inputUV.clear();
                        recorder.inputUV = null;
                        continue;
                    }


                    if (recorder.frameY == null && currentFrameSize > 0) {
                        recorder.frameY = ByteBuffer.allocate(currentFrameSize);
                    }


                    if (recorder.frameUV == null && currentFrameSize > 0) {
                        recorder.frameUV = ByteBuffer.allocate(currentFrameSize / 2);
                    }


                    // put copies from inputY's position to its limit, which cacheFrame left at 0
                    // and the full plane size.
                    if (recorder.inputY != null && recorder.frameY != null) {
                        recorder.frameY.position(0);
                        recorder.frameY.put(recorder.inputY);
                    }

                    if (recorder.inputUV != null && recorder.frameUV != null) {
                        recorder.frameUV.position(0);
                        recorder.frameUV.put(recorder.inputUV);
                    }
                    recorder.frameY.position(0);
                    recorder.frameUV.position(0);
                    if (recorder.frameUV != null && recorder.frameY != null) {
                        ((CameraRender) recorder.render).setYuvBuffers(recorder.frameY, recorder.frameUV);
                    }

                    // Cleared only after the copy, so the callback thread can cache the next frame
                    // while this one is being drawn.
                    recorder.frameReady = false;

                    // pollLast takes the newest queued info, and older entries stay in the queue.
                    MMCVInfo videoInfo = recorder.mmcvInfoQueue.pollLast();

                    recorder.setFaceInfo(videoInfo);
                }

                // Drawing happens outside dataLock, so the callback thread can cache a new frame
                // during it.
                synchronized (recorder.drawLock) {
                    try {
                        recorder.renderFrame();
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (recorder.errorListener != null) {
                            recorder.errorListener.onError(null, -ERROR_RENDER, 0);
                        }
                    }
                }
            } while (!stopRequested);
            // The render and the EGL contexts are released on this thread, after the loop has
            // ended.
            recorder.render.release();
            recorder.releaseEgl();
            MDLog.i("Render-momo", "---render---");
        }

    }

    private void releaseEgl() {
        // The screen and encoder contexts are released before the dummy context they were created
        // against.
        try {
            if (screenEgl != null) {
                screenEgl.releaseEgl();
                screenEgl = null;
            }
            if (encodeEgl != null) {
                encodeEgl.releaseEgl();
                encodeEgl = null;
            }
            if (dummyEgl != null) {
                dummyEgl.releaseEgl();
                dummyEgl = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isFrontCamera() {
        if (camera == null) {
            return false;
        } else {
            return camera.isFront();
        }
    }

    public void focusOnRect(Rect rect, Camera.AutoFocusCallback focusCallback) {
        if (null != camera) {
            // The back camera refocuses on every call; the front camera refocuses only when the
            // area has moved or resized by more than focusThreshold, so small face movements leave
            // its focus alone.
            if (isFocusChanged(focusRect, rect) || !isFrontCamera()) {
                focusRect.set(rect);
                camera.focusOnRect(focusRect, focusCallback);
            }
        }
    }

    private boolean isFocusChanged(Rect previousRect, Rect currentRect) {
        float previousWidth = previousRect.width();
        float previousHeight = previousRect.height();
        float currentWidth = currentRect.width();
        float currentHeight = currentRect.height();
        // Example with focusThreshold 60: from (-500, -500, 0, 0) to (-450, -480, 40, 30) the
        // width and height each change by 10 and the edges move by 50, 20, 40 and 30, so the
        // result is false.
        if (Math.abs(currentWidth - previousWidth) > focusThreshold
                || Math.abs(currentHeight - previousHeight) > focusThreshold) {
            return true;
        }
        int previousLeftX = previousRect.left;
        int previousLeftY = previousRect.top;
        int previousRightX = previousRect.right;
        int previousRightY = previousRect.bottom;

        int leftX = currentRect.left;
        int leftY = currentRect.top;
        int rightX = currentRect.right;
        int rightY = currentRect.bottom;

        return Math.abs(previousLeftX - leftX) > focusThreshold || Math.abs(previousRightX - rightX) > focusThreshold
                || Math.abs(previousLeftY - leftY) > focusThreshold || Math.abs(previousRightY - rightY) > focusThreshold;
    }

    private void resetFocus() {
        if (null != camera) {
            // A 200 x 200 area at the center of the camera's -1000..1000 focus space.
            Rect rect = new Rect(-100, -100, 100, 100);
            focusOnRect(rect, null);
        }
    }

    public Size computeRenderSize() {
        Size size;
        synchronized (configLock) {
            // Fits the preview size, turned by the camera rotation, to the visual size; the result
            // becomes params.videoWidth/videoHeight and the render size.
            size = CameraUtil.rescalAspectRatio(new Size(params.previewVideoWidth, params.previewVideoHeight), camera.getCameraRotation(),

                    new Size(params.visualWidth, params.visualHeight), false);


            params.videoWidth = size.getWidth();
            params.videoHeight = size.getHeight();

            // The listener is replaced on each call and reports the size from that call whenever
            // the render's surface changes.
            render.setOnSurfaceChangedListener(new BasicRender.OnSurfaceChangedListener() {
                @Override
                public void onSurfaceChanged() {
                    if (visualSizeListener != null) {
                        visualSizeListener.onVisualSizeChanged(size.getWidth(), size.getHeight());
                    }
                }
            });

            render.updateRenderSize(size, camera.isFront(), camera.getCameraRotation());
        }
        return size;

    }


    private void saveBitmap(Bitmap bitmap, String photoPath) {
        BitmapPrivateProtocolUtil.saveBitmap(photoPath, bitmap);
    }

    protected void savePhotoAndNotify(Bitmap bitmap, String photoPath) {
        // Runs on the thread started by capturePhoto, so the listener is called off the render
        // thread; an exception while saving gives -1 with that exception.
        try {
            saveBitmap(bitmap, photoPath);
            if (takePhotoListener != null) {
                takePhotoListener.onTakePhotoComplete(0, null);
            }
        } catch (Exception e) {
            if (takePhotoListener != null) {
                takePhotoListener.onTakePhotoComplete(-1, e);
            }
        }
    }

    private void capturePhoto() {
        if (takePhotoRequested) {
            try {
                // Set before the snapshot, so the frames that follow skip screen drawing.
                photoInProgress = true;
                final Bitmap bitmap = ((CameraRender) render).snapshot(params.videoRotation);
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        savePhotoAndNotify(bitmap, photoPath);
                    }
                }).start();

            } catch (Exception e) {
                photoInProgress = false;
                if (takePhotoListener != null) {
                    takePhotoListener.onTakePhotoComplete(-1, e);
                }
            }
            // The request is cleared whether the snapshot worked or not, so each request gets
            // exactly one attempt.
            takePhotoRequested = false;

        }
    }

    /**
     * Starts encoding to path at the encode size, with the camera sound from an AudioHelper. The
     * render loop then draws every frame into encodeSurface as well. The listener gets false when
     * the encoder does not start.
     */
    public void startRecording(String path, MRecorderActions.OnRecordStartListener listener) {
        recordStartListener = listener;
        outputPath = path;
        final GopHelper encoder = new GopHelper();
        encoder.setOutputPath(path);
        // the frame rate is the measured render rate; about 0.2 bits per pixel per frame
        encoder.setVideoInfo(params.encodeWidth, params.encodeHeight, renderFps, params.encodeWidth * params.encodeHeight * renderFps / 5, 1, 0, GopHelper.DEFAULT_VIDEO_TYPE);
        encoder.setAudioInfo(params.audioRecoderSampleRate, 16, params.audioRecoderChannelConfig, params.audioBitrate, 4096);
        encoder.prepare();
        // On a failed start the encoder is released and no field but the listener and path
        // changes, so the render keeps drawing only to the screen.
        if (!encoder.start()) {
            encoder.release();
            if (recordStartListener != null) {
                recordStartListener.onRecordStarted(false);
            }
            return;
        }
        audioHelper = new AudioHelper();
        audioHelper.prepare(params.audioRecoderSampleRate, 16, params.audioRecoderChannelConfig, 4096);
        audioHelper.setAudioListener(new AudioHelper.AudioListener() {
            @Override
            public void onAudioFrame(PacketData data) {
                encoder.feedAudioData(data);
            }
        });
        // Published together under configLock, so the render loop builds encodeEgl from this
        // surface on its next pass.
        synchronized (configLock) {
            mediaEncoder = encoder;
            encodeSurface = encoder.getInputSurface();
            encodeEnabled = true;
        }
        // Audio starts only after the encoder surface is published, and the start time is taken
        // after that.
        audioHelper.start();
        recordStartTime = System.currentTimeMillis();
        if (recordStartListener != null) {
            recordStartListener.onRecordStarted(true);
        }
    }

    /**
     * Returns null when not recording. Otherwise the listener hears onRecordStopped once no frame
     * goes to the encoder any more and onRecordReleased once the file is finished, and the
     * fragment holds the path and the ms since recording started.
     */
    public VideoFragment stopRecording(MRecorderActions.OnRecordStoppedListener listener) {
        recordStopListener = listener;
        if (mediaEncoder == null) {
            return null;
        }
        // The duration is taken before the wait, so it leaves out the up to 200 ms spent waiting.
        long duration = System.currentTimeMillis() - recordStartTime;
        synchronized (configLock) {
            encodeEnabled = false;
            // The render loop drops encodeEgl on its next pass and notifies configLock.
            if (encodeEgl != null) {
                try {
                    // The wait is bounded: if the render loop does not release encodeEgl within
                    // 200 ms, teardown continues anyway.
                    configLock.wait(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Audio is released before the encoder, so its callback stops feeding data before
        // mediaEncoder.release.
        audioHelper.release();
        audioHelper = null;
        if (recordStopListener != null) {
            recordStopListener.onRecordStopped();
        }
        mediaEncoder.release();
        mediaEncoder = null;
        // Cleared so a later ensureEncodeEgl cannot build on the released encoder's surface.
        encodeSurface = null;
        if (recordStopListener != null) {
            recordStopListener.onRecordReleased();
        }
        VideoFragment fragment = new VideoFragment();
        fragment.setVideoPath(outputPath);
        fragment.setDuration(duration);
        return fragment;
    }

    /**
     * Requests a photo of the next frame drawn on the screen, saved to path; the listener gets 0
     * on success and -1 on failure.
     */
    public void takePhoto(String path, MRecorderActions.OnTakePhotoListener listener) {
        photoPath = path;
        takePhotoListener = listener;
        // Clearing photoInProgress lets the screen be drawn again, and screen drawing is where
        // capturePhoto runs.
        photoInProgress = false;
        takePhotoRequested = true;
    }

    public void setOnFirstFrameRenderedListener(MRecorderActions.OnFirstFrameRenderedListener listener) {
        this.firstFrameListener = listener;
    }

    public void setOnErrorListener(MRecorderActions.OnErrorListener listener) {
        this.errorListener = listener;
    }

    public void setPreviewInfoListener(MultiRecorder.cameraPreviewInfo info) {
        this.previewInfoListener = info;
    }
}
