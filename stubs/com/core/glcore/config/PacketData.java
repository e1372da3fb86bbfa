// Stand-in for the outside library's PacketData: one media packet, a frame buffer plus the
// MediaCodec.BufferInfo describing it (null until setBuffInfo is called).
package com.core.glcore.config;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

public class PacketData {
    private ByteBuffer frameBuffer;
    private MediaCodec.BufferInfo frameBufferInfo;
    private int trackType;

    /** Allocates a heap buffer of size bytes. */
    public PacketData(int size) {
        frameBuffer = ByteBuffer.allocate(size);
    }

    /** The last argument is the packet's track type, kept with the packet. */
    public void setBuffInfo(int size, int offset, int flags, long ptsUs, int trackType) {
        if (frameBufferInfo == null) {
            frameBufferInfo = new MediaCodec.BufferInfo();
        }
        frameBufferInfo.set(offset, size, ptsUs, flags);
        this.trackType = trackType;
    }

    public MediaCodec.BufferInfo getFrameBufferInfo() {
        return frameBufferInfo;
    }

    public ByteBuffer getFrameBuffer() {
        return frameBuffer;
    }

    public void setFrameBuffer(ByteBuffer buffer) {
        frameBuffer = buffer;
    }
}
