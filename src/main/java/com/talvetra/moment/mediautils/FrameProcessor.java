package com.talvetra.moment.mediautils;

import com.core.glcore.config.PacketData;

/**
 * Base of the per-frame audio processors. setFormat keeps the PCM format that subclasses read
 * later, so it must run before prepare and before any frame is processed.
 */
public abstract class FrameProcessor {
    int sampleRate;
    int channels;
    int bitDepth;

    public void setFormat(int sampleRate, int channel, int bitDepth) {
        this.sampleRate = sampleRate;
        this.channels = channel;
        this.bitDepth = bitDepth;
    }

    /**
     * The base needs nothing prepared.
     */
    public boolean prepare() {
        return true;
    }

    public boolean start() {
        return true;
    }

    /**
     * Returns the frame to pass on, or null to drop it.
     */
    public abstract PacketData processFrame(PacketData inFrame, int frameSize, long pts);
}
