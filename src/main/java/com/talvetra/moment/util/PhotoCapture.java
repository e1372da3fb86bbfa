/*
 * Captures a framebuffer region as a photo on demand. requestTakePhoto arms a one-shot request;
 * the next takePhoto reads the region with glReadPixels, flips and rotates it, then hands the
 * bitmap to the bitmap listener or, if none is set, saves it to path on a worker thread and
 * reports through the photo listener. The request flag and listeners are touched only in
 * synchronized methods; capturing is volatile and read through isCapturing.
 */
package com.talvetra.moment.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;

import com.core.glcore.util.BitmapPrivateProtocolUtil;
import com.talvetra.moment.config.MRecorderActions;
import com.mm.mmutil.task.ThreadUtils;

import java.nio.IntBuffer;

public class PhotoCapture {

    public volatile boolean capturing = false;
    private boolean requested = false;
    private MRecorderActions.OnTakePhotoListener takePhotoListener;
    private MRecorderActions.OnTakePhotoInBitmapListener takePhotoBitmapListener;
    private volatile boolean mirror = false;

    private Bitmap readFrameBitmap(int x, int y, int width, int height, int orientation) {
        if (height <= 0 || width <= 0) return null;

        // Holds one int per RGBA pixel; glReadPixels needs a current GL context on this thread.
        IntBuffer ib = IntBuffer.allocate(width * height);
        GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ib);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(ib);
        Matrix m = new Matrix();
        // GL rows run bottom-up, so the image is flipped vertically before being rotated by
        // orientation.
        m.postScale(1, -1);
        m.postRotate(orientation);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, m, true);

        return bitmap;
    }


    /**
     * Shares takePhoto's monitor, so other synchronized calls wait while the worker saves. Reports
     * 0 and null on success, -1 and the exception on failure.
     */
    private synchronized void saveBitmap(final Bitmap bitmap, String path) {
        try {
            BitmapPrivateProtocolUtil.saveBitmap(path, bitmap);
            if(takePhotoListener != null){
                takePhotoListener.onTakePhotoComplete(0, null);
            }
        } catch (Exception e) {
            if(takePhotoListener != null){
                takePhotoListener.onTakePhotoComplete(-1, e);
            }
        }
    }

    public synchronized void takePhoto(final String path, final int dstDegree,
                                       int x, int y, int width, int height) {
        // Does nothing without a pending request.
        if (requested) {
            try {
                // Set for the whole capture; this method clears it only when mirror is set or an
                // exception is thrown.
                capturing = true;
                final Bitmap bitmap = readFrameBitmap(x, y, width, height, dstDegree);
                if(mirror){
                    capturing = false;
                }
                if(takePhotoBitmapListener != null){
                    takePhotoBitmapListener.onTakePhotoComplete(bitmap, null);
                }else {
                    ThreadUtils.execute(2, new Runnable() {
                        @Override
                        public void run() {
                            saveBitmap(bitmap,path);
                        }
                    });
                }
            } catch (Exception ex) {
                capturing = false;
                if(takePhotoListener != null){
                    takePhotoListener.onTakePhotoComplete(-1, ex);
                }
            }
            // Cleared after success or failure, so each request yields at most one capture.
            requested = false;
        }
    }
    /**
     * Request take photo
     */
    public synchronized void requestTakePhoto(boolean mirror) {
        // Synchronized with takePhoto, so a request is neither lost nor half seen mid-capture. The
        // next takePhoto call picks it up.
        requested = true;
        this.mirror = mirror;
    }

    public synchronized void setTakePhotoListener(MRecorderActions.OnTakePhotoListener l) {
        takePhotoListener = l;
    }

    public synchronized void setTakePhotoBitmapListener(MRecorderActions.OnTakePhotoInBitmapListener l) {
        takePhotoBitmapListener = l;
    }


    public boolean isCapturing() {
        return capturing;
    }
}
