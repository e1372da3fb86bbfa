/*
 * Declares the recorder's callback interfaces, covering audio packets, render frames, face and
 * feature detection, photo capture, processing and playback progress, errors, camera setup and the
 * recording lifecycle. The class has no fields or methods, so the listeners share no state through
 * it. Each listener is a separate type, and a recorder can accept each one on its own.
 * OnRenderFrameListener is the only interface here whose method returns a value. Several error and
 * status callbacks receive the MomoRecorder that raised them.
 */
package com.talvetra.moment.config;

import android.graphics.Bitmap;
import android.hardware.Camera;

import com.core.glcore.config.PacketData;
import com.core.glcore.cv.MMCVInfo;
import com.talvetra.moment.recorder.MomoRecorder;

/**
 * This class only holds nested callback interfaces. Nested interfaces are implicitly static, so
 * implementers need no MRecorderActions instance.
 */
public class MRecorderActions {

    public interface AudioDataCallback {
        void onAudioFrameReady(PacketData audioData);
    }

    public interface OnRenderFrameListener {
        /**
         * The implementer gets the raw frame bytes and must return an MMCVInfo. Every other
         * callback in this class returns void.
         */
        MMCVInfo onUpdateRenderFrame(byte[] data);
    }

    public interface OnFirstFrameRenderedListener {
        void onFirstFrameRendered();
    }

    public interface OnBarenessCheckListener {
        void onBarenessChecked();
    }

    public interface OnMMCVModelUploadListener {
        /**
         * None of the three methods has a default, so every implementer must provide all of them.
         */
        public void onMMCVModelUploadListener(MMCVUploadModel model);
        public void onMMCVCheckStatus(int status);
        public void onDataRecycleCalled();
    }

    public interface OnEncodeSizeChangeListener {
        void onEncodeSizeSet(int w, int h);
    }


    /**
     * No method here has a default, so a concrete implementer must supply both: one receives raw
     * bytes and the other an int status.
     */
    public interface OnFeatureDetectedListener {
        void onFeatureDetected(byte[] data);

        void onFaceDetectedStatus(int status);
    }

    /**
     * This has the same progress and finished methods as OnProcessProgressListener, plus an error
     * method. The two interfaces are unrelated types, so an object passed as both must implement
     * each.
     */
    public interface DataProcessListener {
        void onProcessError(int errCode, Exception e);

        void onProcessProgress(float progress);

        void onProcessFinished();

    }

    /**
     * This method has the same name as the one in OnTakePhotoListener but different parameters, so
     * a class implementing both interfaces holds two overloads.
     */
    public interface OnTakePhotoInBitmapListener {
        void onTakePhotoComplete(Bitmap photo, Exception error);
    }

    public interface OnTakePhotoListener {
        void onTakePhotoComplete(int code, Exception error);
    }

    public interface OnFacedetectedListener {
        void onFaceDetected(boolean faceDetected);
    }

    public interface OnProcessErrorListener {
        void onErrorCallback(int index, int number, String path);
    }

    public interface OnProcessProgressListener {
        void onProcessProgress(float progress);

        void onProcessFinished();
    }

    public interface OnPlayingStatusListener {
        void onPlayingProgress(float progress);

        void onPlayingPtsMs(long pts);

        void onPlayingPaused();

        void onPlayingFinished();
    }

    /**
     * onFail takes the same parameters as the two-argument onError in OnErrorDotDataListener, but
     * the two types are separate.
     */
    public interface onDotErrorListener {
        void onFail(int reason, String video_url);
    }

    /**
     * The two overloads differ only by the ext argument. Implementers must define both, and each
     * call picks one by argument count.
     */
    public interface OnErrorDotDataListener {
        void onError(int reason, String video_url, String ext);

        void onError(int reason, String video_url);
    }

    public interface OnErrorListener {
        /**
         * The recorder argument lets one listener serve several MomoRecorder instances.
         */
        void onError(MomoRecorder recorder, int code, int arg1);
    }

    /**
     * Like OnErrorListener, this passes the recorder, so one listener can serve several recorders.
     */
    public interface OnSurroundMusicStatusListener {
        void OnSurroundMusicStatus(MomoRecorder recorder, int status, int delay);
    }

    public interface OnWiredHeadsetStatusListener {
        void OnWiredHeadsetStatus(MomoRecorder recorder, int status, int arg1);
    }

    public interface OnCameraSetListener {
        /**
         * The argument is android.hardware.Camera, so implementers work with that camera API
         * rather than camera2.
         */
        void OnCameraSet(Camera camera);
    }

    public interface OnVideoPreviewSizeSetListener {
        void onPreviewSizeSet(int w, int h);
    }

    public interface OnCameraResChangedListener {

        public void onSwitchingResolutionCompleted();
    }

    public interface OnFpsChangeListener {
        /**
         * 输出当前帧率
         */
        void onFpsInfoChanged(String log, int fpsType);
    }

    /**
     * The prepared recorder is passed in, so one listener can tell several recorders apart.
     */
    public interface OnPreparedListener {
        void onPrepared(MomoRecorder recorder);
    }

    /**
     * 开始录制视频监听接口
     */
    public interface OnRecordStartListener {
        /**
         * 视频开始录制之后回调
         */
        void onRecordStarted(boolean success);
    }

    /**
     * 录制停止监听接口
     */
    public interface OnRecordStoppedListener {
        /**
         * 停止录制之后回调
         */
        void onRecordStopped();

        /**
         * 资源释放之后回调
         */
        void onRecordReleased();
    }

    /**
     * 录制完成监听接口
     */
    public interface OnRecordFinishedListener {
        /**
         * 录制完成时回调
         */
        void onRecordFinished();

        /**
         * 录制完成处理进度回调
         *
         * @param percent 处理进度百分比
         */
        void onFinishingProgress(int percent);

        /**
         * 录制失败时回调
         */
        void onFinishError(String type);
    }

    /**
     * The callback carries no arguments, so it names no parameter and no new value.
     */
    public interface OnParameterChangedListener {
        void onParameterChanged();
    }

}
