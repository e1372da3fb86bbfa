/*
 * Declares the full recorder surface that callers use: camera, preview and encode configuration,
 * the preview lifecycle, recording start and stop, listeners, filters, beauty and sticker
 * settings, focus, flash, mirror and location. Each method here is a default that does nothing or
 * returns false, null or 0. A subclass overrides only what it supports, and calls to the rest have
 * no effect. The class is abstract but declares no abstract method, so it is only ever used
 * through a subclass.
 */
package com.talvetra.moment;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;

import com.core.glcore.camera.ICamera;
import com.core.glcore.config.MRConfig;
import com.core.glcore.config.Size;
import com.talvetra.moment.config.MRecorderActions;
import com.talvetra.moment.config.VisualSizeChangeListener;
import com.talvetra.moment.model.VideoFragment;
import com.talvetra.moment.recorder.MultiRecorder;

import java.util.List;

import project.android.imageprocessing.filter.BasicFilter;

public abstract class BaseRecorder {

    public void pause() {
    }

    /**
     * Returns false by default, the same value an override would give for a rejected config, so a
     * caller cannot tell an unsupported call from a failed one; setEncodeConfig and
     * setPreviewConfig behave the same way.
     */
    public boolean setCameraConfig(int cameraId, MRConfig mrConfig) {
        return false;
    }

    public boolean setEncodeConfig(int cameraId, MRConfig mrConfig) {
        return false;
    }

    public void setPreviewTarget(Object surface) {
    }

    public void resume() {
    }

    public void setOnRecordStartListener(MRecorderActions.OnRecordStartListener recordStartListener) {
    }

    /**
     * The base returns no fragment, so callers must handle null here, just as
     * CameraRecorder.stopRecording returns null when nothing is recording.
     */
    public VideoFragment stopRecord(MRecorderActions.OnRecordStoppedListener stopListener) {
        return null;
    }

    public void setZoom(float level) {
    }

    public void setFrameRate(int fps) {
    }

    public void setSharpenLevel(float level) {
    }

    public void setEnableFlash(boolean enable) {
    }

    public void setBitrate(int bps) {
    }

    public void removeOnRecordStartListener(MRecorderActions.OnRecordStartListener listener) {
    }

    public void removeOnRecordStoppedListener(MRecorderActions.OnRecordStoppedListener listener) {
    }

    public void setOnErrorListener(MRecorderActions.OnErrorListener errorListener) {
    }

    public void setVisualSizeChangeListener(VisualSizeChangeListener visualSizeChangeListener) {
    }

    public void setOutputPath(String path) {
    }

    /**
     * Stays null in the base, even after setOutputPath, because that setter stores nothing here.
     */
    public String getOutputPath() {
        return null;
    }

    public boolean isRecording() {
        return false;
    }

    public void addFilter(BasicFilter filter) {
    }

    public void removeFilter(BasicFilter filter) {
    }

    public void focusOnRect(Rect rect, Camera.AutoFocusCallback focusCallback) {
    }

    /**
     * Both preview dimensions are 0 by default, so a caller that derives an aspect ratio from them
     * must check for 0 before dividing.
     */
    public int getPreviewWidth() {
        return 0;
    }

    public int getPreviewHeight() {
        return 0;
    }

    public void setOnCameraSetListener(ICamera.onCameraSetListener listener) {
    }

    public void setAudioDataCallback(MRecorderActions.AudioDataCallback callback) {
    }

    public Size getEncodeSize() {
        return null;
    }

    public void setMute(boolean mute) {
    }

    public void setOnParameterChangedListener(MRecorderActions.OnParameterChangedListener paramChangedListener) {
    }

    public void setOnRenderFrameListener(MRecorderActions.OnRenderFrameListener renderFrameListener) {
    }

    public void setOnFaceDetectedListener(MRecorderActions.OnFacedetectedListener detectedListener) {
    }

    public int getEncodeFps() {
        return 0;
    }

    public int getCameraFps() {
        return 0;
    }

    public boolean setPreviewConfig(int cameraId, MRConfig mrConfig) {
        return false;
    }

