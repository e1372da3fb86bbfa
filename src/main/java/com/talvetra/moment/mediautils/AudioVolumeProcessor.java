/*
 * Scales 16-bit little-endian PCM samples by a volume gain. processFrame copies frameSize bytes
 * into a reused buffer, applyGain rewrites each sample in place through a scratch array, and then
 * the frame is pointed at that buffer. Both arrays are reused across calls, so a returned frame's
 * data changes on the next call; reset drops them and restores a gain of 1.
 */
package com.talvetra.moment.mediautils;

import com.core.glcore.config.PacketData;

import java.nio.ByteBuffer;

public class AudioVolumeProcessor extends FrameProcessor {
    private float volume = 1;
    private ByteBuffer buffer;

    private byte[] scratch;

    public void setVolume(float volume) {
        this.volume = volume;
    }

    @Override
    public PacketData processFrame(PacketData inFrame, int frameSize, long pts) {
        // The buffer only grows; a smaller frame reuses the larger buffer, with its limit set to
        // the frame size.
        if (buffer == null || frameSize > buffer.capacity()) {
            buffer = ByteBuffer.allocate(frameSize);
        }
        ByteBuffer inBuffer = inFrame.getFrameBuffer();
        inBuffer.position(0);
        inBuffer.get(buffer.array(), 0, frameSize);
        buffer.position(0);
        buffer.limit(frameSize);
        applyGain(buffer, buffer.remaining(), volume);
        buffer.position(0);
        inFrame.setFrameBuffer(buffer);
        return inFrame;
    }

    public void reset() {
        buffer = null;
        scratch = null;
        volume = 1;
    }

    private ByteBuffer applyGain(ByteBuffer raw, int length, float gain) {
        if (raw == null || length == 0) {
            return null;
        }
        if (scratch == null || scratch.length < length) {
            scratch = new byte[length];
        }
        raw.get(scratch, 0, length);
        // Bytes are handled in pairs, so length/2 samples are processed and an odd trailing byte
        // is left unchanged.
        for (int i = 0; i < length / 2; i++) {
            short sample = (short) ((scratch[2 * i + 1] << 8) & 0xFF00 | (scratch[2 * i] & 0x00FF));
            // Example: bytes 0x10,0x00 give 16; a gain of 0.5 gives 8. Products past the 16-bit
            // range are clipped.
            sample = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample * gain));
            scratch[2 * i + 1] = (byte) ((sample >> 8) & 0xff);
            scratch[2 * i] = (byte) (sample & 0xFF);
        }
        // Clear followed by flip leaves position 0 and the limit at length, ready for the caller
        // to read.
        raw.clear();
        raw.put(scratch, 0, length);
        raw.flip();
        return raw;
    }
}
