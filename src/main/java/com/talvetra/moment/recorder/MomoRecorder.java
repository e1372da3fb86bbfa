package com.talvetra.moment.recorder;

import android.graphics.SurfaceTexture;

import com.core.glcore.config.MRCoreParameters;
import com.talvetra.moment.CameraRecorder;
import com.talvetra.moment.config.MRecorderActions;
import com.talvetra.moment.model.VideoFragment;

/**
 * The recorder a caller creates: initVideoClient makes its CameraRecorder, which this class drives
 * for preview and recording. Preview calls are serialised on syncOp.
 */
public class MomoRecorder {

    final Object syncOp = new Object();
    /**
     * Null until initVideoClient and again after release.
     */
    CameraRecorder mVideoClient;

    private SurfaceTexture previewHolder;
    private MRecorderActions.OnRecordStartListener recordStartListener;
    private MRecorderActions.OnRecordStoppedListener recordStoppedListener;

    public void initVideoClient(MRCoreParameters coreParameters) {
        mVideoClient = new CameraRecorder(coreParameters);
    }

    public void setPreviewDisplay(SurfaceTexture holder) {
        synchronized (syncOp) {
            previewHolder = holder;
        }
    }

    /**
     * Starts the camera preview on the holder given to setPreviewDisplay.
     */
    public void startPreview() {
        synchronized (syncOp) {
            mVideoClient.startPreview(previewHolder);
        }
    }

    /**
     * Used by startRecording when it is given no listener.
     */
    public void setOnRecordStartedListener(MRecorderActions.OnRecordStartListener listener) {
        recordStartListener = listener;
    }

    /**
     * Used by stopRecording when it is given no listener.
     */
    public void setOnRecordStoppedListener(MRecorderActions.OnRecordStoppedListener listener) {
        recordStoppedListener = listener;
    }

    public void startRecording(String filename, MRecorderActions.OnRecordStartListener listener) {
        mVideoClient.startRecording(filename, listener != null ? listener : recordStartListener);
    }

    /**
     * Returns null when not recording.
     */
    public VideoFragment stopRecording(MRecorderActions.OnRecordStoppedListener listener) {
        return mVideoClient.stopRecording(listener != null ? listener : recordStoppedListener);
    }

    public void setPreviewInfoListener(MultiRecorder.cameraPreviewInfo previewInfoListener) {
        if (mVideoClient != null) {
            mVideoClient.setPreviewInfoListener(previewInfoListener);
        }
    }

    /**
     * Stops recording and preview and drops the client.
     */
    public void release() {
        synchronized (syncOp) {
            if (mVideoClient != null) {
                mVideoClient.release();
                mVideoClient = null;
            }
        }
    }
}
