// Stand-in for the outside vision library's frame holder: one camera frame (format, size, bytes)
// handed to the detectors. getFrame() returns the holder itself.
package com.core.glcore.cv;

public class MMFrameInfo {

    private int format;
    private int width;
    private int height;
    private byte[] dataPtr;
    private int dataLen;
    private int step_;

    public void setFormat(int format) {
        this.format = format;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setDataPtr(byte[] dataPtr) {
        this.dataPtr = dataPtr;
    }

    public void setDataLen(int dataLen) {
        this.dataLen = dataLen;
    }

    public void setStep_(int step_) {
        this.step_ = step_;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public byte[] getDataPtr() {
        return dataPtr;
    }

    public int getDataLen() {
        return dataLen;
    }

    /** Row stride of the luma plane in bytes; 0 means the width. */
    public int getStep_() {
        return step_;
    }

    /** The frame as the detectors take it. */
    public MMFrameInfo getFrame() {
        return this;
    }
}
