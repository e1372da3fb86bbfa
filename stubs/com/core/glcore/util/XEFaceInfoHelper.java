// Stand-in for the outside effects engine's face-info entry: keeps the last face info handed to it.
package com.core.glcore.util;

import com.core.glcore.cv.MMCVInfo;

public class XEFaceInfoHelper {

    private static volatile MMCVInfo faceInfo;

    public static void setFaceInfo(MMCVInfo info) {
        faceInfo = info;
    }
}
