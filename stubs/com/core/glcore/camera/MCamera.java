// Stand-in for the outside camera library's MCamera. There is no device here: it keeps the
// settings it is given and reports from them. The camera id given to prepare/switchCamera/
// resetCamera selects the facing (Camera.CameraInfo.CAMERA_FACING_FRONT = 1 is front, any other id
// is back); the sensor rotation is 270 for the front camera and 90 for the back one, and only the
// back camera has a flash. Frames reach the data callback through feedFrame, as the camera's
// preview callback would deliver them, and only while the preview runs.
package com.core.glcore.camera;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.core.glcore.config.MRConfig;
import com.core.glcore.config.MRCoreParameters;

public class MCamera implements ICamera {

    private final MRCoreParameters parameters;
    private volatile ICameraDataCallback dataCallback;
    private onCameraSetListener cameraSetListener;
    private int cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
    private boolean prepared;
    private volatile boolean previewing;
    private SurfaceTexture previewTexture;
    private Rect lastFocusRect;

    public MCamera(MRCoreParameters parameters) {
        this.parameters = parameters;
    }

    @Override
    public boolean prepare(int cameraId, MRConfig config) {
        this.cameraId = cameraId;
        prepared = true;
        return true;
    }

    @Override
    public void switchCamera(int cameraId, MRConfig config) {
        stopPreview();
        prepare(cameraId, config);
    }

    @Override
    public void resetCamera(int cameraId, MRConfig config) {
        stopPreview();
        prepare(cameraId, config);
    }

    /**
     * Starts delivering frames into the given texture; fails until the camera is prepared.
     */
    @Override
    public boolean startPreview(SurfaceTexture texture) {
        if (!prepared) {
            return false;
        }
        previewTexture = texture;
        previewing = true;
        return true;
    }

    @Override
    public void stopPreview() {
        previewing = false;
    }

    @Override
    public void setCameraDataCallback(ICameraDataCallback callback) {
        dataCallback = callback;
    }

    @Override
    public void setOnCameraSetListener(onCameraSetListener listener) {
        cameraSetListener = listener;
    }

    @Override
    public int getCameraRotation() {
        return isFront() ? 270 : 90;
    }

    @Override
    public boolean isFront() {
        return cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    public boolean isSupportFlashAutoMode() {
        return !isFront();
    }

    /**
     * Keeps a copy of the focus area and reports the focus as done to the callback, if any.
     */
    @Override
    public void focusOnRect(Rect rect, Camera.AutoFocusCallback callback) {
        lastFocusRect = new Rect(rect);
        if (callback != null) {
            callback.onAutoFocus(true, null);
        }
    }

    /**
     * The last area given to focusOnRect, or null when none was given.
     */
    public Rect getLastFocusRect() {
        return lastFocusRect;
    }

    /**
     * Test/example hook standing in for the device: hands one preview frame to the data callback,
     * as the camera would. Returns false when no frame is delivered (preview stopped or no
     * callback).
     */
    public boolean feedFrame(byte[] data) {
        ICameraDataCallback callback = dataCallback;
        if (!previewing || callback == null) {
            return false;
        }
        callback.onData(data);
        return true;
    }
}
