// Stand-in for the outside camera library's ICamera: the camera interface the recorders drive
// (open, switch, preview, flash, focus) and that hands preview frames to a data callback.
package com.core.glcore.camera;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.core.glcore.config.MRConfig;

public interface ICamera {

    /**
     * Receives each preview frame (NV21 bytes) while the preview runs.
     */
    interface ICameraDataCallback {
        void onData(byte[] data);
    }

    /**
     * Listener a caller registers for camera setting changes; the project calls no member of it.
     */
    interface onCameraSetListener {
    }

    boolean prepare(int cameraId, MRConfig config);

    void switchCamera(int cameraId, MRConfig config);

    void resetCamera(int cameraId, MRConfig config);

    boolean startPreview(SurfaceTexture texture);

    void stopPreview();

    void setCameraDataCallback(ICameraDataCallback callback);

    void setOnCameraSetListener(onCameraSetListener listener);

    int getCameraRotation();

    boolean isFront();

    boolean isSupportFlashAutoMode();

    void focusOnRect(Rect rect, Camera.AutoFocusCallback callback);
}