    /**
     * In the base every argument is ignored, including the output path, so nothing is written and
     * isRecording stays false.
     */
    public void startRecord(String outputPath, boolean videoOnly, int index, int videoWidth, int videoHeight, int fps, boolean isvertical) {
    }

    public void setOnTakePhotoListener(MRecorderActions.OnTakePhotoListener listener) {
    }

    public boolean isFrontCamera() {
        return false;
    }

    public boolean isFlashOn() {
        return false;
    }

    public void setWatermarkPath(String path) {
    }

    public boolean isMirror() {
        return false;
    }

    public void setFlashMode(int mode) {
    }

    /**
     * The default state is 0; any meaning given to other values comes only from an override.
     */
    public int getRecordState() {
        return 0;
    }

    public int getVideoDuration() {
        return 0;
    }

    public boolean applyMaterial(boolean enabled, String type, String materialPath, String extra) {
        return false;
    }

    public void setAutoFocus(boolean focus) {
    }

    public void setOnFeatureDetectedListener(MRecorderActions.OnFeatureDetectedListener featureDetectedListener) {
    }

    public void setMirror(boolean mirror) {
    }

    public void setPreviewInfoListener(MultiRecorder.cameraPreviewInfo previewInfoListener) {
    }

    public void setOnEncodeSizeChangeListener(MRecorderActions.OnEncodeSizeChangeListener encodeSizeChangeListener) {
    }

    public void setOnModelUploadListener(MRecorderActions.OnMMCVModelUploadListener cvModelUploadListener) {
    }

    public void setOnBarenessCheckListener(MRecorderActions.OnBarenessCheckListener barenessCheckListener) {
    }

    public void removeOnModelUploadListener(MRecorderActions.OnMMCVModelUploadListener cvModelUploadListener) {
    }

    public void addSticker(String stickerPath, String stickerAction, int panelWidth) {
    }

    public void setOnFirstFrameRenderedListener(MRecorderActions.OnFirstFrameRenderedListener listener) {
    }

    public void setMusicPath(String musicPath) {
    }

    public void setFilterPath(String filterPath) {
    }

    /**
     * The base neither stores nor copies the list, so later changes to it by the caller have no
     * effect here.
     */
    public void setTagList(List<String> tagList) {
    }

    public void setEnableAntiShake(boolean enable) {
    }

    public void setEnableSticker(boolean enable) {
    }

    /**
     * Takes a boxed Boolean, so a null may be passed; the base ignores any value, null included.
     */
    public void setRecordEnabled(Boolean record) {
    }

    public void setSmoothLevel(float level) {
    }

    public void setEnableBeauty(boolean enable) {
    }

    public void setEnableSlim(boolean enable) {
    }

    public void setEnableSkinSmooth(boolean enable) {
    }

    public void setWhitenLevel(float level) {
    }

    public void setRuddyLevel(float level) {
    }

    public void setEyeLevel(float level) {
    }

    public void setCameraParams(int first, int second, int third) {
    }

    /**
     * Synchronized on the recorder instance even though the body is empty, so a call still waits
     * for any other synchronized call on the same object; an override does not inherit this
     * modifier.
     */
    public synchronized void setEnableEncode(boolean enable) {
    }

    public void attachContext(Context context) {
    }

    public void setLocation(double longitude, double latitude, int option, int extra) {
    }

    public void setLocationEx(double longitude, double latitude, int option, int extra, boolean enabled) {
    }

    public void setOnErrorDotDataListener(MRecorderActions.OnErrorDotDataListener dotDataListener) {
    }

    public void setOnCameraResChangedListener(int cameraPosition, int orientation, MRecorderActions.OnCameraResChangedListener listener) {
    }

    public void setEnableSpeedup(boolean enableSpeedup) {
    }

    /**
     * Always false here, so a caller that waits for preparation on a recorder without an override
     * never sees true.
     */
    public boolean isPrepared() {
        return false;
    }

    public void setCameraFacing(int facing) {
    }

    public int getCameraWidth() {
        return 0;
    }

    public int getCameraHeight() {
        return 0;
    }
}
