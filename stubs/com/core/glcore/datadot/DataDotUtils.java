// Stand-in for the outside camera library's statistics ("data dot") registry: a singleton holding
// the recorder's flags, here whether a bareness check was started.
package com.core.glcore.datadot;

public class DataDotUtils {

    private static final DataDotUtils INSTANCE = new DataDotUtils();

    private final RecoderDataDotInfo recoderDataDotInfo = new RecoderDataDotInfo();

    public static DataDotUtils getInstance() {
        return INSTANCE;
    }

    public RecoderDataDotInfo getRecoderDataDotInfo() {
        return recoderDataDotInfo;
    }

    /** The recorder's statistics flags. */
    public static class RecoderDataDotInfo {

        private volatile boolean cameraDetectBareness;

        public void setCameraDetectBareness(boolean cameraDetectBareness) {
            this.cameraDetectBareness = cameraDetectBareness;
        }
    }
}
