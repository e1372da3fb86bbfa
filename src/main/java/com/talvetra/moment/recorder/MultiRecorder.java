package com.talvetra.moment.recorder;

/**
 * Holds the preview statistics types shared by the recorders.
 */
public class MultiRecorder {

    /**
     * Called with the statistics of every rendered frame. The same PreviewInfo instance is reused.
     */
    public interface cameraPreviewInfo {
        void onCameraInfo(PreviewInfo info);
    }

    public static class PreviewInfo {
        public int cameraFps;
        public int renderFPS;
        public long toScreenMs;
        public long toCodecMs;
        /** The encode size. */
        public int inWidth;
        public int inHeight;
        /** The camera preview size. */
        public int realWidth;
        public int realHeight;
        public long aveProcessTime;
        public int rotation;
    }
}
