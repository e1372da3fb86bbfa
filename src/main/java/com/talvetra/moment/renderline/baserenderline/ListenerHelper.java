/*
 * Groups callback interfaces for render lines as nested types, referenced as ListenerHelper.Name,
 * and holds no state or methods of its own. Implementers supply the behavior.
 */
package com.talvetra.moment.renderline.baserenderline;

import android.os.Message;

import java.nio.ByteBuffer;

public class ListenerHelper {

    public interface OnRenderBufferListener {
        void onVideoBufferListener(ByteBuffer buffer, int size, long pts);
    }

    public interface SurfaceRenderStatusListener {
        void onResume();
        void onPause();
        void handleProcessCommonCommand(Message msg);
    }

    public interface VarRecoderProcessListener {
        boolean varRecoder();
    }

    public interface BitmapRenderStatusListener{
        void onWorkInRenderThread(final Object obj);

        void onInitAllBitmap();
    }

    /**
     * Lifecycle notifications; onErrorHappend carries an error name, a frame count and free-text
     * detail, and onStartPreview receives the camera as a plain Object.
     */
    public interface ProcessStatusListener {

        void onStartPreview(Object camera);

        void onErrorHappend(String errorName, int frameCount, String errorInfo);

        void onRecorderStarted();

        void onRecorderStoped();

        void onStartRender();

        void onStopRender();

        void onReleaseComplete();
    }

    /**
     * Brackets each frame draw with one call before and one after; the Object returned by
     * beforeOnDrawFrame has no meaning defined here.
     */
    public interface OnRenderListener {
        /**
         * before Ondraw Frame
         */
        Object beforeOnDrawFrame();

        /**
         * after on draw
         */
        void afterOnDrawFrame();
    }

    public interface OnProcessCommonCommand {
        void processCommonCommand(final Message msg);
    }

    public interface WorkCompleteListner {
        void OnWorkComplete();
    }
}
