/*
 * A recorder that drives an AgoraClient as its video client. initVideoClient() creates the client
 * and hands it any render listener that was set earlier. The pause, resume, surface and texture
 * methods forward to the client and do nothing while it is null. The recording start and stop
 * methods do nothing, and stopRecording() returns null. The preview SurfaceTexture is held through
 * a weak reference and guarded by syncOp, so a surface must be supplied through
 * startPreview(holder), setPreviewDisplay() or updateSurface() before the no-argument
 * startPreview() is called.
 */
package com.talvetra.moment.recorder;

import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;

import androidx.annotation.Nullable;

import com.core.glcore.config.MRCoreParameters;
import com.core.glcore.util.Log4Cam;
import com.talvetra.moment.AgoraClient;
import com.talvetra.moment.config.MRecorderActions;
import com.talvetra.moment.model.VideoFragment;

import java.lang.ref.WeakReference;

public class AgoraRecorder extends MomoRecorder {

    AgoraClient mAgoraClient;

    @Override
    public void initVideoClient(MRCoreParameters coreParameters) {
        mAgoraClient = new AgoraClient(coreParameters);
        // The same client object is also stored as mVideoClient, which the startPreview methods
        // call.
        mVideoClient = mAgoraClient;
        if (mRenderTextureListener != null) {
            mAgoraClient.setRenderTextureListener(mRenderTextureListener);
        }
    }

    /**
     * The listener is kept even when no client exists yet, so initVideoClient() can pass it on
     * later and either call order works.
     */
    public void setRenderTextureListener(RenderTextureListener listener) {
        mRenderTextureListener = listener;
        if (mAgoraClient != null) {
            mAgoraClient.setRenderTextureListener(listener);
        }
    }

    public void pause() {
        if (mAgoraClient != null) {
            mAgoraClient.pause();
        }
    }

    public boolean getPauseStatus() {
        // Reports false while no client has been created or after release().
        return mAgoraClient != null && mAgoraClient.getPauseStatus();
    }

    public void clearSurface() {
        if (mAgoraClient != null) {
            mAgoraClient.clearSurface();
        }
    }

    public void resume() {
        if (mAgoraClient != null) {
            mAgoraClient.resume();
        }
    }

    @Override
    public void setOnRecordStartedListener(MRecorderActions.OnRecordStartListener listener) {

    }

    @Override
    public void setOnRecordStoppedListener(MRecorderActions.OnRecordStoppedListener listener) {

    }

    @Override
    public void startRecording(@Nullable String filename, MRecorderActions.OnRecordStartListener listener) {

    }

    public void startPreview(SurfaceTexture holder){
        synchronized (syncOp) {
            agoraHolder = new WeakReference<>(holder);
            // Without a video client, the holder is only recorded for a later startPreview() call.
            if (mVideoClient != null) {
                mVideoClient.startPreview(holder);
            }
        }
    }

    public void setPreviewDisplay(SurfaceTexture holder) {
        synchronized (syncOp) {
            agoraHolder = new WeakReference<>(holder);
        }
    }

    @Override
    public void startPreview() {
        synchronized (syncOp) {
            try {
                // The weak reference may be empty if the texture was garbage-collected or
                // release() cleared it, and startPreview() then fails instead of passing null on.
                if (agoraHolder == null || agoraHolder.get() == null) {
                    throw new Exception("Invalid surfaceHolder");
                }
                mVideoClient.startPreview(agoraHolder.get());
            } catch (Throwable e) {
                Log4Cam.e(e.getMessage());
                // After logging, the original throwable, including the exception above or a
                // NullPointerException from a null mVideoClient, reaches the caller unchanged; the
                // throw keyword only satisfies the compiler.
                throw sneakyThrow(e);
            }
        }
    }

    @Override
    public VideoFragment stopRecording(MRecorderActions.OnRecordStoppedListener listener) {
        return null;
    }

    @Override
    public void release() {
        super.release();
        // Once the client reference is dropped, the forwarding methods become no-ops until
        // initVideoClient() runs again.
        mAgoraClient = null;
        if (agoraHolder != null) {
            agoraHolder.clear();
        }
    }

    @Override
    public void setPreviewInfoListener(MultiRecorder.cameraPreviewInfo previewInfoListener) {
        if (mAgoraClient != null) {
            mAgoraClient.setPreviewInfoListener(previewInfoListener);
        }
    }

    public void setTextureObj(Object textureObj) {
        if (mAgoraClient != null) {
            // A null texture is ignored instead of being forwarded.
            if (textureObj != null) {
                mAgoraClient.setTextureObj(textureObj);
            }
        }
    }

    public void updateSurface(SurfaceTexture holder) {
        synchronized (syncOp) {
            // The stored holder is replaced only when a client exists; otherwise the previous
            // holder stays in place.
            if (mAgoraClient != null) {
                if (agoraHolder != null) {
                    agoraHolder.clear();
                }
                agoraHolder = new WeakReference<>(holder);
                mAgoraClient.setSurface(holder);
            }
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of type erasure the cast is not checked at runtime, so the throwable is thrown
        // as it is.
        throw (T) thrown;
    }

    private WeakReference<SurfaceTexture> agoraHolder;

    public interface RenderTextureListener {
        void onRenderTexture(int width, EGLContext eglContext, int yuv, int textureId);
    }

    RenderTextureListener mRenderTextureListener;
}
