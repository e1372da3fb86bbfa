// Stand-in for the outside vision library's interface of filters that take the face info of each frame.
package com.core.glcore.cv;

public interface FaceDetectInterface {

    void setMMCVInfo(MMCVInfo info);
}
