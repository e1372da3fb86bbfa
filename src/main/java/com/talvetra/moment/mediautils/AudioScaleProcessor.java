/*
 * Changes the playback speed of PCM audio frames and restamps each output frame with a timestamp
 * taken from a running sample count. processFrame picks a factor of 1/speed from the first time
 * range that contains the frame's pts, or else uses the speed field. A factor of 1 passes the
 * bytes through, while any other factor goes through AudioResampleUtils.scalePcmData into a reused
 * output buffer. prepare must run before any frame that needs scaling, since it creates the
 * resampler. sampleCount is shared by both frame paths and is reset by setTimeRanges and start;
 * the lock guards most of this state.
 */
package com.talvetra.moment.mediautils;

import com.core.glcore.config.PacketData;
import com.talvetra.moment.mediautils.cmds.TimeRangeScale;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * 音频倍速处理
 */
public class AudioScaleProcessor extends FrameProcessor {
    AudioResampleUtils resampler;
    private ByteBuffer outputBuffer;
    private String tag = "AudioScaleProcessor";
    private float speed = 1;
    private List<TimeRangeScale> timeRanges;
    /**
     * Samples emitted so far; each frame's timestamp is computed before its own samples are added,
     * so output timestamps follow on from one another whatever the speed.
     */
    private int sampleCount = 0;
    private int bytesPerSample = 0;
    private Object lock = new Object();

    @Override
    public void setFormat(int sampleRate, int channel, int bitDepth) {
        super.setFormat(sampleRate, channel, bitDepth);
        // Bytes per sample frame across all channels, used to turn byte counts into sample counts;
        // for example, 2 channels at 16 bits give 2*16/8 = 4.
        bytesPerSample = 1 * channel * bitDepth / 8;
    }

    @Override
    public boolean prepare() {
        synchronized (lock) {
            // The resampler is created only once, so later prepare calls keep the first one and
            // its format.
            if (resampler == null) {
                resampler = new AudioResampleUtils();
                resampler.initScaleInfo(sampleRate, channels, bitDepth);
            }
            return true;
        }
    }

    public void release() {
    }

    public void setTimeRanges(List<TimeRangeScale> timeRanges) {
        synchronized (lock) {
            // Resetting here makes the first frame under the new ranges start again at pts 0.
            sampleCount = 0;//清零
            this.timeRanges = timeRanges;
        }
    }

    public void setSpeed2(float speed) {
        synchronized (lock) {
            // The speed is applied only when exactly one range exists; otherwise the call does
            // nothing.
            if (timeRanges != null && timeRanges.size() == 1) {
                timeRanges.get(0).setSpeed(speed);
            }
        }
    }

    @Override
    public PacketData processFrame(PacketData inFrame, int frameSize, long pts) {
        synchronized (lock) {
            float factor = speed;
            // With no ranges and normal speed, the frame comes back untouched: its pts is not
            // rewritten and sampleCount does not advance.
            if(timeRanges == null && speed == 1)
                return inFrame;
            int rangeIndex = 0;
            while (timeRanges != null && timeRanges.size() > 0 && rangeIndex < timeRanges.size()) {
                TimeRangeScale tr = timeRanges.get(rangeIndex);
                // Range bounds are scaled by 1000 to match pts, both ends are inclusive and the
                // first match wins; for example, a start of 2000 and an end of 5000 with speed 2
                // give factor 0.5 for pts 2000000 to 5000000.
                if (pts >= tr.getStart() * 1000L && pts <= tr.getEnd() * 1000L) {
                    factor = 1 / tr.getSpeed();
                    break;
                } else if (pts > tr.getEnd() * 1000L) {
                    //检测下一个范围段是否满足时间戳
                }
                rangeIndex++;
            }
            ByteBuffer inBuffer = inFrame.getFrameBuffer();
            if (factor == 1.0) {
                inBuffer.position(0);
                int inputSize = inFrame.getFrameBufferInfo().size;
                // Elapsed seconds times one million; for example, 44100 samples at 44100 Hz give
                // 1000000.
                long newPts = (long) ((sampleCount * 1f / sampleRate) * 1000000);
                sampleCount += inputSize / bytesPerSample;
                inFrame.setBuffInfo(inputSize, 0, 0, newPts, 0);
                return inFrame;
            } else {

                // The output buffer is sized at eight times the input frame, is only ever grown
                // and is reused across calls.
                if (outputBuffer == null || frameSize * 8 > outputBuffer.capacity()) {
                    outputBuffer = ByteBuffer.allocate(frameSize * 8);//扩大输出buffer
                }
                int writeSize = resampler.scalePcmData(inBuffer, frameSize, factor, outputBuffer);
                if (writeSize > 0) {
                    // The result is copied into a fresh buffer because outputBuffer is overwritten
                    // on the next call, which would otherwise change the returned frame.
                    ByteBuffer buffer = ByteBuffer.allocate(writeSize);
                    outputBuffer.get(buffer.array());
                    outputBuffer.position(0);
                    buffer.position(0);
                    long newPts = (long) ((sampleCount * 1f / sampleRate) * 1000000);
                    inFrame.setFrameBuffer(buffer);
                    inFrame.setBuffInfo(writeSize, 0, 0, newPts, 0);
                    sampleCount += writeSize / bytesPerSample;
                    return inFrame;
                } else
                    return null;
            }
        }
    }

    @Override
    public boolean start() {
        // Resets the timeline without taking the lock.
        sampleCount = 0;
        return super.start();
    }

    /**
     * Does the same work as processFrame's scaling path, but with a speed given by the caller and
     * the size read from the frame's buffer info; it returns null when the frame or its info is
     * null and shares sampleCount with processFrame.
     */
    public PacketData scaleFrame(PacketData frameData, float speed) {
        synchronized (lock) {
            if (frameData == null || frameData.getFrameBufferInfo() == null)
                return null;
            int frameSize = frameData.getFrameBufferInfo().size;
            float factor = 1 / speed;
            ByteBuffer inBuffer = frameData.getFrameBuffer();
            if (factor == 1.0) {
                inBuffer.position(0);
                int inputSize = frameData.getFrameBufferInfo().size;
                long newPts = (long) ((sampleCount * 1f / sampleRate) * 1000000);
                sampleCount += inputSize / bytesPerSample;
                frameData.setBuffInfo(inputSize, 0, 0, newPts, 0);
                return frameData;
            } else {
                if (outputBuffer == null || frameSize * 8 > outputBuffer.capacity()) {
                    outputBuffer = ByteBuffer.allocate(frameSize * 8);//扩大输出buffer
                }
                int writeSize = resampler.scalePcmData(inBuffer, frameSize, factor, outputBuffer);
                if (writeSize > 0) {
                    ByteBuffer buffer = ByteBuffer.allocate(writeSize);
                    outputBuffer.get(buffer.array());
                    outputBuffer.position(0);
                    buffer.position(0);
                    long newPts = (long) ((sampleCount * 1f / sampleRate) * 1000000);
                    frameData.setFrameBuffer(buffer);
                    frameData.setBuffInfo(writeSize, 0, 0, newPts, 0);
                    sampleCount += writeSize / bytesPerSample;
                    return frameData;
                } else
                    return null;
            }
        }
    }
}
