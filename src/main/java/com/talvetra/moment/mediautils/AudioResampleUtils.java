package com.talvetra.moment.mediautils;

import java.nio.ByteBuffer;

/**
 * Changes the length of 16-bit little-endian interleaved PCM by a factor, interpolating each
 * channel linearly. A factor of 0.5 halves the frame (twice the speed), 2 doubles it.
 */
class AudioResampleUtils {
    private int channels;
    private int bytesPerFrame;

    void initScaleInfo(int sampleRate, int channels, int bitDepth) {
        this.channels = channels;
        // One sample frame across all channels, e.g. stereo 16-bit gives 4 bytes.
        this.bytesPerFrame = channels * bitDepth / 8;
    }

    /**
     * Reads inSize bytes of in from index 0 and writes the result into out from index 0, leaving
     * out's position at 0. Returns the bytes written, or 0 when nothing can be produced.
     */
    int scalePcmData(ByteBuffer in, int inSize, float factor, ByteBuffer out) {
        if (bytesPerFrame <= 0 || factor <= 0) {
            return 0;
        }
        int inFrames = Math.min(inSize, in.limit()) / bytesPerFrame;
        // Whole sample frames only, and no more than out can hold.
        int outFrames = Math.min(Math.round(inFrames * factor), out.capacity() / bytesPerFrame);
        if (inFrames <= 0 || outFrames <= 0) {
            return 0;
        }
        for (int j = 0; j < outFrames; j++) {
            float src = j / factor;
            int i0 = Math.min((int) src, inFrames - 1);
            int i1 = Math.min(i0 + 1, inFrames - 1);
            float frac = src - i0;
            for (int c = 0; c < channels; c++) {
                int s0 = readSample(in, i0 * bytesPerFrame + c * 2);
                int s1 = readSample(in, i1 * bytesPerFrame + c * 2);
                int value = Math.round(s0 + (s1 - s0) * frac);
                int at = j * bytesPerFrame + c * 2;
                out.put(at, (byte) (value & 0xFF));
                out.put(at + 1, (byte) ((value >> 8) & 0xFF));
            }
        }
        out.position(0);
        return outFrames * bytesPerFrame;
    }

    private static int readSample(ByteBuffer buf, int at) {
        return (short) ((buf.get(at + 1) << 8) | (buf.get(at) & 0xFF));
    }
}
